/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it action intents while reflecting its
 * state from local broadcasts. The playlist is built straight from resource arrays or, when those
 * arrays need expanding, loaded or expanded by Audio570762_PlaylistManager, whose reply broadcasts
 * PlaylistManagerReceiver turns into a new playlist for both the list adapter and the service.
 * Shuffle and repeat modes are saved in a named preferences file and copied onto both the
 * activity's playlist and the service's. Long-pressing a track offers a track info dialog filled
 * by background lookups, sharing, ringtone, notification or alarm sounds set by SetRingtoneService
 * after a permission flow, and cache actions through AudioCacheService. onStart binds the service
 * and registers the receivers; onStop saves, unbinds and unregisters them in turn, so each start
 * gets a fresh set.
 */
package com.car.insurance.music.kenny.g;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and receives item clicks and context menu
 * requests from PlaylistAdapter; the activity's playlist and the service's playlist are kept in
 * step through the connection callback, the receivers and syncServicePlaylist.
 */
public class Audio570762 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One ParentChecker is shared by every instance of this activity because the field is static.
     */
    private static ParentChecker sParentChecker = new ParentChecker();
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    @Override
    protected boolean isParentReachable() {
        // Reachability is answered by the shared checker for the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570762_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates each one
     * only when it is null and onStop unregisters and clears it, so a second onStart cannot
     * register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistStateSyncTask metadataTask;

    /**
     * Id of the indeterminate progress dialog shown while track info is fetched; onPrepareDialog
     * starts the lookup for pendingItem when this dialog is shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read again in
     * onPrepareDialog and in onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * Id of the dialog that shows the fetched track info; both ids go through showDialog,
     * onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Track info shown by the dialog; every one of these values is written to the saved state and
     * read back in onCreate so the dialog can be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is in progress, and onCreate reads
     * its saved copy to decide how fresh the playlist must be.
     */
    AudioItem pendingItem;
    /**
     * Background task for the current lookup, cancelled from onDestroy or when the progress dialog
     * is cancelled.
     */
    TrackInfoTask pendingTask;
    /**
     * Last uri whose status lookup failed with code -1 or -3; hasNewTrackInfo compares against it.
     * It is volatile, so a write made on any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of
     * being built directly in onCreate; saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistAdapter clear it after acting.
     */
    private boolean playlistPending;
    private boolean activityPaused;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only when needsRefresh held at the time the options menu was
     * built; startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK button and cancel
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; after onServiceConnected adopts the service's equivalent
     * playlist, both fields refer to the same instance.
     */
    private Playlist playlist;

    /**
     * Null until the service connection reports the service; every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ServiceHandle progressTracker;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Kind of sound awaiting permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the selected track index passed on to setRingtoneOrSound, or -1
     * when nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyColorTheme; accentColor tints active controls and
     * secondaryColor tints shuffle and repeat when they are off.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set on connection; serviceBinding stops a second bindService while a bind is
     * already in flight. onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the track context menu: ringtone, notification and alarm entries are
     * added only when their flag is true, sharing only when shareEnabled is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;

    /**
     * Toggled by titleBlinker's runnable to alternate the current time view between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; background lookup
     * results are shown through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Last text given to setTrackTitle; saved with the instance state and compared with the
     * no_track string to decide whether to refresh or clear the title.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra on first creation; played once by
     * onServiceConnected or refreshPlaylistAdapter and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Holds the value AudioUtils.getAccentColor returns; it is later passed to
     * AudioUtils.getAppLabel for the fallback share text.
     */
    int nowPlayingIconIndex = -1;

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's player state and current index so
        // restoreListPosition can scroll back later.
        saveListPosition();
        activityPaused = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving only when it came from expansion and
        // the manager is not already saving or expanding.
        if (playlistExpandable && !Audio570762_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both flags are cleared with the unbind so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart re-creates and registers it once.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; refreshPlaybackUi looks the seek bar up again and a null
        // trackTitleView makes it re-read the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshPending, so no stale animation request survives the stop.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup keeps a late result from posting a dialog for this finished
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The in-flight item is saved only when a lookup is running; onCreate treats its presence
        // as a sign that the progress dialog was up.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Key spelled "LastBad7Html"; onCreate reads the same key, so both must stay identical.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog at save time so onPrepareDialog can
        // scroll back to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshPending is saved under "StartProgressWhenActionReady" and needsRefresh under
        // "NeedRefreshAction"; onCreate reads both back by these keys.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring happens in onCreate instead, which reads every key written by
        // onSaveInstanceState.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart and onStop register and unregister all receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio570762_activity_title);
        // The controls are inflated from a stub; setting the inflated id to NO_ID lets the
        // inflated layout keep its own root id, which onToolbarSwatchReady looks up as
        // R.id.music_controls.
        ViewStub vsMusicControls = (ViewStub) findViewById(R.id.music_controls);

        if (vsMusicControls != null) {
            vsMusicControls.setLayoutResource(R.layout.music_controls);
            vsMusicControls.setInflatedId(ViewStub.NO_ID);
            View v = vsMusicControls.inflate();

            if (v == null) {
                vsMusicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached and wired only when present, so a layout
        // without some of them still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) { ib.setOnClickListener(this); }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) { ib.setOnClickListener(this); }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null){ ib.setOnClickListener(this); }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null){ib.setOnClickListener(this);}
        // No null check here: the layout must contain R.id.recycler, since later code calls
        // methods on recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only while still -1, so it is filled once per activity instance.
        if (nowPlayingIconIndex == -1) {
            nowPlayingIconIndex = AudioUtils.getAccentColor(this);
        }

        // Becomes true when a track info lookup was in progress at save time; the playlist is then
        // loaded with a maximum age of 0.
        boolean dialogCreated = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                dialogCreated = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text that was showing before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        // Intent extras are read only on a fresh start so a recreation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; only onServiceConnected and refreshPlaylistAdapter act on it.
        playlistPending = false;

        // When the manager is idle the playlist is built or requested now; when it is loading or
        // expanding, its broadcast delivers the playlist later.
        if (!Audio570762_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio570762_track_types,
                    R.array.Audio570762_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // Maximum age is 0 while the track info dialog is showing or a lookup was in
                // progress, otherwise 86400000 ms, which is 24 hours.
                loadPlaylist(showingTrackInfo || dialogCreated ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built here from the four track resource arrays
                // under a fixed asset folder, with saved shuffle and repeat modes and the activity
                // class name as id, the same id expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio570762/playlist_24";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio570762_track_files,
                        R.array.Audio570762_track_titles, R.array.Audio570762_track_descriptions,
                        R.array.Audio570762_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModeOrDefault();
                trackBuilder.repeatMode = getRepeatModeOrDefault();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // Sets the adapter, restores the scroll position and handles auto-play when the
                // service is already connected.
                refreshPlaylistAdapter();
            }
        } else {
            // With the manager busy, only the expandable flag is worked out on a fresh start;
            // after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio570762_track_types,
                        R.array.Audio570762_track_files);

                if (playlistExpandable) {
                    needsRefresh = true;
                }
            }

            // If a request is still expanding, the refresh animation starts, or is recorded as
            // pending until the menu exists.
            if (Audio570762_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so colours come from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * With swatchColor -1 the accent is the toolbar theme's primary text colour, and stays
     * unchanged if no toolbar theme is set; any other value is used directly. The secondary colour
     * is the theme's inactive variant of the accent, or the accent itself without a theme.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = swatchColor;
        }

        secondaryColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView ivPlay = (ImageView) this.findViewById(R.id.play);
        if (ivPlay != null) { ivPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        ImageView ivPause = (ImageView) this.findViewById(R.id.pause);
        if (ivPause != null) { ivPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        TextView tvTrackTitle = (TextView) this.findViewById(R.id.track_title);
        if (tvTrackTitle != null) { tvTrackTitle.setTextColor(accentColor); }
        // The same variable is reused for the current time text, which gets the accent colour too.
        tvTrackTitle = (TextView) this.findViewById(R.id.time_current);
        if (tvTrackTitle != null){tvTrackTitle.setTextColor(accentColor);}
        ImageView ivPrev = (ImageView) this.findViewById(R.id.prev);
        if (ivPrev != null) { ivPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        ImageView ivNext = (ImageView) this.findViewById(R.id.next);
        if (ivNext != null) { ivNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        ImageView ivShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when their mode is on.
        if (ivShuffle != null) { ivShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

        ImageView ivRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) { ivRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

        TextView tvTrackTime = (TextView) this.findViewById(R.id.time_total);
        if (tvTrackTime != null){tvTrackTime.setTextColor(accentColor);}
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        // -1 means no background colour was found, so the controls bar keeps its background; the
        // primary colour is applied either way and -1 there falls back to the theme.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null){ llMusicControls.setBackgroundColor(toolbarSwatchColor); }
        }

        applyColorTheme(primaryColor);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is read again on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the service
        // if it is not running, and the START action carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now playing text, position, track change and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverIntentFilter = new IntentFilter(
                    "com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
            audioServiceReceiverIntentFilter
                    .addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverIntentFilter
                    .addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
            audioServiceReceiverIntentFilter
                    .addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
            audioServiceReceiverIntentFilter
                    .addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
            audioServiceReceiverIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceReceiverIntentFilter);
            }
        }

        // Receives the success and error broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Receives the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Before the service connects this shows the disabled, zeroed controls; onServiceConnected
        // refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: the manager's last status decides whether to expand
        // again (EXPANDED) or reload with a 24 hour maximum age (SAVED); any other status does
        // nothing here.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio570762_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connection the activity refreshes its controls, then reconciles playlists: an equivalent
     * non-empty service playlist is adopted, an empty or missing one is replaced by the
     * activity's, and a different non-empty one is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                // A service already paused on this playlist starts the blinking time display
                // straight away.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                // Adopting the service's instance means the activity and the service share one
                // current index and player state from here on.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is switched to the adopted playlist so the list reflects the
                        // service's state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // The service had no tracks, so it receives the activity's playlist with auto
                    // resume off and a start position of 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play index wins over playlistPending; each is consumed once and
                // reset.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }

            // Indicators follow the saved modes, falling back to the playlist's or service's
            // modes.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // selectFile is called with the shared cache name before mergeAndDelete with this
            // activity's own cache name; the calls run in that order.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio570762_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            progressTracker = null;
        }
    };

    /**
     * Each run flips the current time view between visible and invisible; it is started when
     * playback is paused and stopTitleBlink stops it and leaves the view visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time text from the service position and reposts itself 1000 ms
     * later while the service is playing; the chain ends once playback stops or the seek bar or
     * service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    // A position of -1 means none is known, so the text shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sends an EXPAND request to the playlist manager with the four resource array ids, the output
     * file name and a save-after-expanding flag; the reply comes back as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio570762_PlaylistManager.class);
        // The builder holds only the folder, modes and id; it is stored through setLoadedPlaylist
        // before the EXPAND request is started.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio570762/playlist_24";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = getClass().getName();
        Audio570762_PlaylistManager.setLoadedPlaylist(builder.build());
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570762_track_files);
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570762_track_titles);
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570762_track_descriptions);
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570762_track_types);
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570762_playlist.json");
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(msgIntent);
        // The animation runs until PLAYLIST_EXPANDED or an expanding error stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll position, then
     * performs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio570762);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play starts a track only when the service is stopped, or paused on a different
        // playlist; a service paused on this same playlist is not restarted, and the request is
        // discarded either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist serviceQueue = audioService.getPlaylist();
                boolean restart = !playlist.isSameAs(serviceQueue);

                if (audioService.isStopped() || (audioService.isPaused() && restart)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                playlistPending = false;
            } else if (playlistPending) {
                Playlist serviceQueue = audioService.getPlaylist();
                boolean restart = !playlist.isSameAs(serviceQueue);

                if (audioService.isStopped() || (audioService.isPaused() && restart)) {
                    playTrack(0);
                }

                playlistPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index in the activity's playlist, then, if the adapter has an item there and the
     * service is known, hands the playlist to the service and starts a play request for that
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; without an adapter or an item at that index
        // nothing is played.
        AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // The play action and class come from the service, and the track index travels as
                // an extra.
                Intent msgIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                msgIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);
                startService(msgIntent);
                // Dropping the cached title view makes refreshPlaybackUi read the now playing text
                // from the service again.
                trackTitleView = null;

                // After a disconnect the service reference may still be set while not bound, so
                // the play intent is also used to bind again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPreferences3() {
        return this.getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the activity's playlist and the indicator, persists
     * its name with a synchronous commit, and shows the text as a toast only when it is non-empty;
     * menu selections pass null and so show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, shuffling
     * each when the mode is SHUFFLE, then updates the indicator, persists the mode and shows the
     * text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = audioService != null ? audioService
                .getPlaylist() : null;

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only if it is a different instance, so a
                // shared instance is shuffled once, not twice.
                if (playlist == null || (!activePlaylist.isSameInstance(playlist))) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // The saved mode wins; since it defaults to OFF when the key is missing, the playlist,
        // service and OFF fallbacks are used only when no preferences object is returned.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        // Same order as the repeat mode: saved value, then the playlist's, then the service's,
        // then SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            String sRepeatMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(sRepeatMode);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences3();

        if (prefs != null) {
            String sShuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(sShuffleMode);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from the activity's own preferences, 0 when absent, and scrolls the
        // list there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; with none, as for an empty list, 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The player state name and current index are saved along with the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share icon is wanted it is shown as an action with its icon; otherwise the
        // share item is removed.
        if (this.shareIconVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the current mode: SEQUENTIAL checks "off",
        // any other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();

            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                MenuItem subItem = shuffleModeMenu
                        .findItem((mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on));

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // Starts at "off" so a mode not listed below still checks an entry.
                int res = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        res = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = repeatModeMenu.findItem(res);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again.
                saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only with a playlist; otherwise the item goes on
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle entries leave handled false, so super.onOptionsItemSelected also runs
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                String s = "";

                // With a track in the service, the text is listening_to formatted with the now
                // playing text, followed by a space and the item's uri; for example "Song A" and a
                // uri give the formatted phrase, then " " and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is not shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem ai = audioService.getCurrentItem();

                    if (ai != null) {
                        if (ai.hasUri()) {
                            if (s.length() > 0) {
                                s += " ";
                            }

                            s += ai.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildShareText(playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app label.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AudioUtils.getAppLabel(this, nowPlayingIconIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                this.startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True only when the service exists, the activity has a playlist and that playlist
        // isSameAs the service's; most playback controls and broadcasts are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the track position and its group id is the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            AudioItem item = null;

            // An invalid position adds no entries at all.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                return;
            }

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as hasTelephony reports.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateItemContextMenu.
        int position = item.getItemId();

        // INVALID_POSITION is -1; anything else is dispatched on the group id.
        if (position != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);

                        if (trackInfoItem != null) {
                            // The item is stored before showDialog because onPrepareDialog starts
                            // the lookup for pendingItem.
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound takes two steps: the system write settings permission
                        // first, then the storage permission in requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);

                            if (shareItem != null) {
                                String s = buildShareText(shareItem);

                                // An empty share text falls back to listening_to with the app
                                // label.
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to,
                                            AudioUtils.getAppLabel(this, nowPlayingIconIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast
                                        .makeText(
                                                this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                // Group 11 downloads a downloadable, non-live track and then plays it: a play
                // intent with the track index, player type 0, playlist id, manager prefix, title
                // and a pending reload of the saved playlist is wrapped in a PendingIntent the
                // download triggers when finished.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);

                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next();
                            // Android does not compare extras when matching PendingIntents, so
                            // reusing a code could return an earlier one with older extras.
                            int requestCode = RequestCodes.next();
                            Playlist current = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);

                            if (current != null) {
                                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", current.id);
                            }

                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio570762_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio570762_PlaylistManager.createLoadIntent(this,
                                    "Audio570762_playlist.json");
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (service != null) {
                                // A bound cache service is asked directly; otherwise a DOWNLOAD
                                // intent with the uri, autoplay true and the play PendingIntent
                                // starts the cache service.
                                if (cacheService != null) {
                                    cacheService.startDownload(downloadItem.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",
                                            downloadItem.uri);
                                    downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT",
                                            service);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads a downloadable, non-live track without playing it, through
                // the bound cache service or a DOWNLOAD intent with autoplay false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);

                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Group 13 cancels a download and acts only with a bound cache service.
                    if (this.playlist != null && cacheService != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);

                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;

                // Group 16 pauses only when the position is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean shouldStop = false;

                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    shouldStop = true;
                                }
                            }

                            if (shouldStop) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(
                                        audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                // Group 17 stops on the same condition as pause.
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean shouldStop = false;

                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    shouldStop = true;
                                }
                            }

                            if (shouldStop) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(
                                        audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                // Group 18 seeks the current track to 0 when it is playing from this playlist,
                // calls setSize with 0 for the track's uri when the cache service is bound, and
                // refreshes the list if either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }

                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            positionReset = true;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file, through the bound cache service or a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);

                        if (downloadItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(downloadItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",
                                        downloadItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen position.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    // Unknown groups go to the superclass.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the kind (1 to 3) and track index, then either asks for the storage permission or,
     * if it is already granted, sets the sound at once and clears the pending values.
     */
    private void requestRingtonePermission(int ringtoneType, int selectedIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = selectedIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission request is made only from the dialog's OK
            // button; cancel or dismissal clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the kind (1 to 3), which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat
                                        .requestPermissions(
                                                Audio570762.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, cl, cancelListener);
                return;
            }

            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            ringtoneType);
            return;
        }

        // Kinds 1, 2 and 3 map to the ringtone, notification and alarm types.
        switch (ringtoneType) {
            case 1:
                setRingtoneOrSound(selectedIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneOrSound(selectedIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneOrSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener cl,
                                         DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button value it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, cl)
                .setNegativeButton(android.R.string.cancel, cl)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match the kinds from requestRingtonePermission; the sound is set
        // only when the first result is granted, for the track index stored in
        // pendingRingtoneType.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        // Pending values are cleared on every path, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Explains why the write settings permission is needed; OK opens the system screen for this
     * app's package with request code 50, and onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType,
                                                int selectedIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = selectedIndex;
        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, cl, cancelListener);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check, so this is always true there.
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    /**
     * Clears the pending lookup, then on the main thread replaces the progress dialog with the
     * info dialog built from the item and the metadata returned.
     */
    private void showTrackInfo(final AudioItem queryItem, final TrackMetadata trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");

                    // A null result, or one identical to TrackMetadata.empty() as passed when no
                    // lookup is made, shows only the item title and no listener block.
                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                        trackInfoTitle = queryItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is added after two line breaks, e.g. "Radio One",
                        // a blank line, then "Track X".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = queryItem.title + newLine + newLine
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = queryItem.title;
                        }

                        // The listener block is five lines: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString((trackInfo.online != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }

                    // Artist, album and year stay empty for streams, and the scroll position
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = queryItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackInfo(queryItem.uri);
                }
            });
        }
    }

    private boolean hasNewTrackInfo(String url) {
        // True when the uri is non-null and is not the last one whose lookup failed; e.g. with
        // lastBadHtml "u1" a query for "u1" gives false and skips the fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog; cancelling it stops the running lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    // removeDialog discards the managed dialog rather than keeping
                                    // it for reuse.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            case DIALOG_TRACK_INFO:
                // Inflated each time this dialog is created and kept in trackInfoView for
                // onPrepareDialog and the saved scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear showingTrackInfo; onPrepareDialog fills
                                // the view only while it is true.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, line and text are shown only when its value is non-empty and
        // hidden otherwise; the title is always shown, with a fallback text when empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = null;
                View headingView = null;
                View headingLineView = null;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                headingLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                headingLineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                headingLineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.description_heading);
                headingLineView = trackInfoView
                        .findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog is laid out, when
                            // the scroll view has its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (headingLineView != null) {
                        headingLineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup depends on the item: live streams use MetadataLoader unless their uri
            // failed before, assets are read through AssetInfoTask and other items through
            // ArtworkLoadTask.
            final AudioItem queryItem = pendingItem;

            if (queryItem != null) {
                if (queryItem.type.isLiveStream()) {
                    if (hasNewTrackInfo(queryItem.uri)) {
                        pendingItem = queryItem;
                        MetadataLoader.LoadCallback cb = new MetadataLoader.LoadCallback() {
                            @Override
                            public void onLoaded(TrackMetadata metadata) {
                                showTrackInfo(queryItem, metadata);
                            }

                            // A uri without a status page is remembered in lastBadHtml, so it is
                            // not fetched again.
                            @Override
                            public void onError(String url, int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataLoader task = new MetadataLoader(cb);
                        pendingTask = task;
                        // The task is stored in pendingTask so cancellation and onDestroy can stop
                        // it.
                        task.execute(new String[] {queryItem.uri});
                    } else {
                        // A uri that failed before goes straight to the dialog without a new
                        // fetch.
                        showTrackInfo(queryItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = queryItem;
                    final TrackInfoCallback fCb = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The item's own title and description are shown, with the artist,
                            // album and year of the file's tags ("" when they could not be read).
                            // Listener info stays empty.
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        trackInfoTitle = queryItem.title;
                                        trackInfoArtist = (info != null && info.artist != null) ? info.artist : "";
                                        trackInfoAlbum = (info != null && info.album != null) ? info.album : "";
                                        trackInfoYear = (info != null && info.year != null) ? info.year : "";
                                        trackInfoShoutcast = "";

                                        if (queryItem.description != null) {
                                            trackInfoDescription = queryItem.description;
                                        } else {
                                            trackInfoDescription = "";
                                        }

                                        trackInfoScrollY = 0;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (queryItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fCb);
                        pendingTask = task;
                        try {
                            String path = queryItem.uri;
                            // The asset path is the playlist folder, or the default folder, joined
                            // to the uri; e.g. folder "Audio570762/playlist_24" and uri "a.mp3"
                            // give "Audio570762/playlist_24/a.mp3". An empty folder leaves the uri
                            // alone.
                            String folder = playlist != null ? playlist.folder : "Audio570762/playlist_24";
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            // openFd throws IOException when the asset cannot be opened; the
                            // handler below then shows only the item's own title and description.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = queryItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";

                                        if (queryItem.description != null) {
                                            trackInfoDescription = queryItem.description;
                                        } else {
                                            trackInfoDescription = "";
                                        }

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        ArtworkLoadTask task = new ArtworkLoadTask(fCb);
                        pendingTask = task;
                        task.execute(new String[] { queryItem.uri });
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item, as after a recreation without one, the progress dialog is
                // only removed.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write settings screen; if writing is now allowed and
        // a request is pending, the storage permission step continues, otherwise the pending
        // values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode,
                            pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Starts as true, so a missing TelephonyManager counts as having telephony; only
        // PHONE_TYPE_NONE gives false.
        boolean telephonyActive = true;
        TelephonyManager telMan = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (telMan != null) {
            if (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyActive = false;
            }
        }

        return telephonyActive;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, telephony is present; then SetRingtoneService
     * is started with the item, the folder and the type. Each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int selectedIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;

                if (playlist.isValidIndex(selectedIndex)) {
                    ringtoneItem = playlist.getItem(selectedIndex);
                }

                if (ringtoneItem != null) {
                    if (!ringtoneItem.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM",
                                (Parcelable) ringtoneItem);
                        intent.putExtra(
                                "com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the ringtone, notification and alarm types have names; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A title gets artist, album and year appended in parentheses, comma separated, then a space
     * and the uri when the item has one; e.g. "Song", artist "A", year "1999", no album gives
     * "Song (A, 1999)". Without a title only the uri is used. The result is always passed through
     * listening_to.
     */
    private String buildShareText(AudioItem ai) {
        String s = "";

        if (ai != null) {
            String title = ai.title;

            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                s = title;

                if (ai.hasUri()) {
                    if (title.length() > 0) {
                        s += " ";
                    }

                    s += ai.uri;
                }
            } else {
                String url = ai.uri;

                if (url != null && url.length() > 0) {
                    s = ai.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent msgIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    msgIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
                            : 0);
                    msgIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                    this.startService(msgIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is recorded, and onCreateOptionsMenu starts the
        // animation once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Looks the seek bar up again, then either shows the service's track state when it plays this
     * playlist or resets the controls to "no track".
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The seek bar's maximum is the track duration, so progress values are
                    // positions in the same unit as getCurrentPosition.
                    seekBar.setMax(duration);

                    // The title is read from the service only when the title view was dropped or
                    // the status is empty or the placeholder, so an error message stays until
                    // then.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();

                    // A duration of -1 means unknown and shows "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first progress update runs 1000 ms later; progressUpdater keeps
                        // rescheduling itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service plays this
                                // playlist; the time text follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The list is redrawn so rows no longer show a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge ms; the reply
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent msgIntent = new Intent("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.action.LOAD", null, this,
                Audio570762_PlaylistManager.class);
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570762_playlist.json");
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(msgIntent);
    }

    private void savePlaylist() {
        Intent msgIntent = new Intent("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.action.SAVE", null, this,
                Audio570762_PlaylistManager.class);
        msgIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570762_playlist.json");
        // The playlist is stored in the manager before the SAVE request is started.
        Audio570762_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(msgIntent);
    }

    /**
     * Points the service at the given playlist, keeping the currently playing track selected
     * when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // prepareMerge is called before the playlists are compared.
                Playlist.prepareMerge();

                if (!currentPlaylist.isSameInstance(playlist)) {
                    // The service is playing some other playlist, so it is left unchanged.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is reused when it still points at the service's
                    // current item; e.g. index 3 holding that item makes 3 the new playlist's
                    // current index if valid.
                    int index = currentPlaylist.getCurrentIndex();

                    // Otherwise the current item is searched in the new playlist, first as an item
                    // and then by uri, and -1 results when the service has no current item.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service receives the new playlist whenever one is given, including when it had
            // none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and only for this playlist; otherwise play shows, so
        // exactly one of the two is visible when both exist.
        boolean playing = isPlaying
                && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // SHUFFLE tints the icon with the accent and keeps the current drawable; every other
            // mode resets the icon and uses the secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the accent,
            // OFF and other modes the secondary colour.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text; later calls only change its text and
                // show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // Views are looked up on first use and cached; a missing view leaves the call with no
        // effect.
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // compared later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null) {
            // Stopping the blinker leaves the current time view visible, since the blink may have
            // left it hidden.
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Brings cache entries for the playlist's tracks in line with the files present and the
     * service's playback; the activity field must be set before execute because it is used without
     * a null check.
     */
    final class PlaylistStateSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio570762 activity;

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list is redrawn only when a change was made and the task was not cancelled.
            if (!this.isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean updated = false;

            // Runs only with both a playlist and a cache service; with a service, playback state
            // is also written, otherwise only the pinned and downloaded checks run.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachedDataAvailable = NetworkState.isWifi();
                boolean internetAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity
                            .audioService.getPlaylist());
                    // When this playlist is not the one playing, the current item is
                    // AudioItem.empty(), so no track counts as current.
                    AudioItem audioItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = activity.playlist.size(); i < size; i++) {
                        // Cancellation is checked before each track so a cancelled task stops
                        // early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item
                                    .isSameAs(audioItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);

                                // A pinned entry stays pinned only when cachedDataAvailable is
                                // true and its file exists; in every other case it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean isValid = false;

                                    if (cachedDataAvailable) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName
                                                    .length() > 0) {
                                                File cachedCopy = new File(
                                                        activity.cacheService.getPath(cacheItem.fileName));
                                                isValid = cachedCopy.exists();
                                            }
                                        }
                                    }

                                    if (!isValid) {
                                        activity.cacheService
                                                .setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = false;

                                    if (cachedDataAvailable) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName
                                                    .length() > 0) {
                                                File cachedCopy = new File(
                                                        activity.cacheService.getPath(cacheItem.fileName));
                                                isValid = cachedCopy.exists();
                                            }
                                        }
                                    }

                                    if (isValid) {
                                        activity.cacheService
                                                .setPinned(uri, true);
                                    } else {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if (internetAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying
                                            || !isCurrentTrack) {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylistPlaying) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }

                                        updated = true;
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded checks run, with the same
                    // rules as above.
                    for (int i = 0, size = activity.playlist.size(); i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean isValid = false;

                                    if (cachedDataAvailable) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName
                                                    .length() > 0) {
                                                File cachedCopy = new File(
                                                        activity.cacheService.getPath(cacheItem.fileName));
                                                isValid = cachedCopy.exists();
                                            }
                                        }
                                    }

                                    if (!isValid) {
                                        activity.cacheService
                                                .setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = false;

                                    if (cachedDataAvailable) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName
                                                    .length() > 0) {
                                                File downloadedFile = new File(
                                                        activity.cacheService.getPath(cacheItem.fileName));
                                                isValid = downloadedFile.exists();
                                            }
                                        }
                                    }

                                    if (isValid) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent queryIntent) {
            String action = queryIntent.getAction();

            if ("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist changes: loaded and expanded playlists replace the
     * activity's playlist, a missing saved playlist starts an expansion, and an expanding error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent queryIntent) {
            final String action = queryIntent.getAction();
            if ("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartPlaylist is worked out before the playlist is replaced: true when the
                // service has no playlist or one equivalent to the old one. It can only be true
                // with a service, so the calls below have one.
                boolean restartPlaylist = false;

                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    restartPlaylist = (pl == null || pl
                            .isSameAs(playlist));
                }

                // Saved modes are read before the new playlist is assigned and then applied to it.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist thePlaylist = Audio570762_PlaylistManager.getLoadedPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh so a pending auto-play sees
                    // the service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // A loaded playlist is saved again; the expanded branch does not save, since
                    // its request already asked for saving after expanding.
                    savePlaylist();

                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this playlist, the blinking time display starts.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlaylist = false;

                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    restartPlaylist = (pl == null || pl
                            .isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist thePlaylist = Audio570762_PlaylistManager.getLoadedPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops after an expansion even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = queryIntent
                        .getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status text is not a PlaylistStatus constant name;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent queryIntent) {
        }
    }

    /**
     * Updates the controls from service broadcasts; every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent queryIntent) {
            String action = queryIntent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
                String state = queryIntent
                        .getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
                queryIntent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState constant
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Preparing:
                        // While preparing, the title comes from the service, pause is shown,
                        // blinking stops and the progress resets to zero.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Paused shows play and starts the blinking time display.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Stopped:
                        // Stopped resets progress and buttons, and clears the title unless it
                        // already shows the no_track placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                }

                // The list is redrawn after every state change so rows show the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is used both for the bar and, formatted, for the time
                    // text.
                    int seekPosition = queryIntent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = queryIntent
                        .getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked when the
                // service is stopped and the title is not the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
                String errorMessage = queryIntent
                        .getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Error messages replace the title text; a missing message changes nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
