/*
 * Runs an audio player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, shuffle and repeat requests to AudioService as start intents,
 * while it reads playback state back through a binding. The playlist comes straight from resource
 * arrays, or, when the track list must be expanded, from a JSON file that the playlist manager
 * service produces and announces through local broadcasts. onStart binds the service and registers
 * three local receivers, and onStop undoes both, so service and receiver references are only
 * usable between those two calls. A long press on a row offers track info and sharing and can
 * route a track to the ringtone, notification or alarm sound, with storage and system-settings
 * permission steps in between.
 */
package com.car.insurance.music.kenny.g;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.view.MenuItemCompat;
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
import java.lang.ref.WeakReference;

/**
 * Activity that implements a basic audio player control and playlist
 */
public class Audio570724 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Activity title for analytics tracking
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is used as the toolbar title in onCreate, so analytics and the
        // visible title always match.
        return getString(R.string.Audio570724_activity_title);
    }

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable gets its
     * whole answer from it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        // Reachability comes entirely from the shared checker, given this activity and the fixed
        // key "material".
        return parentChecker.isReachable(this, "material");
    }

    // List of parent activity class names
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the R.array.activity_000_classes resource, so changing
        // which screens count as parents means editing that array, not this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label; getEventName builds on the same word, lower-cased, to form
        // "audio_event".
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        // Always false: this screen is reported as a list screen, not a detail screen.
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the music_controls stub, the recycler, the seek bar
        // and the control ids that onCreate, applyToolbarColors and updateSeekBar look up; only
        // the recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listener that responds to stream metadata loading
     */
    private class TrackLoadListener implements MetadataLoader.LoadCallback {
        /**
         * Item whose info dialog is being prepared; it goes back to loadTrackInfo together with
         * whatever metadata arrived.
         */
        private AudioItem item;
        /**
         * Held weakly so that a metadata load which outlives the activity does not keep it in
         * memory; callbacks do nothing once the referent is gone.
         */
        private WeakReference<Activity> mActivityRef;

        public TrackLoadListener(final Activity activity, final AudioItem item) {
            super();
            mActivityRef = new WeakReference<Activity>(activity);
            this.item = item;
        }

        @Override
        public void onLoaded(TrackMetadata trackMetadata) {
            // Results are passed on only while the activity is still reachable; loadTrackInfo then
            // posts the dialog work to the UI handler.
            if (mActivityRef.get() != null) {
                loadTrackInfo(item, trackMetadata);
            }
        }

        @Override
        public void onError(String url, int code) {
            // Codes other than -1 and -3 leave lastBadHtml as it was, so the next request for the
            // same URL still tries the lookup.
            if (mActivityRef.get() != null && (code == -1 || code == -3)) {
                // Remember the failing location so the next request skips the metadata lookup;
                // onLoaded(null) follows and shows the dialog.
                lastBadHtml = url;
            }
        }

    }

    /**
     * Set in onServiceConnected from the binder's service reference and cleared in onDestroy; it
     * is null until the first binding completes, which is why every use checks it first.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null. The same pairing holds for the next two receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set and cleared only by audioCacheServiceConnection callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connection reports a binding; while it is null, every cache
     * action in onContextItemSelected falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cancelled and cleared in onStop so no sync runs against a stopped screen.
     */
    private CacheStateSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog, saved across recreation and reset to 0 each time
     * a new info dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's text. setTrackInfo or ShowArtworkTask fills them,
     * onSaveInstanceState saves them and onCreate restores them; a null or empty value hides that
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by setTrackInfo from stream metadata; it is empty for
     * non-stream tracks, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows. It is saved as a
     * parcelable so that a recreated activity restarts the fetch when the progress dialog is
     * prepared again, and it is cleared once the fetch ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running background fetch for the info dialog (metadata loader, asset task or download
     * task). The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;


    /**
     * Stream URL whose metadata lookup last failed with code -1 or -3; a request for the same URL
     * skips the lookup and shows empty metadata. volatile makes a write from another thread
     * visible to the next read, and the value is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold entries that the playlist manager must expand. In that
     * case the playlist comes from the JSON file, a refresh action is offered, and onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change, and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu runs, or when no refresh
     * action is needed. showRefreshAction and hideRefreshAction expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    // Start the progress indicator once the refresh menu item is available
    private boolean startProgressWhenReady;
    // Whether the refresh action is shown in the options menu
    private boolean needRefreshAction;
    private static boolean defaultFlag = true;

    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it; it is
     * saved across recreation, and when restored it makes onCreate load the playlist file with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. Manager broadcasts replace it, and onServiceConnected swaps
     * it for the service's own object when both describe the same list.
     */
    private Playlist playlist;
    private ServiceHandle playlistInfo;

    // Controls and indicators
    private SeekBar seekBar;

    // TextViews
    private TextView currentTimeView;
    /**
     * Found lazily by setTotalTimeText; trackTitleView is nulled in onStop and playTrackAt so that
     * the next setTrackTitle looks it up again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;

    // ImageButtons
    private ImageButton playButton;
    /**
     * Found in onCreate or lazily in updatePlayButtons; play and pause occupy the same spot, and
     * exactly one of them is visible at a time.
     */
    private ImageButton pauseButton;

    // Toolbar color
    private int toolbarColor;

    // Current state text
    private String statusText;

    // Cached value from AudioUtils, used for the default share text
    int themeColorCache = -1;

    // Last screen rotation
    private int lastRotation = -1;

    /**
     * Context-menu group of a sound request that is waiting for a permission (1 ringtone, 2
     * notification, 3 alarm), or -1 when none is waiting; it also serves as the storage permission
     * request code.
     */
    private int pendingGroupId = -1;
    /**
     * Playlist index for the waiting sound request, or -1; it is always cleared together with
     * pendingGroupId.
     */
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Shared Toast object, to make sure multiple toasts aren't queued up
    private Toast toast = null;

    // Color for normal indicator
    private int normalColor = -536870913;
    // Color for inactive indicator
    private int accentColor = -536870913;

    /**
     * True between onServiceConnected and either onStop's unbind or onServiceDisconnected.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before bindService and cleared in onStop; together with audioServiceBound it keeps
     * onStart from binding a second time while a binding is pending.
     */
    private boolean audioServiceBinding = false;

    // Context menu features
    private boolean ringtoneEnabled = false;
    /**
     * Feature switches for the long-press menu. The ringtone, notification and alarm entries are
     * added only when their flag is set, so with these values only track info and share appear.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the toolbar menu: when true it is always shown as an action, when
     * false it is removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so Runnables posted from background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shows an error when an asset track could not be opened
     */
    private class ResetTrackInfoTask implements Runnable {
        /**
         * Weak reference, so a post that is still queued does not keep a finished activity alive.
         */
        private WeakReference<Activity> mActivityRef;

        public ResetTrackInfoTask(final Activity activity, final AudioItem item) {
            mActivityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            // If the activity is already gone, the post does nothing.
            Activity activity = mActivityRef.get();
            if (activity != null) {
                Toast.makeText(activity, R.string.error_could_not_load_artwork, Toast.LENGTH_LONG).show();
                // removeDialog also discards the cached progress dialog, so the next showDialog
                // builds a new one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }


    /**
     * Ids for the managed dialogs: showDialog, onCreateDialog and onPrepareDialog switch on these
     * two values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Index from the starting intent's AutoPlayTrack extra, or -1 for none. refreshPlaylistView or
     * onServiceConnected consumes it once and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers any receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570724_activity_title);

        // Local copy that also becomes true when a pending info fetch is restored; it only
        // shortens the maximum age of the playlist file requested below.
        boolean showingTrackInfo = false;

        // Get controls
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent from the layout; then the controls are not inflated and the later
        // lookups simply find nothing.
        if (controlsViewStub != null) {
            // Set up view stub for inflating below toolbar
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of being given
            // a new one.
            controlsViewStub.setInflatedId(View.NO_ID);

            View inflated = controlsViewStub.inflate();

            if (inflated == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already set; updatePlayButtons uses the same lazy
        // pattern.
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

        // Every control is routed to onClick, which dispatches on the view id; a view missing from
        // the layout is skipped.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // Used without a null check here and in several handlers, so the layout must provide
        // R.id.recycler.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);

        // Adapter updates do not change the recycler's own size, so it can skip a full layout when
        // rows change.
        playlistRecycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // Computed once per instance; it is passed to AudioUtils.getAppLabel when the fallback
        // share text is built.
        if (themeColorCache == -1) {
            themeColorCache = AudioUtils.getAccentColor(this);
        }

        if (savedInstanceState != null) {

            // Restore track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The field copy keeps the dialog flag itself, while the local copy is also widened by
            // a pending fetch.
            this.showingTrackInfo = showingTrackInfo;

            // The key must match the one onSaveInstanceState writes; a missing key gives null,
            // which matches no URL.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch means the progress dialog was up, so it is treated like an open info
            // dialog when choosing the maximum file age.
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back only when one was saved; otherwise updateSeekBar sets
            // the title later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores whether the refresh spinner was requested before the menu existed;
            // onCreateOptionsMenu acts on it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Check for a starting intent
        Intent intent = getIntent();
        // Extras are read only on a fresh start. After recreation autoPlayTrackIndex stays -1, so
        // a restored screen does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play is off at start; only autoPlayTrackIndex can request playback from here.
        autoPlayPending = false;

        // While the playlist manager is busy, a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // will deliver the playlist later, so no new load is started.
        if (!Audio570724_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio570724_track_types,
                    R.array.Audio570724_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum file age: 0 when an info dialog or fetch is being restored, otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylistFile(this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // A fixed playlist is built directly from the resource arrays with the stored
                // shuffle and repeat modes; the class name is its id, which download-then-play
                // requests send as PLAYLIST_ID.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset folder of the tracks; onPrepareDialog and setAsSound read it back from
                // playlist.folder.
                expander.folder = "Audio570724/playlist_12";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio570724_track_files,
                        R.array.Audio570724_track_titles,
                        R.array.Audio570724_track_descriptions,
                        R.array.Audio570724_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = this.getClass().getName();
                playlist = tracksExpander.build();
                // Sets up the adapter and may start auto play at once when the service happens to
                // be bound.
                refreshPlaylistView();
            }
        } else {

            // On a fresh start the expandable flag is worked out again; after recreation the saved
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio570724_track_types,
                        R.array.Audio570724_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If PlaylistManager is already working, force the progress spinner
            // to show in case we missed the broadcast
            if (Audio570724_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If we have a content ad, load it
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up last screen rotation
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Set up toolbar control colors
        applyToolbarColors(-1);
    }

    /**
     * With -1 the primary text color of the toolbar theme is used, if that theme resolves; any
     * other value is taken as the color itself. Play, pause, previous, next and the time and title
     * texts get normalColor; shuffle and repeat get accentColor, which updateShuffleIndicator and
     * updateRepeatIndicator later choose per mode.
     */
    private void applyToolbarColors(int toolbarSwatchRgb) {
        // Set up button colors
        if (toolbarSwatchRgb == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            normalColor = toolbarSwatchRgb;
        }
        // accentColor starts equal to normalColor and is replaced by the theme's inactive variant
        // of it when a toolbar theme is found.
        accentColor = normalColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);
        }


        int playResId = R.id.play;
        ImageView playView = (ImageView) findViewById(playResId);
        if (playView != null) {
            // SRC_IN keeps the icon's shape (its alpha) and paints it in the given color.
            playView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        int pauseResId = R.id.pause;
        ImageView pauseView = (ImageView) findViewById(pauseResId);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        int trackTitleResId = R.id.track_title;
        TextView trackTitleView = (TextView) findViewById(trackTitleResId);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }

        int currentTimeResId = R.id.time_current;
        TextView currentTimeView = (TextView) findViewById(currentTimeResId);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }

        int prevResId = R.id.prev;
        ImageView prevView = (ImageView) findViewById(prevResId);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        int nextResId = R.id.next;
        ImageView nextView = (ImageView) findViewById(nextResId);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        int shuffleResId = R.id.indicator_shuffle;
        ImageView shuffleView = (ImageView) findViewById(shuffleResId);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        int repeatResId = R.id.indicator_repeat;
        ImageView repeatView = (ImageView) findViewById(repeatResId);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        int timeTotalResId = R.id.time_total;
        TextView totalTimeView = (TextView) findViewById(timeTotalResId);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int toolbarSwatchTitleRgb) {
        // A -1 swatch leaves the background of the controls as it was, but the title color always
        // goes through applyToolbarColors, where -1 again means theme colors.
        if (toolbarSwatchRgb != -1) {
            toolbarColor = toolbarSwatchRgb;
            // Set controls background color
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarSwatchTitleRgb);
    }

    @Override
    public void onDelayedAdLoad() {
        // The base handling runs first; then the content ad is loaded again into the same layout
        // as in onCreate.
        super.onDelayedAdLoad();

        // If we have a content ad, load it
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static String getEventName() {
        // Yields "audio_event": "Audio" lower-cased, then "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a preference changed elsewhere applies when the screen
        // returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // No second bind while one is pending or established; onStop clears both flags after
        // unbinding, so the next onStart binds again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            // The START action intent targets AudioService; BIND_AUTO_CREATE creates the service
            // if it is not running, and the binding lasts until onStop.
            Intent bindIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
            bindService(bindIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, which onStop guarantees, so
        // every registration is matched by exactly one unregister.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set our local receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error results; only
        // these actions reach PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the binding completes audioService is null and the disabled state is shown;
        // onServiceConnected calls updateSeekBar again with the live service.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return; the status that the manager recorded
        // tells whether expansion or a saved file is waiting.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Expand and show, or just load the playlist
            PlaylistStatus status = Audio570724_PlaylistManager.readStatus(this);
            // EXPANDED runs expansion again and returns; SAVED reloads the file with the one-day
            // maximum age; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored on every pause, so the next refreshPlaylistView
        // scrolls back to it.
        saveListState();

        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist state
        if (playlistExpandable && !Audio570724_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled and cleared so that no sync keeps running for a stopped
        // screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so that the next onStart binds again; audioService keeps its
        // reference until onDestroy.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Null references to UI elements to avoid leaking them
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a stopped screen keeps no
        // pending spinner request.
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A fetch that is still running is cancelled so its callbacks find no pending state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; the flag stays set until the next onPause.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending; a missing key restores as null, which means no
        // fetch is resumed.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no key
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            int scrollViewId = R.id.scrollview;
            View scrollView = trackInfoView.findViewById(scrollViewId);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        // The current title is saved so that onCreate can show it before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expand the playlist
     */
    private void expandPlaylist() {
        // Hands the manager a playlist built without tracks but carrying folder, modes and id,
        // then asks it to expand the resource arrays and save the result to
        // Audio570724_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR
        // broadcast.
        Intent expandIntent = new Intent("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio570724_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio570724/playlist_12";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Static handoff: the manager picks up the playlist from here, so this call must come
        // before startService.
        Audio570724_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570724_track_files);
        expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570724_track_titles);
        expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570724_track_descriptions);
        expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570724_track_types);
        expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570724_playlist.json");
        // With SAVE_AFTER_EXPANDING the expanded list is also written to the JSON file, so later
        // starts can load it instead of expanding again.
        expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }


    /**
     * Reload the playlist view from the saved playlist object
     */
    private void refreshPlaylistView() {
        // Runs whenever playlist changes. The adapter is created once and later only given the new
        // playlist, so scroll state and the view holders survive.
        if (playlistRecycler == null) return;

        if (playlistRecycler.getAdapter() == null) {
            // This activity serves as context, row-click listener and context-menu listener.
            playlistRecycler.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio570724
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored under listIndex by saveListState.
        restoreListScroll();

        // If the auto play track index is set,
        // or autoPlayPending flag is true,
        // start playing
        if (playlist != null && audioService != null) {
            // Runs only when playlist and service are both ready; otherwise the request waits for
            // onServiceConnected. A track starts only if the service is stopped, or paused on
            // another playlist, yet the request is cleared in every case. Example: AutoPlayTrack 3
            // while the service is paused on this playlist leaves it paused and sets
            // autoPlayTrackIndex back to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isPlayingPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored.
        if (index < 0) return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the current index, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX. When the service is not bound, the same intent is used to bind, and
     * onServiceConnected refreshes the seek bar; otherwise updateSeekBar runs at once.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so with no adapter, or an index it cannot resolve,
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) :
                null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Start position 0 and auto-resume off, set before the play intent, so the chosen
            // track starts from its beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX",
                    index);
            startService(startIntent);

            // Clearing the cached view makes the next setTrackTitle look up the title view again.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private SharedPreferences getPreferences2() {
        // A separate preferences file holds REPEAT_MODE and PLAYLIST_MODE, while the list scroll
        // and player state go to the activity's own getPreferences file.
        return this.getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", Context.MODE_PRIVATE);
    }

    //===========================================================================================
    //                                       REPEAT OPTIONS
    //===========================================================================================
    private void setRepeatMode(
            final Playlist.RepeatMode repeatMode,
            final String toastText) {

        // Set it here so it takes effect immediately
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // The same mode goes to the local playlist, the indicator and the preferences; the
        // preference is what getRepeatMode returns from then on.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }

        // Display a message to the user
        if (toastText != null && toastText.length() > 0) {
            // Menu selections pass null and stay silent; the indicator button passes text and
            // shows a toast.
            showToast(toastText);
        }
    }


    /**
     * Applies the mode to the local playlist and separately to the service's playlist, shuffling
     * each once; when both are the same object the second shuffle is skipped. Example: turning
     * shuffle on while the service holds a different playlist object shuffles the two
     * independently.
     */
    private void setShuffleMode(
            final Playlist.ShuffleMode shuffleMode,
            final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !currentPlaylist.isSameInstance(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Save the shuffle mode
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which loadShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a message to the user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored value wins. Since the preference default is OFF, an empty store gives OFF;
        // the fallbacks to playlist, service and OFF apply only when no preferences object is
        // returned. A stored name that is not a RepeatMode makes valueOf throw
        // IllegalArgumentException.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored value, whose default is SEQUENTIAL, then
        // playlist, service, and SEQUENTIAL as the last fallback.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Load the saved repeat mode
        SharedPreferences settings = getPreferences2();
        Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null;
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Load the saved shuffle mode
        SharedPreferences settings = getPreferences2();
        Playlist.ShuffleMode shuffleMode = settings != null ? Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        return shuffleMode;
    }


    private void restoreListScroll() {
        // Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing
        // was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int currentTrack = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTrack);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (for example an empty list) and is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Player state and current index are written alongside the scroll position
                        // whenever a playlist exists.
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

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share item is always shown as a toolbar action with the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If we need a refresh action, keep a reference to its menu item
        if (needRefreshAction) {
            // The reference lets showRefreshAction expand the item; if expansion was requested
            // before the menu existed, startProgressWhenReady triggers it now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // Without a refresh need, the item is removed and the reference dropped, so show and
            // hide do nothing.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set shuffle and repeat submenu checked items
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, checking the submenu entries that match the stored modes;
        // SEQUENTIAL maps to off, any other shuffle mode to on.
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat starts at off, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not consumed here go to the base class.
        boolean consumed = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll is saved first, so the list returns to the same row after the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                // Not consumed, so the activity hierarchy also sees it
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Consumed only when a playlist exists; otherwise the mode stays unchanged and the
                // item goes on to the base class.
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.share:
                // The first source that yields text wins: the service's now-playing text plus the
                // current item's uri, then buildShareText on the playlist's current item, and
                // finally the app label. Example: now-playing "Song" and uri u give
                // listening_to("Song") + " " + u.
                consumed = true;
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String artistAndAlbum = audioService.getNowPlayingText();
                    if (artistAndAlbum!= null && artistAndAlbum.length() > 0
                            && !artistAndAlbum.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, artistAndAlbum);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // If we have no track information available at all, display a generic
                // message with the app name that shows we're listening to it
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AudioUtils.getAppLabel(this, themeColorCache));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                // The plain-text ACTION_SEND intent is started directly, without a chooser.
                startActivity(i);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes through startService so the service handles it like
                    // its other actions.
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                break;
        }
        // Not consumed? pass it up the activity hierarchy
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist matches this screen's by isSameAs; the seek bar,
        // the play buttons and the service receiver react to the service only in that case.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
        // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // item ids carry the playlist index; onContextItemSelected decodes both. An invalid index
        // or a missing playlist adds no entries.
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);
            // If we have a valid item, use its title to identify the context menu
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If this activity has the ringtone feature and the device has phone
            // capability, add Set As Ringtone
            if (ringtoneEnabled && isCellularPhone()) {
                // Offered only on devices with a phone type, as isCellularPhone reports.
                int ringtone = R.string.audio_context_menu_ringtone;
                menu.add(1, selectedIndex, 0, ringtone);
            }

            if (notificationSoundEnabled) {
                int notification = R.string.audio_context_menu_notification_sound;
                menu.add(2, selectedIndex, 0, notification);
            }

            if (alarmSoundEnabled) {
                int alarm = R.string.audio_context_menu_alarm_sound;
                menu.add(3, selectedIndex, 0, alarm);
            }

            if (shareEnabled) {
                int share = R.string.audio_context_menu_share;
                menu.add(4, selectedIndex, 0, share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist indexes, set by onCreateItemContextMenu; -1 goes to the base
        // class.
        int selectedIndex = item.getItemId();

        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Writing system settings is checked first. Without it the user is sent to the
                    // system screen, and onActivityResult resumes the request through request code
                    // 50.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;

            case 4:
                // The selected track is shared through buildShareText; a missing playlist or item
                // shows an error toast instead.
                if (shareEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem trackToShare = playlist.getItem(selectedIndex);
                        if (trackToShare != null) {
                            String shareText = buildShareText(trackToShare);

                            // If we have no track information available at all, display a generic
                            // message with the app name that shows we're listening to it
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AudioUtils.getAppLabel(this, themeColorCache));
                            }

                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                        } else {
                            String errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            case 6:
                // Stores the item, then shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch, so pendingTrackInfoItem must be set before showDialog.
                if (playlist != null) {
                    AudioItem toGet = playlist.getItem(selectedIndex);
                    if (toGet != null) {
                        pendingTrackInfoItem = toGet;

                        // Load metadata in the background, then show a dialog
                        // to display the information
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent
                // and handed to the cache service to fire later. Live streams and items that
                // cannot be downloaded are skipped.
                if (playlist != null) {
                    AudioItem toPlay = playlist.getItem(selectedIndex);
                    if (toPlay != null && toPlay.isDownloadable() && !toPlay.type.isLiveStream()) {

                        // Each PendingIntent gets a new request code, because PendingIntents whose
                        // request codes and intents match are treated as one and would be reused.
                        final int playRequestCode = RequestCodes.next();
                        Playlist requestedPlaylist = playlist;
                        String requestedTitle = toPlay.title;

                        Intent intent =  new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", selectedIndex);
                        intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                        if (requestedPlaylist != null) {
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID",
                                    requestedPlaylist.id);
                        }
                        intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio570724_PlaylistManager.getActionPrefix());

                        // Title is optional
                        if (requestedTitle != null && !requestedTitle.isEmpty()) {
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", requestedTitle);
                        }

                        // Pending intent that reloads the playlist
                        Intent loadIntent = Audio570724_PlaylistManager.createLoadIntent(this, "Audio570724_playlist.json");
                        intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playRequestCode,
                                intent,
                                0);

                        if (pendingIntent != null) {
                            // Download the file, then play it
                            if (audioCacheService != null)  {
                                audioCacheService.startDownload(toPlay.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", toPlay.uri);
                                serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                            Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                    }
                }
                break;

            case 12:
                // Queues a download with AUTOPLAY false, under the same live-stream and
                // downloadable checks.
                if (playlist != null) {
                    AudioItem toQueue = playlist.getItem(selectedIndex);
                    if (toQueue != null && toQueue.isDownloadable() && !toQueue.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(toQueue.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", toQueue.uri);
                            serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem toCancel = playlist.getItem(selectedIndex);

                    if (toCancel != null) {
                        audioCacheService.cancelDownload(toCancel.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the selected index as a row tap would.
                playTrackAt(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pauses only when this row is the current track of the playlist the service is
                // playing; any other row is ignored.
                if (audioService != null
                        && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case 17:
                // Same check as pause, then a stop request.
                if (audioService != null
                        && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case 18:
                // For the current track the service also seeks to 0. In every case the cached size
                // for the item's uri is reset to 0 when the cache service is bound, and the list
                // is redrawn; without the cache service only the seek happens.
                if (audioService != null
                        && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(selectedIndex), 0);
                        }
                        changed = true;
                    } else  if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(selectedIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached copy, directly through the bound cache service or with a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(selectedIndex);
                    if (itemToDelete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemToDelete.uri);
                        } else {
                            Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item); /* forward any other menu actions to the parent */
        }

        // Every handled group, including those whose feature flag is off, reports the item as
        // consumed.
        return true; /* menu item was handled - return true */
    }


    /**
     * ringtoneType here is the context-menu group (1, 2 or 3), not a RingtoneManager type. It is
     * stored with the index and also used as the permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int selectedIndex) {
        // Check for WRITE_EXTERNAL_STORAGE permission
        pendingGroupId = ringtoneType;
        pendingItemId = selectedIndex;
        // Storage permission is needed before the sound file is written; without it either a
        // rationale dialog or the system request follows, and this method returns.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Continue after user acknowledges dialog
                                ActivityCompat.requestPermissions(Audio570724.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Audio570724.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2),
        // 3 to TYPE_ALARM (4).
        switch (pendingGroupId) {
            case 1:
                setAsSound(selectedIndex, 1);
                break;
            case 2:
                setAsSound(selectedIndex, 2);
                break;
            case 3:
                setAsSound(selectedIndex, 4);
                break;
            default:
                break;
        }
        // The request is finished, so the pending values return to -1.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by buttonId; back or outside
        // taps go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the groups passed to requestPermissions; an empty grantResults means
        // the request was interrupted, and nothing is set. Any other code goes to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared whatever the outcome, so a later request starts fresh.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the pending request and, if the user agrees, opens the system write-settings screen
     * for this app with request code 50; onActivityResult checks again and replays the stored
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int selectedIndex) {
        pendingGroupId = ringtoneType;
        pendingItemId = selectedIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Continue after user acknowledges dialog
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User cancelled dialog
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // User cancelled dialog
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime grant for writing settings, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the task state at once and posts the dialog swap to the UI handler, so the UI work
     * runs on the UI thread whichever thread calls this. onPrepareDialog also calls it directly
     * with empty metadata.
     */
    private void loadTrackInfo(
            final AudioItem item,
            final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Post an action to run on the UI thread, which will remove the
        // progress dialog and show the track info dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog shows, so only one of
                    // the two is visible.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from an item and its stream metadata
     */
    private void setTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // The != test compares object identity with whatever TrackMetadata.empty() returns; null
        // or that exact object gives the plain item title and no stream status.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                // line.separator supplies the line breaks. Example: title "Radio One" and song
                // "Tune" give "Radio One", a blank line, then "Tune".
                trackInfoTitle = item.title + newLine + newLine + trackMetadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String shoutcastText = "";
            // A non-zero online value selects the online text; then come listener counts, peak,
            // maximum and bitrate, one per line.
            if (trackMetadata.online != 0) {
                shoutcastText += getString(R.string.metadata_status_online);
            } else {
                shoutcastText += getString(R.string.metadata_status_offline);
            }
            shoutcastText += newLine;
            shoutcastText += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
            shoutcastText += newLine;
            shoutcastText += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
            shoutcastText += newLine;
            shoutcastText += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
            shoutcastText += newLine;
            shoutcastText += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
            trackInfoShoutcast = shoutcastText;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // No artist, album or year for streams, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isDifferentFromLastHtml(final String html) {
        // False for null or for the URL that last failed, so onPrepareDialog skips the lookup and
        // shows the item's own info.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and cached until removeDialog; onPrepareDialog
        // fills them on every show.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the dialog provides the container; the
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog cancels the fetch and forgets the pending
                        // item, so its callbacks and a later recreation show nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows only when
                // its text is non-empty; heading, divider line and text always share one
                // visibility.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set up artist info
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Set up album info
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Set up year info
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Set up Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Set up description info
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Restore scroll position
                            if (scrollView != null) {
                                // Posted so that the scroll runs after layout, when the
                                // description's height is known; a scroll made earlier could not
                                // reach offsets beyond the content height at that moment.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Runs every time the progress dialog is shown, including after recreation; that
                // is how a restored pendingTrackInfoItem resumes its fetch.
                AudioItem toGet = pendingTrackInfoItem;
                if (toGet != null) {
                    // Check to see if this is a streaming track
                    if (toGet.type.isLiveStream()) {
                        // A live stream gets a metadata lookup unless its URL is the one that last
                        // failed; in that case the dialog shows at once with empty metadata.
                        if (isDifferentFromLastHtml(toGet.uri)) {
                            // Start loading the stream metadata
                            pendingTrackInfoItem = toGet;
                            TrackLoadListener listener = new TrackLoadListener(Audio570724.this, toGet);
                            MetadataLoader loader = new MetadataLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{toGet.uri});
                        } else {
                            loadTrackInfo(toGet, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = toGet;
                        ArtworkLoadListener listener = new ArtworkLoadListener(Audio570724.this, toGet);
                        // Assets are read locally through a file descriptor from the asset
                        // manager; anything else is downloaded by ArtworkLoadTask.
                        if (toGet.isAsset()) {
                            // Load metadata only from the asset file
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String trackFilename = toGet.uri;
                                String assetFolder = playlist != null ? playlist.folder : "Audio570724/playlist_12";
                                // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + trackFilename
                                        : trackFilename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ResetTrackInfoTask(Audio570724.this, toGet));
                                }
                            }
                        } else {
                            // Download the file and load its information
                            ArtworkLoadTask task = new ArtworkLoadTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{toGet.uri});
                        }

                    }
                } else {
                    // With no pending item there is nothing to fetch, so an error toast replaces
                    // the progress dialog.
                    if (handler != null) {
                        handler.post(new ShowTrackErrorTask(Audio570724.this));
                    }
                }
                break;
        }
    }


    /**
     * Listener that responds to track information loading tasks
     */
    private class ArtworkLoadListener implements TrackInfoCallback {

        /**
         * Item whose info was requested; ShowArtworkTask falls back to its title and description.
         */
        private AudioItem item;
        private WeakReference<Activity> mActivityRef;

        public ArtworkLoadListener(final Activity activity, final AudioItem item) {
            mActivityRef = new WeakReference<Activity>(activity);

            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Fetch state is cleared as soon as a result arrives, before the UI work is posted.
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            Activity activity = mActivityRef.get();
            if (activity != null) {
                // Post an action to run on the UI thread, which will remove the
                // progress dialog and show the track info dialog
                if (handler != null) {
                    // Posting keeps the dialog changes on the UI thread.
                    handler.post(new ShowArtworkTask(activity, item, info));
                }
            }
        }
    }

    /**
     * Runnable task that will run on the UI thread to show the Track Information dialog.
     */
    private class ShowArtworkTask implements Runnable {

        /**
         * Loaded track info; null makes run() fall back to the item's own fields.
         */
        private TrackInfo info;
        private AudioItem item;

        private WeakReference<Activity> mActivityRef;

        public ShowArtworkTask(final Activity activity,
                               final AudioItem item,
                               final TrackInfo trackInfo) {

            this.mActivityRef = new WeakReference<Activity>(activity);

            this.item = item;
            this.info = trackInfo;
        }

        @Override
        public void run() {
            Activity activity = mActivityRef.get();
            if (activity != null) {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // With info, the loaded fields are used, and an empty description falls back to
                // the item's; without info only the item's title and description remain, and every
                // other section is hidden.
                if (info != null) {
                    trackInfoTitle = info.getTitle();
                    trackInfoArtist = info.getArtist();
                    trackInfoAlbum = info.getAlbum();
                    trackInfoYear = info.getYear();
                    trackInfoShoutcast = "";

                    String trackDescription = info.getDescription();
                    if (trackDescription == null || trackDescription.length() == 0) {
                        trackDescription = item.description;
                    }

                    trackInfoDescription = trackDescription;
                } else {
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                }

                // Each newly shown dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        }
    }

    /**
     * Show an error message in the UI thread
     */
    private class ShowTrackErrorTask implements Runnable {
        private WeakReference<Activity> mActivityRef;

        public ShowTrackErrorTask(Activity activity) {
            mActivityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            Activity activity = mActivityRef.get();
            if (activity != null) {
                // The message shows first, then the progress dialog is removed; nothing happens
                // when the activity is gone.
                Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing file triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be switched to the loaded playlist
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the playlist is replaced, so the stored choice
                // overrides whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio570724_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge first so that the new list's current index matches the service, then
                    // redraw, update the indicators, and save the merged result back to the file.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused session on this playlist makes the time blink straight away.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No file to load, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio570724_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshAction();
            } else if (!"com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException; only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the service's broadcasts only while the service plays this screen's playlist; all
     * other broadcasts are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing: title from the service, pause button shown, progress back
                            // to 0 and 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped: progress reset, play button shown, and the title cleared unless
                        // it already shows no_track.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused: play button shown and the time starts blinking until playback
                        // resumes or stops.
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // After each state change every row is redrawn so the rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
                // update UI info
                if (seekBar != null) {
                    // The position extra drives both the seek bar and the current-time text;
                    // missing values count as 0.
                    int position = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            } else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a non-placeholder
                // title is replaced by an empty string instead of the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            } else if (!"com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)
                    && "com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
                // The error message goes into the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Binding callback: stores the service, refreshes the controls, reconciles the playlist with
     * the service's, and runs any pending auto play.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Bound to the service, so cast the IBinder and get the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Only replace the playlist if AudioService's is different
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // A non-empty service playlist that matches is adopted, so both sides share index
                // and state; a different non-empty one is left alone. A missing or empty one is
                // replaced by this screen's playlist.
                if (playlistFromService != null &&
                        playlistFromService.size() != 0) {
                    if (playlist.isSameAs(playlistFromService)) {
                        // Use the same object
                        playlist = playlistFromService;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Pending auto play starts here without the playback-state check that
                // refreshPlaylistView makes, and is then cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Restore shuffle/repeat modes
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Bound to the service, so cast the IBinder and get the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // The flag goes up as soon as the service reference is stored.
            cacheServiceBound = true;

            // Selects audio_cache.dat, then calls mergeAndDelete with this screen's own cache file
            // name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio570724_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            playlistInfo = null;
        }
    };

    // Toggles the current time view to make it blink
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so ticks alternate visible and
            // invisible; startBlinking and stopBlinking control the ticking.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time once, then posts itself again after 1000 ms only while
            // playing; the loop ends by itself when playback stops, and updates stop while seekBar
            // is null.
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getCurrentPosition();

                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);

                        setCurrentTimeText(TimeFormatter.format(curPos));

                    } else {
                        seekBar.setProgress(curPos);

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
     * Task to sync the cache play/stop state with the AudioService
     * playlist contents
     */
    final class CacheStateSyncTask extends AsyncTask {

        /**
         * Screen whose playlist and services the task reads; every access goes through this field.
         */
        Audio570724 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Walks the playlist and reconciles cache entries with the files on disk and with the
            // service's playback, checking isCancelled each step. It returns whether any row
            // changed, and onPostExecute redraws the list if so.
            Playlist currentPlaylist = activity.playlist;
            boolean updateAdapter = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Wi-Fi enables keeping cached files pinned; the download permission enables
                // starting queued downloads.
                boolean enableAutoCache = NetworkState.isWifi();
                boolean autoQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as "now
                    // playing", so no row counts as current.
                    AudioItem nowPlayingItem = playlistIsPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = activity.playlist.size();
                    updateAdapter = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackOnList = activity.playlist.getItem(i);
                        if (trackOnList != null) {
                            String trackUrl = trackOnList.uri;
                            boolean isCurrentTrack = trackOnList.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A pinned entry is unpinned when its file is missing or the
                                // network is not Wi-Fi.
                                if (cacheItem.pinned) {
                                    if (!(enableAutoCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        // No cached file available
                                        activity.audioCacheService.setPinned(trackUrl, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableAutoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading when allowed; a PLAYING or
                                // STREAMING entry that is not the current track is set to STOPPED.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackOnList.isDownloadable() && !trackOnList.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackOnList.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentTrack)) {
                                    // Set stopped on any other dangling track
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; in any other state the loop moves on without marking a
                            // change.
                            if (playlistIsPlaying
                                    && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and downloaded checks run; no playback
                    // states are touched.
                    int n = activity.playlist.size();
                    updateAdapter = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackOnList = activity.playlist.getItem(i);
                        if (trackOnList != null) {
                            String trackUrl = trackOnList.uri;
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.pinned) {
                                    if (enableAutoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableAutoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateAdapter;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object updateList) {
            Boolean update = (Boolean) updateList;
            // Rows are redrawn only for a finished, uncancelled run that changed something, and
            // only while the recycler exists.
            if (!isCancelled() && update && activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Show a shared toast with the given message
     *
     * @param message the String message to show
     */
    private void showToast(String message) {
        // One toast is reused, so quick successive messages replace the text instead of queueing
        // more toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the total time string for the seek bar
     *
     * @param timeText a String with the minutes:seconds in the format mm:ss
     */
    private void setTotalTimeText(final String timeText) {
         if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the current time string for the seek bar
     *
     * @param timeText a String with the minutes:seconds in the format mm:ss
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the track title for the current track
     *
     * @param title a String title
     */
    private void setTrackTitle(final String title) {
        // statusText is kept even when the view is missing; other code compares it with no_track
        // and saves it for recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Stops the ticks and leaves the time visible, whichever phase the blink was in.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Looks up the seek bar if needed, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the
        // service's path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Bring the loaded playlist in line with the playlist the service is playing
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        // When the service holds a different object that matches loadedPlaylist, the loaded copy
        // takes the service's current track: the service's index if its item still matches,
        // otherwise the index found by item and then by URI. Example: index 2 whose item matches
        // the service's item sets loaded index 2. The service is then switched to loadedPlaylist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareMerge();
                // Compares with the field playlist, which callers have already set to
                // loadedPlaylist.
                if (!currentPlaylist.isSameInstance((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        // A service playing some other list is left untouched.
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The playback state is copied so that the new list reports the same state as the
                // service.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateIndicators() {
        // Both indicators redraw from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Code 50 is the write-settings screen. If the permission was granted, the stored
            // request is replayed; otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingGroupId != -1 && pendingItemId != -1) {
                        setRingtoneWithPermission(pendingGroupId, pendingItemId);
                    }
                } else {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set the selected item as a ringtone / notification sound / alarm sound.
     *
     * @param selectedIndex the index of the selected playlist item
     * @param ringtoneType  one of ringtone, notification sound or alarm sound
     */
    private void setAsSound(final int selectedIndex, final int ringtoneType) {
        // ringtoneType is a RingtoneManager type here (1, 2 or 4). The item is checked for
        // external storage, playlist, valid index, live stream and phone capability, in that
        // order, before SetRingtoneService receives the item, folder and type.
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem audio = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        // No stream support on this
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        errorToast.show();
                    } else if (!isCellularPhone() && ringtoneType == 1) {
                        // Don't allow setting ringtone for WiFi-only devices
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        errorToast.show();
                    } else {
                        // Save the ringtone in the background
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                errorToast.show();
            }

        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            errorToast.show();
        }
    }

    /**
     * Get the user-presentable string that describes a ringtone/notification/alarm
     * sound type
     *
     * @param ringtoneType any sound type value
     * @return the localized string for the sound type name
     * @throws IllegalArgumentException if the passed ringtoneType is invalid
     */
    private String getSoundTypeName(int ringtoneType) {
        // Only RingtoneManager's ringtone (1), notification (2) and alarm (4) types have names;
        // any other value throws.
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case android.media.RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the title with bracketed album, artist and year, appends the uri, and formats the
     * result with listening_to. Example: title "T", album "A", year "Y" and uri u give
     * listening_to("T (A, Y) u"); with no title the uri alone is used.
     */
    private String buildShareText(final AudioItem item) {
        String shareText = "";
        // Use the track title, with any album, artist and year info
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean fullTrackInfo = album != null
                        && album.length() > 0;
                boolean fullArtistInfo = artist != null
                        && artist.length() > 0;
                boolean fullYearInfo = year != null
                        && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present; a title with none stays bare.
                if (fullTrackInfo || fullArtistInfo || fullYearInfo) {
                    String details = trackTitle + " (";
                    if (fullTrackInfo) {
                        details += album;
                        if (fullArtistInfo) {
                            details += ", " + artist;
                        }
                        if (fullYearInfo) {
                            details += ", " + year;
                        }
                    } else if (fullArtistInfo) {
                        details += artist;
                        if (fullYearInfo) {
                            details += ", " + year;
                        }
                    } else if (fullYearInfo) {
                        details += year;
                    }

                    trackTitle = details + ")";
                }

                if (item.hasUri()) {
                    // Only append a space if the track title contains something
                    shareText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    shareText = trackTitle;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Click handler for seek buttons and play/pause buttons
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a null view does nothing.
        int id;
        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Play sends the playlist's current index, or 0 without a playlist, after
                    // handing the playlist to the service.
                    i.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0);
                    i.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        String messageA = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, messageA);
                        break;
                    case ONE_TRACK:
                        String messageB = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, messageB);
                        break;
                    case ALL_TRACKS:
                        String messageC = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, messageC);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The spinner shows at once when the menu item exists; otherwise onCreateOptionsMenu starts it
     * through startProgressWhenReady.
     */
    private void showRefreshAction() {
        // If the refresh menu item is defined, show the progress now.
        // Otherwise, set the flag to start it once the menu item is available
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears the deferred flag, so a menu created later does not start the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Common code to set up the seek bar from the current AudioService state
     */
    private void updateSeekBar() {
        // Set up the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Active only when the service plays this playlist; otherwise the bar is disabled and
        // reset and the title shows no_track.
        if (seekBar != null) {
            // Only show the seek bar info if the service is playing this playlist
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // The bar's maximum is the track duration, so progress values are in the same
                    // units as the service's positions.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when it is unset, shows no_track,
                    // or the view reference was dropped.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));

                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                // The listener is set again on every call; only user drags seek, and only while
                // this playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    /*
                     * Respond to seek bar changes made via the UI.
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser
                                && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                // The play and pause buttons follow the service's playing state.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so that no row keeps showing a stale playing state.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }


    /**
     * Ask the PlaylistManager service to load the playlist file
     */
    private void loadPlaylistFile(final long maxFileAgeMillis) {
        // Asks the manager to load Audio570724_playlist.json; the maximum age goes in
        // MAX_AGE_MILLISECS, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent =
                new Intent("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio570724_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570724_playlist.json");
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(intent);
    }

    /**
     * Use the PlaylistManager to save an updated copy of the
     * playlist to a JSON file
     */
    private void savePlaylist() {
        // Saves through the manager; the playlist is handed over by the static setter before
        // startService so the service writes this instance.
        Intent intent =
                new Intent("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio570724_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570724_playlist.json");
        Audio570724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing on this playlist; in every other case play shows.
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    //============================================================================================
    //                                     INDICATOR SET
    //============================================================================================
    /**
     * Update the shuffle indicator icon
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current icon in normalColor; any other mode sets the shuffle icon in
        // accentColor.
        ImageButton shuffleButton =  (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Update the repeat indicator icon
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final int indicatorRepeatId = R.id.indicator_repeat;
        ImageView indicatorRepeat = (ImageView) findViewById(indicatorRepeatId);
        if (indicatorRepeat != null) {
            // OFF uses the repeat icon in accentColor, ONE_TRACK the repeat-one icon in
            // normalColor, and ALL_TRACKS the repeat icon in normalColor.
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Get color from theme
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    indicatorRepeat.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        // false: the base class does not apply a custom window color for this screen.
        return false;
    }

    /**
     * @return boolean true if we're using a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        // true: this screen uses a toolbar.
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
