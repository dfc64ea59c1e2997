/*
 * Activity that shows one playlist of audio tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the seek bar, title and buttons in step with that service.
 * onCreate either builds the playlist from resource arrays or starts Audio570758_PlaylistManager
 * to load or expand it. The manager answers by local broadcast, and PlaylistManagerReceiver swaps
 * the result in and syncs it to the service. onStart binds the service and registers the local
 * receivers, and onStop undoes both, so broadcasts only arrive between those two calls. Shuffle
 * and repeat modes persist in SharedPreferences, and per-track context actions cover ringtones,
 * sharing, metadata dialogs and the cache service.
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

/**
 * Acts as its own click, item-click and context-menu listener, so the buttons wired in onCreate
 * and the PlaylistAdapter built in refreshAdapter all call back into this one instance.
 */
public class Audio570758 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // -----------------------------------------------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------------------------------------------

    private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the swatch color from onToolbarSwatchReady, which also paints the music controls
     * background with it. That method's parameter of the same name shadows this field, so only the
     * swatch value lands here.
     */
    private int toolbarBackgroundColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AudioUtils.getAccentColor, and both share
     * fallbacks pass it to AudioUtils.getAppLabel.
     */
    int contentColor = -1;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * survives in the saved state under "StatusText". Several checks compare it with the no_track
     * string to tell the placeholder apart from a real title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy.
     * onServiceDisconnected leaves it pointing at the old object, so serviceBound is the flag that
     * tracks the live binding.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection. Every cache action checks it for null, and most fall back
     * to sending an intent to AudioCacheService when it is absent.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background pass that reconciles cache states with playback; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    // track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState only while the
     * dialog shows, and onPrepareDialog replays it after layout.
     */
    int trackInfoScrollY;
    /**
     * The text fields of the track info dialog are filled by showTrackInfo and saved and restored
     * one by one, so a rotation redraws the same dialog. Null or empty fields hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a Parcelable so a rotation mid-fetch
     * reopens the progress dialog and restarts the load.
     */
    AudioItem pendingItem;
    /**
     * Running metadata loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Volatile, so loader threads and the UI thread see the same value. isTrackInfoChanged
     * compares a track uri against it, and it round-trips through the saved state under
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must load or expand
     * rather than one built in place. It gates saving in onStop, reloading in onRestart and the
     * refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both playlist and service exist. onCreate clears it, and
     * onServiceConnected and refreshAdapter reset it after acting.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it. The refresh animation can only
     * expand its action view while it exists.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was asked for before the menu existed, so
     * onCreateOptionsMenu can replay it. It is saved, so a rotation during an expansion keeps the
     * spinner going.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only while it is
     * set, and onCreate uses a zero max age for the playlist load while it holds.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It may be swapped for the service's own instance when both
     * hold the same tracks, so that index and shuffle changes then land on one shared object.
     */
    private Playlist playlist;

    private ServiceHandle playerHolder;

    /**
     * Views are looked up lazily and cached. onStop and playTrack null seekBar or titleView so
     * that the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Permission flow state: the context-menu group code (1 ringtone, 2 notification, 3 alarm) and
     * the track index waiting for a grant, or -1 for none. Both survive the permission dialog and
     * the system settings screen, and every outcome clears them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid toggles replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Tint for active controls until applyToolbarColors replaces it. accentColor starts as the
     * same value and later becomes the inactive variant used for the off state of the shuffle and
     * repeat icons.
     */
    private int primaryColor = -536870913;
    private int accentColor = primaryColor;

    /**
     * serviceBound tracks a live connection and bindRequested an outstanding bindService call.
     * onStart binds only when both are false, so repeated starts before the connection arrives
     * don't bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries. As initialized here, the ringtone, notification
     * and alarm entries are left out and share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the pause blink; the blink runnable flips it after each visibility change.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with no looper argument, so it is bound to the thread that constructs the activity.
     * Runnables posted from loader callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, or -1 for none. Whichever of onServiceConnected
     * and refreshAdapter first has both a playlist and a service consumes it.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService binding started in onStart or playTrack, reconciles this playlist
     * with the service's, and then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. serviceRef.get() may give null, which the null
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync below, so the seek bar and title first reflect
            // whatever the service was already playing.
            refreshPlaybackUi();

            // update blink if paused
            if (audioService!=null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
                    if (blinkTimer!=null) {
                        blinkTimer.start();
                    }
                }
            }

            // An empty service adopts this playlist and plays it from the start with no auto
            // resume. A service already holding the same tracks keeps playing, and this activity
            // adopts its instance so position and shuffle order stay shared. A service on
            // different tracks is left alone.
            if (playlist!=null&&audioService!=null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist==null||servicePlaylist.size()==0) {
                    // synch our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition =0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use service's playlist
                        playlist = servicePlaylist;

                        audioService.startPosition =0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit index wins over the generic autoplay of track 0. Both are cleared
                // once used, so a later reconnect doesn't replay them.
                if (autoPlayIndex>=0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending =false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending =false;
                }

            }
            // The icons follow the saved modes, because getShuffleMode and getRepeatMode read
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its stale reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects "audio_cache.dat" and then calls
     * mergeAndDelete with the per-activity "Audio570758_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio570758_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears playerHolder along with the bound flag.
            playerHolder = null;
        }
    };

    /**
     * Tick action for the pause blink. It shows or hides the current-time text according to
     * titleBlinkVisible, then flips the flag so the next tick does the opposite. The Paused state
     * starts it, and stopTitleBlink stops it and forces the text visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView!=null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and the time text, then reposts itself only if the service is still playing, so the chain
     * ends by itself on pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService==null)
                return;
            if (seekBar!=null) {
                final int position = audioService.getCurrentPosition();
                if (position!=-1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // -----------------------------------------------------------------------------------------------------------
    // SUPERCLASS OVERRIDES
    // -----------------------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes counted as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570758_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty override without a super call, so the superclass version of this hook doesn't run for
     * this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // -----------------------------------------------------------------------------------------------------------
    // ON CREATE
    // -----------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570758_activity_title);

        // Inflates music_controls into the stub. With NO_ID the inflated root keeps the id from
        // its own layout instead of taking one from the stub; onToolbarSwatchReady later looks up
        // R.id.music_controls as a LinearLayout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is wired only if the inflated layout contains it, so a missing button is
        // skipped rather than failing.
        if (playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton!=null)
            playButton.setOnClickListener(this);
        if (pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton!=null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton!=null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton!=null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton!=null)
            repeatButton.setOnClickListener(this);

        // The list view is required here. setHasFixedSize tells RecyclerView that adapter changes
        // don't alter its own size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 sentinel, so the color is resolved from the theme accent only once.
        if (contentColor==-1)
            contentColor = AudioUtils.getAccentColor(this);

        // Set when a track info fetch was in progress at save time. Like showingTrackInfo, it
        // lowers the playlist load's max age to 0.
        boolean haveTrackInfoToShow = false;

        if (savedInstanceState!=null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfoToShow = pendingItem!=null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service reconnects.
            if (statusText!=null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // grab the index if we were passed a request to autoplay
        final Intent intent = getIntent();
        // Read only on a fresh start, so a rotation doesn't replay the autoplay request.
        if (intent!=null && savedInstanceState==null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }

        autoPlayPending = false;

        // When the manager is idle, this chooses the playlist source. Expandable playlists are
        // loaded from "Audio570758_playlist.json" with a max age of 0 while track info is
        // involved, and 86400000 ms (24 hours) otherwise. Fixed playlists are built here from the
        // resource arrays and shown at once.
        if (!Audio570758_PlaylistManager.isLoadingOrExpanding(this)) {

            // check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio570758_track_types,
                    R.array.Audio570758_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                        showingTrackInfo ||haveTrackInfoToShow
                                ? 0
                                : 86400000L
                );
            }
            else {
                // Static playlist: the tracks come from four parallel resource arrays, the assets
                // live under the "Audio570758/playlist_23" folder, and the id is this class name.
                // Shuffle and repeat start from the saved modes.
                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this)
                ;
                builder.folder = "Audio570758/playlist_23";
                final Playlist.PlaylistExpander expander =
                        builder.addTracks(
                                this,
                                R.array.Audio570758_track_files,
                                R.array.Audio570758_track_titles,
                                R.array.Audio570758_track_descriptions,
                                R.array.Audio570758_track_types
                        )
                ;
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. Only a fresh start has to recompute the flags, because restored state
            // already carries them.
            if (savedInstanceState==null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio570758_track_types,
                        R.array.Audio570758_track_files
                );
            }
            // If refreshItem is still null, this is deferred until the menu exists.
            if (Audio570758_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adControlLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(
                this,
                adControlLayout
        );

        // remember the display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Tints all controls: primaryColor for play, pause, prev, next, the title and both times, and
     * accentColor for the shuffle and repeat indicators. A value of -1 derives primaryColor from
     * the toolbar theme's primary text color and keeps the previous value if the theme attribute
     * doesn't resolve. Any other value is used as is.
     */
    private void applyToolbarColors(int toolbarBackgroundColor) {
        // get the primary color before it's swatched
        if (toolbarBackgroundColor==-1) {
            final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId!=0)
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,resId));
        }
        else {
            primaryColor = toolbarBackgroundColor;
        }

        // accentColor falls back to primaryColor and becomes the theme's inactive variant of it
        // when the toolbar theme resolves.
        accentColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId!=0)
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,resId),primaryColor);

        final ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay!=null)
            imagePlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause!=null)
            imagePause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView!=null)
            titleView.setTextColor(primaryColor);

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView!=null)
            currentTimeView.setTextColor(primaryColor);

        final ImageView prevPlay = (ImageView) findViewById(R.id.prev);
        if (prevPlay!=null)
            prevPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextPlay = (ImageView) findViewById(R.id.next);
        if (nextPlay!=null)
            nextPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators start in the off tint. updateShuffleIcon and updateRepeatIcon switch them
        // to primaryColor when a mode is on.
        final ImageView shufflePlay = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shufflePlay!=null)
            shufflePlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatPlay = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatPlay!=null)
            repeatPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView!=null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * A swatch of -1 leaves the controls background alone. The parameter toolbarBackgroundColor
     * shadows the field, so the swatch goes to the field and the background, while the parameter,
     * which may be -1, chooses the tint in applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarBackgroundColor) {
        if (toolbarSwatchColor!=-1) {
            this.toolbarBackgroundColor = toolbarSwatchColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls!=null)
                controls.setBackgroundColor(this.toolbarBackgroundColor);
        }
        applyToolbarColors(toolbarBackgroundColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase()+"_"+"event";
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bind playback service
        if (!serviceBound && !bindRequested ) {
            // bindRequested is set before the call so that a second onStart before
            // onServiceConnected doesn't bind again. PLAYER_TYPE 0 is the same type sent on every
            // play intent in this class.
            bindRequested = true;
            Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // it to null, so the next start registers it again.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver ==null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver ==null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Draws the idle state until the connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // update playlist
        if (playlistExpandable) {
            // Only expandable playlists reload on return. An EXPANDED status triggers a new
            // expansion, and SAVED triggers a load that accepts a file up to 86400000 ms old.
            // Other statuses leave the current playlist in place.
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Audio570758_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, so restoreListPosition can scroll back after the
        // adapter is rebuilt.
        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adControlLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(
                this,
                adControlLayout
        );
    }

    @Override
    public void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable && !Audio570758_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, because the expansion also
            // saves "Audio570758_playlist.json" and the two writes would overlap.
            savePlaylist();
        }

        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver !=null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver !=null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver !=null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again when the activity comes back.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred start, so nothing is spinning on
        // return.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata load so its callback doesn't touch this activity after
        // destruction.
        if (pendingLoadTask!=null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // Written only while a fetch is pending; onCreate treats its presence as a reason to load
        // the playlist with max age 0.
        if (pendingItem!=null)
            outBundle.putParcelable("GettingTrackInfo",pendingItem);

        outBundle.putString("LastBad7Html",lastErrorHtml);

        outBundle.putBoolean("ShowingTrackInfo",showingTrackInfo);

        // The scroll offset is captured only while the dialog shows. Otherwise nothing is written
        // under that key, and onCreate restores the default 0.
        if (showingTrackInfo&&trackInfoView!=null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle",trackInfoTitle);
        outBundle.putString("TrackInfoAlbum",trackInfoAlbum);
        outBundle.putString("TrackInfoArtist",trackInfoArtist);
        outBundle.putString("TrackInfoYear",trackInfoYear);
        outBundle.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription",trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction",needRefreshAction);

        outBundle.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outBundle.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // -----------------------------------------------------------------------------------------------------------
    // PLAYLIST METHODS
    // -----------------------------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // start PlaylistManager to rebuild the playlist and save it
        final Intent loadIntent = new Intent("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570758_PlaylistManager.class);
        // Builds a playlist shell without calling addTracks, carrying folder, load mode, modes and
        // id, and stores it with setLoadedPlaylist before startService. The EXPAND intent carries
        // the four resource ids, the file name and SAVE_AFTER_EXPANDING true. PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status later stops the animation started here.
        final Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this)
        ;
        builder.folder = "Audio570758/playlist_23";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio570758_PlaylistManager.setLoadedPlaylist(builder.build());
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID",R.array.Audio570758_track_files);
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio570758_track_titles);
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio570758_track_descriptions);
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio570758_track_types);
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570758_playlist.json");
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as both click listener and context-menu
     * listener; later calls only swap its playlist. It then restores the list scroll and runs any
     * pending autoplay if the service is connected.
     */
    private void refreshAdapter() {
        if (trackList==null)
            return ;

        if (trackList.getAdapter()==null) {
            final PlaylistAdapter listAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio570758
            );
            trackList.setAdapter(listAdapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        restoreListPosition();

        if (playlist!=null) {
            if (audioService!=null) {
                // Autoplay starts only if the service is stopped, or paused on other tracks, so a
                // paused session of this playlist isn't restarted. For example, autoPlayIndex 2
                // with the service paused on the same tracks plays nothing and still clears the
                // index. With no service, the request waits for onServiceConnected.
                if (autoPlayIndex>=0) {
                    final boolean isServicePlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||(audioService.isPaused()&&!isServicePlaylistLoaded)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                }
                else if (autoPlayPending) {
                    final boolean isServicePlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||(audioService.isPaused()&&!isServicePlaylistLoaded)) {
                        playTrack(0);
                    }
                }
                else {
                    // Nothing is pending, so the autoPlayPending reset below is skipped.
                    return;
                }
                autoPlayPending = false;
            }
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position<0)
            return;
        playTrack(position);

        Audio570758.buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first, then hands the whole playlist to the service and starts it
     * with the play action and TRACK_INDEX. Nothing is sent when the adapter lacks the item or the
     * service is null, although the cursor has already moved.
     */
    private void playTrack(int index) {
        if (playlist!=null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item = adapter!=null?(AudioItem) adapter.getItem(index):null;
        if (item!=null&&audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition =0;
            audioService.setAutoResume(false);
            // startService keeps playback alive beyond the binding, which ends in onStop.
            final Intent clickIntent = new Intent(audioService.getPlayAction(), null, this,audioService.getClass());
            clickIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX",index);
            startService(clickIntent);
            titleView = null;
            // If the service isn't bound yet, this binds with the same intent so
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound ) {
                bindRequested = true;
                bindService(clickIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preference file for the modes. List position uses getPreferences instead, whose file
     * is private to this activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, then persists it
     * under "REPEAT_MODE" with commit, which writes synchronously. A null or empty toast string
     * shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastString) {
        if (audioService!=null)
            audioService.setRepeatMode(newMode);
        if (playlist !=null)
            playlist.repeatMode = newMode;
        updateRepeatIcon(newMode);
        final SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null)) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastString!=null&&toastString.length()>0)
            showToast(toastString);
    }

    /**
     * Applies a shuffle mode to both playlists and persists it under "PLAYLIST_MODE". When
     * switching to SHUFFLE, the service's playlist is reshuffled only if it is a separate
     * instance, since a shared instance was just shuffled through playlist. With no local
     * playlist, the service copy is always reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastString) {
        if (playlist !=null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService!=null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist!=null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        final SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null)) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastString!=null&&toastString.length()>0)
            showToast(toastString);
    }

    /**
     * The saved preference wins. loadSavedRepeatMode returns OFF by default whenever getPrefs
     * yields a file, so the playlist and service fallbacks apply only if it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode==null){
            if (playlist !=null)
                mode = playlist.repeatMode;
            else if (audioService!=null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode==null){
            if (playlist !=null)
                mode = playlist.shuffleMode;
            else if (audioService!=null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string names no constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the saved first row, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs!=null) {
            final int offset = prefs.getInt("listIndex", 0);
            if (layoutManager!=null)
                layoutManager.scrollToPosition(offset);
        }
    }

    private void saveListPosition() {
        if (layoutManager!=null) {
            // -1 means no row is fully visible, so 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index==-1)
                index = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // store playlist state/track
                    if (playlist!=null) {
                        // The player state and current track index are stored alongside the list
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // MENU METHODS
    // -----------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the app bar when enabled; otherwise the item is removed
        // from the menu.
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item!=null) {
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
        // refreshItem is captured only when the refresh action is wanted, and a start requested
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio item tracks the mode even after it
        // was changed through the indicator buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem!=null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub!=null) {
                final int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                final MenuItem item = sub.findItem(menuId);
                if (item!=null)
                    item.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem!=null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub!=null) {
                int menuId = R.id.repeat_mode_off;
                // Maps the repeat mode to its menu id; OFF and any other value keep
                // repeat_mode_off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                final MenuItem item = sub.findItem(menuId);
                if (item!=null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll first, because the expanded playlist rebuilds the adapter and
                // refreshAdapter then scrolls back to it.
                saveListPosition();
                expandPlaylist();

                Audio570758.buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Share text takes the first source that applies. The service's now-playing text
                // is used unless it is the no_track placeholder, followed by the current uri;
                // otherwise the local current item goes through buildShareText; otherwise the app
                // label is used. For example, now playing "Song" with uri "a.mp3" gives
                // listening_to("Song") followed by " a.mp3".
                String shareText = "";
                if (audioService!=null&&audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText += getString(R.string.listening_to, nowPlaying);

                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item1.uri;
                    }
                }
                else if (playlist!=null&&playlist.getCurrentIndex()!=-1){
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // Empty text here means neither source above produced anything.
                if (shareText.length()==0)
                    shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, contentColor));

                // perform share...
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle choices report unhandled, so super.onOptionsItemSelected sees them as
                // well.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when there is a playlist; without one, the
                // item goes to super.
                handled = false;
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Compares contents with isSameAs rather than identity, so a reloaded copy of the same tracks
     * still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService!=null&&playlist!=null&& playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist==null||!playlist.isValidIndex(index))
            return;
        final AudioItem item = playlist.getItem(index);

        if (item!=null) {
            menu.setHeaderTitle(item.title);
            int order =0;
            // The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm,
            // 4 share) and the item id carries the track index; onContextItemSelected decodes
            // both.
            menu.add(6, index,order, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        int order = 0;

        if (ringtoneAllowed) {
            // Ringtone is also offered only on voice-capable devices.
            if (isVoiceCapable())
                menu.add(1, index, order, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, index, order, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, index, order, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, order, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateItemContextMenu; -1 goes to super.
        final int index = item.getItemId();
        if (index==-1)
            return super.onContextItemSelected(item);

        boolean handled = false;
        final int groupID = item.getGroupId();
        Intent shareIntent = null;
        String shareText = null;
        switch (groupID) {

            case 1: // ringtone //
            {
                // Each sound choice needs two grants. Write settings comes first, through the
                // settings screen if missing, and then storage in saveTrackWithPermission. The
                // group code doubles as the permission request code.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        saveTrackWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
            }
            break;

            case 2: // notification //
            {
                if (notificationAllowed) {
                    if (canWriteSettings())
                        saveTrackWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
            }
            break;

            case 3: // alarm //
            {
                if (alarmAllowed) {
                    if (canWriteSettings())
                        saveTrackWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
            }
            break;

            case 4: // share
            {
                if (shareAllowed) {
                    // buildShareText already wraps its text in listening_to, so the app-label
                    // fallback below applies only if that result is empty.
                    AudioItem shareItem = null;
                    if (playlist!=null) {
                        shareItem = playlist.getItem(index);
                        if (shareItem!=null) {
                            shareText = buildShareText(shareItem);
                            if (shareText.length()==0)
                                shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, contentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent!=null)
                        startActivity(shareIntent);
                }
            }
            break;
            case 6: // properties //
            {
                AudioItem infoItem = null;
                if (playlist!=null) {
                    infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        // showDialog(3) shows the progress dialog, and onPrepareDialog then starts
                        // the load for pendingItem.
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
            }
            break;

            case 11:
            {
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Download-then-play, with live streams skipped. The play intent names the
                    // track, the playlist id, the manager prefix and the title, plus a
                    // PendingIntent for reloading "Audio570758_playlist.json". Each PendingIntent
                    // gets its own fresh request code from RequestCodes.next.
                    if (audioItem!=null&&audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream())
                            break;
                        final int requestCode = RequestCodes.next();
                        final Playlist clickPlaylist = playlist;

                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                        if (clickPlaylist!=null)
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", clickPlaylist.id);
                        playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX",Audio570758_PlaylistManager.getActionPrefix());
                        if (title!=null&&!title.isEmpty())
                            playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE",title);
                        final Intent loadIntent = Audio570758_PlaylistManager.createLoadIntent(this,"Audio570758_playlist.json");
                        playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent!=null) {
                            // A bound cache service receives the pending play intent directly.
                            // Otherwise a DOWNLOAD intent carries it with AUTOPLAY true.
                            if (audioCacheService!=null)
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            else {
                                final Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            Audio570758.buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:
            {
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Download only, with AUTOPLAY false on the intent path; live streams and
                    // non-downloadable items are skipped.
                    if (audioItem!=null&&audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream())
                            break;
                        if (audioCacheService!=null)
                            audioCacheService.download(audioItem.uri);
                        else {
                            final Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service and has no intent fallback.
                if (playlist!=null&&audioCacheService!=null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem!=null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14:
            {
                playTrack(index);

                Audio570758.buildEventName();
                getActivityTitleForAnalytics();

            }
            break;

            case 15:
            {
                playTrack(index);

                Audio570758.buildEventName();
                getActivityTitleForAnalytics();

            }
            break;

            case 16:
            {
                // Pause and stop act only when the service runs this playlist and this row is its
                // current track.
                if (audioService!=null&&playlist!=null
                        &&(playlist.isSameAs(audioService.getPlaylist())&& playlist.isCurrentIndex(index))) {
                    audioService.startPosition =0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17:
            {
                if (audioService!=null&&playlist!=null
                        &&(playlist.isSameAs(audioService.getPlaylist())&& playlist.isCurrentIndex(index))) {
                    audioService.startPosition =0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 18:
            {
                // Resets a track. For the current track of this playlist, the service seeks to 0
                // and the cache size is zeroed. For any other track, only the cache size is
                // zeroed, and only with a bound cache service. Here, handled decides only whether
                // the rows are redrawn.
                if (audioService!=null&&playlist!=null) {
                    if (playlist.isSameAs(audioService.getPlaylist())&& playlist.isCurrentIndex(index)){
                        audioService.startPosition =0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService!=null)
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        handled = true;
                    }
                    else {
                        if (audioCacheService!=null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case 19:
            {
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem!=null) {
                        // Deletes the cached file through the bound service, or with a DELETE
                        // intent when none is bound.
                        if (audioCacheService!=null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            final Intent deleteIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            default:
                // Unknown groups go to super. Every known group returns true, even when its guards
                // skipped the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request, then runs setRingtone at once and clears the record if storage write is
     * already granted. Otherwise it asks for the permission, after a rationale dialog when the
     * system says one should be shown. The answer reaches onRequestPermissionsResult with the same
     * code, which still finds the index in pendingTrackIndex.
     */
    private void saveTrackWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (requestCode){
                // Group codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio570758.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * Both buttons share clickHandler, which tells them apart by its which argument; cancelHandler
     * covers the back press and outside taps.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
        ;
        final AlertDialog dialog =
                dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request codes are the group codes from the context menu. An empty grantResults
        // array, as on a cancelled request, leaves the sound unset. The pending pair is cleared
        // after every outcome, including unknown codes passed to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request pending while the system write-settings screen is open; onActivityResult
     * with code 50 resumes it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this package only.
                                intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (M) there is no runtime grant for writing system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        // Check if we are allowed to modify system settings
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Turns fetched metadata into dialog fields. Loader callbacks may call it off the UI thread,
     * so the work is posted to handler. The pending state is cleared at once, so cancel and
     * onDestroy no longer see a running task.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata metadata) {
        pendingLoadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable(){
                public void run() {
                    // Removes the progress dialog before the info dialog is shown.
                    removeDialog(3);
                    // Null, or the empty() instance compared by reference, gives the title only.
                    // Otherwise the song title follows after two line separators, so "Radio" and
                    // "Tune" give "Radio", a blank line, then "Tune". The shoutcast section then
                    // lists online status, listeners, peak, maximum and bitrate.
                    if (metadata==null||metadata== TrackMetadata.empty()) {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String s = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length()>0)
                            trackInfoTitle = trackInfoItem.title+s+s+ metadata.getSongTitle();
                        else
                            trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast =
                                getString(metadata.online!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+s+
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+s+
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners)+s+
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners)+s+
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    Audio570758.this.showingTrackInfo = true;
                    showDialog(2);

                    isTrackInfoChanged(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml, and false for null input.
     * For example, lastErrorHtml null with "a.mp3" gives true, and the same string on both sides
     * gives false.
     */
    private boolean isTrackInfoChanged(String html) {
        if (html !=null) {
            if (!html.equals(lastErrorHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while the
     * info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // DIALOG_TRACK_INFO
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3: // DIALOG_GET_TRACK_INFO
                ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        // Cancelling the progress dialog cancels the load and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (pendingLoadTask!=null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before every display of a managed dialog, so both cases rebuild their contents
        // from the fields each time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // DIALOG_TRACK_INFO
                // Each section shows its heading, line and text only when its text is non-empty;
                // otherwise all three views are GONE. A missing title shows track_has_no_title
                // instead.
                if (showingTrackInfo) {
                    if (trackInfoView!=null) {
                        final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title!=null)
                            if(trackInfoTitle!=null&& trackInfoTitle.length()>0)
                                title.setText(trackInfoTitle);
                            else
                                title.setText(getString(R.string.track_has_no_title));

                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist!=null&& trackInfoArtist.length()>0) {
                            if (artistHeading!=null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine!=null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artist!=null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading!=null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine!=null)
                                artistLine.setVisibility(View.GONE);
                            if (artist!=null)
                                artist.setVisibility(View.GONE);
                        }

                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum!=null&& trackInfoAlbum.length()>0) {
                            if (albumHeading!=null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine!=null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (album!=null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading!=null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine!=null)
                                albumLine.setVisibility(View.GONE);
                            if (album!=null)
                                album.setVisibility(View.GONE);
                        }

                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear!=null&& trackInfoYear.length()>0) {
                            if (yearHeading!=null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine!=null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (year!=null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading!=null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine!=null)
                                yearLine.setVisibility(View.GONE);
                            if (year!=null)
                                year.setVisibility(View.GONE);
                        }

                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast!=null&& trackInfoShoutcast.length()>0) {
                            if (shoutcastHeading!=null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine!=null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcast!=null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading!=null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine!=null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcast!=null)
                                shoutcast.setVisibility(View.GONE);
                        }

                        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription!=null&& trackInfoDescription.length()>0) {
                            if (descriptionHeading!=null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine!=null)
                                descriptionLine.setVisibility(View.VISIBLE);

                            if (description!=null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);

                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll!=null) {
                                    // Posted so the scroll runs after layout, when the ScrollView
                                    // knows its content height.
                                    scroll.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        else {
                            if (descriptionHeading!=null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine!=null)
                                descriptionLine.setVisibility(View.GONE);

                            if (description!=null)
                                description.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case 3: // DIALOG_GET_TRACK_INFO
                final AudioItem item = pendingItem;
                if (item!=null) {
                    // Live streams fetch stream metadata with MetadataLoader when the uri differs
                    // from lastErrorHtml; otherwise the bare title is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isTrackInfoChanged(item.uri)) {
                            pendingItem = item;
                            final Audio570758LoadCallback metadataHandler = new Audio570758LoadCallback(this, item);
                            final MetadataLoader task = new MetadataLoader(metadataHandler);
                            pendingLoadTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio570758TrackInfoCallback metadataHandler = new Audio570758TrackInfoCallback(this, item);
                        // Assets are opened by the playlist folder plus the uri, so
                        // "Audio570758/playlist_23" and "a.mp3" give
                        // "Audio570758/playlist_23/a.mp3". A null or empty folder leaves the uri
                        // as is, and without a playlist the fixed folder is used.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataHandler);
                            pendingLoadTask = task;
                            try {
                                final String url = item.uri;
                                final String baseFolder = playlist != null ? playlist.folder : "Audio570758/playlist_23";
                                final String fullPath = baseFolder !=null && !"".equals(baseFolder)
                                        ? baseFolder +"/"+url
                                        : url
                                        ;
                                final AssetFileDescriptor fileDescriptor = getAssets().openFd(fullPath);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                // A missing asset still opens the dialog, showing only the title
                                // and description.
                                e.printStackTrace();
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else {
                            // All other items load through ArtworkLoadTask by uri.
                            ArtworkLoadTask task = new ArtworkLoadTask(metadataHandler);
                            pendingLoadTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example on a stale prepare, this reports
                    // error_track_not_found.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        Audio570758.this,
                                        R.string.error_track_not_found,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        });
                    }
                }
                break;

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If the grant now holds,
        // saveTrackWithPermission resumes the stored request and moves on to the storage check;
        // otherwise the request is dropped.
        if (requestCode==50) {
            if (canWriteSettings()) {
                if (pendingRequestCode!=-1
                        &&pendingTrackIndex !=-1)
                    saveTrackWithPermission(pendingRequestCode,pendingTrackIndex);
            } else {
                // permission denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Registered in onStart, then unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors service broadcasts onto the controls. Every action is ignored unless the service's
     * playlist holds the same tracks as this one, so another playlist's playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE",0);

                // Enum.valueOf throws on a missing or unknown STATE extra.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Preparing shows the pause button, stops the blink and resets the position to
                    // 0:00.
                    case Preparing:
                        if (audioService!=null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar !=null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Refreshing also restarts the once-a-second progress polling.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here.
                        if (seekBar==null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar !=null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // A real title is blanked on stop, while the no_track placeholder stays.
                        if (statusText!=null
                                &&!statusText.equals(Audio570758.this.getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer !=null)
                            blinkTimer.start();
                        break;

                }
                // Rows are redrawn after any state change so they can reflect the new state.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, until refreshPlaybackUi looks it up again.
                if (seekBar !=null) {
                    final int seekPosition = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped becomes empty if the current title isn't the placeholder,
                // which matches the blanking in the Stopped case.
                if (text == null||text.length()==0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService!=null) {
                        if (audioService.getPlaybackState()== AudioService.PlaybackState.Stopped) {
                            if (statusText!=null
                                    &&!statusText.equals(Audio570758.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
                // Errors replace the title, and statusText along with it.
                if (message!=null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * No TelephonyManager counts as capable; only PHONE_TYPE_NONE says no.
     */
    private boolean isVoiceCapable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm==null ||(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks run in order, and each failure ends with a toast: external storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones a voice-capable device. The write
     * itself goes to SetRingtoneService with the item, the folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist==null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item==null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isVoiceCapable() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Throws for anything except the three RingtoneManager types; every call shown passes one of
     * them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the sharing line from the title, then artist, album and year in parentheses
     * (comma-separated for those present), then the uri. For example, title "Song", album "Live",
     * no artist or year, and uri "a.mp3" give "Song (Live) a.mp3". Without a title the uri alone
     * is used, and a null item leaves the text empty. The result is always wrapped in
     * listening_to.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item!=null) {
            String title = item.title;
            if (title!=null&&title.length()>0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist!=null&&artist.length()>0;
                final boolean hasAlbum = album!=null&&album.length()>0;
                final boolean hasYear = year!=null&&year.length()>0;
                // append the extra details in parentheses
                if (hasArtist||hasAlbum||hasYear) {
                    String details = title+" (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", "+album;
                        if (hasYear)
                            details += ", "+year;
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", "+year;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details+")";
                }
                text = item.hasUri() ? (title.length()>0 ? title+" " : title)+item.uri : title;
            }
            else {
                final String uri = item.uri;
                if (uri!=null&&uri.length()>0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Expands the refresh action view if the item exists; otherwise it sets startProgressWhenReady
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. With the service on this playlist, the seek bar is
     * enabled, its max and position come from the service, polling starts if it is playing, and a
     * drag listener is attached. Otherwise everything resets to idle with the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar !=null) {
            if (audioService!=null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached yet, nothing is stored,
                    // or it shows the placeholder, so status or error text set earlier stays.
                    if (titleView==null||statusText ==null
                            ||statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalPos = audioService.getDuration();
                    if (totalPos != -1) {
                        setTotalTime(TimeFormatter.format(totalPos));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position,
                            boolean fromUser) {
                        // Only user drags seek, and only if the service still plays this playlist
                        // when the drag happens; the time text follows the thumb either way.
                        if (fromUser) {
                            if (audioService!=null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(position);
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }
                });

                // The pause button shows only while the service is playing.
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * LOAD asks the manager for "Audio570758_playlist.json" if it is no older than maxAgeMillis.
     * The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist
     * in the receiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // start PlaylistManager to load previous playlist
        final Intent loadIntent = new Intent("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.action.LOAD", null, this, Audio570758_PlaylistManager.class);
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570758_playlist.json");
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the current playlist over with setLoadedPlaylist before the SAVE intent starts.
     */
    private void savePlaylist() {
        // start PlaylistManager to save playlist
        final Intent loadIntent = new Intent("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.action.SAVE", null, this, Audio570758_PlaylistManager.class);
        loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570758_playlist.json");
        Audio570758_PlaylistManager.setLoadedPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Dispatches the transport and indicator buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view==null)
            return;

        final int id = view.getId();
        if (id==R.id.play) {
            if (audioService!=null) {
                // Play hands over the playlist and starts at its current index, or at 0 when there
                // is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition =0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,audioService.getClass());
                intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX",playlist!=null?playlist.getCurrentIndex():0);
                intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio570758.buildEventName();
                getActivityTitleForAnalytics();

            }
        }
        else if (id==R.id.pause) {
            if (audioService!=null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,audioService.getClass());
                startService(intent);
            }
        }
        else if (id==R.id.stop) {
            if (audioService!=null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,audioService.getClass());
                startService(intent);
            }
        }
        else if (id==R.id.prev) {
            // With the service on this playlist, prev and next go to the service. Otherwise only
            // the local cursor moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist!=null) {
                    // advance the playlist to the previous track
                    playlist.previous();

                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio570758.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id==R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,audioService.getClass());
                startService(intent);
            }
            else {
                // advance the playlist to the next track
                if (playlist!=null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio570758.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id==R.id.indicator_shuffle) {
            // Toggles shuffle with a toast naming the new state.
            if (getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id==R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Ignores empty messages and reuses a single Toast.
     */
    private void showToast(String message) {
        if (message==null||message.length()==0)
            return;
        if (toast==null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast!=null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * visible means playing. The pause button shows only if it is true and the service plays this
     * playlist, and exactly one of play and pause is visible.
     */
    private void setPlayPauseVisible(boolean visible) {
        final boolean playing = visible&&isPlayingThisPlaylist();

        if (playButton ==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton !=null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton ==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton !=null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other value
     * restore the shuffle drawable in the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn!=null) {
            switch(mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted primary;
     * OFF and any other value get the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn!=null) {
            switch(mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView==null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView!=null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView==null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView!=null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is stored even when the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView==null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView!=null)
            titleView.setText(title);
    }

    /**
     * Stops the blink only when the time view exists, and forces the view visible so a stop
     * mid-blink doesn't leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer !=null&&currentTimeView!=null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles the playlist's cache entries with network and playback state in the background,
     * reading the playlist and both services through its activity field from the worker thread.
     * onPostExecute redraws the rows only if something changed and the task wasn't cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio570758 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist!=null&&activity.audioCacheService!=null) {

                // Wi-Fi governs pinning, and isDownloadAllowed governs starting queued downloads.
                boolean updatePinnedEnabled = NetworkState.isWifi();
                boolean downloadQueuedEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService!=null) {
                    final boolean isServicePlaylistLoaded =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays other tracks, the current item is AudioItem.empty(),
                    // so no row matches as active.
                    final AudioItem currentItem = isServicePlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i=0; i<count&&!isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item ==null)
                            continue;
                        final String path = item.uri;
                        final boolean isActiveItem = item.isSameAs(currentItem);
                        // Only entries the cache already tracks are reconciled; an untracked
                        // active item still gets the status update further down.
                        if (activity.audioCacheService.isTracked(path)) {
                            final CacheItem cached = activity.audioCacheService.getItem(path);

                            // A pinned entry stays pinned only while on Wi-Fi and its file still
                            // exists on disk.
                            if (cached.pinned) {
                                // it's pinned
                                // get rid of it if it isn't on Wi-Fi or cached...
                                boolean stillAvailable = updatePinnedEnabled
                                        && activity.isCachedFileAvailable(cached.fileName);
                                if (!stillAvailable) {
                                    activity.audioCacheService.setPinned(path, false);
                                    changed = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                // it's downloaded
                                // if it's there, set it pinned
                                // if it's NOT there, reset its status
                                boolean stillAvailable = updatePinnedEnabled
                                        && activity.isCachedFileAvailable(cached.fileName);
                                // A downloaded file that still exists while on Wi-Fi becomes
                                // pinned; otherwise the entry resets to NONE.
                                if (stillAvailable) {
                                    activity.audioCacheService.setPinned(path, true);
                                } else {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState status = cached.state;
                            // Queued entries start downloading when allowed, except for
                            // non-downloadable items and live streams. Entries marked PLAYING or
                            // STREAMING that aren't the service's active item become STOPPED.
                            if (downloadQueuedEnabled && status == CacheItem.CacheState.QUEUED) {
                                // download it if it's queued
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylistLoaded||!isActiveItem)) {
                                // playing or streaming but not the active item
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The active item's status follows the service: STREAMING or PLAYING while
                        // it plays and PAUSED when paused. A stopped service leaves the status as
                        // it is.
                        if (isServicePlaylistLoaded&&isActiveItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only pinned and downloaded entries are
                    // reconciled, under the same Wi-Fi and file rules.
                    final int count = activity.playlist.size();
                    for (int i=0; i<count&&!isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item ==null)
                            continue;
                        final String path = item.uri;
                        if (activity.audioCacheService.isTracked(path)) {
                            final CacheItem cached = activity.audioCacheService.getItem(path);
                            if (cached.pinned) {
                                if (updatePinnedEnabled && activity.isCachedFileAvailable(cached.fileName))
                                    continue;
                                activity.audioCacheService.setPinned(path, false);
                            } else {
                                if (cached.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (updatePinnedEnabled && activity.isCachedFileAvailable(cached.fileName)) {
                                    activity.audioCacheService.setPinned(path, true);
                                } else {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist!=null) {
                // no cache service
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changedObj) {
            // doInBackground always returns a Boolean.
            boolean changed = (Boolean) changedObj;
            if (!isCancelled()
                    &&changed
                    &&activity.trackList!=null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service holds
     * a different instance with different tracks, the method returns without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService==null||newPlaylist==null)
            return;
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist!=null) {
            Playlist.prepareMerge();
            if (!servicePlaylist.isSameInstance(playlist)) {
                // only carry the position over when the service holds the same tracks
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;
                // use the active position, then try to position by the service's track
                int savedPos = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if its item still matches the service's
                // current item. Otherwise the current item is searched for in newPlaylist by item,
                // then by uri. For example, an index of 3 whose item now sits at 5 in newPlaylist
                // gives 5; if the item isn't found, the result is -1 and the index stays
                // unchanged.
                if (savedPos == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(savedPos), audioService.getCurrentItem())) {
                    AudioItem track = audioService.getCurrentItem();
                    if (track!=null) {
                        savedPos = newPlaylist.indexOf(track);
                        if (savedPos == -1)
                            savedPos = newPlaylist.indexOfUri(track.uri);
                    }
                    else {
                        savedPos = -1;
                    }
                }
                if (newPlaylist.isValidIndex(savedPos)) {
                    // set it as current
                    newPlaylist.setCurrentIndex(savedPos);
                }
            }
            // Copies the playback state so the new playlist reports the same state as the service.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // startPosition goes back to 0, and auto resume isn't touched here.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition =0;
    }

    /**
     * Applies the playlist manager's load, expand and error results to this activity and the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // we'll only want to update Service playlist if it was already set to the current playlist...
                final boolean isServicePlaylistLoaded = audioService!=null
                        && (audioService.getPlaylist()==null
                        ||audioService.getPlaylist().isSameAs(playlist));

                // isServicePlaylistLoaded was computed above against the old playlist, with an
                // empty service counting as loaded. The modes are also read before the swap, so
                // the new playlist keeps them.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio570758_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist !=null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // playlist already points at newPlaylist here, so the isSameInstance test inside
                    // syncServicePlaylist compares the service's playlist against the new one.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save playlist
                    savePlaylist();

                    // if the service is running this playlist, swap it out
                    if (isServicePlaylistLoaded&& audioService!=null) {
                        // Runs after syncServicePlaylist, so a service that held the old tracks
                        // gets the new playlist even where the sync returned early because the
                        // tracks differed.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition =0;
                    }

                    refreshPlaybackUi();

                    // update blink if paused
                    if (audioService!=null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState()== AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start PlaylistManager to rebuild the playlist and save it
                expandPlaylist();
            }
            else if ("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // we'll only want to update Service playlist if it was already set to the current playlist...
                final boolean isServicePlaylistLoaded = audioService!=null
                        && (audioService.getPlaylist()==null
                        ||audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio570758_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist !=null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Same swap as for a loaded playlist but without the extra save, because
                    // expandPlaylist already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // if the service is running this playlist, swap it out
                    if (isServicePlaylistLoaded&& audioService!=null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition =0;
                    }
                }
                // Stops the animation even when no playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
                if (statusString!=null) {
                    // Only ERROR_EXPANDING has a visible effect, ending the refresh animation;
                    // valueOf throws on an unknown STATUS string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
}
