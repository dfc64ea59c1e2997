/*
 * Shows a fixed list of audio tracks from resource arrays and drives playback through a bound
 * AudioService, with a control bar holding play/pause, previous/next, shuffle, repeat, a seek bar
 * and time labels. The playlist is built directly from the arrays, or, when Playlist.isExpandable
 * says so, loaded, expanded and saved by the Audio570548_PlaylistManager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds the service and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so UI
 * callbacks must cope with a null audioService and null views. Service state changes reach
 * AudioServiceReceiver, which ignores them unless the service is playing this screen's playlist.
 * Per-track context menus offer a track info dialog, sharing, cache actions and setting a track as
 * ringtone, notification or alarm sound once the needed permissions are granted.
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
import android.graphics.Bitmap;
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

public class Audio570548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable passes it this
     * activity and the fixed key "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the list can change in
        // resources without touching this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570548_activity_title);
    }

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism.
     * DIALOG_GETTING_TRACK_INFO is the indeterminate wait dialog, and preparing it is what starts
     * the metadata fetch; DIALOG_TRACK_INFO is the result dialog, filled from the trackInfo fields
     * each time it is prepared.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings page; onActivityResult matches on it to continue
     * a pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request codes for the pending ringtone actions
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * These values are reused as permission request codes for ActivityCompat.requestPermissions
     * and matched again in onRequestPermissionsResult. While a permission prompt or the settings
     * page is open, one of them is held in pendingRingtoneType, with -1 meaning nothing is
     * pending.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context menu item carries one of these as its group id and the track's list index as
     * its item id, and onContextItemSelected switches on the group. onCreateItemContextMenu adds
     * the info, ringtone, notification, alarm and share items; the other groups are still handled
     * in onContextItemSelected.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_VIEW_TRACK_INFO = 6;
    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_RESUME_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_PLAYBACK_POSITION = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * File name for the saved playlist, sent with the load, save and expand intents and with
     * createLoadIntent, so all of them read and write the same file.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio570548_playlist.json";
    /**
     * Name of the SharedPreferences file that holds the persisted shuffle and repeat modes under
     * PLAYLIST_MODE and REPEAT_MODE. The list scroll position and player state go to the
     * activity's own getPreferences file instead.
     */
    private static final String LIST_ID = "com.car.insurance.music.kenny.g.AudioActivity";

    /**
     * Marks "no color yet": onCreate resolves accentColor only while it equals this value, and
     * applyToolbarColors falls back to the toolbar theme when handed it. -1 is also the int value
     * of opaque white (0xFFFFFFFF), so a white swatch reads the same way.
     */
    private static final int UNDEFINED_COLOR = -1;

    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady, which also uses it as
     * the control bar background.
     */
    private int swatchColor;

    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they need onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null, so repeated
     * onStart calls never register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by onCreateOptionsMenu only when needRefreshAction is true. startRefresh and stopRefresh
     * expand and collapse its action view, and while it is null startRefresh sets
     * startProgressPending instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text given to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Set when startRefresh runs before the menu exists; onCreateOptionsMenu then starts the
     * progress once it has found the refresh item. Kept in the saved instance state.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's type and file arrays. When true, the
     * playlist goes through the PlaylistManager service, is saved in onStop and is reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Checked in onServiceConnected and refreshPlaylistAdapter, where it starts track 0 and is
     * then cleared; onCreate resets it to false.
     */
    private boolean playOnConnect;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    // Audio services
    private AudioService audioService;
    /**
     * Obtained through cacheConnection. Download, download-and-play and delete fall back to
     * sending an intent to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding marks a bindService call in flight, so onStart does not bind again before
     * onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private ServiceHandle cacheBinder;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStop cancels it with interruption and clears the field, so a cache pass does not keep
     * running after the screen stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * The list shown by the adapter. After onServiceConnected or a PlaylistManager broadcast it
     * may be the same object the service plays, so index and mode changes made here can reach the
     * service directly.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Feature switches: the ringtone, notification and alarm items are offered only when the
     * matching flag is true, and sharing only when canShare is true. onContextItemSelected checks
     * the flags again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Read by onCreateOptionsMenu to either pin the share item to the toolbar or remove it.
     */
    private boolean showShareAction = true;

    // Track info
    String trackInfoTitle;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onPrepareDialog hides
     * every section whose text is null or empty, and all of them are saved and restored so an open
     * dialog survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while a fetch is pending. It is saved as a
     * parcelable, so a recreated activity treats the fetch as still running and onCreate uses a
     * max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Last stream uri whose metadata request failed with code -1 or -3. isNewHtml compares against
     * it so the same uri is not queried again. Declared volatile because the loader's error
     * callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog. It is read from the view on save, reset to 0 for each
     * new dialog, and applied by a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * True from showing the info dialog until OK or cancel. A restored true value also makes
     * onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Resolved through AudioUtils in onCreate while still undefined, and passed to getAppLabel
     * when building fallback share text.
     */
    int accentColor = UNDEFINED_COLOR;
    /**
     * Tints for the control icons: activeColor for buttons and enabled modes, inactiveColor for
     * disabled shuffle or repeat. applyToolbarColors replaces both starting values.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the blink: the next tick shows the time view when this is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. The track info callbacks use it to get back there.
     */
    private final Handler handler = new Handler();

    /**
     * These two remember a ringtone action across a permission prompt or the settings page; -1
     * means nothing is pending. They are reset once the action runs, is declined or the prompt is
     * cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 if none. It is used once the
     * service and the playlist are both ready and then reset, so it acts at most once. It is not
     * read again when state is restored.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * A single Toast reused by showToast, so rapid mode changes replace the message instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    // Toggles the current time view to make it blink
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up currentTimeView. Each call flips
            // blinkVisible, so consecutive ticks alternate between visible and invisible.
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
     * Polls the service once a second while it plays. Each run updates the seek bar and the
     * current time, then re-posts itself on the seek bar only if playback continues, so the loop
     * ends on its own after a pause or stop. It also ends once onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar still receives -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Binding callbacks for AudioService. The binder must be a ServiceBinder whose serviceRef
     * holds the service; any other binder makes the cast throw.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // serviceRef.get() can yield null, which is why the steps below still check
            // audioService.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Restarts the blink when the service is paused on this playlist, matching the Paused
            // branch of AudioServiceReceiver after a reconnect.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists. If the service holds a non-empty list equal to ours by
            // isSameAs, we adopt the service's object so both share one index and state, and the
            // adapter shows it. If the service's list is null or empty, it is given ours. A
            // different non-empty service list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play index takes priority over playOnConnect. Both are cleared so
                // a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service first selects the file audio_cache.dat and then calls
     * mergeAndDelete with this screen's file Audio570548_cache.dat. The selection has to come
     * first so the merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio570548_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the binder handle; audioCacheService itself keeps its
            // reference, so cache actions still call it directly.
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the view with id recycler, because onCreate uses it
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570548_activity_title);

        // The control bar is a ViewStub replaced by music_controls. The later findViewById calls
        // for the buttons, seek bar and time labels depend on this inflation.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // Keep the id assigned in the layout to the inflated controls.
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();

            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up once and cached; setPlayingUi repeats the same lookup, so
        // either method can run first.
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

        // Every control shares this activity as its click listener, and onClick tells them apart
        // by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still undefined, so a value set earlier is kept.
        if (accentColor == UNDEFINED_COLOR) {
            accentColor = AudioUtils.getAccentColor(this);
        }

        // Don't refresh the playlist if the track info task is running (if we've got saved state)
        boolean trackInfoTaskRunning = false;

        // Restores what onSaveInstanceState wrote. A showing dialog or a saved trackInfoItem
        // counts as a running track info task, which below forces playlistMaxAge to 0 instead of
        // 24 hours.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTaskRunning = showingTrackInfo;
            // The keys here must match those in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoTaskRunning = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back at once; setTitleText stores it into statusText again.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh start, so after recreation autoPlayTrack stays -1
        // and the track is not auto-played a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playOnConnect = false;

        // If we aren't loading the playlist, load now
        if (!Audio570548_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded asynchronously by the PlaylistManager service, and
            // the result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
            // expansion. Other playlists are built synchronously in the else branch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio570548_track_types, R.array.Audio570548_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long playlistMaxAge;
                if (showingTrackInfo || trackInfoTaskRunning) {
                    // If we're showing the track info dialog, don't refresh the playlist now.
                    playlistMaxAge = 0L;
                } else {
                    // 86400000 ms = 24 × 60 × 60 × 1000, one day, sent as MAX_AGE_MILLISECS with
                    // the load request.
                    playlistMaxAge = 86400000L;
                }

                loadPlaylist(playlistMaxAge);
            } else {
                // The playlist is built from the four track arrays in folder
                // Audio570548/playlist_6, with the same folder and class-name id that
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio570548/playlist_6";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio570548_track_files, R.array.Audio570548_track_titles, R.array.Audio570548_track_descriptions, R.array.Audio570548_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // At this point playlist is still null and the service is not bound yet, so the
                // modes come from preferences: SEQUENTIAL and OFF on a first run.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load or expand is already in progress. The flags are recomputed only on a fresh
            // start, because restored state already holds them, and refresh progress is shown if
            // an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio570548_track_types, R.array.Audio570548_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio570548_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Allows volume control when not in playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme's colors; onToolbarSwatchReady later calls applyToolbarColors
        // again with the swatch's title color.
        applyToolbarColors(UNDEFINED_COLOR);
    }

    /**
     * Sets activeColor to the given swatch color, or to the toolbar theme's primary text color
     * when it is -1, and derives inactiveColor from it through the theme. If no toolbar theme
     * resolves, activeColor keeps its old value and inactiveColor equals it. The buttons and texts
     * get the active tint, and shuffle and repeat get the inactive tint whatever the current mode;
     * updateModeIcons applies the mode-specific tint when it runs.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == UNDEFINED_COLOR) {
            // No color swatch available, use the default toolbar colors.
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            // Use the swatch color as the primary color, instead of the toolbar
            // theme primary color.
            activeColor = swatchColor;
        }

        // Inactive color is generated from the active color for the current theme.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * A real swatch (not -1) becomes the control bar background. The title color then becomes the
     * active tint, and a title color of -1 falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(swatchTitleColor);
    }

    /**
     * Returns "audio_event": the type name in lower case, joined to "event" with an underscore.
     */
    private static String getEventName() {
        String eventName = "Audio";

        return eventName.toLowerCase() + "_" + "event";
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the local AudioService
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart arriving before the
            // connection callback does not bind again.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. Binding alone does not
            // start it, which is why playback commands are sent with startService.
            Intent audioIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for notifications from the audio service
        if (audioServiceReceiver == null) {
            // Local broadcasts from the service: state changes, now-playing text, position, track
            // change and errors, all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Actions broadcast by SetRingtoneService, delivered to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // PlaylistManager results for load, failed load, save, expansion and errors;
            // PlaylistManagerReceiver replaces the playlist in response.
            IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs even before the service is bound. The bar then shows the stopped state until
        // onServiceConnected refreshes it again.
        refreshPlaybackUi();
    }

    /**
     * Returning to a stopped screen with an expandable playlist: if the manager's status is
     * EXPANDED the playlist is expanded again, and if it is SAVED it is reloaded from file with a
     * 24-hour max age (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio570548_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hrs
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

    /**
     * The list position and player state are written on every pause, so restoreScrollPosition
     * finds them on the next adapter refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in order: saves an expandable playlist, cancels the cache task, unbinds the
     * service and unregisters all three receivers. It then drops cached views that are looked up
     * again later and collapses any refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding; an expansion saves
        // by itself because expandPlaylist sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio570548_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // Unbinding alone does not stop a service that was also started with startService, so
            // playback can continue in the background.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are cleared so they are looked up again after a restart. A null
        // seekBar also ends progressUpdater at its next tick.
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * cancel(true) requests interruption of a running metadata task; the item and the service
     * reference are cleared before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        // Cancel any running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets configChanging when the framework retains state for recreation; the superclass's result
     * is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle intent) {
        super.onRestoreInstanceState(intent);
    }

    /**
     * Hands an expansion job to the PlaylistManager service. A playlist built without tracks,
     * carrying this screen's folder, modes and id, is stored as the manager's current playlist,
     * and the intent carries the resource ids of the four track arrays, the save file name and
     * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED, whose handler stops the
     * refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570548_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio570548/playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio570548_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570548_track_files);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570548_track_titles);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570548_track_descriptions);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570548_track_types);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }

    /**
     * Binds playlist to the list: the adapter is created the first time and afterwards only given
     * the new playlist, then the saved scroll position is restored. With a connected service it
     * also handles pending auto-play, starting the track only when the service is stopped or
     * paused on a different playlist, so a session of this same list is not interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570548);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list scroll position
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback was not started, so it acts at most
                // once.
                autoPlayTrack = -1;
            } else if (playOnConnect) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending there is nothing to clear; playOnConnect is already false
                // in this branch.
                return;
            }

            playOnConnect = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Play the track
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks index as current in our playlist, hands the playlist to the service and sends a play
     * intent carrying the index. Playback needs both an adapter item at index and a connected
     * service; otherwise only the current index changes. If the service was unbound, binding with
     * the same intent reconnects, and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);
        startService(intent);

        // With titleView null, refreshPlaybackUi takes the now-playing text from the service
        // instead of keeping the old status text.
        titleView = null;

        // Make sure the audio service is bound, so that it can run in the background.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // If the service is already bound, update the UI now.
            refreshPlaybackUi();
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; the file is named by LIST_ID.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(LIST_ID, 0);
    }

    /**
     * Applies the mode to the service and our playlist, updates the icon, persists it under
     * REPEAT_MODE with a synchronous commit, and toasts infoText when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (infoText != null && infoText.length() > 0) {
            showToast(infoText);
        }
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, and switching to SHUFFLE
     * shuffles each list once. The service list is shuffled separately only when it is a different
     * object from ours, so a shared list is never shuffled twice. Then the icon is updated,
     * PLAYLIST_MODE persisted and infoText toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String infoText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // When playlist is null the condition is true, so the service's list is shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (infoText != null && infoText.length() > 0) {
            showToast(infoText);
        }
    }

    /**
     * The stored preference wins. The fallbacks apply only if readStoredRepeatMode returns null,
     * which happens only when getPrefs returns null. Because the read defaults to OFF, a first run
     * gives OFF rather than the playlist's own mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();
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
     * Same order as getRepeatMode: the stored value first, which defaults to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            String repeatModeName = prefs.getString("REPEAT_MODE", repeatMode.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode readStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", shuffleMode.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible index saved by saveListState in the activity's private
     * preferences, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences listStatePrefs = getPreferences(0);
        if (listStatePrefs != null) {
            int lastSavedTopIndex = listStatePrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastSavedTopIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, for example in an empty list. When a
     * playlist exists it also saves its playerState name and current index. Runs on every pause
     * and before a manual refresh.
     */
    private void saveListState() {
        // Save the list position, player state and current track
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }

            SharedPreferences listStatePrefs = getPreferences(0);
            if (listStatePrefs != null) {
                SharedPreferences.Editor listStateEditor = listStatePrefs.edit();
                if (listStateEditor != null) {
                    listStateEditor.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        listStateEditor.putString("playerState", playlist.playerState.name());
                        listStateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listStateEditor.commit();
                }
            }
        }
    }

    /**
     * Inflates audio_list_options_menu and keeps or removes the share and refresh items. The
     * refresh item is remembered so startRefresh can expand its action view, and a refresh
     * requested before the menu existed starts now. The last call goes to the superclass's
     * three-argument variant with the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                // The refresh was started before the menu was ready.
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item for the shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        // SEQUENTIAL checks shuffle_mode_off and any other mode shuffle_mode_on. getShuffleMode
        // reads preferences first, so the check follows the last persisted choice.
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedModeMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedModeMenuItem != null) {
                    selectedModeMenuItem.setChecked(true);
                }
            }
        }

        // Check the item for the repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int resID;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes with no item of their own fall through to the OFF item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedModeMenuItem = subMenu.findItem(resID);
                if (selectedModeMenuItem != null) {
                    selectedModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Items not handled, and the shuffle items, which leave returnValue
     * false, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        int itemId = item.getItemId();

        switch (itemId) {
            // Share text, in order of preference: the service's now-playing text plus the current
            // item's uri; otherwise the playlist's current item via buildNowPlayingText; otherwise
            // a generic text with the app label. A now-playing text equal to no_track counts as no
            // title.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, (Object) nowPlayingText);
                    }
                    // For a stream, in addition to the now playing text, send the stream URL so the
                    // recipient can play it.
                    AudioItem item2 = audioService.getCurrentItem();
                    // The uri is added even when no text was set, giving just the uri. The space
                    // goes in only between text and uri.
                    if (item2 != null && item2.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    // No title available.
                    shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, accentColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);

                returnValue = true;
                break;

            // Stop is sent to the service's class as a startService command.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                returnValue = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;

            // The list position is saved first so it can be restored after the expanded playlist
            // replaces the adapter's contents.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;

            // No playlist check here, because setShuffleMode copes with a missing playlist and
            // service.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;

            default:
                break;
        }

        return returnValue || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and its playlist isSameAs ours. Service broadcasts,
     * previous/next, seeking and the play/pause buttons all depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) return false;
        if (playlist == null) return false;

        // Check if the audio service is playing this playlist
        Playlist currentPlaylist = audioService.getPlaylist();
        return playlist.isSameAs(currentPlaylist);
    }

    /**
     * Builds the long-press menu for one row. Every item uses the row's list index as item id,
     * which onContextItemSelected reads back, and an invalid index adds no items. The ringtone
     * item also needs the device to have telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist == null || !playlist.isValidIndex(listIndex)) return;

        AudioItem track = playlist.getItem(listIndex);
        if (track != null) {
            menu.setHeaderTitle(track.title);

            menu.add(GROUP_VIEW_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && hasTelephony()) {
            menu.add(GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(GROUP_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(GROUP_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on group id; the item id is the list index. An id of -1 means the item is not
     * from the track menu and goes to the superclass, as do unknown groups. Handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();

        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only records the item and shows the wait dialog; the fetch itself starts when
        // onPrepareDialog prepares DIALOG_GETTING_TRACK_INFO.
        if (groupId == GROUP_VIEW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(listIndex);
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent shareIntent;
        switch (groupId) {
            case GROUP_RINGTONE:
                // Setting a sound goes through two stages: the write-settings access is checked
                // first, and the storage permission is then requested in
                // requestRingtonePermission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_SET_RINGTONE, listIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, listIndex);
                    }
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_SET_NOTIFICATION_SOUND, listIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, listIndex);
                    }
                }
                break;

            case GROUP_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_SET_ALARM_SOUND, listIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, listIndex);
                    }
                }
                break;

            case GROUP_SHARE:
                if (canShare) {
                    shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);

                            if (shareText.length() == 0) {
                                // No title available.
                                shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, accentColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download-and-play works only for downloadable items that are not live streams. The
            // play PendingIntent targets AudioService's PLAY action and carries the index, player
            // type, playlist id, manager prefix and title, plus a nested PendingIntent that asks
            // the PlaylistManager to load the saved file.
            case GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each tap takes fresh request codes. With flags 0, getService returns an
                        // existing equal PendingIntent and keeps its old extras, so a reused code
                        // could play the index from an earlier tap.
                        int requestId = RequestCodes.next();

                        Playlist playlistToPlay = playlist;
                        String appTitle = trackItem.title;

                        Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);

                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX", Audio570548_PlaylistManager.getActionPrefix());

                        if (appTitle != null && !appTitle.isEmpty()) {
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", appTitle);
                        }

                        // We need to load the playlist in case it hasn't been loaded yet
                        Intent loadIntent = Audio570548_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The cache service uses the play pending intent to start playback when the download is complete.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, either directly on the cache service or by an
            // intent when the service is not connected.
            case GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a connected cache service; there is no intent fallback here.
            case GROUP_CACHE_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Play and resume both restart the row through playTrackAt.
            case GROUP_PLAY_TRACK:
                playTrackAt(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_RESUME_TRACK:
                playTrackAt(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the row the service is playing, this seeks to 0 and sets the cached size to 0.
            // For any other row it only sets the size to 0 in the cache service. The list is
            // redrawn when either happened; with no cache service and a row that is not playing,
            // nothing changes.
            case GROUP_RESET_PLAYBACK_POSITION:
                if (audioService != null && playlist != null) {
                    boolean resetPosition = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(listIndex), 0);
                        }
                        resetPosition = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(listIndex), 0);
                        resetPosition = true;
                    }

                    if (resetPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the row, directly or by a DELETE intent when the cache
            // service is not connected.
            case GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", trackItem.uri);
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
     * Second stage of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If it is granted, the
     * sound is set at once and the pending state cleared. Otherwise the permission is requested,
     * after a rationale dialog when the platform advises one, with the MENU_* value as request
     * code so onRequestPermissionsResult knows which type to set; the row stays in
     * pendingTrackPosition for that callback.
     */
    private void requestRingtonePermission(int requestCode, int listIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackPosition = listIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionRationale(permissionRequest, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still equals requestCode here unless a
                                // cancel has already cleared it.
                                ActivityCompat.requestPermissions(Audio570548.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case MENU_SET_RINGTONE:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_SET_NOTIFICATION_SOUND:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_SET_ALARM_SOUND:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button runs cancelListener.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty grantResults, as after an interrupted request, counts as denied. The pending state
     * is cleared for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Let the super implementation handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * First stage: shows the rationale, then opens the system page for modifying system settings
     * for this package. onActivityResult handles REQUEST_WRITE_SETTINGS by checking
     * canWriteSettings rather than the result code.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackPosition = listIndex;

        String permissionRequest = getString(R.string.write_settings_permission_request);

        showPermissionRationale(permissionRequest, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                        Audio570548.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Before API 23 (M) the permission comes with installation, so the answer is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API level 23 or higher
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Used for streams and for items without file tags; artist, album and year are then cleared.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        showTrackInfo(audioItem, metadata, null);
    }

    /**
     * As above, with the tags of a file track (null when there are none).
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata, final TrackInfo info) {
        // Clearing the task and item marks the fetch as finished. The dialog work is posted to the
        // main thread because callers include loader callbacks.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // metadata may be null or the shared empty instance, compared by identity.
                    // Either way only the item title is used, and the listener section is emptied
                    // so onPrepareDialog hides it.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // No metadata available for the stream.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // A song title is appended after a blank line, giving item title, newline,
                        // newline, song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds five lines from string resources: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Without file tags these are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = audioItem.description;
                    // Each new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last one that failed. A null uri is never new, so
     * such a stream opens the dialog with empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates each dialog once per id; content goes in through onPrepareDialog, which runs before
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog provides the container. The
                // view is kept so onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);

                dialog = trackInfoDialog;

                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling the wait stops the running task and clears its state. removeDialog
                // discards the instance, so the next request runs onCreateDialog and
                // onPrepareDialog afresh.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills five sections, showing each
     * heading, divider and text only when its text is non-empty. For the wait dialog it starts the
     * fetch: streams use MetadataLoader unless their uri last failed, assets read tags through an
     * asset file descriptor, and other files use ArtworkLoadTask. Results go through
     * showTrackInfo, which removes the wait dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // The sections are filled only while showingTrackInfo is set and the inflated view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is restored only inside the description branch. It is posted
                        // so it runs after layout has measured the new text; otherwise the scroll
                        // range could still be too short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll to the position saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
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
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        MetadataLoader.LoadCallback listener = new MetadataLoader.LoadCallback() {
                            @Override
                            public void onError(final String url, final int code) {
                                // A uri without a status page becomes lastBadHtml, so a later
                                // request for an equal uri is skipped.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                } else if (handler != null) {
                                    // Other error codes show a toast, posted to the main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio570548.this, R.string.unable_to_get_metadata, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoaded(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        // The loader is stored in trackInfoTask so the wait dialog's cancel
                        // listener and onDestroy can cancel it.
                        MetadataLoader provider = new MetadataLoader(listener);
                        trackInfoTask = provider;
                        provider.execute(new String[]{audioItem.uri});
                    } else {
                        // A uri that failed before is not fetched again; the dialog opens with
                        // empty listener data.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The file's tags end the wait; without them artist, album and year
                            // stay empty.
                            showTrackInfo(audioItem, TrackMetadata.empty(), info);
                        }
                    };

                    if (audioItem.isAsset()) {
                        // Metadata of an asset is read from its file descriptor in a background task.
                        AssetInfoTask assetProvider = new AssetInfoTask(listener);
                        trackInfoTask = assetProvider;

                        try {
                            String assetFileName = audioItem.uri;
                            // The asset path is folder + "/" + uri. For example, folder
                            // Audio570548/playlist_6 and uri a.mp3 give
                            // Audio570548/playlist_6/a.mp3; with a null or empty folder the uri is
                            // used as it is.
                            String assetFolder = playlist != null ? playlist.folder : "Audio570548/playlist_6";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetFileName;
                            }
                            // openFd throws an IOException for an asset that is missing or stored
                            // compressed, which the catch below handles.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
                            assetProvider.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Task and item are cleared, then the wait
                            // dialog is removed and a toast shown, both posted to the main thread.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio570548.this, getString(R.string.unable_to_get_metadata_uri, audioItem.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        ArtworkLoadTask provider = new ArtworkLoadTask(listener);
                        trackInfoTask = provider;
                        provider.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, only an error toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio570548.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * On return from the write-settings page, a pending action moves on to the storage-permission
     * stage if access is now granted; otherwise it is dropped. Every request code is also passed
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Now that we have the permission, continue setting the pending ringtone.
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Telephony is assumed unless a TelephonyManager reports PHONE_TYPE_NONE, so a missing manager
     * counts as having a phone.
     */
    private boolean hasTelephony() {
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // The device has no telephony radio.
            hasCellular = false;
        }

        return hasCellular;
    }

    /**
     * Final checks before handing off to SetRingtoneService: external storage mounted, a playlist
     * present, a valid index, not a live stream, and telephony for TYPE_RINGTONE. Each failure
     * shows its own toast. The service receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the three RingtoneManager types used in this class; any other value throws, so
     * callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns listening_to formatted with text. With a title, text is the title, then the
     * non-empty album, artist and year in parentheses joined by ", ", then a space and the uri
     * when hasUri. Without a title the uri alone is used. For example, title T, artist A, year Y
     * and no album give "T (A, Y)" followed by the uri; a null item gives listening_to("").
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() == 0) {
                text = audioItem.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                }
            } else {
                String item1 = audioItem.album;
                String item2 = audioItem.artist;
                String item3 = audioItem.year;

                boolean useItem1 = item1 != null && item1.length() > 0;
                boolean useItem2 = item2 != null && item2.length() > 0;
                boolean useItem3 = item3 != null && item3.length() > 0;

                if (useItem1 || useItem2 || useItem3) {
                    text = text + " (";

                    if (useItem1) {
                        text += item1;
                        if (useItem2) {
                            text += ", " + item2;
                        }
                        if (useItem3) {
                            text += ", " + item3;
                        }
                    } else if (useItem2) {
                        text += item2;
                        if (useItem3) {
                            text += ", " + item3;
                        }
                    } else if (useItem3) {
                        text += item3;
                    }

                    text += ")";
                }

                if (audioItem.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches control bar clicks by view id. Previous and next go through the service only when
     * it plays our playlist; otherwise they move our playlist's cursor and redraw the list without
     * starting playback. Shuffle toggles between its two modes, and repeat cycles OFF → ONE_TRACK
     * → ALL_TRACKS → OFF, each change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent as it is, and 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, the request waits in startProgressPending.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view and also drops any deferred start.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Redraws the control bar from the service. When no service plays our playlist, the bar is
     * disabled and reset to 0:00 and no_track. Otherwise the bar's max is the track duration, the
     * title comes from the service if none was shown, position and total time are set, polling
     * starts while playing, and dragging the bar seeks. Nothing happens when the layout has no
     * seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // Configure the audio UI for playback stopped
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingUi(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Set up progress bar and playback position
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A status already shown, such as an error message, is kept unless the title
                    // view was dropped or the text is no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTitleText(nowPlayingText);
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second poll loop in progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set up seekBar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays our
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set play/pause button state
                setPlayingUi(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load SAVED_PLAYLIST_FILENAME no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.action.LOAD", null, this, Audio570548_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot rather than in the
     * intent, so it is set before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.action.SAVE", null, this, Audio570548_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio570548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause and hides play only when playing is true and the service plays our playlist;
     * every other case shows play. So a service playing another list leaves this screen showing
     * play.
     */
    private void setPlayingUi(boolean playing) {
        boolean ourPlayer = false;
        if (playing && isPlayingPlaylist()) {
            ourPlayer = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (ourPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (ourPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; every other mode
     * restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by inactive versus active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The icons follow the persisted modes, since both getters read preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String message) {
        // Reuse a single Toast object.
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
     * Looked up lazily and cached. onStop does not clear this or currentTimeView, unlike titleView
     * and seekBar.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when there is no title view, so the text is still saved and
     * restored.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        // Blink the current time while playback is paused.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stopping also makes the time visible, so it is not left hidden halfway through a blink.
     * Nothing happens if the time view was never looked up.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a cache service and a non-empty name whose path, as given by the cache
     * service, exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Brings the given playlist into line with the one the audio service is playing and hands it to the service.
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // Does nothing without a service or a playlist. With no service playlist, the given list
        // is handed over directly.
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // An identical object needs no index matching. Otherwise an equal list by isSameAs
                // takes the service's current track as its index: first the service list's own
                // index if it still points at the service's current item, else found by item, then
                // by uri. A list that is not equal returns without changing the service.
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        // Find the current track of the audio service in the playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = currentPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    if (currentPlaylist.isValidIndex(playlistIndex)) {
                        currentPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Our list takes over the service's playback state, then replaces the service's
                // list with startPosition 0.
                currentPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles AudioCacheService's records with the playlist and returns
     * whether anything changed; onPostExecute then redraws the list unless the task was cancelled.
     * activity must be set before execute, since doInBackground dereferences it without a check,
     * and it reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio570548 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // allowDownload comes from NetworkState.isWifi and governs pinning; allowStream
                // comes from isDownloadAllowed and governs starting queued downloads.
                boolean allowDownload = NetworkState.isWifi();
                boolean allowStream = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean ourPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem serviceTrack = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalTracks = activity.playlist.size();
                    for (int index = 0; index < totalTracks; index++) {
                        // Checked on every iteration, so cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(serviceTrack);

                        // Check if the actual cache state matches the playlist state.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Unpin the item if its file isn't available any more.
                            if (cacheItem.pinned) {
                                // A pinned entry is also unpinned whenever isWifi is false, even
                                // if its file still exists.
                                if (!(allowDownload && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin a downloaded item if its file is available, otherwise mark it as not cached.
                                if (allowDownload && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Start queued downloads
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry starts downloading only when allowed, and only for a
                            // downloadable item that is not a live stream.
                            if (allowStream && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ourPlaylist || !isPlaying)) {
                                // Only the current track can be playing, so mark any other track as stopped.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Sync the state with the currently playing track
                        if (ourPlaylist && isPlaying) {
                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Any other state leaves
                            // the entry as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    AudioItem track;

                    // No audio service, only check the cached files.
                    int totalTracks = activity.playlist.size();
                    for (int index = 0; index < totalTracks; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        track = activity.playlist.getItem(index);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // The same pin rules as above, without play states. Every tracked row
                            // that gets past the continue statements counts as a change.
                            if (cacheItem.pinned) {
                                if (allowDownload && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowDownload && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The Object result is the Boolean returned by doInBackground, unboxed in the
            // condition below.
            Boolean changed = (Boolean) obj;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies the service's local broadcasts to the control bar. Every action is ignored unless
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events from a player that isn't playing this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: the title comes from the service, the pause button shows, and the
                    // position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayingUi(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped: a real title is cleared to empty, while no_track is left as it is.
                    case Stopped:
                        resetSeekBar();
                        setPlayingUi(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing reads duration and position again through refreshPlaybackUi before
                    // fixing the buttons.
                    case Playing:
                        refreshPlaybackUi();

                        setPlayingUi(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        setPlayingUi(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, defaulting to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped and a real title is showing clears the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            } else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives PlaylistManager results. On LOADED and EXPANDED, the manager's current playlist
     * replaces ours with the persisted modes reapplied, the service's list is synced, and the
     * adapter and icons are refreshed. LOADED then also saves and refreshes the playback UI, while
     * EXPANDED stops the refresh progress. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING also stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is measured against the old list before it is replaced: true when
                // the service has no list or an equal one, and the service is then pointed at the
                // new object. Without a service it stays false, which keeps the later audioService
                // calls from running on null.
                boolean samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                // The modes are read before the list is replaced because getRepeatMode and
                // getShuffleMode can fall back to the current playlist.
                Playlist.RepeatMode savedPlaybackMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();

                Playlist currentPlaylist = Audio570548_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedPlaybackMode;
                    playlist.shuffleMode = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    savePlaylist();

                    if (samePlaylist) {
                        // Make the service use the local playlist object.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there is no playlist, expand it
                expandPlaylist();
            } else if ("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode savedPlaybackMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();

                // Get the playlist and save a local reference to it.
                Playlist currentPlaylist = Audio570548_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedPlaybackMode;
                    playlist.shuffleMode = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (samePlaylist) {
                        // Make the service use the local playlist object.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefresh();
            } else if ("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraValue = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
                if (extraValue != null) {
                    // valueOf throws for a STATUS extra that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraValue);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
