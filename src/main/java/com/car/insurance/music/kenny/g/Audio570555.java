/*
 * Shows a list of audio tracks, drives a separately bound playback service and mirrors that
 * service's state in play, pause, seek and title controls. The playlist is either built at once
 * from resource arrays or requested from Audio570555_PlaylistManager, which loads, expands and
 * saves it and answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the service and registers the three receivers, and onStop undoes both, so service-dependent code
 * guards against a null audioService in between. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both the local playlist and the service's copy. Per-track
 * context-menu actions lead to a two-dialog track-info lookup, permission flows for setting
 * sounds, sharing, and cache download commands.
 */
package com.car.insurance.music.kenny.g;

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

/**
 * The activity is its own click listener for every transport button and receives row clicks and
 * context-menu creation from PlaylistAdapter, so adapter callbacks land in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio570555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Cache database file that cacheConnection selects in AudioCacheService as soon as that
     * service connects.
     */
    private static final String DATABASE_NAME = "audio_cache.dat";

    private static boolean debugEnabled = true;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These three codes do two jobs: they are the permission request codes and also the marker of
     * which sound is being set, carried through permissionRequestCode until setAudioAsRingtone or
     * onRequestPermissionsResult translates them. REQUEST_WRITE_SETTINGS is instead the
     * activity-result code for the system write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound kinds sent to SetRingtoneService. They do not equal the request codes, so the switches
     * translate: request code 3 (alarm) becomes type 4, while codes 1 and 2 map to types 1 and 2.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // maximum age of a saved playlist before it is expanded again (24 hours)
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Hold a pending sound request across the permission dialog or the write-settings screen; -1
     * in either field means nothing is pending, and every exit path of those flows resets both to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * One Toast is reused so rapid showToast calls replace the visible text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder values until applyThemeColors runs at the end of onCreate; themeColor tints
     * active controls and accentColor tints inactive shuffle and repeat indicators.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Toolbar background colour received in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int swatchColor;

    @Override
    protected boolean getHandleCustomWindowColor() { return false;
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * serviceBindRequested is set before bindService so a second onStart does not bind again while
     * a connection is still pending; serviceBound turns true only in onServiceConnected. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Filled in from the binder in playerConnection; null until the service connects, which is why
     * nearly every playback path checks it first.
     */
    private AudioService audioService;
    /**
     * View references found lazily; onStop nulls titleView and seekBar so the next setTrackTitle
     * or updatePlaybackUi looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set only by the cacheConnection callbacks; while cacheService is null the context-menu
     * download, delete and cache-and-play cases send intents to AudioCacheService instead of
     * calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceHandle infoLoader;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so code holding an
     * old reference may see a stale list.
     */
    private Playlist playlist;

    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; an entry is
     * offered and acted on only when its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * -1 means not yet assigned; onCreate fills it once, and it is passed to
     * AudioUtils.getAppLabel for the fallback share text.
     */
    int shareIconResId = -1;

    /**
     * Used to post work from track-info callbacks onto the main message queue so dialog changes
     * happen in a later loop turn.
     */
    private final Handler handler = new Handler();

    /**
     * Each blinker tick shows or hides currentTimeView by this flag and then flips it. Starting
     * from false, the first tick hides the time, the second shows it, and so on, giving the paused
     * blink.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (Audio570555.this.blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio570555.this.blinkVisible = !Audio570555.this.blinkVisible;
            }
        }
    });

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once by
     * whichever of refreshPlaylistView or onServiceConnected first has both a playlist and the
     * service, then reset to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private boolean showShareAction = true;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker whether the "material" parent can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570555_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Wires the views, restores saved track-info and refresh state, reads launch extras once, then
     * decides where the playlist comes from before loading ads and applying theme colours.
     * Playback wiring waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570555_activity_title);

        // The controls layout is inflated into a stub; setInflatedId(NO_ID) lets the inflated root
        // keep the id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport button routes to onClick, which dispatches on the view id; missing
        // buttons are skipped so layouts without them still work.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevImage = (ImageButton) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setOnClickListener(this);
        }
        ImageButton nextImage = (ImageButton) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setOnClickListener(this);
        }
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setOnClickListener(this);
        }
        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so content changes do not trigger a relayout of the RecyclerView
        // itself.
        this.playlistView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (this.shareIconResId == -1) {
            this.shareIconResId = AudioUtils.getAccentColor(this);
        }

        boolean startWithCachedInfo = false;

        // Keys here must match those written in onSaveInstanceState. A non-null pendingItem means
        // a track-info lookup was under way when the activity was torn down, which makes the later
        // playlist load ask for a fresh copy.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                startWithCachedInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // Puts the last shown title back on screen at once instead of waiting for the service
            // to reconnect.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay an autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; set true only when refreshPlaylistView or onServiceConnected must still
        // start track 0.
        this.startPlaybackPending = false;

        // Three cases: the manager is idle and the list is expandable, so a load is requested; the
        // manager is idle and the list is fixed, so it is built right here; or the manager is
        // busy, so only the flags are restored and the spinner is shown while it expands.
        if (!Audio570555_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio570555_track_types, R.array.Audio570555_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;

                // Normally the saved list may be up to 86400000 ms old; when track info is on
                // screen or was being fetched the manager is sent 0 as the maximum age instead.
                long maxAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
                if (this.showingTrackInfo || startWithCachedInfo) {
                    maxAgeMillis = 0L;
                }

                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // A fixed list needs no manager round-trip: the expander builds it synchronously
                // from the resource arrays, and refreshPlaylistView then attaches it to the
                // adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder becomes "Audio570555/playlist_11". expandPlaylist builds the same folder,
                // and the two must stay in step.
                expander.folder = "Audio570555/playlist_" + 11;
                // addTracks returns the expander, so the result is reassigned before the remaining
                // fields are set.
                expander = expander.addTracks(this, R.array.Audio570555_track_files, R.array.Audio570555_track_titles, R.array.Audio570555_track_descriptions, R.array.Audio570555_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, which read the saved
                // preferences first.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same value expandPlaylist sets and
                // cache-and-play sends as PLAYLIST_ID.
                expander.id = this.getClass().getName();
                this.playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            // After a rotation the saved flags are kept; only a fresh start recomputes
            // expandability while the manager is busy.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio570555_track_types, R.array.Audio570555_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // Expansion is still running, so the refresh spinner resumes or is deferred until the
            // menu exists.
            if (Audio570555_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, container);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a default display is available.
            this.lastRotation = display.getRotation();
        }

        // Passing -1 tells applyThemeColors to derive the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * color == -1 derives themeColor from the toolbar theme's primary text colour; any other value
     * is used as given. If the theme attribute resolves to 0 with -1 passed, themeColor keeps its
     * previous value. accentColor starts equal to themeColor and becomes the theme's inactive
     * variant when the attribute resolves.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            this.themeColor = color;
        }

        this.accentColor = this.themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
        }

        // Play, pause, prev, next, title and both times get themeColor; shuffle and repeat start
        // with accentColor, and updateShuffleIcon or updateRepeatIcon later switches them to
        // themeColor when their mode is on.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(this.themeColor);
        }

        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(this.themeColor);
        }

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(this.themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event": "Audio" lower-cased to "audio", then "_event" appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the binding ends in
            // onStop.
            Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are built only when null, and onStop nulls them after unregistering, so each
        // start/stop pair registers and unregisters each receiver exactly once.
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver: state, title text, position,
            // track and error.
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error;
            // PlaylistManagerReceiver reacts to each.
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service may still be unbound here, so this usually shows the disabled state first;
        // onServiceConnected repaints once it arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio570555_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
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
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, container);
    }

    private boolean startPlaybackPending;
    private boolean retainingInstance;

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio570555_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled with interruption and forgotten, so its onPostExecute
        // returns early.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulled so they are looked up again against the current view hierarchy on the next start.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady, so a hidden activity
        // does not keep a pending spinner request.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean playlistExpandable;

    /**
     * Builds an empty playlist shell with the same folder, modes and id as onCreate, hands it to
     * the manager through its static slot, and asks the manager to expand it from the resource ids
     * and save it afterwards. The result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio570555_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio570555/playlist_" + 11;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Playlist source = expander.build();
        Audio570555_PlaylistManager.setCurrentPlaylist(source);

        // Resource ids are sent rather than the arrays, so the manager reads the tracks itself.
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570555_track_files);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570555_track_titles);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570555_track_descriptions);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570555_track_types);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570555_playlist.json");
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress now; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    /**
     * Attaches the adapter the first time and afterwards swaps its playlist, restores the saved
     * scroll position, then consumes any pending autoplay once both the playlist and the service
     * exist.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }

        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio570555));
        }
        else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
        }

        restoreListIndex();

        // Without a playlist or a service, autoPlayTrack and startPlaybackPending stay set for
        // onServiceConnected to handle.
        if (this.playlist == null || this.audioService == null) {
            return;
        }

        // A track starts only if the service is stopped, or paused on a different list. Example:
        // returning while this same list is paused leaves it paused, but the request is still
        // cleared.
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
            this.startPlaybackPending = false;
        }
        else if (this.startPlaybackPending) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            this.startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current locally, fetches its item through the adapter, and only with both an
     * item and a service hands over the playlist and sends a play intent carrying the index.
     * titleView is nulled so the next title update looks it up again.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", position);
            startService(intent);
            this.titleView = null;

            // If the service is not bound yet, bind with the same intent and return;
            // onServiceConnected repaints the controls when the connection arrives.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list scroll position
     * and player state use the activity's own getPreferences file.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.car.insurance.music.kenny.g.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, and stores the mode
     * name with a synchronous commit; an empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local list, and the service's list only when it is a different object. Example:
     * after onServiceConnected adopted the service's instance, both refer to one list, so it is
     * shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = this.playlist != null ? !serviceList.isSameInstance(this.playlist) : true;
                if (shouldShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved value wins. Since getSavedRepeatMode defaults to OFF when no key is stored, the
     * fallback chain of playlist, service, then OFF runs only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    /**
     * As with repeat: the stored name defaults to SEQUENTIAL, so the playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule: a stored name that is not a ShuffleMode constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    private void restoreListIndex() {
        // Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, for example on an empty list, and 0 is stored instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are written only when a playlist exists.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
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

        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshSpinner asked for progress before the menu existed, so the spinner
            // starts now that refreshMenuItem is available.
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(resId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Prefers what the service is playing, then the local current track, then the app
                // label. Example: now playing "Song A" with item uri "a.mp3" gives the
                // listening_to text for "Song A" followed by a space and "a.mp3".
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The no_track placeholder is not shared as a title.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                // Nothing usable was found, so the share names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, this.shareIconResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is stored before the expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when the service and local list both exist and the service's list isSameAs the
     * local one; it gates prev/next routing, seeking, the pause button and every
     * AudioServiceReceiver broadcast.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist == null || this.playlist.isValidIndex(trackIndex) == false) {
            return;
        }

        AudioItem item = this.playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

        // The ringtone entry also needs a phone radio, since hasPhoneService is false on devices
        // whose phone type is NONE.
        if (this.ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
    }

	/**
	 * Group ids for context-menu entries; the item id of each entry carries the track index.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_PLAY_FROM_START = 18;
	private static final int CONTEXT_MENU_REMOVE_DOWNLOAD = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

        switch (item.getGroupId()) {
            case CONTEXT_MENU_INFO:
                // Stores the item, then showDialog(3) shows the progress dialog, whose
                // onPrepareDialog starts the actual lookup.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                // Writing system settings must be allowed first; otherwise the request is parked
                // and the settings screen flow resumes it in onActivityResult.
                if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioAsRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
					}
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    }
				}
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (this.notificationEnabled) {
					if (canWriteSettings()) {
                        setAudioAsRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    }
				}
                break;

            case CONTEXT_MENU_ALARM:
                if (this.alarmEnabled) {
					if (canWriteSettings()) {
						setAudioAsRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    }
				}
                break;

            case CONTEXT_MENU_SHARE:
                // Builds text for the chosen row rather than the playing track, with the same
                // app-label fallback as the toolbar share.
                if (this.shareEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, this.shareIconResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PLAY_CACHED:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_CACHE_AND_PLAY:
                // Only downloadable, non-live items are cached. The cache service receives a
                // pending PLAY intent to fire after the download, plus a nested pending LOAD
                // intent for the playlist file, so playback can start even if this activity is
                // gone.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets its own RequestCodes.next() value, so the
                            // play intent and the nested load intent do not share a PendingIntent
                            // identity.
                            int notificationId = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The manager's action prefix travels with the play intent alongside
                            // the nested load intent.
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX", Audio570555_PlaylistManager.getActionPrefix());
                            if (title != null && title.isEmpty() == false) {
                                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio570555_PlaylistManager.createLoadIntent(this, "Audio570555_playlist.json");
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            int flags = 0;
                            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, flags);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PAUSE:
                // Acts only when the service is on this list and the chosen row is its current
                // track; other rows are ignored.
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_FROM_START:
                // The current track is sought to 0 and its cached size reset; another row only has
                // its size reset when a cache service exists, and with neither the case ends
                // before repainting the list.
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setSize(this.playlist.getUri(trackIndex), 0);
                        }
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setSize(this.playlist.getUri(trackIndex), 0);
                    }
                    else {
                        break;
                    }

                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_REMOVE_DOWNLOAD:
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                // Same eligibility as cache-and-play, but with AUTOPLAY false, so the file is only
                // downloaded.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request, then either asks for storage permission (with a rationale dialog when
     * Android suggests one) or, if already granted, maps the request code to a sound type and
     * sends it at once. Example: code 2 maps to RINGTONE_TYPE_NOTIFICATION.
     */
    private void setAudioAsRingtone(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // OK re-requests the permission with the stored code so onRequestPermissionsResult
                // can tell which sound was meant; Cancel or any other button drops the pending
                // request.
                DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio570555.this.permissionRequestCode = -1;
                                Audio570555.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio570555.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio570555.this.permissionRequestCode);
                                break;

                            default:
                                Audio570555.this.permissionRequestCode = -1;
                                Audio570555.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio570555.this.permissionRequestCode = -1;
                        Audio570555.this.pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onDialogClick, onCancel);
            }
            else {
                // No rationale is needed, so the system prompt appears directly and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
			switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setTrackAsSound(trackIndex, RINGTONE_TYPE_ALARM);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setTrackAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setTrackAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                default:
                    break;
            }
            // Cleared after the synchronous path; the asynchronous paths clear it in their
            // callbacks.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onDialogClick, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onDialogClick).setNegativeButton(android.R.string.cancel, onDialogClick).setOnCancelListener(cancelListener).create().show();
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Parks the request, then explains and offers the system write-settings screen; its result
     * arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio570555.this.permissionRequestCode = -1;
                        Audio570555.this.pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                        Audio570555.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        Audio570555.this.permissionRequestCode = -1;
                        Audio570555.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio570555.this.permissionRequestCode = -1;
                Audio570555.this.pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onDialogClick, onCancel);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) writing settings needs no runtime grant, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * State of the track-info lookup: pendingItem is the row being examined, pendingTask its
     * running loader; lastBadHtml is volatile so a write from another thread is seen by bad7.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;

	/**
	 * Content of the track-info dialog: filled by onTrackInfoLoaded, saved and restored across
	 * recreation, and read by onPrepareDialog(2).
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog and onSaveInstanceState look up its
	 * children.
	 */
	private View trackInfoView;

    /**
     * Clears the lookup state, then on the handler removes progress dialog 3, builds the title and
     * stream text, and shows dialog 2. Example: item "Radio" with song "X" becomes "Radio", two
     * line separators, then "X".
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio570555.this.removeDialog(3);

                    // == compares references, so only null or the very instance from
                    // TrackMetadata.empty() takes this branch; then trackShoutcast is empty and
                    // the section is hidden.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio570555.this.trackTitle = item.title;
                        Audio570555.this.trackShoutcast = "";
                    }
                    else {
                        String sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio570555.this.trackTitle = item.title + sep + sep + metadata.getSongTitle();
                        }
                        else {
							Audio570555.this.trackTitle = item.title;
						}

                        // Status line first (online when the online field is non-zero), then
                        // listeners, peak, maximum and bitrate, each separated by the platform
                        // line separator.
                        StringBuilder sb = new StringBuilder(Audio570555.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(sep);
                        sb.append(Audio570555.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(sep);
                        sb.append(Audio570555.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(sep);
                        sb.append(Audio570555.this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(sep);
                        sb.append(Audio570555.this.getString(R.string.metadata_bitrate, metadata.bitrate));

                        Audio570555.this.trackShoutcast = sb.toString();
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides their sections;
                    // scroll restarts at the top.
                    Audio570555.this.trackArtist = "";
					Audio570555.this.trackAlbum = "";
					Audio570555.this.trackYear = "";
                    Audio570555.this.trackDescription = item.description;
                    Audio570555.this.trackInfoScrollY = 0;

                    Audio570555.this.showingTrackInfo = true;
                    Audio570555.this.showDialog(2);

                    bad7(item.uri);
                }
            });
        }
    }

    private boolean bad7(String htmlUri) {
        // True when the uri is non-null and differs from lastBadHtml; onPrepareDialog uses it to
        // decide whether to start a MetadataLoader.
        return htmlUri != null && !htmlUri.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Closing the info dialog clears showingTrackInfo so a later save no longer
                // records it as open.
                DialogInterface.OnClickListener onNeutralButton = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio570555.this.showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio570555.this.showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onNeutralButton).setOnCancelListener(onCancel).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and forgets the item; removeDialog
                // makes the next showDialog(3) rebuild it and start a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio570555.this.pendingTask != null) {
                            Audio570555.this.pendingTask.cancel(true);
                            Audio570555.this.pendingTask = null;
                            Audio570555.this.pendingItem = null;
                            Audio570555.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleTextView.setText(this.trackTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, restoring the offset saved
                            // in onSaveInstanceState; it runs only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio570555.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams use MetadataLoader unless bad7 rejects the uri, in which case empty
            // metadata is shown at once; local assets open a descriptor for AssetInfoTask; other
            // uris go to ArtworkLoadTask. No pending item posts Audio570555ErrorRunnable instead.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (bad7(item.uri)) {
                        this.pendingItem = item;
                        Audio570555LoadCallback callback = new Audio570555LoadCallback(this, item);
                        MetadataLoader loader = new MetadataLoader(callback);
                        this.pendingTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                    else {
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    Audio570555TrackInfoCallback callback = new Audio570555TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.pendingTask = task;

                        try {
                            String uri = item.uri;
                            // Without a playlist the folder falls back to the same
                            // "Audio570555/playlist_11" path the playlist builders use.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio570555/playlist_" + 11;
                            // A non-empty playlist folder is prefixed. For example, folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset path does not exist, which
                            // lands in the catch below.
                            AssetFileDescriptor assetFd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        }
						catch (IOException e) {
                            // On failure the lookup state is cleared and
                            // Audio570555FallbackRunnable is posted instead of a task result.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;

                            if (this.handler != null) {
                                Runnable runnable = new Audio570555FallbackRunnable(this, item);
                                this.handler.post(runnable);
                            }
                        }
                    }
                    else {
                        ArtworkLoadTask task = new ArtworkLoadTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (this.handler != null) {
                Runnable runnable = new Audio570555ErrorRunnable(this);
                this.handler.post(runnable);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                        setAudioAsRingtone(this.permissionRequestCode, this.pendingTrackIndex);
                    }
                }
                else {
                    this.permissionRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackAsSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio; each failure shows its own toast.
        if (isExternalStorageMounted() != true) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (hasPhoneService() == false && type == RINGTONE_TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
				// Sends the item, the playlist folder and the sound type to SetRingtoneService,
				// which reports through the RINGTONE_SET or ERROR broadcasts.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

	private String getRingtoneTypeName(int type) {
        // Callers only pass the three RINGTONE_TYPE constants; any other value throws.
        switch (type) {
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Title with an optional parenthesised list of artist, album and year, then the uri; with no
     * title, only the uri. Example: title "Song", artist "A", album "B", uri "b.mp3" gives "Song
     * (A, B) b.mp3" inside the listening_to text.
     */
    private String buildShareText(AudioItem item) {
        String context = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Items are joined with ", " in the fixed order artist, album, year, skipping the
                // missing ones.
                if (hasArtist || hasAlbum || hasYear) {
                    context = title + " (";
                    if (hasArtist) {
                        context += artist;
                        if (hasAlbum) {
                            context += ", " + album;
                        }
                        if (hasYear) {
                            context += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        context += album;
                        if (hasYear) {
                            context += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        context += year;
                    }
                    context += ")";
                }
                else {
                    context = title;
                }

                if (item.hasUri()) {
                    if (context.length() > 0) {
                        context += " ";
                    }
                    context += item.uri;
                }
            }
            else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					context = item.uri;
				}
			}
        }

        // The result always passes through the listening_to format, even when context stays empty
        // for a null item or one with no title and no uri.
        context = getString(R.string.listening_to, context);

        return context;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Starts from the local current index, or 0 when there is no playlist.
                    intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While the service plays this list it moves the track; otherwise only the local
                // index moves and the rows repaint to show it.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                break;

            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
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
                break;
        }
    }

    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheTask;

	/**
	 * startProgressWhenReady remembers a spinner request made before the refresh menu item
	 * existed; onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefresh;
	private boolean startProgressWhenReady;

    /**
     * Last title handed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a new title may replace it.
     */
    private String statusText;

	/**
	 * Expands the refresh action view when the item exists; otherwise the request is deferred
	 * through startProgressWhenReady.
	 */
	private void startRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
        else {
            this.startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and always clears any deferred request.
	 */
	void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

    /**
     * Rebuilds the controls from the service: enabled with duration, title, position and a
     * 1-second progress poll when the service plays this list, otherwise reset to "0:00" and
     * no_track with the list repainted.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);

                    // The title is refreshed only when none is on screen yet or the placeholder is
                    // showing, so an error message set earlier is not overwritten here.
                    if ((this.titleView == null || this.statusText == null) || this.statusText.equals(getString(R.string.no_track))) {
                        String title = this.audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = this.audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, shown as "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progressUpdater loop only while playing; the loop reschedules
                    // itself each second.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still plays this list; the time
                // label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio570555.this.audioService != null) {
                            if (Audio570555.this.isServicePlayingPlaylist()) {
                                Audio570555.this.audioService.seekTo(progress);
                            }
                            String formattedTime = TimeFormatter.format(progress);
                            setCurrentTimeText(formattedTime);
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                setPlayButtonsVisible(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs every 1000 ms while the service is playing and stops by not rescheduling once playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio570555.this.audioService != null) {
                if (Audio570555.this.seekBar != null) {
                    int position = Audio570555.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio570555.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio570555.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (Audio570555.this.audioService.isPlaying()) {
                        Audio570555.this.seekBar.postDelayed(Audio570555.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        long maxAgeMillisecs = maxAgeMillis;
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.action.LOAD", null, this, Audio570555_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570555_playlist.json");
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.action.SAVE", null, this, Audio570555_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570555_playlist.json");
        // The playlist is placed in the manager's static slot before startService, so the manager
        // finds it when the SAVE action runs.
        Audio570555_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean isPlaying) {
        // Pause shows only while playing this very list; exactly one of the two buttons is visible
        // at a time.
        boolean showingPause = isPlaying && isServicePlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showingPause == true) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showingPause == true) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Shuffle on tints the icon with themeColor; off, and any other mode, restore the plain
        // icon with accentColor.
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the plain icon tinted with accentColor; ONE_TRACK uses the
        // repeat-one icon and ALL_TRACKS the plain icon, both tinted with themeColor.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the shared toast gets the new text and is
        // shown.
        if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
    }

    private void setTotalTimeText(String duration) {
        // Looks the view up once and caches it; silently does nothing if the layout has no such
        // view.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(duration);
        }
    }

    private void setCurrentTimeText(String position) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(position);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and the no_track
        // comparisons still see the latest title.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // The blinker may have left the time hidden, so it is forced visible after stopping.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Clears progress and time after a stop, fetching the seek bar if onStop nulled it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // hands the given playlist to the service, keeping the service's current track and state where it matches
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service already holds this.playlist itself, no index matching is
                // needed; otherwise a service list with different content is left untouched and
                // nothing is handed over.
                if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if its item is the service's
                    // current item; otherwise newPlaylist is searched by item, then by uri.
                    // Example: service playing a track at index 4 that sits at index 2 in the new
                    // list gives 2.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied into the new list before it is handed
                // over with a zero start position.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Once the binder arrives: fetch the service, repaint, blink if paused, reconcile playlists,
     * consume any pending autoplay, and refresh the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio570555.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio570555.this.serviceBound = true;

            updatePlaybackUi();

            if (Audio570555.this.audioService != null && Audio570555.this.isServicePlayingPlaylist()) {
                AudioService.PlaybackState currentState = Audio570555.this.audioService.getPlaybackState();
                if (currentState == AudioService.PlaybackState.Paused) {
                    Audio570555.this.startBlinking();
                }
            }

            if (Audio570555.this.playlist != null && Audio570555.this.audioService != null) {
                Playlist serviceList = Audio570555.this.audioService.getPlaylist();
                // An empty service gets the local list; a service already holding an equal list
                // becomes the owner, and the activity and adapter switch to its instance so both
                // share one current index and state.
                if (serviceList == null || serviceList.size() == 0) {
                    Audio570555.this.audioService.setPlaylist(Audio570555.this.playlist);
                    Audio570555.this.audioService.startPosition = 0;
                    Audio570555.this.audioService.setAutoResume(false);
                }
                else if (Audio570555.this.playlist.isSameAs(serviceList)) {
                    Audio570555.this.playlist = serviceList;
                    Audio570555.this.audioService.startPosition = 0;
                    Audio570555.this.audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Audio570555.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Unlike refreshPlaylistView, the pending autoplay here plays without checking
                // whether the service is stopped or paused.
                if (Audio570555.this.autoPlayTrack >= 0) {
                    playTrack(Audio570555.this.autoPlayTrack);
                    Audio570555.this.autoPlayTrack = -1;
                    Audio570555.this.startPlaybackPending = false;
                }
                else if (Audio570555.this.startPlaybackPending) {
                    playTrack(0);
                    Audio570555.this.startPlaybackPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio570555.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // After connecting, the cache service selects audio_cache.dat and is passed the
            // per-activity file name through mergeAndDelete.
            Audio570555.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
            Audio570555.this.cacheService.selectFile(DATABASE_NAME);
            Audio570555.this.cacheService.mergeAndDelete("Audio570555_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            Audio570555.this.infoLoader = null;
        }
    };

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
     * Applies manager results. LOADED and EXPANDED both adopt the manager's list with the user's
     * saved modes and sync it to the service; LOADED also saves and repaints playback, EXPANDED
     * also stops the spinner. NOT_LOADED starts an expansion, and only ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: false without a service or when the
                // service holds a different list, true when the service holds no list or an equal
                // one.
                boolean matchesService = true;
                if (Audio570555.this.audioService == null || Audio570555.this.audioService.getPlaylist() != null && !Audio570555.this.audioService.getPlaylist().isSameAs(Audio570555.this.playlist)) {
                    matchesService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist load = Audio570555_PlaylistManager.getCurrentPlaylist();
                if (load != null) {
                    // The user's current modes override whatever the loaded file contained.
                    Audio570555.this.playlist = load;
                    Audio570555.this.playlist.repeatMode = repeatMode;
                    Audio570555.this.playlist.shuffleMode = shuffleMode;
                    Audio570555.this.syncServicePlaylist(Audio570555.this.playlist);
                    Audio570555.this.refreshPlaylistView();
                    Audio570555.this.updateModeIcons();
                    Audio570555.this.savePlaylist();

                    if (matchesService) {
                        Audio570555.this.audioService.setPlaylist(Audio570555.this.playlist);
                        Audio570555.this.audioService.startPosition = 0;
                    }
                    Audio570555.this.updatePlaybackUi();
                    if (Audio570555.this.audioService != null && Audio570555.this.isServicePlayingPlaylist()) {
                        AudioService.PlaybackState currentState = Audio570555.this.audioService.getPlaybackState();
                        if (currentState == AudioService.PlaybackState.Paused) {
                            Audio570555.this.startBlinking();
                        }
                    }
                }
            }
            else if ("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio570555.this.expandPlaylist();
            }
            else if ("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesService = true;
                // Same test as for LOADED, made against the list about to be replaced.
                if (Audio570555.this.audioService == null || Audio570555.this.audioService.getPlaylist() != null && !Audio570555.this.audioService.getPlaylist().isSameAs(Audio570555.this.playlist)) {
                    matchesService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist load = Audio570555_PlaylistManager.getCurrentPlaylist();
                if (load != null) {
                    Audio570555.this.playlist = load;
                    Audio570555.this.playlist.repeatMode = repeatMode;
                    Audio570555.this.playlist.shuffleMode = shuffleMode;
                    Audio570555.this.syncServicePlaylist(Audio570555.this.playlist);
                    Audio570555.this.refreshPlaylistView();
                    Audio570555.this.updateModeIcons();

                    if (matchesService) {
                        Audio570555.this.audioService.setPlaylist(Audio570555.this.playlist);
                        Audio570555.this.audioService.startPosition = 0;
                    }
                }

                Audio570555.this.stopRefreshSpinner();
            }
            else if ("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.broadcast.ERROR".equals(action)) {
                boolean stopSpinner = false;

                String messageName = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
                if (messageName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(messageName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopSpinner = true;
                            break;

                        case ERROR_LOADING:

                            break;

                        case ERROR_SAVING:

                            break;
                    }
                }

                if (stopSpinner) {
                    Audio570555.this.stopRefreshSpinner();
                }
            }
        }
    }

    private boolean isDownloadedFile(String uri) {
        // A uri counts as downloaded when the cache service maps it to a path that exists on disk.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Background reconciliation of cache entries with network state and playback; the activity
     * field must be set before execute, since doInBackground reads it at once. It returns true
     * when anything changed, and onPostExecute then repaints the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio570555 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean b = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return b;
            }

            // wactive gates pinning downloaded files; cactive gates starting queued downloads.
            boolean wactive = NetworkState.isWifi();
            boolean cactive = NetworkState.isDownloadAllowed();

            int count;
            // With a service, each tracked item is unpinned unless on Wi-Fi with its file present,
            // a downloaded unpinned item is pinned or reset to NONE, queued downloads start when
            // allowed, and stale PLAYING or STREAMING marks become STOPPED.
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, curItem is AudioItem.empty() instead of the
                // service's item.
                AudioItem curItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        boolean samePlayingItem = item.isSameAs(curItem);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                if (!(wactive && activity.isDownloadedFile(cacheItem.uri))) {
                                    activity.cacheService.setPinned(uri, false);
                                    b = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wactive && activity.isDownloadedFile(cacheItem.uri)) {
                                    activity.cacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                b = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            if (cactive && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else {
                                if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (samePlaylist == false || samePlayingItem == false) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        b = true;
                                    }
                                }
                            }
                        }

                        // The service's current item is then marked STREAMING, PLAYING or PAUSED
                        // from the live playback state.
                        if (samePlaylist && samePlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                b = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                b = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the pin adjustments run; each continue skips the change
                // flag for items that need nothing.
                count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                if (wactive && activity.isDownloadedFile(cacheItem.uri)) {
                                    continue;
                                }
                                activity.cacheService.setPinned(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wactive && activity.isDownloadedFile(cacheItem.uri)) {
                                    activity.cacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            b = true;
                        }
                    }
                }
            }

            return b;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the autoboxed flag from doInBackground; nothing is repainted when the
            // task was cancelled or changed nothing.
            Boolean changed = (Boolean) result;

            if (this.isCancelled() || changed == false) {
                return;
            }

            if (activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Every broadcast is dropped unless the service plays this activity's list, so updates about
     * another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = Audio570555.this.isServicePlayingPlaylist();
            if (samePlaylist == false) {
                return;
            }
            if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused shows play and blinks; Playing repaints everything; Preparing shows
                    // the new title with time reset to "0:00"; Stopped resets progress.
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;

                    case Playing:
                        Audio570555.this.updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if (Audio570555.this.audioService != null) {
                            String title = Audio570555.this.audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (Audio570555.this.seekBar != null) {
                            Audio570555.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        setPlayButtonsVisible(false);
                        stopBlinking();

                        // A stop blanks the title unless the placeholder is already showing.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = Audio570555.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio570555.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
                    Audio570555.this.seekBar.setProgress(position);
                    String formattedTime = TimeFormatter.format(position);
                    setCurrentTimeText(formattedTime);
                }
            }
            else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped a real title is
                // blanked instead, unless the placeholder is showing. Example: after a stop
                // showing "Song A", a new text arrives and the title becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; updatePlaybackUi leaves it there because it
                // rewrites the title only when none or the placeholder is shown.
                String message = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
