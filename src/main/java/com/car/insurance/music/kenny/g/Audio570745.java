/*
 * Shows one playlist in a list with transport, shuffle and repeat controls, driving a bound
 * AudioService through start-service intents and mirroring its state from local broadcasts. The
 * playlist is built from resource arrays or loaded and expanded by Audio570745_PlaylistManager,
 * whose broadcasts swap in the new list, reapply the persisted modes and pass it to the service.
 * onCreate requests the playlist, onStart binds the service and registers receivers, and onStop
 * saves, unbinds and unregisters. Long-press actions chain permission prompts before setting
 * ringtones, fetch track info into dialogs, share text or drive the cache service. Shuffle and
 * repeat choices persist in SharedPreferences.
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
import android.graphics.Color;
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

// This is the main activity class for the playlist screen.
public class Audio570745
    extends AndromoActivity
    implements View.OnClickListener,
         PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Name of shared preferences file for this activity
    private static final String PREFS_NAME = "com.car.insurance.music.kenny.g.AudioActivity";

    /**
     * -1 means the accent value has not been read yet; onCreate fills it once from
     * AudioUtils.getAccentColor, and both share paths pass it to AudioUtils.getAppLabel to build
     * the fallback text when no track text can be made.
     */
    int accentIndex = -1;

    // The playlist being displayed by this activity.
    private Playlist playlist;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and nulls the
     * field, so a stop/start cycle registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean flagEnabled = true;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Current time text view
    private TextView currentTimeView;

    // Total time text view
    private TextView totalTimeView;

    // Seek bar 
    private SeekBar seekBar;

    // Cache info
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * onStop cancels this task with interruption and drops the reference; the task itself reads
     * the playlist and both services through its owner field.
     */
    private CacheStateTask cacheStateTask;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Track title text view
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the service's
     * now-playing text may overwrite the title.
     */
    private String statusText;

    /**
     * Root of the inflated track-info layout, set each time onCreateDialog builds SHOW_TRACK_INFO;
     * onPrepareDialog fills its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved only while the dialog shows and
     * reapplied by a posted scrollTo after the description is filled; new fetch results reset it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections. The fetch callbacks fill them, onPrepareDialog shows
     * each non-empty one and hides its heading, divider and text when empty, and all are saved so
     * a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null means a GET_TRACK_INFO progress dialog is in
     * flight. It is saved under "GettingTrackInfo", and onPrepareDialog reads it to start the
     * matching loader.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info loader, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; cleared when a result arrives or the fetch is abandoned.
     */
    TrackInfoTask infoTask;

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;

    /**
     * Stream URI whose metadata lookup last reported one of two error codes in the loader's
     * onError; isNotLastFailedUrl then skips a new lookup for that URI and basic info is shown
     * instead. Saved across recreation under "LastBad7Html".
     */
    volatile String lastFailedHtml;

    // Recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh action whose action view is expanded and collapsed as a progress indicator;
     * null before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    private int displayRotation = -1;
    /**
     * Records a refresh-animation request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;

    // Audio playback
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; onStop unbinds
     * only when it is set.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is issued so onStart does not bind a second time while a connection is
     * pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;

    // Allowable operations
    private boolean ringtoneAllowed = false;
    /**
     * Gates for the long-press entries: onCreateItemContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action instead of showing it as an
     * always-visible icon.
     */
    private boolean shareMenuVisible = true;

    /**
     * Whether the toolbar keeps its refresh action; true whenever the playlist is expandable, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the control icons: selected for transport buttons, texts and active modes,
     * unselected for shuffle or repeat when off. applyToolbarColors recomputes both from the
     * toolbar theme or swatch.
     */
    private int selectedIconColor = -536870913;
    private int unselectedIconColor = -536870913;

    // For blinking the time text
    private boolean timeBlinkOn = false; // initially off
    /**
     * Set when track 0 should start once both the playlist and the service are available; consumed
     * by onServiceConnected or rebuildPlaylistAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Taken from the launch intent's "AutoPlayTrack" extra on a fresh start; it takes precedence
     * over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1; // index to auto-play after binding
    /**
     * Main-thread Handler created with the activity; loader callbacks post through it so dialog
     * changes happen on the UI thread.
     */
    private final Handler handler = new Handler();

    // Pending permission stuff
    private int pendingPermissionRequest = -1;
    /**
     * Request code and list position held across the rationale dialog, the system permission
     * prompt and the settings screen; -1 means nothing is pending, and every outcome resets both
     * to -1.
     */
    private int pendingPermissionAction = -1;

    // Preferred stream type
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Whether the track list must go through the playlist manager rather than being built in
     * place; saved so onCreate can keep it while the manager is still busy.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * True while the info dialog is up; cleared by its OK button or cancel. Saved across
     * recreation, and when set onCreate loads the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    // Service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

            // Adopts the connected service, refreshes the playback widgets, reconciles playlists
            // and then runs any queued auto-play, so a track chosen before the bind finished
            // starts here.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder carries a reference to the service object; audioService may still end
                // up null, which each use below checks.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();

                // A service found paused on this playlist blinks the time text.
                if ((audioService != null) && hasActivePlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }

                // If an auto play track was selected, do that now
                if ((playlist != null) && (audioService != null)) {
                    // A service with no playlist is given this one; a service already holding a
                    // playlist that matches (isSameAs) is kept and its instance adopted here and
                    // in the adapter, so both share one current index and player state.
                    Playlist asp = audioService.getPlaylist();
                    if ((asp == null) || (asp.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSameAs(asp)) {
                        playlist = asp;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(asp);
                        }
                    }

                    // An explicit index from the launch intent wins over the generic pending flag;
                    // each is cleared once used so reconnecting later does not replay it. Example:
                    // index 2 from the intent plays track 2 and resets the index to -1.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Ensure shuffle and repeat controls are set correctly
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }
            
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that tests audioService for null still sees the old object.
            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
            }
        };

    /**
     * When connected, points the cache service at "audio_cache.dat" and merges the per-screen
     * "Audio570745_cache.dat" into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio570745_cache.dat");
            }
            
            // A lost connection also drops the pending ServiceHandle.
            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                pendingTask = null;
            }
        };
    
    private ServiceHandle pendingTask;

    // Blink controller
    private BlinkController timeBlinker =
        new BlinkController(new Runnable() {
            // Each call flips the current-time text between visible and invisible and toggles
            // timeBlinkOn for the next call; stopTimeBlinking leaves the text visible.
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (timeBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Toggle for next time
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });

    // Runnable for updating the progress bar
    private Runnable progressUpdater = new Runnable() {
            // Self-rescheduling progress loop: it updates the seek bar and time text from the
            // service, then posts itself again 1000 ms later on the seek bar only while the
            // service is playing, so pausing or stopping ends it after one last update.
            @Override
            public final void run() {
                // onStop nulls seekBar, so a tick already posted returns here and the loop ends
                // while the screen is stopped.
                if ((audioService == null) || (seekBar == null)) {
                    return;
                }
                // -1 means the service has no position; the text then shows "0:00".
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };

    /**
     * Delegates to the shared static ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570745_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Order matters: views and listeners first, then saved state, then the playlist request,
     * because the playlist path reads the restored showingTrackInfo and pending-fetch flags when
     * choosing a max age.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers register with this manager, so they only get broadcasts sent inside
        // this app's process through LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int titleRes = R.string.Audio570745_activity_title;

        // Set the title of the activity
        setToolbarTitle(titleRes);

        // Inflate the music controls
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            vs.setInflatedId(View.NO_ID);

            View newView = vs.inflate();
            if (newView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Set button click listeners
        if (playButton == null) {
            // Buttons are looked up only when not cached; setPlayPauseVisible uses the same lazy
            // lookup, so either may run first.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the playlist view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list has a LinearLayoutManager but no adapter yet; rebuildPlaylistAdapter attaches
        // one once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fetched while still at the -1 sentinel.
        if (accentIndex == -1) {
            accentIndex = AudioUtils.getAccentColor(this);
        }

        // Records that the saved state had an info fetch in flight; together with showingTrackInfo
        // it makes the playlist load use a max age of 0.
        boolean ran = false;

        // Restore saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState; a missing key yields
            // null, false or the given default.
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                ran = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text right away keeps the last status visible until the service
            // reconnects and refreshPlaybackUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the auto-play track from the launch intent
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so rotating the screen does not start the
        // track again; the default -1 means no auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, decide between manager-based loading and building in
        // place; when it is busy, no second request is sent and this screen waits for its
        // broadcast.
        if (!Audio570745_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if this playlist can be expanded
            playlistExpandable =
                Playlist.isExpandable(this,
                                       R.array.Audio570745_track_types,
                                       R.array.Audio570745_track_files);

            // Playlist is expandable
            if (playlistExpandable) {
                needRefreshAction = true;

                // If there is a saved playlist to load, load it. Otherwise,
                // expand.
                long maxAgeMilliSecs =
                    !showingTrackInfo && !ran ? 86400000L : 0L;
                // The max age is 86400000 ms (24 hours) normally and 0 when restoring with the
                // info dialog up or a fetch pending; the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
                loadPlaylist(maxAgeMilliSecs);
            }
            // Playlist is not expandable
            else {
                // Load the track metadata
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                // The folder is prefixed to asset-relative track paths when info is read from
                // assets.
                expander.folder = "Audio570745/playlist_20";
                Playlist.PlaylistExpander tracks =
                    expander.addTracks(this,
                                        R.array.Audio570745_track_files,
                                        R.array.Audio570745_track_titles,
                                        R.array.Audio570745_track_descriptions,
                                        R.array.Audio570745_track_types);
                // Modes come from getShuffleMode and getRepeatMode, so persisted choices override
                // anything in the resources.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                // The list is built synchronously, so the adapter can show it before the service
                // connects.
                this.playlist = tracks.build();
                rebuildPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stay.
            if (savedInstanceState == null) {
                // See if this playlist can be expanded
                needRefreshAction =
                    playlistExpandable =
                    Playlist.isExpandable(this,
                                           R.array.Audio570745_track_types,
                                           R.array.Audio570745_track_files);
            }
            // Shows progress for an expansion already running; the PLAYLIST_EXPANDED or ERROR
            // broadcast stops it.
            if (Audio570745_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Accommodate volume controls at the hardware keys
        int streamType = AudioManager.STREAM_MUSIC;
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(streamType);

        // Load the content ad
        AdHelper.loadAd(this,
                        (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // The rotation is read once here from the default display.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Color.WHITE is the "no swatch" value: icon colors come from the toolbar theme until
        // onToolbarSwatchReady supplies a real swatch.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Derives the selected tint (theme primary text when given WHITE, else the given color) and
     * the unselected tint (the theme's inactive variant of it), then tints the controls.
     * updateShuffleIcon and updateRepeatIcon later re-tint shuffle and repeat by their current
     * mode.
     */
    private void applyToolbarColors(int swatchPrimaryColor) {
        if (swatchPrimaryColor == Color.WHITE) {
            // Get the icon colors
            int toolbarTheme =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, selectedIconColor keeps its previous value.
            if (toolbarTheme != 0) {
                selectedIconColor =
                    ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            selectedIconColor = swatchPrimaryColor;
        }

        // Falls back to the selected tint when the theme yields no inactive color.
        unselectedIconColor = selectedIconColor;
        int myTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (myTheme != 0) {
            // Get secondary color as unselected icon color
            unselectedIconColor =
                ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, myTheme), selectedIconColor);
        }
        
        // Update music control icon colors
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTitle = (TextView)findViewById(R.id.track_title);
        if (currentTitle != null) {
            currentTitle.setTextColor(selectedIconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(selectedIconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = (TextView)findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(selectedIconColor);
        }
    }

    /**
     * A non-white primary swatch becomes the controls' background; the text color is passed on, so
     * a WHITE text color falls back to the theme's icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTextColor) {
        if (swatchPrimaryColor != Color.WHITE) {
            toolbarColor = swatchPrimaryColor;
            LinearLayout controls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    /**
     * Runs on every return to the foreground: reads the preferred player type, binds the service
     * once, registers the receivers, then draws the idle state until the connection arrives.
     */
    @Override public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent =
                new Intent("com.car.insurance.music.kenny.g.audio.action.START", null,
                           this, AudioService.class);
            serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the intent carries the START action
            // and player type 0.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the broadcast receiver
        // Listen for changes to playback state
        if (audioServiceReceiver == null) {
            // One receiver takes all five playback broadcasts; its onReceive dispatches on the
            // action string.
            IntentFilter filter =
                new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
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

        // Listen for ringtone set broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for Playlist Manager broadcasts        
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update playback UI portions
        refreshPlaybackUi();
    }

    /**
     * On returning from the background, an expandable playlist is refreshed from the manager's
     * last status: EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio570745_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Stores the scroll position and current track before leaving, so restoreListPosition can
     * return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                        (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in reverse: saves the playlist, unbinds the service and unregisters the
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding, so two writes to
            // the same file are not started together.
            if (!Audio570745_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }

        // Cancel the cache state task
        if ((cacheStateTask != null)) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone set broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager broadcast receiver        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next refresh look them up again, and a null seekBar
        // ends the progress loop at its next tick.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the pending item before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // Reset service fields
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; pendingInfoItem is stored only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise no offset is
        // written and restore uses 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View tv = trackInfoView.findViewById(R.id.scrollview);
            if (tv != null) {
                trackInfoScrollY = tv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to build the full track list from the four resource arrays, save
     * it to "Audio570745_playlist.json" and broadcast PLAYLIST_EXPANDED or ERROR; the refresh
     * animation runs until one of those arrives.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio570745_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.folder = "Audio570745/playlist_20";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager reads the shell playlist (folder, modes, id) from its static slot, so it is
        // set before the service is started.
        Audio570745_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio570745_track_files);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio570745_track_titles);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio570745_track_descriptions);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio570745_track_types);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570745_playlist.json");
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and runs any queued auto-play.
     */
    private void rebuildPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio570745));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // If an auto play track was selected, do that now
        if ((playlist != null) && (audioService != null)) {
            // Auto-play fires only when the service is stopped, or paused on a different playlist,
            // so returning to a screen whose list is already playing or paused does not restart
            // it. Example: index 3 queued while the service is paused on this same list plays
            // nothing, but the index is still cleared.
            if (autoPlayTrackIndex < 0) {
                if (!autoPlayPending) {
                    return;
                }

                boolean isEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isEqual)) {
                    playTrack(0);
                }
            }
            else {
                boolean isEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isEqual)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as the -1 reported for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, hands the whole playlist to the service and sends its
     * play action with the track index; without a connected service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter resolves the row; a position it cannot map to an item ends the call before
        // the service is touched.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem itemToPlay =
            (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (itemToPlay == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this,
                           audioService.getClass());
            intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi replace the title with the service's
            // now-playing text.
            titleView = null;

            // Starting the service keeps it running; binding with the same intent reconnects when
            // the connection was lost.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Mode 0 is private; this named file holds shuffle and repeat, while the scroll position lives
     * in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
        return sp;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and persists it
     * with commit, which writes synchronously; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the local and service playlists, updates the icon and persists it under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Get the playlists
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist asp =
            (audioService != null ? audioService.getPlaylist() : null);
        if (asp != null) {
            asp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't re-shuffle if the service playlist is the same track
                // order
                if ((playlist == null) || !asp.isSameInstance(playlist)) {
                    // The service's list is shuffled separately only when it is a different
                    // instance, so a shared instance is not shuffled twice.
                    asp.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The persisted value comes first; the playlist, then the service, then OFF are used only when
     * getPrefs returns null, because the reader otherwise falls back to OFF itself.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Get the saved shuffle mode
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String str =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(str);
        }
        return mode;
    }

    /**
     * Same as readSavedRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the key.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String str =
                prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(str);
        }
        return mode;
    }

    // Restore the list scroll position
    private void restoreListPosition() {
        // Reads the row saved by saveListState from the activity's private preferences; 0 (the
        // top) when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex;
            listIndex = prefs.getInt("listIndex", 0);            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Save the scroll position of the playlist
    private void saveListState() {
        // Saves the first fully visible row, plus the playlist's player state name and current
        // index, with a synchronous commit.
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share action as an always-shown icon or removes it, keeps the refresh action only
     * for expandable playlists, and starts a refresh animation requested before the menu existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Create the menu with the Share action, if available
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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


        // Create the Refresh action, if necessary
        if (needRefreshAction) {
            // Get the menu item associated with the animation
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start playlist refresh icon animation
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
    
        return super.onCreateOptionsMenu(inflater,
                                         menu,
                                         false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode in the menu
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                // Each time the menu opens, the radio item matching the persisted mode is checked:
                // SEQUENTIAL checks "off" and any other shuffle mode checks "on".
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem smItem = shuffleMenu.findItem(id);
                if (smItem != null) {
                    smItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode in the menu
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their items; every other value leaves "off"
                // checked.
                switch (rm) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem rmItem = repeatMenu.findItem(id);
                if (rmItem != null) {
                    rmItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean didAction = false;

        // Handle item selection
        switch (item.getItemId()) {
        // Repeat choices need a loaded playlist; without one the item falls through to the
        // superclass.
        case R.id.repeat_mode_off:
            // Set repeat off
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                didAction = true;
            }
            break;
        case R.id.repeat_mode_single:
            // Repeat current track
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                didAction = true;
            }
            break;
        case R.id.repeat_mode_all:
            // Repeat all tracks
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                didAction = true;
            }
            break;
        case R.id.shuffle_mode_off:
            // Set sequential mode
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            // Set shuffled mode
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            didAction = true;
            break;
        // The scroll position is saved first, so the list returns to it once the expanded playlist
        // is shown.
        case R.id.refresh: {
            // Refresh playlist
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            didAction = true;
            break;
        }
        // Share text comes from the service's now-playing text plus the current item's URI; with
        // no track loaded in the service, from describeItem on the playlist's current item; and
        // when both give nothing, from the app label in the listening_to string.
        case R.id.share: {
            String toShare = "";
            // A now-playing text equal to the no_track string is not shared, only the URI if the
            // item has one.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) &&
                    (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track))
                    ) {
                    toShare = getString(R.string.listening_to, title);
                }

                // Append a URL
                AudioItem ai = audioService.getCurrentItem();
                if ((ai != null) && ai.hasUri()) {
                    if (toShare.length() > 0) {
                        toShare += " ";
                    }
                    toShare += ai.uri;
                }
            } else if ((playlist != null) &&
                       (playlist.getCurrentIndex() != -1)) {
                AudioItem ai = playlist.getCurrentItem();
                toShare = describeItem(ai);
            }

            // Or just use a default
            if (toShare.length() == 0) {
                int ai = accentIndex;
                String accentName = AudioUtils.getAppLabel(this, ai);
                toShare = getString(R.string.listening_to, accentName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
            startActivity(shareIntent);
            didAction = true;
            break;
        }
        // Stop goes through startService with the service's stop action rather than a direct call.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
            }
            didAction = true;
            break;
        default:
            break;
        } // switch

        return didAction || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a connected service whose playlist matches this screen's (isSameAs);
     * receivers, playback widgets and prev/next gate on it.
     */
    private boolean hasActivePlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The menu group id carries the action and the item id carries the list position;
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        // Invalid positions add nothing, so every item id seen later is a valid index at the time
        // the menu opened.
        if (!playlist.isValidIndex(position)) return;

        // Display the track title in the context menu, if available
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info
            menu.add(6, position,
                     0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if (ringtoneAllowed && isVoiceCapable()) {
            // The ringtone entry also requires a voice-capable device.
            menu.add(1, position,
                     0, R.string.audio_context_menu_ringtone);
        }

        // Notification sound
        if (notificationSoundAllowed) {
            menu.add(2, position,
                     0, R.string.audio_context_menu_notification_sound);
        }

        // Alarm sound
        if (alarmSoundAllowed) {
            menu.add(3, position,
                     0, R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareAllowed) {
            menu.add(4, position,
                     0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, using the item id as the list position; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Intent for sharing
        Intent shareIntent = null;

        // Get the originating list position
        int itemId = item.getItemId();
        // -1 marks an item with no list position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        case 1: { // Ringtone
            if (ringtoneAllowed) {
                // When settings are already writable the chain goes straight to the storage
                // permission; otherwise the user is sent to the write-settings screen first and
                // onActivityResult resumes the chain.
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE,
                                                    itemId);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_REQUEST_RINGTONE,
                                                itemId);
                }
            }
            break;
        }
        case 2: { // Notification sound
            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                                    itemId);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                                itemId);
                }
            }

            break;
        }
        case 3: { // Alarm sound
            if (alarmSoundAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(PERMISSION_REQUEST_ALARM_SOUND,
                                                    itemId);
                } else {
                    requestWriteSettingsThenSet(PERMISSION_REQUEST_ALARM_SOUND,
                                                itemId);
                }
            }

            break;
        }
        case 4: { // Share
            // describeItem wraps its text in listening_to; the app-label fallback applies only
            // when that result is empty.
            if (shareAllowed) {
                if (playlist != null) {
                    // Get the track associated with the selected item
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        String toShare = describeItem(ai);
                        if (toShare.length() == 0) {
                            int ci = accentIndex;
                            String accentName =
                                AudioUtils.getAppLabel(this, ci);
                            toShare = getString(R.string.listening_to, accentName);
                        }

                        // Set up the intent
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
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
        }
        case 14: { // Play
            // Start playing the track
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();

            break;
        }
        case 15: { // Stream
            // Stream the current track
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case 16: { // Pause
            // Pause playback
            boolean hasTrack =
                (audioService != null && (playlist != null) &&
                 playlist.isSameAs(audioService.getPlaylist()) &&
                 playlist.isCurrentIndex(itemId));
            // Pause and stop act only when this row is the current track of the service's matching
            // playlist, so long-pressing another row does nothing.
            if (hasTrack) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
            }
            break;
        }
        case 17: { // Stop
            // Stop playback
            boolean hasTrack =
                (audioService != null && (playlist != null) &&
                 playlist.isSameAs(audioService.getPlaylist()) &&
                 playlist.isCurrentIndex(itemId));
            if (hasTrack) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            }
            break;
        }
        // Rewinds the current track to 0 and sets the cache's recorded size for the row's URI to
        // 0; a row that is not playing only gets the cache reset. Rows are redrawn when either
        // happened.
        case 18: // Clear
            // Clear playback
            if ((audioService != null) && (playlist != null)) {
                boolean hasTrack =
                    (playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(itemId));
                boolean titleOrCacheIconNeedsRefresh = false;
                if (hasTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                    }
                    titleOrCacheIconNeedsRefresh = true;
                } else if (audioCacheService != null) {
                    // May still have a cached item that is not associated
                    // with the current audio track
                    audioCacheService.setSize(playlist.getUri(itemId), 0);
                    titleOrCacheIconNeedsRefresh = true;
                }
                if (titleOrCacheIconNeedsRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Only records the item and shows the progress dialog; onPrepareDialog starts the actual
        // fetch.
        case 6: { // Track info
            // Get current track information
            AudioItem ai =
                (playlist != null ? playlist.getItem(itemId) : null);
            if (ai != null) {
                pendingInfoItem = ai;
                showDialog(GET_TRACK_INFO);
            }
            break;
        }
        case 12: { // Download to the cache
            AudioItem ai =
                (playlist != null ? playlist.getItem(itemId) : null);

            // Live streams and non-downloadable items are skipped; without a bound cache service
            // the DOWNLOAD action is sent by intent with AUTOPLAY false.
            if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.download(ai.uri);
                } else {
                    Intent serviceIntent =
                        new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null,
                                   getApplicationContext(),
                                   AudioCacheService.class);
                    serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", ai.uri);
                    serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
            }
            break;
        }
        case 13: { // Cancel download
            AudioItem ai =
                (playlist != null ? playlist.getItem(itemId) : null);
            if ((ai != null) && (audioCacheService != null)) {
                audioCacheService.cancelDownload(ai.uri);
            }
            break;
        }
        // Download-then-play: builds a PendingIntent that plays this track in AudioService,
        // nesting a second PendingIntent that reloads the saved playlist through the manager, and
        // hands it to the cache service as the autoplay action.
        case 11: { // Download and play
            AudioItem ai =
                (playlist != null ? playlist.getItem(itemId) : null);
            if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                // Each PendingIntent gets a fresh request code from RequestCodes.next(), since
                // PendingIntents with equal intents and the same code would be reused instead of
                // created.
                int requestCode = RequestCodes.next();
                Playlist pl = playlist;
                String title = ai.title;
                Intent audioServiceIntent =
                    new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this,
                               AudioService.class);
                audioServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", itemId);
                audioServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                if (pl != null) {
                    audioServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", pl.id);
                }
                audioServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio570745_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                    audioServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
                }

                // Intent to load the currently playing playlist into the
                // Playlist Manager
                Intent loadIntent =
                    Audio570745_PlaylistManager.createLoadIntent(this, "Audio570745_playlist.json");
                audioServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent,
                                                                     0));

                PendingIntent audioServicePendingIntent =
                    PendingIntent.getService(this, requestCode, audioServiceIntent, 0);

                if (audioServicePendingIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(ai.uri, false, true,
                                                        audioServicePendingIntent);
                    } else {
                        Intent serviceIntent =
                            new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                        serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", ai.uri);
                        serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT",
                                               audioServicePendingIntent);
                        startService(serviceIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }

            break;
        }
        // Deletes the row's cached file through the bound cache service, or by the DELETE intent
        // when not bound.
        case 19: { // Delete
            AudioItem ai =
                (playlist != null ? playlist.getItem(itemId) : null);
            if (ai != null) {
                // Delete the file from the audio cache directory
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(ai.uri);
                } else {
                    Intent serviceIntent =
                        new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null,
                                   getApplicationContext(),
                                   AudioCacheService.class);
                    serviceIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", ai.uri);
                    startService(serviceIntent);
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
     * Stores the pending request, then either asks for storage permission (after a rationale
     * dialog when Android suggests one) or, when already granted, sets the sound at once. The
     * asynchronous path ends in onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(int request,
                                                 int action) {
        pendingPermissionRequest = request;
        pendingPermissionAction = action;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // The field is used as the request code; it still
                                                 // holds the request stored above unless the dialog
                                                 // was cancelled.
                                                 ActivityCompat.requestPermissions(Audio570745.this,
                                                                                   new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   pendingPermissionRequest);
                                                 break;
                                             case DialogInterface.BUTTON_NEGATIVE:
                                                 pendingPermissionRequest = -1;
                                                 pendingPermissionAction = -1;
                                                 break;
                                             default:
                                                 pendingPermissionRequest = -1;
                                                 pendingPermissionAction = -1;
                                                 break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         public void onCancel(DialogInterface dialog) {
                                             pendingPermissionRequest = -1;
                                             pendingPermissionAction = -1;
                                         }
                                     });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  request);
            }
        }
        else {
            // Maps the request code to its RingtoneManager type; with permission already granted
            // nothing else is waited for.
            switch (request) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(action,
                              RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAsRingtone(action,
                              RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setAsRingtone(action,
                              RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty grantResults array, which comes back when the prompt is dismissed, counts as a
     * denial. Codes 1 to 3 map to ringtone, notification and alarm types; others go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPermissionAction,
                              RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPermissionAction,
                              RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ALARM_SOUND:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingPermissionAction,
                              RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                                             grantResults);
            break;
        }

        // Pending fields are cleared after any result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Activity-result code for the write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int PERMISSION_REQUEST_GO_TO_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Explains the need, then opens the system screen for granting this package permission to
     * modify system settings; onActivityResult continues with the stored request when the user
     * returns.
     */
    private void requestWriteSettingsThenSet(final int request,
                                             final int action) {
        pendingPermissionRequest = request;
        pendingPermissionAction = action;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent =
                                             new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                                         startActivityForResult(intent,
                                                                PERMISSION_REQUEST_GO_TO_WRITE_SETTINGS);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                         pendingPermissionRequest = -1;
                                         pendingPermissionAction = -1;
                                         break;
                                     default:
                                         pendingPermissionRequest = -1;
                                         pendingPermissionAction = -1;
                                         break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 public void onCancel(DialogInterface dialog) {
                                     pendingPermissionRequest = -1;
                                     pendingPermissionAction = -1;
                                 }
                             });
    }

    /**
     * From Android 6.0 (API 23) modifying system settings needs a user grant checked by
     * Settings.System.canWrite; earlier versions need no check.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * False for null and for the URI that last failed, so a repeat lookup is skipped. Example:
     * after a failure on URI U, asking again for U goes straight to basic info.
     */
    private boolean isNotLastFailedUrl(String uri) {
        return ((uri != null) && !uri.equals(lastFailedHtml));
    }

    /**
     * Receives metadata for a live stream and fills the dialog fields on the UI thread: the
     * progress dialog is removed, then the info dialog is shown.
     */
    private void onTrackInfoFetched(final AudioItem ai,
                                    final TrackMetadata metadata) {
        // Fetch state is cleared at once, before the posted work runs, so a cancel arriving
        // meanwhile finds no task to cancel.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO);

                        // The empty marker is compared by identity; both null and that marker lead
                        // to the title-only branch.
                        if ((metadata != null) &&
                            (metadata != TrackMetadata.empty())) {
                            String lineSeparator =
                                System.getProperty("line.separator");
                            // Description includes page title
                            if (metadata.getSongTitle().length() > 0) {
                                // Example: title "Radio R" with song "Song S" gives "Radio R", a
                                // blank line, then "Song S".
                                trackInfoTitle = ai.title + lineSeparator +
                                    lineSeparator + metadata.getSongTitle();
                            }
                            else {
                                trackInfoTitle = ai.title;
                            }

                            // A nonzero online value selects the online status string.
                            int statusResId =
                                (metadata.online != 0 ?
                                 R.string.metadata_status_online :
                                 R.string.metadata_status_offline);
                            // Builds one line each for status, current and unique listeners, peak
                            // listeners, maximum listeners and bitrate, joined by the platform
                            // line separator.
                            trackInfoShoutcast =
                                getString(statusResId) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners,
                                          metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                          metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                          metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                          metadata.bitrate);
                        }
                        else {
                            trackInfoTitle = ai.title;
                            trackInfoShoutcast = "";
                        }
                        // Streams carry no tag data here, so artist, album and year are blanked
                        // and those sections are hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = ai.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(SHOW_TRACK_INFO);
                        isNotLastFailedUrl(ai.uri);
                    }
                });
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
        case SHOW_TRACK_INFO:
            LayoutInflater tiInflater =
                LayoutInflater.from(this);
            // Inflated with no parent because AlertDialog hosts it; the reference is kept for
            // onPrepareDialog and scroll saving.
            trackInfoView =
                tiInflater.inflate(R.layout.audio_track_info, null);

            // Build the dialog
            dialog =
                new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops onSaveInstanceState from recording a dialog
                            // to restore.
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
        case GET_TRACK_INFO: {
            // Indeterminate progress; cancelling aborts the loader and removes the dialog.
            ProgressDialog tipDialog = new ProgressDialog(this);
            dialog = tipDialog;
            tipDialog.setMessage(getString(R.string.getting_track_info));
            tipDialog.setIndeterminate(true);
            tipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached instance, so the next
                        // showDialog(GET_TRACK_INFO) builds a new one and onPrepareDialog starts a
                        // new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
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

    /**
     * Runs on every showDialog and on dialog restore, so it refills the info dialog each time and
     * starts a new fetch for GET_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case SHOW_TRACK_INFO:
            // Skips filling when the dialog is not meant to show or its view was never built.
            if (!showingTrackInfo || (trackInfoView == null)) {
                break;
            }

            TextView titleTextView =
                (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows the track_has_no_title string.
                if ((trackInfoTitle != null) &&
                    (trackInfoTitle.length() > 0)) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    String noTitle =
                        getString(R.string.track_has_no_title);
                    titleTextView.setText(noTitle);
                }
            }

            View artistHeadingView =
                trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView =
                trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream info, description) hides heading, divider
            // and text together when its value is empty, so no bare heading remains.
            if ((trackInfoArtist != null) &&
                (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView =
                trackInfoView.findViewById(R.id.album_heading);
            View albumLineView =
                trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) &&
                (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView =
                trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) &&
                (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView =
                trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) &&
                (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView =
                trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView =
                trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) &&
                (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling immediately would be limited by the old content height.
                        scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        case GET_TRACK_INFO:
            final AudioItem ai = pendingInfoItem;
            // No pending item (for example after restore when the fetch already finished) means
            // there is nothing to load, so removal is posted to run after showDialog returns.
            if (ai == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GET_TRACK_INFO);
                            }
                        });
                }
                return;
            }

            // Link track info loader to dialog and start it
            if (ai.type.isLiveStream()) {
                // Live streams query their metadata through MetadataLoader unless this URI failed
                // last time, in which case basic info is shown right away.
                if (isNotLastFailedUrl(ai.uri)) {
                    pendingInfoItem = ai;

                    MetadataLoader.LoadCallback listener =
                        new MetadataLoader.LoadCallback() {
                                @Override
                                public void onLoaded(final TrackMetadata metadata) {
                                    Audio570745.this.onTrackInfoFetched(ai, metadata);
                                }

                                // A url without a status page is remembered, so later lookups
                                // skip it. onLoaded follows and closes the progress dialog.
                                @Override
                                public void onError(String url, int code) {
                                    if ((code == -1) || (code == -3)) {
                                        lastFailedHtml = url;
                                    }
                                }
                            };
                    MetadataLoader metadataLoader = new MetadataLoader(listener);
                    infoTask = metadataLoader;
                    metadataLoader.execute(ai.uri);
                }
                else {
                    // Called directly rather than posted; onTrackInfoFetched posts its own UI
                    // work.
                    onTrackInfoFetched(ai, TrackMetadata.empty());
                }
            }
            else {
                // Files go through a tag reader: AssetInfoTask for bundled assets, ArtworkLoadTask
                // for URIs.
                pendingInfoItem = ai;

                TrackInfoCallback aiListener =
                    new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // As onTrackInfoFetched, with artist, album and year from the file's
                            // tags ("" when they could not be read).
                            infoTask = null;
                            pendingInfoItem = null;
                            handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO);
                                        trackInfoTitle = ai.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = ((info != null) && (info.artist != null) ? info.artist : "");
                                        trackInfoAlbum = ((info != null) && (info.album != null) ? info.album : "");
                                        trackInfoYear = ((info != null) && (info.year != null) ? info.year : "");
                                        trackInfoDescription = ai.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(SHOW_TRACK_INFO);
                                    }
                                });
                        }
                    };
                if (ai.isAsset()) {
                     // Use the local file name for asset-based audio files
                    AssetInfoTask task =
                        new AssetInfoTask(aiListener);
                    infoTask = task;
                    try {
                        String path = ai.uri;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: uri "t1.mp3" with folder "Audio570745/playlist_20" opens
                        // "Audio570745/playlist_20/t1.mp3".
                        String folder = playlist != null ? playlist.folder : "Audio570745/playlist_20";
                        if (folder != null) {
                            if (!"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                        }
                        AssetFileDescriptor afd =
                            getAssets().openFd(path);
                        task.execute(afd);
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, state is cleared and basic info (title
                        // and description only) is shown.
                        e.printStackTrace();

                        // If the audio file can't be opened, show the
                        // basic track info
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                    public void run() {
                                        onTrackInfoFetched(ai, TrackMetadata.empty());
                                    }
                                });
                        }
                    }
                } else {
                    ArtworkLoadTask artworkTask = new ArtworkLoadTask(aiListener);
                    infoTask = artworkTask;
                    artworkTask.execute(ai.uri);
                }
            }
            break; // GET_TRACK_INFO
        default:
            break;
        }
    }

    /**
     * After returning from the settings screen, canWrite is checked again instead of the result
     * code; on success the stored request continues to the storage step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_GO_TO_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionAction != -1)) {
                        requestStoragePermissionThenSet(pendingPermissionRequest,
                                pendingPermissionAction);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionAction = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as voice-capable when its phone type is not NONE, and also when no
     * TelephonyManager is available.
     */
    private boolean isVoiceCapable() {
        // Use telephony manager to determine if device is a phone or tablet
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a voice-capable device; then SetRingtoneService receives the item, its
     * folder and the type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Add the track to the correct ringtone type
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = (playlist.isValidIndex(itemIndex) ?
                                playlist.getItem(itemIndex) : null); 
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isVoiceCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // Start the set ringtone service
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            // Callers pass only the three RingtoneManager constants handled above; any other value
            // throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Check if external storage is mounted
    private static boolean isExternalStorageMounted() {
        // Checks the primary external storage's state for MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts, then appends a space and
     * the URI. Example: title "T", album "A", year "Y", no artist gives "T (A, Y)". Without a
     * title the URI alone is used; the result is always wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String toShare = "";
        if ((item != null) &&
            (item.title != null) && (item.title.length() > 0)) {
            boolean hasAlbum =
                ((item.album != null) && (item.album.length() > 0));
            boolean hasArtist =
                ((item.artist != null) && (item.artist.length() > 0));
            boolean hasYear =
                ((item.year != null) && (item.year.length() > 0));
            if (hasAlbum || hasArtist || hasYear) {
                toShare = item.title + " (";
                if (hasAlbum) {
                    toShare += item.album;
                    if (hasArtist) {
                       toShare += ", " + item.artist; 
                    }
                    if (hasYear) {
                        toShare += ", " + item.year;
                    }
                }
                else if (hasArtist) {
                    toShare += item.artist;
                    if (hasYear) {
                        toShare += ", " + item.year;
                    }
                }
                else if (hasYear) {
                    toShare += item.year;
                }
                toShare += ")";
            } else {
                toShare = item.title;
            }
            if (item.hasUri()) {
                if (toShare.length() > 0) {
                    toShare += " ";
                }
                toShare += item.uri;
            }
        } else if ((item != null) &&
                (item.uri != null) && (item.uri.length() > 0)) {
            toShare = item.uri;
        }
        return getString(R.string.listening_to, toShare);
    }

    /**
     * Play resumes the playlist's current index (0 without a playlist); prev and next move the
     * service when it holds this list, otherwise only the local highlight; shuffle toggles, and
     * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Start the playing service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
                int trackIndex =
                    (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            // Go to the previous track
            if (hasActivePlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // With the service on another list, only the local current index moves and rows
                // redraw, so the highlight changes without starting playback.
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Skip to the next track
            if (hasActivePlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode mode = getRepeatMode();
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
            default:
                break;
            }
        }
    }

    // Hands the given playlist to the audio service, carrying over the
    // service's current track and playback state
    private void syncServicePlaylist(Playlist pl) {
        // A service already holding a different instance keeps it unless the new list matches its
        // content (isSameAs); a service with no playlist simply receives the new one.
        if ((audioService != null) && (pl != null)) {
            Playlist asp = audioService.getPlaylist();
            if (asp != null) {
                Playlist.prepareMerge();
                if (!asp.isSameInstance(playlist)) {
                    if (!asp.isSameAs(pl)) {
                        return;
                    }
                    // If the service's list index does not point at the item the service is
                    // playing, the playing item is searched in the new list by item and then by
                    // URI. Example: playing item at index 4 in the old list and at 6 in the new
                    // one sets index 6.
                    int currentIndex = asp.getCurrentIndex();
                    if ((currentIndex == -1) ||
                        !AudioItem.areSame(asp.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem pi = audioService.getCurrentItem();
                        if (pi != null) {
                            currentIndex = pl.indexOf(pi);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOfUri(pi.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An item not found (-1) leaves the new list's own current index untouched.
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state into the new list so its rows show the right
                // play state.
                pl.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    // Checks whether a cached file exists on disk
    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise checks the
        // file at the cache service's path.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getPath(fileName)).exists();
    }

    // Receiver for Set Ringtone messages
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receiver for Playlist Manager messages
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's playlist, reapply persisted modes, sync it to
         * the service and rebuild the list; NOT_LOADED falls back to expanding from resources;
         * ERROR stops the refresh animation only for an expansion failure.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the swap: false without a service, true when the service has no
                // playlist, else whether the service list matched the old one.
                boolean isPlaying =
                    (audioService == null ? false :
                     audioService.getPlaylist() == null ? true :
                     audioService.getPlaylist().isSameAs(playlist));

                // Update the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio570745_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing before the adapter rebuild lets the new list carry the service's
                    // current index and state into the rows.
                    syncServicePlaylist(playlist);

                    // Set up the media player back end
                    rebuildPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylistToService();

                    // If the service was on the old list, it is pointed at the new instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service found paused on this list restarts the time blinking, as on
                    // connect.
                    if ((audioService != null) && hasActivePlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the playlist
                boolean isPlaying =
                    (audioService == null ? false :
                     audioService.getPlaylist() == null ? true :
                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio570745_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    // Set up the media player back end
                    rebuildPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation if it's running
                stopRefreshAnimation();
            } else if ("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.ERROR".equals(action)) {
                String lastStatusStr =
                    intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
                if (lastStatusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(lastStatusStr);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:  
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Audio service playback receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops all playback broadcasts unless the service is playing this screen's list, so
         * another screen's playback never changes these widgets.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts for the playlist shown here
            if (!hasActivePlaylist()) return;

            if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state
                String stateStr =
                    intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState nowPlayingState = AudioService.PlaybackState.valueOf(stateStr);

                // Handle state
                switch (nowPlayingState) {
                // Preparing shows the pause button and resets the bar and time to zero while the
                // track loads.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    setPlayPauseVisible(true);
                    stopTimeBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // onStop may have cleared the cached seek bar, so it is looked up again.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    setPlayPauseVisible(false);
                    stopTimeBlinking();

                    // Remove the buffering text from the title view
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        // A stop blanks the title unless it already shows the no_track text.
                        setTrackTitle("");
                    }
                    break;
                // A full refresh sets duration and position and restarts the progress loop.
                case Playing:
                    refreshPlaybackUi();
                    setPlayPauseVisible(true);
                    stopTimeBlinking();
                    break;
                // Paused shows the play button and blinks the time text.
                case Paused:
                    setPlayPauseVisible(false);
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;
                default:
                    break;
                }

                // Refresh the list rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the playing row's indicator
                // follows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int seekPosition =
                        intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped and a title other than
                // no_track on screen, the text is blanked instead. Example: a stop followed by the
                // track's name yields an empty title.
                if ((nowPlayingText == null) ||
                    (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) &&
                         !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Audio cache playback receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the item exists; otherwise records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also stops onCreateOptionsMenu from starting the animation later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Make sure the player widget is showing the correct data
    private void refreshPlaybackUi() {
        // Looked up on each call; without a seek bar in the layout nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // With the service on this list, the bar is enabled and set from the service; otherwise
        // everything resets to the idle "no track" state.
        if ((audioService != null) && hasActivePlaylist()) {
            // Enable the seek bar
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The bar's range is the duration, so progress values are positions in the same
                // unit.
                seekBar.setMax(audioService.getDuration());

                // If there is already a title set by an audio service
                // broadcast, just use that instead of setting it from the
                // current track title from the audio service.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
    
                // -1 position or duration shows "0:00".
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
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
    
                // Starts the one-second progress loop; it ends by itself once the service stops
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar bar) { }
                    public void onStopTrackingTouch(SeekBar bar) { }
                    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only user drags seek, and only while this list is active; programmatic
                        // setProgress calls pass fromUser false.
                        if (fromUser && (audioService != null)) {
                            if (hasActivePlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });
            setPlayPauseVisible(audioService.isPlaying());

        } else {
            // Disable the seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Show the play button
            setPlayPauseVisible(false);

            // Update the seek position text view
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age; it answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Start playlist load intent
        Intent intent =
            new Intent("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio570745_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570745_playlist.json");
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }
    
    /**
     * The playlist travels through the manager's static slot, not the intent, so
     * setCurrentPlaylist must run before the SAVE action is sent.
     */
    private void savePlaylistToService() {
        // Save the current playlist
        Intent intent =
            new Intent("com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio570745_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570745_playlist.json");
        Audio570745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only when playing and this list is active; otherwise play shows.
        // Example: the service playing another screen's list leaves the play button visible here.
        boolean start = (playing && hasActivePlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (start) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (start) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback in the background, then
     * redraws rows if anything changed.
     */
    final class CacheStateTask
        extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Audio570745 owner;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean updatesMade = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Pinned and downloaded entries count as on disk only when the Wi-Fi flag is set
                // and the file exists; the mobile flag gates starting queued downloads.
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    // Playback statuses apply only when the service holds a matching list;
                    // otherwise no item counts as playing.
                    boolean include =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem =
                        (include ?
                         owner.audioService.getCurrentItem() : AudioItem.empty());

                    for (int i = 0,
                             n = owner.playlist.size(); i < n; ++i) {
                         // Checked per track so cancelling in onStop ends the loop early.
                         if (isCancelled()) {
                            break;
                         }

                         AudioItem ai = owner.playlist.getItem(i);
                         if (ai == null) {
                            continue;
                         }
                         String uri = ai.uri;

                         boolean isPlaying =
                            (include && ai.isSameAs(playingItem));

                         boolean isTracked =
                            owner.audioCacheService.isTracked(uri);
                         if (isTracked) {
                             CacheItem cacheItem =
                                owner.audioCacheService.getItem(uri);
                             // A pinned entry not counted on disk is unpinned; a downloaded,
                             // unpinned entry is pinned when on disk and reset to NONE otherwise.
                             if (cacheItem.pinned) {
                                 boolean isOnDisk = wifi && owner.cachedFileExists(cacheItem.fileName);
                                 if (!isOnDisk) {
                                     owner.audioCacheService.setPinned(uri, false);
                                     updatesMade = true;
                                 }
                             }
                             else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                 boolean isOnDisk = wifi && owner.cachedFileExists(cacheItem.fileName);
                                 if (isOnDisk) {
                                     owner.audioCacheService.setPinned(uri, true);
                                 }
                                 else {
                                     owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                 }
                                 updatesMade = true;
                             }

                             // The state was read before the pin updates above.
                             CacheItem.CacheState state = cacheItem.state;
                             // Queued items start downloading only while downloads are allowed, and
                             // never for live or non-downloadable items.
                             if (mobile && (state == CacheItem.CacheState.QUEUED)) {
                                 if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                     owner.audioCacheService.download(ai.uri);
                                 }
                             }
                             else if ((state == CacheItem.CacheState.PLAYING) ||
                                      (state == CacheItem.CacheState.STREAMING)) {
                                 // An entry marked playing or streaming that is no longer the
                                 // service's item becomes STOPPED.
                                 if (!include || !isPlaying) {
                                     // Was playing but not anymore
                                     owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                     updatesMade = true;
                                 }
                             }
                         }
                         // The item the service is on gets STREAMING or PLAYING while it plays, or
                         // PAUSED while paused.
                         if (include && isPlaying) {
                             if (owner.audioService.isPlaying()) {
                                 if (owner.audioService.isStreaming()) {
                                     owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                 }
                                 else {
                                     owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                 }
                                 updatesMade = true;
                             }
                             else if (owner.audioService.isPaused()) {
                                 owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                 updatesMade = true;
                             }
                         }
                     }
                }
                else {
                    // Without a service only the pin reconciliation runs; entries that need no
                    // change skip the updatesMade flag.
                    for (int i = 0,
                             n = owner.playlist.size(); i < n; ++i) {
                         if (isCancelled()) {
                            break;
                         }

                         AudioItem ai = owner.playlist.getItem(i);
                         if (ai == null) {
                            continue;
                         }
                         String uri = ai.uri;

                         boolean isTracked =
                            owner.audioCacheService.isTracked(uri);
                         if (isTracked) {
                             CacheItem cacheItem =
                                owner.audioCacheService.getItem(uri);
                             if (cacheItem.pinned) {
                                 boolean isOnDisk = wifi && owner.cachedFileExists(cacheItem.fileName);
                                 if (isOnDisk) {
                                     continue;
                                 }
                                 owner.audioCacheService.setPinned(uri, false);
                             }
                             else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                 boolean isOnDisk = wifi && owner.cachedFileExists(cacheItem.fileName);
                                 if (isOnDisk) {
                                     owner.audioCacheService.setPinned(uri, true);
                                 }
                                 else {
                                     owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                 }
                             }
                             else {
                                 continue;
                             }
                             updatesMade = true;
                         }
                     }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService acs = owner.audioCacheService;
            }

            return updatesMade;
        }

        /**
         * Rows redraw only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Boolean updatesMade) {
            if (!isCancelled() && updatesMade && (owner.recyclerView != null)) {
                // Update list row
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * The view is looked up once and cached; with no view the text is dropped.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the value is kept for saving and comparison even
        // without a title view.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it selected; SEQUENTIAL and other values reset
     * the shuffle drawable with the unselected tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib == null) return;
        switch (shuffleMode) {
        case SEQUENTIAL:
            ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            ib.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            ib.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            ib.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv == null) return;
        switch (repeatMode) {
        case OFF:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
            break;
        // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
        // with the selected tint.
        case ONE_TRACK:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            iv.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            iv.setColorFilter(colorPrimary);
            iv.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * The single Toast is created on first use and its text replaced for each message.
     */
    private void showToast(String message) {
        // Do not show toast with empty message
        if ((message == null) || (message.length() <= 0)) return;

        // Create a toast object if none exists
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        // Show the toast message
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void stopTimeBlinking() {
        // Stopping needs the time view to have been looked up already. It is made visible so it
        // never stays hidden mid-blink.
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
