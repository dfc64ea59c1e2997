/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService mostly by sending it start intents. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the Audio570749_PlaylistManager service, which replies with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers three receivers;
 * onStop saves the playlist, cancels the cache task, unbinds and unregisters them, so UI updates
 * only arrive while the activity is started. When the service connects, the activity's playlist
 * and the service's playlist are reconciled and any pending autoplay is fired. Context menu items
 * lead to setting a system sound (after the write-settings and storage permission steps), sharing,
 * track info dialogs and cache actions, and shuffle and repeat modes are kept in shared
 * preferences.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio570749 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * The activity's own playlist. It is replaced by the service's instance when the two match on
     * connect, and by the manager's playlist after a load or expansion broadcast.
     */
    private Playlist playlist;
    /**
     * -1 means not yet computed; onCreate fills it once from AudioUtils.getAccentColor, and it is
     * passed to AudioUtils.getAppLabel to build the share text used when no track text exists.
     */
    int iconColorSet = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while permission dialogs
     * and the settings screen are open, because those callbacks only carry a request code; -1
     * means nothing pending.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the item chosen for a pending sound request; cleared to -1 together with
     * pendingRequestCode on every outcome of the permission flow.
     */
    private int pendingItemIndex = -1;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls; replaced in applyControlColors when the toolbar theme yields a
     * text color or a swatch color arrives.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; recomputed from
     * accentColor in applyControlColors.
     */
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect; playTrackAt and onStop check it
     * before binding or unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart does not bind again while a connection is still
     * pending; cleared only in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries are added and acted on; as set here only the
     * share entry is active, and the ringtone, notification and alarm groups are skipped.
     */
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showNotificationOption = false;
    private boolean showRingtoneOption = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareMenuItem = true;
    /**
     * Visibility the blink runnable applies on its next run; it is flipped after each run so the
     * time label alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from track info callbacks
     * run where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshProgress falls back to
     * startProgressWhenReady while it is null.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared with
     * R.string.no_track to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed by the
     * service connection or by showPlaylist, whichever runs with a connected service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when progress was requested before the refresh item existed; onCreateOptionsMenu starts
     * the progress once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is pending, the first track is played once the service is
     * available; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configurationChanging;
    /**
     * Runs on every bind; it is the point where the activity's playlist and the service's playlist
     * are reconciled and pending autoplay is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is reached through the reference held by the binder; audioService may
            // still end up null, which every block below checks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons from the service state before the playlist
            // is reconciled.
            updatePlayerControls();

            if (audioService != null) {
                // The receivers are unregistered while stopped, so a Paused state broadcast may
                // have been missed; blinking is restarted here when the service is paused on this
                // activity's playlist.
                if (isPlayingOwnPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist with start position 0 and auto resume off.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When the service already holds an equivalent playlist, the activity
                        // adopts the service's instance so both share one object and one current
                        // index, and the adapter is pointed at it.
                        if (playlist.isSameAs(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }

                    // An explicit track from the intent wins over autoPlayPending; both are
                    // cleared here so autoplay happens once. With AutoPlayTrack 2, the third
                    // adapter item is played.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are refreshed after the playlist may have changed; both getters read
            // the stored preference first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; on connect it stores the service, marks it bound, then
     * calls selectFile and mergeAndDelete in that order with two cache file names.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio570749_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Clears the service handle field together with the bound flag.
            playlistReceiver = null;
        }
    };
    /**
     * Read by AudioCacheTask to redraw the list, so it is not private.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Toggles the current time label while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time label has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Content view of the track info dialog (id 2); kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private android.view.View trackInfoView;
    /**
     * Looked up again in every updatePlayerControls call and cleared in onStop, so it always
     * refers to the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once per second while it is playing: the bar and the current time label
     * follow getCurrentPosition, and the runnable stops rescheduling itself as soon as isPlaying
     * is false.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position; the label then shows
                    // "0:00".
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTime(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling only while playing means a pause or stop ends the polling
                    // without an explicit removal.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toolbar swatch color, stored only when onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * Scroll offset of the track info dialog, saved and restored so a recreated dialog reopens at
     * the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text shown by dialog 2; they survive recreation through the
     * instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog (id 3) is active. It is
     * saved under "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running track info task; cancelled when dialog 3 is cancelled and in onDestroy so its
     * callback does not open dialogs later.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream url whose metadata load reported code -1 or -3; shouldFetchMetadata refuses that
     * url, and the value is kept in the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers reset it, and
     * onCreate uses the restored value to choose the manifest age.
     */
    boolean showingTrackInfo;
    private ServiceHandle playlistReceiver;
    /**
     * Cache reconciliation task; onStop cancels it so its loop stops early.
     */
    private AudioCacheTask cacheTask;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570749_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570749_activity_title);

        // The player controls come from a ViewStub; if the stub is missing the activity runs
        // without them and every lookup below is null-checked.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout
            // rather than replacing it.
            playerControlsStub.setInflatedId(-1);

            View playerControls = playerControlsStub.inflate();
            if (playerControls == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached; each one may be absent from the
        // layout, hence the null checks.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check here and in playTrackAt.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These locals drive the manifest age choice below; the field showingTrackInfo is set from
        // the same saved value.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Computed once per instance; -1 marks it as unset.
        if (iconColorSet == -1) {
            iconColorSet = AudioUtils.getAccentColor(this);
        }

        // Restores every value written in onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track info fetch was running when the activity was destroyed.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Missing key gives 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also restores statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is busy, this branch is skipped and the result arrives later
        // as a broadcast.
        if (!Audio570749_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio570749_track_types,
                    R.array.Audio570749_track_files);
            // An expandable playlist is loaded through the manager service, and the refresh menu
            // item is shown for it.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxManifestAgeMillis;
                // While track info is showing or being fetched the age limit is 0; otherwise it is
                // 24*60*60*1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxManifestAgeMillis = 0;
                } else {
                    maxManifestAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxManifestAgeMillis);
            } else {
                // A non-expandable playlist is built here from the four resource arrays, using the
                // stored shuffle and repeat modes and the class name as playlist id, then shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio570749/playlist_22";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio570749_track_files,
                        R.array.Audio570749_track_titles, R.array.Audio570749_track_descriptions,
                        R.array.Audio570749_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                showPlaylist();
            }
        } else {
            // On recreation the saved playlistExpandable stands; only a fresh start computes it
            // again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio570749_track_types,
                        R.array.Audio570749_track_files);
            }

            // An expansion in progress gets the refresh spinner; stopRefreshProgress runs when
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (Audio570749_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyControlColors to take the accent from the toolbar theme.
        applyControlColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Tints the controls: play, pause, previous, next and the texts use accentColor, while shuffle
     * and repeat start with inactiveColor until the indicator updates recolor active modes.
     */
    private void applyControlColors(int tabIndicatorColor) {

        // -1 means no swatch color; the accent comes from the primary text color of the toolbar
        // theme. If the theme id is 0, accentColor keeps its previous value.
        if (tabIndicatorColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = tabIndicatorColor;
        }

        // Starts equal to the accent so both match when there is no toolbar theme.
        inactiveColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int indicatorColor) {
        // -1 means no toolbar color; the controls background is left as it is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // indicatorColor may itself be -1, in which case the accent is derived from the theme
        // again.
        applyControlColors(indicatorColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; BIND_AUTO_CREATE creates the service if it is
        // not running, and the connection callback does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // them, so each start registers exactly once. Each filter lists the actions its onReceive
        // checks.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Shows the current state; before the service connects this takes the disabled path with
        // "0:00" times.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart: an EXPANDED status runs the
        // expansion again and a SAVED status loads the file with a one-day age limit (86,400,000
        // ms). Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio570749_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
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
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's state and index before the activity
        // loses focus.
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so two writes
        // of the same file do not run together.
        if (playlistExpandable && !Audio570749_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are removed so no UI updates arrive while the activity is stopped; the service
        // connection replays the state on the next bind.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next update looks the views up again; updatePlayerControls also treats a
        // null title view as a reason to refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancelled so a late task callback does not post dialogs to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only during a fetch; its presence on restore tells onCreate a fetch was running.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays: an empty template with
     * folder, load mode, modes and id is set as the manager's current playlist, and the EXPAND
     * intent carries the array ids and the file name. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio570749_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio570749/playlist_22";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio570749_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio570749_track_files);
        expanderIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio570749_track_titles);
        expanderIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio570749_track_descriptions);
        expanderIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio570749_track_types);
        expanderIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME",
                "Audio570749_playlist.json");
        // Makes the manager save the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        expanderIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);

        // Shows the spinner now or, if the refresh item does not exist yet, when the menu is
        // created.
        startRefreshProgress();
    }

    /**
     * Puts the playlist in the list and may autoplay. The adapter is created on the first call and
     * reused afterwards, and the saved scroll position is restored each time.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio570749));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs a connected service; otherwise onServiceConnected handles it later.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playedOwnPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    // Starts playback only when the service is stopped, or paused on another
                    // playlist, so a track already playing is not interrupted. autoPlayTrack is
                    // cleared even when nothing is started.
                    if (audioService.isStopped() || (audioService.isPaused() && !playedOwnPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playedOwnPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playedOwnPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing to autoplay, the method ends here.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Plays the item at an adapter position: the playlist's current index is set, the item is
     * fetched from the adapter, and the service gets the playlist and a play intent with the
     * index. Without an item or a service nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // startService keeps the service running independently of the binding, so playback
                // continues after onStop unbinds.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Forces updatePlayerControls to reread the title from the service.
                trackTitleView = null;

                // If the connection was lost, the play intent is reused to bind again; otherwise
                // the controls are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list position uses
     * the activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the own playlist and the indicator, then stores its
     * enum name under "REPEAT_MODE" for loadRepeatMode to parse. A null or empty toastText shows
     * nothing, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                // commit writes synchronously, so the stored mode is current when getRepeatMode
                // reads it right after.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the own playlist and the service's playlist, shuffling each when
     * SHUFFLE is chosen, then stores the name under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newShuffleMode;
            // The service playlist is shuffled separately only when it is a different instance; a
            // shared instance was already shuffled above and is not shuffled twice.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null ||
                            !audioServicePlaylist.isSameInstance(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newShuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * loadRepeatMode returns null only when the preferences object is null; because it reads with
     * default "OFF", the stored value wins otherwise, and the playlist, service and OFF fallbacks
     * apply only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, then playlist, service, and
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflePlaylist = loadShuffleMode();

        if (shufflePlaylist == null) {
            if (playlist != null) {
                shufflePlaylist = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflePlaylist = audioService.getShuffleMode();
            } else {
                shufflePlaylist = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shufflePlaylist;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // A missing key yields "OFF"; valueOf throws IllegalArgumentException if the stored
            // string is not a RepeatMode name.
            String modeString = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * A missing key yields "SEQUENTIAL"; the string must be a ShuffleMode name for valueOf to
     * succeed.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A missing entry scrolls to position 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row and, when a playlist exists, its player state name
     * and current index in the activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible; 0 is stored instead.
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());

                        int listPosition = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", listPosition);
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with the share icon or removed from the
        // menu.
        if (showShareMenuItem) {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner request that arrived
        // before this point is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class variant that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Called each time the menu opens, so the checked submenu items follow the stored modes:
     * SEQUENTIAL checks "off" and anything else "on"; ONE_TRACK checks "single", ALL_TRACKS "all",
     * any other mode "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        android.view.MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                android.view.MenuItem checkItem = shuffleSubmenu.findItem(menuItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        android.view.MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    menuItemId = R.id.repeat_mode_single;
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    menuItemId = R.id.repeat_mode_all;
                } else {
                    menuItemId = R.id.repeat_mode_off;
                }

                android.view.MenuItem checkItem = repeatSubmenu.findItem(menuItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean selectionValid = false;

        switch (item.getItemId()) {
            // This item only shows a toast with R.string.no_current_track.
            case R.id.goto_current_track:
                Context context = this;
                CharSequence text = context.getText(R.string.no_current_track);
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();

                selectionValid = true;
                break;

            // Repeat items are handled only when a playlist exists; otherwise the selection falls
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionValid = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionValid = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionValid = true;
                }
                break;

            // The shuffle items leave selectionValid false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so showPlaylist restores it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                selectionValid = true;
                break;

            case R.id.share:
                String shareText = "";
                // The service's now-playing text is preferred: with text "Song" and a uri, the
                // result is R.string.listening_to formatted with "Song", a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + audioItem.uri;
                        }
                    }
                } else {
                    // Without a track in the service, the own playlist's current item is shared
                    // through getShareText, if an index is set.
                    if (playlist != null) {
                        int itemNumber = playlist.getCurrentIndex();
                        if (itemNumber != -1) {
                            shareText = getShareText(playlist.getCurrentItem());
                        }
                    }
                }

                // An empty text falls back to the formatted string with the app label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this,
                                    iconColorSet));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                selectionValid = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                selectionValid = true;
                break;
        }

        // The base class sees the item only when it was not handled here.
        return selectionValid || super.onOptionsItemSelected(item);
    }

    /**
     * False when either the service or the playlist is missing; otherwise the result of isSameAs.
     */
    private boolean isPlayingOwnPlaylist() {
        boolean playingOwnPlaylist = false;

        if (audioService != null && playlist != null) {
            playingOwnPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }

        return playingOwnPlaylist;
    }

    /**
     * Context menu entries encode the action in the group id (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the list position in the item id, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(android.view.ContextMenu menu, int listViewItemPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(listViewItemPosition)) {
                AudioItem playlistItem = playlist.getItem(listViewItemPosition);
                if (playlistItem != null) {
                    menu.setHeaderTitle(playlistItem.title);
                    // The track info entry is added only when the item exists.
                    menu.add(6, listViewItemPosition, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a device with a phone radio.
                if (showRingtoneOption) {
                    if (hasTelephony()) {
                        menu.add(1, listViewItemPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationOption) {
                    menu.add(2, listViewItemPosition, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, listViewItemPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, listViewItemPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes the group id into an action on the item at position id. Handled groups return true;
     * id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 first need write settings access, then storage permission; the group
            // number travels as the request code.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // Shares one item's text; a missing item or playlist shows an error toast instead.
            case 4:
                if (showShareOption) {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this,
                                                iconColorSet));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            startActivity(shareIntent);
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

            // Stores the item, then showDialog(3) shows the progress dialog and onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a non-live item and plays it after the download: a play intent for the
            // service and a pending intent that reloads the playlist file are wrapped into pending
            // intents and handed to the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each pending intent takes a fresh code from RequestCodes.next(),
                                // so a new download does not reuse an earlier pending intent with
                                // the same code.
                                int pendingIntentId = RequestCodes.next();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null,
                                        this, AudioService.class);

                                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio570749_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
                                }

                                Intent playlistLoadIntent = Audio570749_PlaylistManager.createLoadIntent(this,
                                        "Audio570749_playlist.json");
                                PendingIntent pendingLoadIntent =
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                playlistLoadIntent, 0);

                                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT",
                                        pendingLoadIntent);

                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri,
                                                false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                }
                break;

            // Downloads a non-live item without playing it, directly or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the item at position id.
            case 14:
                playTrackAt(id);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(id);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service plays this playlist and the item is its current one.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        Audio570749.this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            // Stops under the same condition as the pause group.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        Audio570749.this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Restarts the current item from 0 and resets the cached size to 0; for other items
            // only the cached size is reset, which needs the cache service. The list is redrawn in
            // both cases.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean forceAdapterNotifyDataSetChanged = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(id), 0);
                        }

                        forceAdapterNotifyDataSetChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(id), 0);

                        forceAdapterNotifyDataSetChanged = true;
                    }

                    if (forceAdapterNotifyDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, directly or through a DELETE intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Second step of setting a sound: remembers the request, asks for storage permission if needed
     * (showing a rationale dialog first when the system advises it), and otherwise calls setSound
     * at once.
     */
    private void checkStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio570749.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            } else {
                // The outcome arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }

        // Groups map to sound types 1→1, 2→2, 3→4; an alarm request (group 3) calls
        // setSound(position, 4).
        switch (requestCode) {
            case 1:
                setSound(position, 1);
                break;

            case 2:
                setSound(position, 2);
                break;

            case 3:
                setSound(position, 4);
                break;
        }

        // Cleared after the sound was set so no stale request remains.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                   DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves OK and cancel; it tells them apart by the button argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request carries only the code, so the item comes from pendingItemIndex. An empty
     * grantResults array, as on an interrupted request, is treated as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared whatever the result was.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step of setting a sound: explains the need, then opens the system write-settings
     * screen for this package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                        startActivityForResult(intent, 50);
                        break;

                    // Declining clears the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions the WRITE_SETTINGS permission
     * is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows stream track info: the fetch is marked finished, then on the main thread the progress
     * dialog is removed, the dialog strings are built from the metadata and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference against TrackMetadata.empty(); that object or null
                    // gives just the title and an empty status section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String trackTitle;

                        trackTitle = metadata.getSongTitle();

                        // A non-empty song title is appended after two line separators, e.g.
                        // "Station" and "Song" give "Station", a blank line, then "Song".
                        if (trackTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + trackTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is non-zero for the online string; the status section joins
                        // status, listeners, peak, maximum and bitrate with line separators.
                        String currentStatus = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = currentStatus + newLine
                                + currentListeners + newLine
                                + peakListeners + newLine
                                + maxListeners + newLine
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those sections are hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Refuses a null url and the url stored in lastBad7Html; for example after a failed load of
     * "u", shouldFetchMetadata("u") is false and the dialog opens without metadata.
     */
    private boolean shouldFetchMetadata(String html) {
        boolean accept = html != null &&
                !html.equals(lastBad7Html);
        return accept;
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, which is why dialog 3
     * is removed after each fetch so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch; if none is running the
                // dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it each time and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showDialog. For id 2 it fills the dialog from the trackInfo strings; for id
     * 3 it starts the fetch that later shows id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows R.string.track_has_no_title.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider, text) is hidden when its string is null or
                    // empty and shown with the text otherwise; the same pattern repeats for album,
                    // year, status and description.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is reapplied only when a description is
                            // shown, and it is posted so it runs after layout.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Taken from the field set by the context menu or restored from instance state; null
            // means only the saved strings are shown.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams read their status page through MetadataLoader, unless the url
                // failed before, in which case the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (shouldFetchMetadata(item.uri)) {
                        trackInfoItem = item;

                        MetadataLoader.LoadCallback trackInfoListener =
                                new MetadataLoader.LoadCallback() {
                                    @Override
                                    public void onLoaded(TrackMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }

                                    // A url without a status page is remembered, so
                                    // shouldFetchMetadata rejects it next time.
                                    @Override
                                    public void onError(String url, int code) {
                                        if (code == -1 || code == -3) {
                                            lastBad7Html = url;
                                        }
                                    }
                                };
                        // Kept in infoTask so the progress dialog's cancel and onDestroy can stop
                        // it.
                        MetadataLoader loader = new MetadataLoader(trackInfoListener);
                        infoTask = loader;
                        String[] streamParams = new String[]{item.uri};
                        loader.execute(streamParams);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other items read the file's tags: assets through AssetInfoTask with a file
                    // descriptor, everything else through ArtworkLoadTask with the uri.
                    trackInfoItem = item;

                    TrackInfoCallback trackInfoListener =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(final TrackInfo info) {
                                    // For items that are not live, dialog 2 shows the title and
                                    // description with the artist, album and year of the file's
                                    // tags ("" when they could not be read).
                                    infoTask = null;
                                    trackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Audio570749.this.removeDialog(3);

                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = (info != null && info.artist != null) ? info.artist : "";
                                                trackInfoAlbum = (info != null && info.album != null) ? info.album : "";
                                                trackInfoYear = (info != null && info.year != null) ? info.year : "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;

                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // With folder "audio" and uri
                            // "a.mp3", the asset opened is "audio/a.mp3". A null or empty folder
                            // uses the uri alone.
                            String audioFolder = playlist != null ? playlist.folder : "Audio570749/playlist_22";

                            String assetFileName;
                            if (audioFolder != null &&
                                    !"".equals(audioFolder)) {
                                assetFileName = audioFolder + "/" + filename;
                            } else {
                                assetFileName = filename;
                            }

                            // openFd throws IOException for a missing asset and for assets stored
                            // compressed, which leads to the catch block.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);

                            AssetFileDescriptor[] assetParams =
                                    new AssetFileDescriptor[]{assetFileDescriptor};

                            assetTask.execute(assetParams);
                        } catch (IOException e) {
                            // Both fields are cleared because the fetch ends here.
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            // The file cannot be read, so the basic track info is shown.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        ArtworkLoadTask artworkTask = new ArtworkLoadTask(trackInfoListener);
                        infoTask = artworkTask;
                        String[] streamParams = new String[]{item.uri};
                        artworkTask.execute(streamParams);
                    }
                }
            } else {
                // Without an item the progress dialog is removed and dialog 2 shows whatever
                // strings were saved.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio570749.this.removeDialog(3);

                            showingTrackInfo = true;

                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 returns from the write-settings screen; with access granted the storage
            // step runs for the pending item, and without it the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingItemIndex != -1) {
                        checkStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE; a tablet
     * without a radio returns false.
     */
    private boolean hasTelephony() {
        boolean allowRingtone = false;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            allowRingtone = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                allowRingtone = true;
            }
        }

        return allowRingtone;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, item not a live stream, and
     * a phone radio for ringtones (type 1). Each failure shows a toast; otherwise
     * SetRingtoneService gets the item, folder and type, and its result comes back as a broadcast.
     */
    private void setSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String unableToSetLiveStream = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        android.widget.Toast.makeText(this, unableToSetLiveStream,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasTelephony() && type == 1) {
                            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingtoneIntent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String unableToSetNoExternalStorage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            android.widget.Toast.makeText(this, unableToSetNoExternalStorage, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only types 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean availablePublicVolume = false;

        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            availablePublicVolume = true;
        }

        return availablePublicVolume;
    }

    /**
     * Builds share text from the item and formats it with R.string.listening_to. A null item or
     * one without title and uri yields the string formatted with "".
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {

            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // The locals take item.album, item.artist and item.year in that order, and empty
                // ones are skipped. With title "T", album "A", empty artist and year "1999", the
                // title becomes "T (A, 1999)".
                String author = item.album;
                String album = item.artist;
                String genre = item.year;

                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                if (hasAuthor || hasAlbum || hasGenre) {
                    StringBuilder builder = new StringBuilder(trackTitle);
                    builder.append(" (");
                    if (hasAuthor) {
                        builder.append(author);

                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasGenre) {
                            builder.append(", ");
                            builder.append(genre);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasGenre) {
                            builder.append(", ");
                            builder.append(genre);
                        }
                    } else {
                        if (hasGenre) {
                            builder.append(genre);
                        }
                    }
                    builder.append(")");

                    trackTitle = builder.toString();
                }

                // A uri is appended after a space, giving "T (A, 1999) u" for uri "u".
                if (item.hasUri()) {
                    StringBuilder builder = new StringBuilder(trackTitle);
                    if (trackTitle.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(item.uri);
                    text = builder.toString();
                } else {
                    text = trackTitle;
                }
            } else {
                // Without a title, the uri alone is used when it is not empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        String shareText = getString(R.string.listening_to, text);
        return shareText;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the own playlist to the service and asks it to play the current index, or
            // index 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int playlistIndex = 0;
                    if (playlist != null) {
                        playlistIndex = playlist.getCurrentIndex();
                    }

                    startIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", playlistIndex);
                    startIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the previous track; otherwise
                // only the own playlist's index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag so a later menu creation does not start the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service; controls are enabled only
     * while the service plays this activity's playlist, and otherwise reset to "0:00" and the
     * no-track title.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOwnPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reread only when the view is not bound, no status exists, or
                    // the status is the no-track text, so an error message shown by the receiver
                    // is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentPositionInMsec = audioService.getCurrentPosition();

                    // A position of -1 shows 0 on the bar and "0:00"; a duration of -1 shows
                    // "0:00" as total time.
                    if (currentPositionInMsec != -1) {
                        seekBar.setProgress(currentPositionInMsec);

                        String currentTime = TimeFormatter.format(currentPositionInMsec);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);

                        String currentTime = "0:00";
                        setCurrentTime(currentTime);
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTime(totalTime);
                    } else {
                        String totalTime = "0:00";
                        setTotalTime(totalTime);
                    }

                    // Starts the once-per-second polling of seekRunnable while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this activity's playlist; the
                        // label follows the thumb in any case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingOwnPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String currentTime = TimeFormatter.format(progress);
                                setCurrentTime(currentTime);
                            }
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

                String currentTime = "0:00";
                setCurrentTime(currentTime);

                String totalTime = "0:00";
                setTotalTime(totalTime);

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so row states follow the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxManifestAgeMillis) {
        Intent loadIntent = new Intent("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.action.LOAD", null,
                this, Audio570749_PlaylistManager.class);
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME",
                "Audio570749_playlist.json");
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxManifestAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.action.SAVE", null,
                this, Audio570749_PlaylistManager.class);
        saveIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME",
                "Audio570749_playlist.json");
        // The playlist is set on the manager before the service starts, so the SAVE action writes
        // this instance.
        Audio570749_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this activity's
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingOwnPlaylist = false;

        if (playing && isPlayingOwnPlaylist()) {
            playingOwnPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOwnPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOwnPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any other value through the default label, sets the shuffle icon with
     * inactiveColor; SHUFFLE only recolors the current icon with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF, and other values through default, shows the repeat icon in inactiveColor; ONE_TRACK
     * shows the repeat-one icon in accentColor; ALL_TRACKS shows the repeat icon and ends tinted
     * with accentColor, the last filter set.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace the text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view is skipped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is saved and compared later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Runs only once the time label is known, and leaves it visible after stopping.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Called on Playlist before comparing the two playlists.
                Playlist.prepareMerge();
                // The field playlist already refers to newPlaylist when the receivers call this,
                // so this checks whether the service holds the new instance already.
                if (!audioServicePlaylist.isSameInstance(playlist)) {
                    // A different playlist in the service is left alone and the new one is not
                    // handed over.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = audioServicePlaylist.getCurrentIndex();
                    // The service index is kept when its item matches the service's current item;
                    // otherwise the item is searched in the new playlist, first as an item and
                    // then by uri. For example, index -1 with current item "b.mp3" found at
                    // position 5 gives 5.
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            serviceIndex = newPlaylist.indexOf(track);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The playback state is copied so the list shows the service's state for the new
                // playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no playlist receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies: load and expansion results replace the playlist, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as playing this one.
                boolean playedOwnPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        playedOwnPlaylist = true;
                    }
                }

                // Modes are read before the swap so the user's stored modes override those in the
                // loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shufflePlaylist = getShuffleMode();

                Playlist loadedPlaylist = Audio570749_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflePlaylist;

                    syncServicePlaylist(playlist);

                    showPlaylist();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back with the stored modes applied.
                    savePlaylist();

                    // playedOwnPlaylist can only be true with a connected service, so audioService
                    // is not null here.
                    if (playedOwnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // As on connect, a paused service on this playlist restarts the blinking time
                    // label.
                    if (audioService != null) {
                        if (isPlayingOwnPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too old load falls back to rebuilding from the resource arrays.
                expandPlaylist();
            } else if ("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that saving is left to the manager's
                // SAVE_AFTER_EXPANDING and the spinner is stopped even when no playlist arrived.
                boolean playedOwnPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        playedOwnPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shufflePlaylist = getShuffleMode();

                Playlist expandedPlaylist = Audio570749_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflePlaylist;

                    syncServicePlaylist(playlist);

                    showPlaylist();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playedOwnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
                // changes the UI, by stopping the spinner.
                String statusName = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        default:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the service's broadcasts into UI updates: playback state, seek position, now-playing
     * text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist, or arriving with no service connected, are
            // ignored.
            if (!isPlayingOwnPlaylist()) {
                return;
            }

            if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);

                // The state name must be a PlaybackState name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets time and bar
                    // to 0.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String currentTime = "0:00";
                        setCurrentTime(currentTime);
                        break;

                    // Playing refreshes all controls, which also restarts the seek polling.
                    case Playing:
                        updatePlayerControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped resets bar and time and blanks the title, unless it already shows
                    // the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        currentTime = "0:00";
                        setCurrentTime(currentTime);

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                String title = "";
                                setTrackTitle(title);
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves bar and label to the position carried by the broadcast, 0 when the extra
                // is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string; while the service is stopped, a
                // non-empty text is replaced by "" unless no-track is shown, matching the Stopped
                // handling.
                String trackTitle = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; because statusText is then not the
                // no-track text, updatePlayerControls keeps it while the title view is bound.
                String errorMessage = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    String title = errorMessage;
                    setTrackTitle(title);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles the audio cache entries with the playlist and the current playback state.
    final class AudioCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads every field through it.
         */
        Audio570749 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reported to onPostExecute; true when any cache entry was changed and the list needs
            // a redraw.
            boolean cacheChanged = false;

            // Works only with a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Without Wi-Fi the file checks below are skipped, so exists stays false: pinned
                // entries are unpinned and downloaded ones reset to NONE.
                boolean canSetStreamOnline = NetworkState.isWifi();
                boolean canChangeStreamQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playedOwnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    // When the service plays another playlist, currentItem is AudioItem.empty();
                    // the status writes for the current item also require playedOwnPlaylist, so
                    // they are skipped then.
                    if (playedOwnPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int playlistCount = activity.playlist.size();
                    for (int cur = 0; cur < playlistCount; cur++) {
                        // Checked per item so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(cur);

                        if (item != null) {
                            String filename = item.uri;

                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                // A pinned entry stays pinned only if its cache file exists.
                                if (cacheItem.pinned) {
                                    boolean exists = false;

                                    if (canSetStreamOnline) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                String cacheFilePath =
                                                        activity.audioCacheService.getPath(cacheItem.fileName);
                                                File cacheFile = new File(cacheFilePath);
                                                exists = cacheFile.exists();
                                            }
                                        }
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setPinned(filename, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A downloaded, unpinned entry is pinned when its file exists
                                    // and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;

                                        if (canSetStreamOnline) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0) {
                                                    String cacheFilePath =
                                                            activity.audioCacheService.getPath(cacheItem.fileName);
                                                    File cacheFile = new File(cacheFilePath);
                                                    exists = cacheFile.exists();
                                                }
                                            }
                                        }

                                        if (exists) {
                                            activity.audioCacheService.setPinned(filename, true);
                                        } else {
                                            activity.audioCacheService.setStatus(filename,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                // Read from the CacheItem fetched at the start of this iteration.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued downloadable non-live items start downloading when
                                // downloads are allowed; a PLAYING or STREAMING entry that is not
                                // this playlist's current item becomes STOPPED.
                                if (canChangeStreamQueue &&
                                        currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) &&
                                        (!playedOwnPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item of this playlist gets STREAMING or PLAYING while
                            // playing and PAUSED while paused.
                            if (playedOwnPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean playingStream =
                                            activity.audioService.isStreaming();
                                    if (playingStream) {
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }

                        }

                    }

                } else {
                    // Without a service, only the pin and file checks run; no playback states are
                    // written.
                    int playlistCount = activity.playlist.size();
                    for (int cur = 0; cur < playlistCount; cur++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(cur);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                if (cacheItem.pinned) {
                                    boolean exists = false;

                                    if (canSetStreamOnline) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                String cacheFilePath =
                                                        activity.audioCacheService.getPath(cacheItem.fileName);
                                                File cacheFile = new File(cacheFilePath);
                                                exists = cacheFile.exists();
                                            }
                                        }
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setPinned(filename, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;

                                        if (canSetStreamOnline) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0) {
                                                    String cacheFilePath =
                                                            activity.audioCacheService.getPath(cacheItem.fileName);
                                                    File cacheFile = new File(cacheFilePath);
                                                    exists = cacheFile.exists();
                                                }
                                            }
                                        }

                                        if (exists) {
                                            activity.audioCacheService.setPinned(filename, true);
                                        } else {
                                            activity.audioCacheService.setStatus(filename,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }

                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled()) {
                if (cacheChanged) {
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
        protected final void onCancelled() {
        }
    }
}
