/*
 * Shows a track list built from resource arrays and drives a bound playback service through action
 * intents, mirroring its state in a control bar with buttons and a seek bar. An expandable list is
 * loaded, expanded and saved by a separate playlist manager service, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist that is merged into the player. onStart binds
 * the player and registers three local receivers; onStop undoes both. Ringtone, notification and
 * alarm requests pass through write-settings and storage permission steps, with pendingRequestCode
 * and pendingItemId carried across dialogs and results. Managed dialog 3 is a spinner while
 * metadata loads; dialog 2 shows the result.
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
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener, so taps on list rows arrive in onItemClick and onCreateItemContextMenu.
 */
public class Audio570542 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name the playlist manager reads and writes. The same name goes into the LOAD, SAVE and
     * EXPAND intents and into the load intent built for the download-and-play path, so all of them
     * refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio570542_playlist.json";
    /**
     * Asset folder the tracks live under. It is set as the playlist folder when a list is built,
     * and it is the prefix used to open an asset track for its tags when no playlist exists.
     */
    private static final String PLAYLIST_FOLDER = "Audio570542/playlist_1";
    /**
     * Passed to selectFile when the cache service connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Passed to mergeAndDelete right after selectFile when the cache service connects.
     */
    private static final String CACHE_PREFIX = "Audio570542_cache.dat";

    /**
     * Created in onCreate. saveListState reads the first fully visible row from it, and
     * restoreListIndex scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * List that is shown and handed to the player. It is replaced when the manager broadcasts a
     * loaded or expanded list, and by the service's own instance in onServiceConnected when the
     * two match.
     */
    private Playlist playlist;
    /**
     * Set only by cacheConnection. While it is null, the context-menu cache actions fall back to
     * start intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private CacheStateTask cacheTask;
    /**
     * True when expandRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then expands the item. It is kept in saved state so the spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu is built or once the item has been removed.
     * Expanding and collapsing the progress view go through it.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource arrays mark the list as needing expansion by the playlist manager. It
     * gates loading, saving and the refresh item.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the list and the service are available. It is
     * cleared after that start and in onCreate.
     */
    private boolean playlistPending;
    protected RecyclerView recyclerView;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none. Whichever of
     * refreshPlaylistAdapter or onServiceConnected first sees it with a list (and, in the first
     * case, a service) plays it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Stays -1 until onCreate resolves the accent color. It is passed to getAppLabel when building
     * share text.
     */
    int themeColor = -1;

    /**
     * Player reference taken from the binder. It is set in onServiceConnected and cleared only in
     * onDestroy, so it can still point at the last service between onStop and the next connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sound request kind (1 ringtone, 2 notification, 3 alarm) and the playlist position waiting
     * on a permission step. The value -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ServiceHandle cacheRequest;
    /**
     * Found lazily by their setters and then cached. titleView is dropped in onStop and playTrack,
     * so the next title update looks it up again.
     */
    private TextView totalTimeView, currentTimeView, titleView;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Last title text that was set. It is saved and restored across recreation, and compared with
     * the no-track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Fields of the track info dialog. onTrackInfoLoaded writes them, onPrepareDialog reads them,
     * and they are carried through saved state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Toolbar background color given to the control bar. It is set only when a swatch arrives.
     */
    private int swatchColor;
    /**
     * Both start from a fixed default that applyColors replaces. textColor paints the active
     * controls, and tintColor paints the dimmed shuffle and repeat indicators.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private SeekBar seekBar;

    /**
     * serviceBound is set when the connection arrives; bindingPending blocks a second bindService
     * while one is outstanding. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Context menu switches for ringtone, notification, alarm and share. Each entry is added only
     * when its flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is forced into the toolbar with its icon; otherwise it is
     * removed from the menu.
     */
    private boolean showShareMenu = true;
    /**
     * The visibility the blink runnable applies next to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Set when the activity is retained for recreation, and cleared again in onPause.
     */
    private boolean retained;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread.
     * onTrackInfoLoaded and the asset error path use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track whose details are being fetched. It is set before showDialog(3) and cleared when the
     * lookup finishes or is cancelled. It is saved as GettingTrackInfo so a restore knows a lookup
     * was running.
     */
    AudioItem trackInfoItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Scroll offset of the info dialog. It is saved on rotation and reset to 0 for newly loaded
     * info.
     */
    int trackInfoScrollY;

    /**
     * The running metadata, asset or artwork task. The spinner's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream address whose status lookup last failed with code -1 or -3. It is volatile, so a
     * write from the loader callback is seen by the reads in isNewBadHtml whichever thread runs
     * that callback.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be showing. The dialog's OK and cancel listeners clear it,
     * and it is saved so onCreate knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title string the toolbar shows.
        return getString(R.string.Audio570542_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Installs audio_main; onCreate then looks up the recycler, the ad container and the
        // control bar stub in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Reports that this screen does not handle a custom window color itself.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Colors the control bar. Play, pause, previous, next, the title and both times get textColor.
     * Shuffle and repeat get the dimmer tintColor until updateShuffleIndicator or
     * updateRepeatIndicator brightens them for an active mode.
     */
    private void applyColors(int textColor) {
        // A value of -1 asks for the toolbar theme's primary text color. With no toolbar theme,
        // the previous textColor stays as it was.
        if (textColor == -1) {
            final int tn = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tn != 0) {
                Context theme = ThemeUtils.getThemedContext(this, tn);
                this.textColor = ThemeUtils.getPrimaryTextColor(theme);
            }
        } else {
            this.textColor = textColor;
        }
        // Without a toolbar theme, the tint equals the text color, so inactive indicators look the
        // same as active ones. With a theme, getInactiveColor derives a dimmer variant from
        // textColor.
        tintColor = this.textColor;
        final int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            final Context theme = ThemeUtils.getThemedContext(this, themeAttr);
            tintColor = ThemeUtils.getInactiveColor(theme, this.textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.textColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio570542_activity_title);

        // Replaces the stub with the music_controls layout. Setting NO_ID as the inflated id
        // leaves the inflated root with the id from its own layout instead of the stub's id.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayButtons toggles their visibility
        // often; the other buttons only need a listener.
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

        // Create list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the recycler's own size, so it need not lay
        // itself out again on every change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is -1 only on the first creation of this instance, so the accent color is
        // looked up once.
        if (themeColor == -1) {
            themeColor = AudioUtils.getAccentColor(this);
        }

        // stateSaved becomes true when restoring with the info dialog showing or with a lookup
        // under way (trackInfoItem present). It later cuts the allowed playlist age to 0.
        boolean stateSaved;
        if (savedInstanceState != null) {
            stateSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = stateSaved;
            // These keys must match the ones onSaveInstanceState writes, character for character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                stateSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the player connects and refreshControls
            // can supply one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh-item flags come back here, so onCreateOptionsMenu can
            // rebuild the same menu state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            stateSaved = false;
        }

        final Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not queue the autoplay track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistPending = false;
        // When the manager is idle, the list is either requested from it (expandable) or built in
        // place. When the manager is busy loading or expanding, this instance only restores its
        // flags and, during expansion, shows the refresh spinner while it waits for the manager's
        // broadcast.
        if (!Audio570542_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio570542_track_types, R.array.Audio570542_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a fresh launch, showingTrackInfo and stateSaved are both false, so maxAge is
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. Restoring with the info dialog
                // up or a lookup pending passes 0 instead.
                final long maxAge = !showingTrackInfo && !stateSaved ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built from four parallel resource arrays (files,
                // titles, descriptions, types) with the saved shuffle and repeat modes. It is
                // shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                        R.array.Audio570542_track_files,
                        R.array.Audio570542_track_titles,
                        R.array.Audio570542_track_descriptions,
                        R.array.Audio570542_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; the download-and-play path sends it as
                // the PLAYLIST_ID extra.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags come from the resources; after recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this,
                        R.array.Audio570542_track_types, R.array.Audio570542_track_files);
            }
            // Either expands the refresh item now or defers that until the menu is built.
            if (Audio570542_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the ad into the content ad container; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, adLayout);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is remembered in lastRotation.
            lastRotation = display.getRotation();
        }

        // Colors come from the toolbar theme for now; onToolbarSwatchReady may apply a swatch
        // later.
        applyColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when the activity is neither bound nor already binding. bindingPending stays
        // true until onStop, and onServiceConnected sets serviceBound.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;

            // An explicit START intent for AudioService with player type 0. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, which gives one registration per start.
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the player all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
            filter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter
                );
            }
        }
        if (ringtoneReceiver == null) {
            // Results from the ringtone service.
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter
                );
            }
        }
        if (playlistReceiver == null) {
            // Loaded, not loaded, saved, expanded and error results from the playlist manager.
            IntentFilter filter = new IntentFilter(
                    "com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter
                );
            }
        }

        // Syncs the seek bar, the times and the buttons with the service as currently known;
        // onServiceConnected runs this again once binding completes.
        refreshControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio570542_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long oneDay = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(oneDay);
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
        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio570542_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing bindingPending lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes refreshControls and setTrackTitle look them up again after a
        // restart. It also ends the progress loop, which checks seekBar before rescheduling.
        this.titleView = null;
        this.seekBar = null;
        collapseRefreshAction();
    }

    @Override
    public void onDestroy() {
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Present only while a lookup is running; on restore, onCreate treats its presence like a
        // showing dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while dialog 2 is up; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion. It registers a playlist built only from folder, modes and id
     * as the manager's current list, then sends EXPAND with the four resource array ids and the
     * file name. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio570542_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager picks up the playlist through this static hand-off, so it must be set before
        // startService.
        Audio570542_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio570542_track_files);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio570542_track_titles);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio570542_track_descriptions);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio570542_track_types);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to store the expanded list under PLAYLIST_FILENAME once it is done.
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    /**
     * Installs the adapter on the first call and afterwards swaps its playlist, then restores the
     * scroll position. With a service connected, it starts the autoplay track, or track 0 when a
     * playlist start is pending. It does so only if the service is stopped, or paused on a
     * different list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context, the item-click listener and the context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio570542));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        // Without a connected service nothing starts here; onServiceConnected runs the same
        // autoplay step later.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final Playlist sp = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(sp);
                // Example: launched with AutoPlayTrack 2 while the service is paused on this same
                // list. isSamePlaylist is true, so nothing restarts, yet autoPlayIndex is still
                // reset to -1 below.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (!playlistPending) {
                return;
            } else {
                final Playlist sp = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(sp);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            playlistPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index, then plays only if the adapter has an item at that position
     * and a service exists. The service receives the playlist with start position 0 and
     * auto-resume off, and gets a play intent carrying the index. Without a bound service, the
     * same intent is also used to bind.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The index moves even when a missing item or service keeps playback from starting.
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Forces setTrackTitle to look the title view up again.
                titleView = null;
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes. It is separate from getPreferences,
     * which holds the list position and the current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local list, the indicator and
     * the stored preference. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        //save mode preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name because loadRepeatModePref reads it back with valueOf;
                // commit writes synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, reshuffling both for
     * SHUFFLE. It then updates the indicator and stores the mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds the very same object as the local list, that list was
                    // already shuffled above, so a second shuffle is skipped. Distinct objects are
                    // shuffled separately.
                    if (!p.isSameInstance(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        //save mode preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored preference comes first. The playlist, service and OFF fallbacks are reached only
     * when loadRepeatModePref returns null, because a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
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

    /**
     * Same order as getRepeatMode: the stored preference first, then playlist, service and
     * SEQUENTIAL. The last three are reached only when loadPlaylistModePref returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadPlaylistModePref();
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

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored value that is not a RepeatMode name makes valueOf throw
            // IllegalArgumentException; a missing key yields OFF.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadPlaylistModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; an unknown name makes valueOf throw.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences. When a list
     * exists, it also stores the list's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 means no row is fully visible, for example in an empty list. It is stored as 0, so
        // restoreListIndex scrolls to the top.
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    final int showShareResId = R.drawable.ic_share_black_24dp;
                    item.setIcon(showShareResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays an expand that was deferred while the menu did not exist.
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            // Without a refresh item, later expand calls only set the deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // Any mode other than SEQUENTIAL counts as shuffle on.
                final boolean isShuffleOn = getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL;
                final int onOffId = isShuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                item = sub.findItem(onOffId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                // ONE_TRACK checks single and ALL_TRACKS checks all; OFF or any other mode leaves
                // repeat_mode_off checked.
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices take effect only with a playlist; without one, the choice falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's current track, else from the list's current
            // item, else from the app label. Example: service title "Song" with uri "u" gives the
            // listening_to string formatted with "Song", followed by " u".
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no-track placeholder is never shared as a title, though the item uri
                        // can still be appended.
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += item1.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a track in the service, the list's current item is formatted by
                    // getNowPlayingText; index -1 means there is none.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(item1);
                    }
                }
                // When nothing was collected, the app label is shared instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AudioUtils.getAppLabel(this, themeColor));
                }
                // A plain-text ACTION_SEND intent, so the user picks the target app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Remembers the list position, then re-expands the list through the manager while
                // the spinner runs.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track: {
                // Shows a no-current-track notice and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop is sent as a service action; with no service, the item still counts as
                // handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service and a list both exist and the service's list isSameAs the local
     * one. This check gates the buttons, the seek bar and every player broadcast.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingPlaylist;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            // No menu entries are added for positions outside the playlist.
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // A missing item still gets a generic header, but no info entry.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, which hasPhoneService checks.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound groups 1 to 3 first need write-settings access, then storage permission. The
            // group number doubles as the permission request code, which
            // onRequestPermissionsResult maps back to the sound type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                // Shares one row's text; a null item or a missing playlist gives an error toast
                // instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AudioUtils.getAppLabel(this, themeColor));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            intent.setType("text/plain");
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: {
                // Records the item and shows the spinner dialog; onPrepareDialog for id 3 starts
                // the actual lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
                // Download-then-play for a downloadable, non-live item. A play intent for the
                // service is wrapped in a PendingIntent and given to the cache, either directly or
                // through a DOWNLOAD start intent with autoplay on.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null) {
                        if (cacheItem.isDownloadable()
                                && !cacheItem.type.isLiveStream()
                                ) {
                            // A fresh request code per PendingIntent matters because PendingIntent
                            // matching ignores extras. With flags 0, an equal earlier one would be
                            // reused with its old extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist p = playlist;
                            final String title = cacheItem.title;
                            Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio570542_PlaylistManager.getActionPrefix());
                            // The title extra is added only for a non-empty title.
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
                            }
                            // Lets the service reload this stored playlist itself, through a
                            // PendingIntent to the manager.
                            Intent pmIntent = Audio570542_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            pmIntent,
                                            0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            // A null PendingIntent leads to an error toast and no download.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                                    intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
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
                }
                break;
            case 12:
                // Download only, with no autoplay; the item must be downloadable and not live.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null) {
                        if (cacheItem.isDownloadable()
                                && !cacheItem.type.isLiveStream()
                                ) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling requires a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the row through playTrack.
            case 14:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the service's current item on this same list; start
            // position and auto-resume are reset first.
            case 16: {
                boolean isNowPlaying = false;
                if (audioService != null && playlist != null) {
                    isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isNowPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            }
            // Stop follows the same rule as pause: only the service's current row on this list.
            case 17: {
                boolean isNowPlaying = false;
                if (audioService != null && playlist != null) {
                    isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isNowPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            }
            // Restarts from the beginning. For the current item the player seeks to 0. In both
            // branches the cached size is set to 0 when the cache service is bound, and the list
            // redraws if either step happened.
            case 18: {
                boolean isNowPlaying = false;
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isNowPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the row's cached file, directly or through a DELETE start intent.
                if (playlist != null) {
                    AudioItem deletedItem = playlist.getItem(itemId);
                    if (deletedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deletedItem.uri);
                        } else {
                            Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", deletedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Remembers the request first. With storage permission already granted, it applies the sound
     * at once and clears the pending pair. Without permission it asks the system, first through a
     * confirm dialog when a rationale should be shown. A negative answer or a cancel clears the
     * pending pair.
     */
    private void requestStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            final boolean requirePermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (requirePermission) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter; both hold the
                                        // same code at this point.
                                        ActivityCompat.requestPermissions(Audio570542.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm.
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(final String theMessage,
                                   DialogInterface.OnClickListener theOkHandler,
                                   DialogInterface.OnCancelListener theCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(theMessage)
                .setPositiveButton(android.R.string.ok, theOkHandler)
                .setNegativeButton(android.R.string.cancel, theOkHandler)
                .setOnCancelListener(theCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the pending pair and offers the system write-settings screen for this package. The
     * result comes back to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int _pendingItemId) {
        pendingRequestCode = requestCode;
        pendingItemId = _pendingItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so the result is true.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void onTrackInfoLoaded(final AudioItem theItem, final TrackMetadata metadata) {
        // No file tags are passed, so artist, album and year end up empty.
        onTrackInfoLoaded(theItem, metadata, null);
    }

    /**
     * As above, with the tags of a file track: its artist, album and year are shown ("" when null).
     */
    private void onTrackInfoLoaded(final AudioItem theItem, final TrackMetadata metadata, final TrackInfo info) {
        // The lookup is over, so its task and item are dropped at once, before the posted work
        // runs.
        infoTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        // Dialog changes run through the handler on the thread that created it, whatever thread
        // the loader called back on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing dialog 3 discards the spinner instance, so the next lookup gets a fresh
                // one.
                removeDialog(3);
                TrackMetadata theMetadata = metadata;
                String status, stats;
                String nl = System.getProperty("line.separator");
                // No metadata, or the shared empty instance (compared by reference), means title
                // only and no stream statistics.
                if (theMetadata == null || theMetadata == TrackMetadata.empty()) {
                    trackInfoTitle = theItem.title;
                    trackInfoShoutcast = "";
                } else {
                    if (theMetadata.getSongTitle().length() > 0) {
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        trackInfoTitle = theItem.title + nl + nl + theMetadata.getSongTitle();
                    } else {
                        trackInfoTitle = theItem.title;
                    }
                    // Any non-zero online value counts as online.
                    status = theMetadata.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                    // Five lines: status, current and unique listeners, peak, maximum and bitrate,
                    // joined by the platform line separator.
                    stats = status + nl
                            + getString(R.string.metadata_current_listeners,
                            theMetadata.currentListeners, theMetadata.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners,
                            theMetadata.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners,
                            theMetadata.maxListeners) + nl
                            + getString(R.string.metadata_bitrate,
                            theMetadata.bitrate);
                    trackInfoShoutcast = stats;
                }
                // Without file tags, artist, album and year are cleared so onPrepareDialog hides
                // those sections. The scroll position restarts at the top for new info.
                trackInfoArtist = info != null ? info.artist : "";
                trackInfoAlbum = info != null ? info.album : "";
                trackInfoYear = info != null ? info.year : "";
                trackInfoDescription = theItem.description;
                trackInfoScrollY = 0;

                // The flag must be set before showDialog so that onPrepareDialog fills the view.
                showingTrackInfo = true;
                showDialog(2);

                isNewBadHtml(theItem.uri);
            }
        });
    }

    /**
     * True when the address is non-null and differs from the last failing one. Example: with
     * lastBadHtml null, uri "a" gives true. After a -1 error on "a", asking again for "a" gives
     * false, so the lookup is skipped.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both end the showing state, so a later
                                        // save does not reopen the dialog.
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
            }
            case 3: {
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running lookup and removes the dialog;
                        // with no task running, nothing else happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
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
            // Filling is skipped when the flag is off or the view was never inflated.
            if (showingTrackInfo && trackInfoView != null) {

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text together when its
                // value is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view. This happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use the status lookup unless this address already failed. Other tracks
            // read their tags from an asset or from the remote file.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final MetadataLoader.LoadCallback callback = new MetadataLoader.LoadCallback() {

                            @Override
                            public void onLoaded(final TrackMetadata theMetadata) {
                                Audio570542.this.onTrackInfoLoaded(item, theMetadata);
                            }

                            // Only the live lookup records the failing uri. Asset and remote file
                            // lookups never remember it.
                            @Override
                            public void onError(String url, int code) {
                                // remember an address with no status page so the next request skips the lookup
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        infoTask = new MetadataLoader(callback);
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        // For a known failing address, the dialog is shown at once with the title
                        // only.
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            Audio570542.this.onTrackInfoLoaded(item, TrackMetadata.empty(), info);
                        }
                    };
                    // The asset path is the uri prefixed with the list folder, or with
                    // PLAYLIST_FOLDER when there is no list. A failed open clears the lookup and
                    // posts a title-only result.
                    if (item.isAsset()) {
                        infoTask = new AssetInfoTask(callback);
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(uri);
                            ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        onTrackInfoLoaded(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are read from their uri by an ArtworkLoadTask.
                        infoTask = new ArtworkLoadTask(callback);
                        ((ArtworkLoadTask) infoTask).execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item, as after a restore once the lookup had ended, the spinner is
                // simply removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as having phone service; otherwise any phone type other than
     * PHONE_TYPE_NONE does. A device without telephony reports NONE, which gives false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones, phone service; each failure shows its own toast. Otherwise SetRingtoneService
     * receives the item, the list folder and the sound type.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem sound = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (sound != null) {
                    if (sound.type.isLiveStream()) {
                        final String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", sound);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager type. Any other value throws IllegalArgumentException, so
     * callers pass only alarm, notification or ringtone.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts, and leaving out the
     * brackets when all three are empty. Without a title, the uri alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "A", no artist, album "B", year "1999" and uri "u" give "A (B,
                // 1999) u".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (audioItem.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        nowPlayingText = audioItem.uri;
                    }
                }
            }
        }
        // A null item still yields listening_to formatted with an empty string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Unlike playTrack, this leaves auto-resume as the service has it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                String msg;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, msg);
            } else if (id == R.id.indicator_repeat) {
                String msg;
                Playlist.RepeatMode currentMode = getRepeatMode(), newMode;
                switch (currentMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, msg);
                        break;

                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, msg);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view now, or defers that through startProgressWhenReady
     * until onCreateOptionsMenu has the item.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if it exists, and always drops a deferred expand.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar. When the service plays this list, it enables the bar, sets the
     * maximum to the duration, shows the position and total times, fills the title if needed,
     * installs the seek listener and starts the progress loop while playing. Otherwise it resets
     * everything to the no-track state.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is refreshed when the view was dropped, when nothing was shown
                    // yet, or when only the no-track placeholder is up. Any other status, such as
                    // an error message, is left in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known, so 0 and 0:00 are shown.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second loop in progressUpdater, which keeps reposting
                        // itself while the service plays.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. setProgress calls from the loop and from
                        // broadcasts report fromUser false, so they do not feed back into the
                        // player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // No-track state: the title placeholder is shown, the blink is stopped and the
                // list is redrawn.
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the stored list with a maximum age of maxAge ms. The manager
     * answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.LOAD", null,
                this, Audio570542_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current list to the manager through its static slot, then asks it to write
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.SAVE", null,
                this, Audio570542_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio570542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void mergeLoadedPlaylist(Playlist loaded) {
        // Acts only when a service exists and something was loaded; otherwise the service is
        // untouched.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareMerge();
                // If the service still holds this activity's own list object, the loaded list
                // simply replaces it, with the player state copied. Otherwise the service list
                // must match the loaded one, or nothing changes.
                if (!current.isSameInstance((Object) playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // When the service list's index still points at the playing item, that index
                    // is reused. Otherwise the playing item is searched for in the loaded list,
                    // first as the same item and then by uri. Example: index -1, and the item sits
                    // at 5 in the loaded list, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the loaded list leaves the list's current
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the player's playback state.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Updates the controls from player broadcasts, ignoring all of them unless the service plays
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateStr = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name, or valueOf throws.
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing: the title comes from the service, the pause button is shown, the
                    // blink stops and progress returns to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing: a full resync, which also restarts the progress loop.
                    case Playing:
                        refreshControls();

                        updatePlayButtons(true);
                        stopBlink();

                        break;
                    // Paused: the current time starts blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped: progress is reset and a real title is blanked; the no-track
                    // placeholder stays.
                    case Stopped:
                        resetProgress();

                        updatePlayButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While stopped, non-empty text is
                // blanked unless the placeholder is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        ) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)
                    && "com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with its file on disk and with the
     * player. doInBackground reads the activity's fields off the UI thread and returns whether
     * anything changed. onPostExecute redraws the list when something changed and the task was not
     * cancelled.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio570542 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean hasChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A download counts as present only on WiFi, and queued downloads start only when
                // NetworkState allows downloading.
                boolean isWiFi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead of
                    // its current one.
                    AudioItem current = isPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int numTracks = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;

                        boolean isCurrent = track.isSameAs(current);
                        if (activity.cacheService.isTracked(uri)) {
                            final CacheItem item = activity.cacheService.getItem(uri);
                            CacheItem.CacheState status;
                            //check cache status
                            if (item.pinned) {
                                // A pinned item stays pinned only if it is on WiFi, its file name
                                // is non-empty and the file exists. Example: on mobile data isWiFi
                                // is false, so downloaded is false and the pin is dropped.
                                boolean downloaded = isWiFi && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getPath(item.fileName)).exists();
                                if (!downloaded) {
                                    activity.cacheService.setPinned(uri, false);
                                    hasChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, unpinned item becomes pinned when its file is
                                // present on WiFi, and drops to NONE otherwise. Either way the
                                // list counts as changed.
                                boolean downloaded = isWiFi && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getPath(item.fileName)).exists();
                                if (downloaded) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }
                            status = item.state;
                            // Queued downloads start only while online, and only for downloadable,
                            // non-live tracks.
                            if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable()
                                        && !track.type.isLiveStream()
                                        ) {
                                    activity.cacheService.download(track.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming mark becomes STOPPED on any track other
                                // than the service's current one, or on every track when the
                                // service plays another list.
                                if (!isPlaying || !isCurrent) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }

                        // The current track takes its mark from the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused. Any other player state leaves the
                        // mark alone and does not count as a change.
                        if (isPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            hasChanged = true;
                        }
                    }
                } else {
                    // Without a player, only the pin and downloaded checks run. A pinned file that
                    // is still present is skipped without counting as a change.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;

                        //check cache status
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.pinned) {
                                boolean downloaded = isWiFi && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getPath(item.fileName)).exists();
                                if (!downloaded) {
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = isWiFi && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getPath(item.fileName)).exists();
                                if (downloaded) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            hasChanged = true;
                        }
                    }
                }
            }
            return hasChanged;
        }

        @Override
        protected void onPostExecute(Object o) {
            // This is the Boolean that doInBackground returned.
            Boolean hasChanged = (Boolean) o;
            if (!isCancelled()) {
                if (hasChanged) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list becomes the shown list and is
     * merged into the player. Not loaded triggers expansion, and an expansion error collapses the
     * spinner. Saved results need nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist;
            if ("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the previous list;
                // a service with no list counts as playing this one.
                isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap and reapplied, so the loaded list carries the
                // current mode choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist playlistLoaded = Audio570542_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();
                    // The player gets the new list when it was on the old one or had none.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();

                    // Restarts the blink if the player is paused on this list.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }

                }

            } else if ("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing stored or usable, so the list is built from the resources through
                // expansion.
                expandPlaylist();
            } else if ("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist playlistLoaded = Audio570542_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not a list arrived.
                collapseRefreshAction();
            } else if (!"com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra(
                        "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
                // The STATUS extra must be a PlaylistStatus name; a missing one is ignored.
                final PlaylistStatus status = statusStr != null ?
                        PlaylistStatus.valueOf(statusStr) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:

                            break;

                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:

                            // Only an expansion error stops the spinner; load and save errors
                            // change nothing here.
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Pause is shown only while playing and while the service is on this list, and exactly one of
     * play and pause is visible. Buttons missing from the layout are skipped.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and paints it in full text color. SEQUENTIAL and any other
     * mode restore the shuffle icon and dim it with tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SHUFFLE:
                    v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    final int shuffleResId = R.drawable.ic_shuffle_black_24dp;
                    v.setImageDrawable(getResources().getDrawable(shuffleResId));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat-one icon is used for ONE_TRACK and the repeat icon otherwise. Active modes use
     * textColor; OFF uses the dimmed tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int resId;
            switch (mode) {
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    v.setImageDrawable(getResources().getDrawable(resId));
                    v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    v.setImageDrawable(getResources().getDrawable(resId));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    v.setImageDrawable(getResources().getDrawable(resId));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated changes replace the shown text instead of queueing
     * several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Cache service connection: takes the service from the binder, selects AUDIO_CACHE_FILENAME,
     * then merges CACHE_PREFIX data. A disconnect clears cacheBound and cacheRequest but keeps the
     * cacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.mergeAndDelete(CACHE_PREFIX);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private void setTotalTimeText(String text) {
        // Looked up once and cached; nothing happens if the layout lacks the view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so later checks against the
     * no-track string and the saved state still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Resets progress to zero, looking the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also forces the time visible, so a blink stopped mid-cycle does not leave it hidden. It does
     * nothing before currentTimeView has been found.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Player connection. It stores the service, syncs the controls and restarts the blink if the
     * player is paused on this list. It then reconciles lists: an empty service gets this list,
     * and a matching service list replaces it. Afterwards any autoplay or pending start runs, and
     * the indicators show the current modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(p)) {
                    // Adopting the service's object means later isSameInstance checks in
                    // setPlaylistMode and mergeLoadedPlaylist see one list, and the adapter shows
                    // the service's order and index.
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // An autoplay index wins over a pending start; both are cleared after playing.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Each run flips the current time between visible and invisible. Example: with blinkVisible
     * false, the run hides the time and sets the flag to true, and the next run shows it again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Moves the seek bar and the time to the player's position every second while playing. The
     * loop ends once the service stops playing, or when audioService or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Position -1 is passed on as is; ProgressBar clamps negative progress to 0.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
