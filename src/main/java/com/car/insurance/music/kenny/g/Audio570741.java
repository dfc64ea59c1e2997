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
import android.graphics.drawable.Drawable;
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

public class Audio570741 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Cancelled and cleared in onStop so a running task does not outlive the visible activity.
	 */
	private CacheRefreshTask refreshTask;
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached for the "material" key.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	/**
	 * Main toolbar swatch colour, painted onto the music controls panel by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle. It is saved in the instance state, and several checks
	 * compare it with the no_track string to decide whether the title should be rewritten or
	 * blanked.
	 */
	private String statusText;
	/**
	 * Obtained from the binder in playerConnection; it is null until the service connects and is
	 * cleared in onDestroy, so each use checks it first.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * When this is null, the context-menu cache actions fall back to starting AudioCacheService
	 * with an intent.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * stationId stays -1 until onCreate fills it, and is passed to AudioUtils.getAppLabel for the
	 * fallback share text; trackInfoScrollY is the vertical scroll of the track info dialog, kept
	 * across recreation.
	 */
	int trackInfoScrollY, stationId = -1;
	/**
	 * Texts shown in the track info dialog. They are saved in and restored from the instance
	 * state, so a dialog reopened after rotation shows the same content without reloading.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog shows; saved in the bundle, and
	 * a restored non-null value makes onCreate load the playlist with a zero max age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader, cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Url whose stream status could not be read; written from the MetadataLoader error callback
	 * and read by isNewTrackInfo, hence volatile so the write is seen across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable selects the manager-driven load, save and refresh path; autoPlayPending
	 * asks setupPlaylistAdapter or the service connection to start track 0.
	 */
	private boolean playlistExpandable, autoPlayPending;
	private boolean configChanging;
	/**
	 * File name the playlist manager uses to load and save this activity's playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio570741_playlist.json";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady remembers a refresh-animation request made before the options menu
	 * existed; needRefreshAction decides whether the refresh menu item is kept.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK button or cancel, and saved so
	 * the dialog is reshown after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHandle playlistHolder;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Ids passed to showDialog, removeDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code of the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Context-menu group and track index held while a permission prompt is open; -1 in both means
	 * nothing is pending.
	 */
	private int pendingType = -1, pendingPosition = -1;
	/**
	 * Bundle keys for onSaveInstanceState and the restore in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BAD_HTML7 = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls; this start value stays only when no toolbar theme resolves and no
	 * swatch colour arrives.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for inactive indicators, derived from accentColor in applyToolbarColors.
	 */
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected; bindRequested prevents a second bindService
	 * call while a bind is still outstanding. onStop resets both so the next onStart binds again.
	 */
	private boolean serviceBound = false, bindRequested = false;
	/**
	 * Gates for the context-menu entries and their handlers; a menu entry is added and acted on
	 * only when its flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the paused-state blink of the current-time label.
	 */
	private boolean blinkOn = false;
	/**
	 * Group ids label context-menu actions; the ringtone, notification and alarm ids also serve as
	 * permission request codes, so onRequestPermissionsResult matches on them.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1, CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2, CONTEXT_MENU_ALARM_GROUP_ID = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4, CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int CONTEXT_MENU_PLAY_GROUP_ID = 11, CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13, CONTEXT_MENU_PLAY_ONLY_GROUP_ID = 14, CONTEXT_MENU_PLAY_AND_DOWNLOAD_GROUP_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16, CONTEXT_MENU_STOP_GROUP_ID = 17, CONTEXT_MENU_RESET_GROUP_ID = 18;
	private static final int CONTEXT_MENU_DELETE_FILE_GROUP_ID = 19;
	/**
	 * Created on the thread that builds the activity, so background loader callbacks post their
	 * dialog updates through it to the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 when none; it is consumed once by
	 * setupPlaylistAdapter or the service connection and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	/**
	 * Class names of possible parent activities, read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio570741_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Inflates the audio_main layout, which holds the list, the controls stub and the ad
	 * container.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Wires the controls, restores saved state, then chooses how the playlist is obtained; the
	 * service binding and receivers are set up later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio570741_activity_title);
		// The controls are inflated from a stub; when inflation yields no view the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(8);
			}
		}
		// Buttons may already be cached by updatePlayButtons, so they are looked up only when
		// still null.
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
		// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = AudioUtils.getAccentColor(this);
		}
		// Becomes true when a track-info request was in flight at save time; that case and an open
		// info dialog load the playlist with a zero max age.
		boolean startPlaybackLoop = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BAD_HTML7);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				startPlaybackLoop = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				// The restored title is pushed back to the title view and into statusText.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, the playlist is either requested from it or built here; when
		// it is busy, its broadcast will deliver the list to PlaylistManagerReceiver.
		if (!Audio570741_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio570741_track_types, R.array.Audio570741_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age in milliseconds for the saved playlist: 0 when a dialog or info request
				// is being restored, otherwise 86400000, which is 24 hours.
				long age = showingTrackInfo || startPlaybackLoop ? 0L : 86400000L;
				loadPlaylist(age);
			} else {
				// Non-expandable case: the playlist is built synchronously from four parallel
				// resource arrays and the adapter is attached at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio570741/playlist_18";
				expander = expander.addTracks(this, R.array.Audio570741_track_files, R.array.Audio570741_track_titles, R.array.Audio570741_track_descriptions, R.array.Audio570741_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				setupPlaylistAdapter();
			}
		} else {
			// The saved expandability is kept on recreation; on a fresh start it is recomputed so
			// the refresh menu item matches.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio570741_track_types, R.array.Audio570741_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Keeps the refresh indicator running while an expansion started earlier is still in
			// progress.
			if (Audio570741_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColors to take colours from the toolbar theme rather than a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * swatchColor -1 means derive the accent from the toolbar theme's primary text colour; any
	 * other value becomes the accent. The secondary colour is the theme's inactive variant of the
	 * accent, used on the shuffle and repeat indicators, while buttons, title and times take the
	 * accent.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = swatchColor;
		}
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}
	/**
	 * mainColor paints the controls panel background; the secondaryColor parameter, which hides
	 * the field of the same name, becomes the accent, and -1 falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int mainColor, int secondaryColor) {
		if (mainColor != -1) {
			this.toolbarColor = mainColor;
			LinearLayout musicControlsPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsPanel != null) {
				musicControlsPanel.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(secondaryColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binding and receiver registration are guarded by nulls and flags that onStop resets, so
	 * repeated starts do not bind or register twice. refreshPlaybackUi runs even before the
	 * service connects and then shows the idle state.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The start action and player type extra go with the bind intent; BIND_AUTO_CREATE creates
		// the service if it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * On return from the stopped state an expandable playlist is refreshed according to the
	 * manager's status: EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour max
	 * age, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio570741_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	 * Stores the list position and playlist state so restoreListPosition can scroll back later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Releases everything onStart acquired. The save is skipped while the manager is already
	 * saving or expanding.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && (!Audio570741_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Cleared so the next refreshPlaybackUi looks the views up again; a null titleView also
		// makes it rewrite the title text.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels an info loader still running so its callback does not post into a destroyed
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track-info and status state restored in onCreate. The dialog scroll position is
	 * read from its scroll view only while the dialog is showing; otherwise no scroll key is
	 * written and the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(BAD_HTML7, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int sy = scrollView.getScrollY();
				trackInfoScrollY = sy;
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The playlist built here carries only folder, modes and id; it is put in the
	 * manager's static slot before the service starts. The refresh indicator stops on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570741_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio570741/playlist_18";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist playlist = expander.build();
		Audio570741_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570741_track_files);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570741_track_titles);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570741_track_descriptions);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570741_track_types);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches a new adapter or swaps the playlist into the existing one, restores the scroll
	 * position, then handles pending auto-play. A track plays when the service is stopped, or
	 * paused on a different playlist; e.g. a service paused on this same list plays nothing, yet
	 * autoPlayTrack is still reset to -1. Without a connected service the request is left for
	 * onServiceConnected.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570741));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				// Precedence makes this stopped OR (paused AND different playlist).
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Negative indexes, as a list may report for no position, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index, then plays only when the adapter has an item at that
	 * index and the service is connected. The service gets this playlist and a zero start position
	 * before the play intent with the track index; when not bound, the same intent is also used to
	 * bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next refreshPlaybackUi fetches the title view and rewrites the title.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				ServiceConnection c = playerConnection;
				bindService(intent, c, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * On connect the UI is refreshed, a paused state restarts the time blink, and the playlists
	 * are reconciled: an empty service list receives ours, while a service holding the same list
	 * hands its instance back, so both sides then share one object's index and shuffle order.
	 * Pending auto-play runs last.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; the result of get() is checked
			// for null below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio570741_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistHolder = null;
		}
	};

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		Context context = this;
		return context != null ? context.getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", MODE_PRIVATE) : null;
	}

	/**
	 * Applies the mode to the service, the activity's playlist and the repeat icon, then stores it
	 * with a synchronous commit; a toast shows only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			AudioService audioService = this.audioService;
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
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffles the activity's playlist and the service's playlist; the service's list is shuffled
	 * separately only when it is a different object, so a shared instance is not shuffled twice.
	 * The mode is then stored and shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.isSameInstance(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * loadRepeatMode returns null only when no preferences object is available, since the stored
	 * value defaults to OFF; so the playlist and service fallbacks are reached only in that case.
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
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the stored first-visible row, 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Records the first fully visible row; NO_POSITION, as with an empty list or a row taller than
	 * the screen, is stored as 0. The playlist's player state and current index are stored next to
	 * it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is pinned as an action; refresh is kept only when needRefreshAction is set, and its
	 * item is captured so startRefreshAnimation can expand it, including a request remembered in
	 * startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu radio item that matches the current shuffle and repeat modes each time
	 * the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that leave result false are passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Saves the list position first, since expansion replaces the adapter's playlist and
			// setupPlaylistAdapter then restores that position.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			// Share text prefers what the service reports as now playing plus the current item's
			// uri; without a service track it is built from the playlist's current item; when
			// still empty it names the app label.
			case R.id.share:
				String activeText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						activeText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri()) {
						if (activeText.length() > 0) {
							activeText += " ";
						}
						activeText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					activeText = buildShareText(playlist.getCurrentItem());
				}
				if (activeText.length() == 0) {
					activeText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, activeText);
				startActivity(intent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				result = true;
				break;
			// The shuffle cases leave result false, so the item is also passed to the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * True when the service holds a playlist that isSameAs ours, whatever its playback state; the
	 * receivers and controls use it to decide whether service events concern this list.
	 */
	private boolean isPlaylistPlaying() {
		boolean playback = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return playback;
	}

	/**
	 * The track index doubles as each menu item's id and the group id tells the actions apart; the
	 * ringtone entry also needs a device with voice calling.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			String title;
			if (item != null) {
				title = item.title;
				contextMenu.setHeaderTitle(title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, id, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasVoiceCalling()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(CONTEXT_MENU_ALARM_GROUP_ID, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE_GROUP_ID, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action. Ringtone-type actions first
	 * make sure settings can be written, then ask for storage permission; the other cases act on
	 * the playlist item directly.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case CONTEXT_MENU_RINGTONE_GROUP_ID:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_RINGTONE_GROUP_ID, id);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_GROUP_ID, id);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_GROUP_ID, id);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_GROUP_ID, id);
						}
					}
					break;
				case CONTEXT_MENU_ALARM_GROUP_ID:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_ALARM_GROUP_ID, id);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_ALARM_GROUP_ID, id);
						}
					}
					break;
				case CONTEXT_MENU_SHARE_GROUP_ID:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String shareText = buildShareText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_PLAY_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Only downloadable, non-live items are cached before playing; other
							// items fall through without action.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Two request codes from RequestCodes.next keep the load and play
								// PendingIntents distinct, so neither replaces the other.
								int requestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									String playlistId = playlist.id;
									playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", playlistId);
								}
								String intentPrefix = Audio570741_PlaylistManager.getActionPrefix();
								playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX", intentPrefix);
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
								}
								Intent loadIntent = Audio570741_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
								// The cache service fires this play intent once the download
								// completes; the embedded load intent carries the playlist file
								// name.
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoPlayIntent != null) {
									if (cacheService != null) {
										cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
									} else {
										Intent cacheIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(cacheIntent);
									}
									eventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri);
									} else {
										Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXT_MENU_DELETE_FILE_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_PLAY_ONLY_GROUP_ID:
					playTrack(id);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PLAY_AND_DOWNLOAD_GROUP_ID:
					playTrack(id);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PAUSE_GROUP_ID:
					boolean samePlaylistPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylistPlaying && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_MENU_STOP_GROUP_ID:
					samePlaylistPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylistPlaying && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Rewinds the item: when it is the service's current track the player seeks to 0,
				// and in both branches the cached size is set to 0; the list is redrawn only when
				// something was changed.
				case CONTEXT_MENU_RESET_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(id), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(id), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the pending action, then either asks for storage permission or, when already granted,
	 * applies the sound at once. The request type is also the permission request code, so
	 * onRequestPermissionsResult can tell the three sound types apart.
	 */
	private void requestRingtonePermission(int requestType, int position) {
		pendingType = requestType;
		pendingPosition = position;
		final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, a dialog explains the request first; only
			// its positive button actually asks.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio570741.this, new String[] { writePermission }, pendingType);
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
						}
					}
				};
				showPermissionDialog(message, okListener, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { writePermission }, requestType);
			}
		} else {
			switch (requestType) {
				case CONTEXT_MENU_RINGTONE_GROUP_ID:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_GROUP_ID:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes are the ringtone, notification and alarm group ids; the pending action is
	 * cleared after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Opens the system screen that grants write-settings access to this package; its result comes
	 * back to onActivityResult under the write-settings request code.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		pendingType = requestType;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
				}
			}
		};
		showPermissionDialog(message, okListener, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * May be called from a loader thread, so the dialog work is posted to the UI thread. Metadata
	 * is compared by reference with TrackMetadata.empty(). A song title is appended after a blank
	 * line, e.g. "Radio" and "Tune" give "Radio", an empty line, then "Tune"; the status block
	 * gets one line per figure.
	 */
	private void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
						trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
						trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
						trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(audioItem.uri);
				}
			});
		}
	}

	/**
	 * False for a null url or for the url recorded in lastBadHtml; e.g. after a failed load of url
	 * u, a second request for u skips the loader.
	 */
	private boolean isNewTrackInfo(String html) {
		boolean newTrackInfo = false;
		if (html != null && !html.equals(lastBadHtml)) {
			newTrackInfo = true;
		}
		return newTrackInfo;
	}

	/**
	 * showDialog reuses a created dialog until removeDialog drops it, which is why the progress
	 * dialog is removed after each load. The info view is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling with no task pending leaves the dialog registered.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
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

	/**
	 * Runs on every showDialog, including the reshow after recreation. For the info dialog each
	 * section appears only when its text is non-empty; for the progress dialog this is where the
	 * loader for pendingItem starts, so a restored request starts a new load.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the text has been laid out and
							// the scroll range is known.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams query the stream's status through MetadataLoader unless their url
				// is recorded as unusable, in which case the basic dialog shows at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewTrackInfo(audioItem.uri)) {
						pendingItem = audioItem;
						final MetadataLoader.LoadCallback trackMetadataListener = new MetadataLoader.LoadCallback() {
							public final void onLoaded(final TrackMetadata metaData) {
								onTrackInfoLoaded(audioItem, metaData);
							}
							// Records a url whose status page is unusable in lastBadHtml;
							// onLoaded(null) follows and shows the basic dialog.
							public final void onError(final String url, final int code) {
								if (code == -1 || code == -3) {
									lastBadHtml = url;
								}
							}
						};
						MetadataLoader loader = new MetadataLoader(trackMetadataListener);
						pendingTask = loader;
						loader.execute(new String[] { audioItem.uri });
					} else {
						onTrackInfoLoaded(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = audioItem;
					// Shared by both loaders; a null info leaves artist, album and year empty so
					// those sections are hidden.
					final TrackInfoCallback listener = new TrackInfoCallback() {
						public final void onTrackInfo(final TrackInfo info) {
							pendingTask = null;
							pendingItem = null;
							showingTrackInfo = true;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset items are read locally and other items remotely. The dialog shows the
					// item's title and description with the file's artist, album and year.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String assetFilename = audioItem.uri;
							// Asset names are relative to the playlist folder, or to the default
							// folder when no playlist exists.
							String folder = playlist != null ? playlist.folder : "Audio570741/playlist_18";
							if (folder != null && !"".equals(folder)) {
								assetFilename = folder + "/" + assetFilename;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(assetFilename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						ArtworkLoadTask task = new ArtworkLoadTask(listener);
						pendingTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no pending item, as after a restore without a request, the progress dialog
				// is removed again.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Returning from the write-settings screen resumes the pending action when access was granted,
	 * which then proceeds to the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestRingtonePermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing TelephonyManager is treated as able to call.
	 */
	private boolean hasVoiceCalling() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refuses with a toast, in this order, when external storage is not mounted, no playlist
	 * exists, the index is invalid, the item is a live stream, or a ringtone is set on a device
	 * without calling; notification and alarm sounds skip the calling check. Otherwise
	 * SetRingtoneService gets the item, folder and type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasVoiceCalling() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything other than the three RingtoneManager types passed in this class.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Formats title (artist, album, year), including only the parts present, then appends the uri
	 * when the item has one; e.g. title "Song", artist "A", year "1999" give "Song (A, 1999)".
	 * Without a title the uri alone is used, and the result goes through the listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				boolean online = item.hasUri();
				if (online) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Play sends the current index (0 without a playlist) to the service; prev and next go through
	 * the service only when it holds this list, otherwise they just move the local index and
	 * redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", position);
				intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered and onCreateOptionsMenu applies it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// True when the cache service is available and the cached file with this name exists on disk.
	private static boolean cachedFileExists(Audio570741 activity, String fileName) {
		return activity.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.cacheService.getPath(fileName)).exists();
	}

	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {

		Audio570741 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;
			Playlist p = activity.playlist;
			if (p != null && activity.cacheService != null) {
				boolean wifiConnected = NetworkState.isWifi();
				boolean onlineAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						String uri;
						if (item != null) {
							uri = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(wifiConnected && cachedFileExists(activity, cacheItem.fileName))) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiConnected && cachedFileExists(activity, cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (onlineAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isNowPlaying)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistsMatch && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						String uri;
						if (item != null) {
							uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(wifiConnected && cachedFileExists(activity, cacheItem.fileName))) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiConnected && cachedFileExists(activity, cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Re-fetches the seek bar, since onStop clears it. With the service holding this list it sets
	 * max, position and times from the service and starts the one-second updater while playing;
	 * otherwise it shows the idle state with the no_track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int dur = audioService.getDuration();
					seekBar.setMax(dur);
					// The title is rewritten only when the view was not cached or no real title is
					// shown, so an error message set earlier is not overwritten on every refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String tstr = TimeFormatter.format(pos);
						setCurrentTime(tstr);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String tstr = TimeFormatter.format(duration);
						setTotalTime(tstr);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								String tstr = TimeFormatter.format(progress);
								setCurrentTime(tstr);
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to read the saved playlist file; the extra sets how old, in milliseconds,
	 * the file may be. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.action.LOAD", null, this, Audio570741_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the service starts, because the
	 * save reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.action.SAVE", null, this, Audio570741_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio570741_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the loaded playlist to the service, keeping the current track when the service plays the same list.
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before isSameInstance below; the comparison runs only after it.
				Playlist.prepareMerge();
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A service list with different contents keeps the service's list: the method
					// returns without calling setPlaylist.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service's index when it still points at the playing item;
					// otherwise the playing item is looked up in the new list by identity, then by
					// uri. E.g. service index 3 points at another item, the playing item sits at 5
					// in the new list, so index 5 is set; -1 leaves the new list's index as it
					// was.
					int posn = servicePlaylist.getCurrentIndex();
					if (posn == -1 || !AudioItem.areSame(servicePlaylist.getItem(posn), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							posn = newPlaylist.indexOf(currentItem);
							if (posn == -1) {
								posn = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							posn = -1;
						}
					}
					if (newPlaylist.isValidIndex(posn)) {
						newPlaylist.setCurrentIndex(posn);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible while paused; stopBlink
	 * ends it and leaves the label visible.
	 */
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Shows pause instead of play only when the flag is true and the service holds this list.
	 */
	private void updatePlayButtons(boolean startup) {
		boolean isplaying = startup && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isplaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isplaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; other modes reset the
	 * drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(drawable);
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(drawable);
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with the
	 * accent, OFF with the inactive colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatIndex) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatIndex) {
				case OFF:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(primaryColor);
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Drops every broadcast while the service is not holding this list, so events for another
	 * playlist never touch these controls. State changes also redraw the list so row indicators
	 * follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState playerState;
				String pstate = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a state name that is not in the
				// enum.
				playerState = AudioService.PlaybackState.valueOf(pstate);
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						// Blanks the title on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String tstr = TimeFormatter.format(seekPosition);
					setCurrentTime(tstr);
				}
			} else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, other text is blanked unless no_track
				// is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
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
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the stored
	 * modes; the loaded case also saves it and refreshes the controls, while the expanded case
	 * stops the refresh indicator. A failed load triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tells whether the service
				// held the old list or none.
				boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio570741_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					setupPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio570741_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					setupPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The expansion was requested with SAVE_AFTER_EXPANDING, so no separate save
					// is started here.
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for an unknown status name; only an
					// expansion error stops the refresh indicator.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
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
	 * One Toast instance is reused and its text replaced; empty or null text shows nothing.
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
	 * Views are looked up once and cached; a missing view makes the setter do nothing.
	 */
	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Also records the text in statusText, which is saved in the bundle and compared with no_track
	 * elsewhere.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	/**
	 * Acts only once the current-time view has been cached by setCurrentTime.
	 */
	private void stopBlink() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing; the loop ends when playback
	 * stops or the seek bar is cleared in onStop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String tstr = TimeFormatter.format(position);
						setCurrentTime(tstr);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
