/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a controls bar for play, pause, previous, next, shuffle, repeat and a seek
 * bar. When the track resources are expandable, Audio570735_PlaylistManager loads, expands and
 * saves the playlist in answer to intents, and reports back through local broadcasts. Otherwise
 * onCreate builds the playlist directly from resource arrays. onStart binds the service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Service state changes arrive at AudioServiceReceiver, which redraws the controls. The item
 * context menu offers track info (fetched asynchronously into managed dialogs), sharing, cache
 * actions, and setting a track as a ringtone, notification or alarm sound after permission checks.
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

public class Audio570735 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Switches, constants, etc.
	///////////////////////////////////////////////////////////////////////////////////////////////

	private static final String						SHOWING_TRACK_INFO							= "ShowingTrackInfo";
	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back. They carry the
	 * track-info dialog contents, the pending info request, the status text and the refresh and
	 * expandable flags across recreation.
	 */
	private static final String						GETTING_TRACK_INFO							= "GettingTrackInfo";
	private static final String						LAST_BAD_7_HTML								= "LastBad7Html";
	private static final String						TRACK_INFO_SCROLLY							= "TrackInfoScrollY";
	private static final String						TRACK_INFO_TITLE							= "TrackInfoTitle";
	private static final String						TRACK_INFO_ALBUM							= "TrackInfoAlbum";
	private static final String						TRACK_INFO_ARTIST							= "TrackInfoArtist";
	private static final String						TRACK_INFO_YEAR								= "TrackInfoYear";
	private static final String						TRACK_INFO_SHOUTCAST						= "TrackInfoShoutcast";
	private static final String						TRACK_INFO_DESCRIPTION						= "TrackInfoDescription";
	private static final String						STATUS_TEXT									= "StatusText";
	private static final String						START_PROGRESS_WHEN_ACTION_READY			= "StartProgressWhenActionReady";
	private static final String						NEED_REFRESH_ACTION							= "NeedRefreshAction";
	private static final String						PLAYLIST_IS_EXPANDABLE						= "PlaylistIsExpandable";

	/**
	 * Despite their names, these two keys hold the shuffle mode and the repeat mode as enum names
	 * in the APP_PREFS file. loadShuffleModePref and loadRepeatModePref parse them back with
	 * valueOf.
	 */
	private static final String						SERVICE_PLAYLIST_RATE						= "PLAYLIST_MODE";
	private static final String						SERVICE_REPEAT_RATE							= "REPEAT_MODE";
	private static final String						APP_PREFS									= "com.car.insurance.music.kenny.g.AudioActivity";

	/**
	 * Keys in the activity-private preferences written by saveListPosition. Only PREFS_LIST_INDEX
	 * is read back, by restoreListScroll.
	 */
	private static final String						PREFS_LIST_INDEX							= "listIndex";
	private static final String						PREFS_PLAYER_STATE							= "playerState";
	private static final String						PREFS_CURRENT_TRACK							= "currentTrack";

	/**
	 * File name passed to the playlist manager in every LOAD, SAVE and EXPAND intent, so all three
	 * operate on the same stored playlist.
	 */
	private static final String						PLAYLIST_FILE_PATH							= "Audio570735_playlist.json";

	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog. The progress
	 * dialog for fetching track info is shown first and replaced by the info dialog.
	 */
	private static final int						DIALOG_TRACK_INFO							= 2;
	private static final int						DIALOG_GETTING_TRACK_INFO					= 3;

	/**
	 * Context-menu group ids: the group selects the action and the item id carries the adapter
	 * position. The ringtone, notification and alarm values are also used as runtime-permission
	 * request codes, so onRequestPermissionsResult can switch on them.
	 */
	private static final int						CONTEXT_MENU_RINGTONE						= 1;
	private static final int						CONTEXT_MENU_NOTIFICATION_SOUND				= 2;
	private static final int						CONTEXT_MENU_ALARM_SOUND					= 3;
	private static final int						CONTEXT_MENU_SHARE							= 4;
	private static final int						CONTEXT_MENU_TRACK_INFO						= 6;
	private static final int						CONTEXT_MENU_PLAY_FROM_NET					= 11;
	private static final int						CONTEXT_MENU_CACHE_TRACK					= 12;
	private static final int						CONTEXT_MENU_CANCEL_CACHE					= 13;
	private static final int						CONTEXT_MENU_PLAYBACK_TRACK					= 14;
	private static final int						CONTEXT_MENU_AUTOPLAY_TRACK					= 15;
	private static final int						CONTEXT_MENU_PAUSE_TRACK					= 16;
	private static final int						CONTEXT_MENU_STOP_TRACK						= 17;
	private static final int						CONTEXT_MENU_RESTART_TRACK					= 18;
	private static final int						CONTEXT_MENU_DELETE							= 19;

	/**
	 * Request code for the system write-settings screen, recognised in onActivityResult.
	 */
	private static final int						SETTINGS_REQUEST_CODE						= 50;

	private CacheSyncTask							cacheSyncTask;

	/**
	 * Inflated once in onCreateDialog and reused on every show; onSaveInstanceState reads its
	 * scroll view to keep the scroll offset.
	 */
	private View									trackInfoView;
	/**
	 * Text that onPrepareDialog places in the track-info dialog, set just before
	 * showDialog(DIALOG_TRACK_INFO) and carried through the saved bundle.
	 */
	int												trackInfoScrollY;
	String											trackInfoTitle;
	String											trackInfoAlbum;
	String											trackInfoArtist;
	String											trackInfoYear;
	String											trackInfoShoutcast;
	String											trackInfoDescription;
	/**
	 * The item whose info is being fetched; a non-null value means the progress dialog is up. It
	 * is saved as a Parcelable so the fetch can restart after recreation.
	 */
	AudioItem										pendingTrackItem;
	/**
	 * The running info-fetch task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask									infoTask;
	/**
	 * Holds the URL of the last live stream whose metadata load reported code -1 or -3. It is
	 * volatile because the loader's error callback writes it, and hasTrackChanged compares against
	 * it to skip a repeat fetch.
	 */
	volatile String									lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is missing so it can be
	 * saved and restored.
	 */
	private String									statusText;
	/**
	 * True when a spinner start was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private boolean									refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item in the menu.
	 */
	private boolean									needRefreshAction;
	private MenuItem								refreshMenuItem;
	/**
	 * True when the track resources must be expanded by the playlist manager instead of built
	 * locally.
	 */
	private boolean									playlistExpandable;
	/**
	 * Set when the activity is kept for a configuration change and cleared again in onPause.
	 */
	private boolean									retainedInstance;
	private ServiceHandle							serviceHandle;
	private SeekBar									seekBar;
	private TextView								currentTimeView;
	private TextView								totalTimeView;
	private TextView								trackTitleView;
	private ImageButton								playButton;
	private ImageButton								pauseButton;
	/**
	 * The activity's playlist. A LOADED or EXPANDED broadcast may replace it, and so may the
	 * service's own copy when both describe the same playlist.
	 */
	private Playlist								playlist;
	/**
	 * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it, so a
	 * closed dialog is not restored.
	 */
	boolean											showingTrackInfo;

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	AndromoActivity override methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio570735_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Activity callback overrides
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before any state is restored. The base class sets up the window, then the controls
		// are wired, saved state is read and the playlist is either requested from the manager or
		// built here.
		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio570735_activity_title);

		// Inflate and configure the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls bar is inflated from a ViewStub. NO_ID as the inflated id leaves the
		// inflated root with its own id from the layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// No music controls, so hide the stub view
				stub.setVisibility(View.GONE);
			}
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////

		if (playButton == null) {
			// Play and pause are kept in fields because updatePlayPauseButtons swaps their
			// visibility. The other buttons only need this activity as their click listener.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set when track info was being shown or fetched before the activity was recreated
		boolean trackInfoRestored = false;

		// The layout must contain this RecyclerView; many later methods call
		// recyclerView.getAdapter() without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks colorIndex as not yet computed. The value is later passed to
		// AudioUtils.getAppLabel for share text.
		if (colorIndex == -1) {
			colorIndex = AudioUtils.getAccentColor(this);
		}

		// On recreation, the dialog, status and menu flags come back from the bundle.
		// trackInfoRestored becomes true if the info dialog was showing or a fetch was pending.
		if (savedInstanceState != null) {
			showingTrackInfo				= savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoRestored				= showingTrackInfo;
			lastBadHtml						= savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingTrackItem				= savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				trackInfoRestored			= true;
			}
			trackInfoTitle					= savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum					= savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist					= savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear					= savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast				= savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription			= savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY				= savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText						= savedInstanceState.getString(STATUS_TEXT);
			// setTrackTitle also assigns statusText again, so the restored title is both shown and
			// kept for the next save.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning					= savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction				= savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable				= savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Track to play automatically, if any
		Intent intent = getIntent();
		// Read only on a fresh launch, so a rotation does not autoplay again. The default of -1
		// means no track; refreshPlaylistAdapter or onServiceConnected later uses the index and
		// resets it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here, so only an autoplay index from the launching intent can start playback
		// automatically.
		pendingAutoPlay = false;

		// The PlaylistManagerService is expanding or loading a playlist.
		if (Audio570735_PlaylistManager.isLoadingOrExpanding(this)) {
			// No saved state, so check again whether the playlist is expandable
			if (savedInstanceState == null) {
				// The playlist will arrive by broadcast, so no playlist is built here. Without
				// saved state the flags are computed again; with saved state the restored values
				// stand.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio570735_track_types, R.array.Audio570735_track_files);
			}
			// The spinner is shown only for expansion, not for a plain load.
			if (Audio570735_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The PlaylistManagerService is not expanding or loading a playlist.
		else {
			// If set, the user can refresh the displayed playlist data from the server.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio570735_track_types, R.array.Audio570735_track_files);

			// An expandable playlist comes from the manager's saved file. A reply of
			// PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call expandPlaylist.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Track info is being restored, so let the playlist manager load the saved playlist regardless of its age
				long maxAge = showingTrackInfo || trackInfoRestored ? 0 : 86400000L;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. When track info is being restored,
				// 0 is passed instead.
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This cache key and the id must match the ones in expandPlaylist.
				expander.folder = "Audio570735/playlist_14";
				// addTracks returns the expander that the rest of the setup goes through. Shuffle
				// and repeat modes come from preferences, so the built playlist starts in the mode
				// the user last chose.
				Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Audio570735_track_files, R.array.Audio570735_track_titles, R.array.Audio570735_track_descriptions, R.array.Audio570735_track_types);
				expander2.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander2.shuffleMode = getShuffleMode();
				expander2.repeatMode = getRepeatMode();
				expander2.id = getClass().getName();
				playlist = expander2.build();
				// With a playlist built locally, the adapter is attached at once. Autoplay is
				// handled here only if the service is already bound; otherwise onServiceConnected
				// handles it.
				refreshPlaylistAdapter();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// White is the sentinel that tells applyToolbarColors to take the text color from the
		// toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Sets activeColor and inactiveColor and tints the controls with them. A textColor of
	 * Color.WHITE means "use the toolbar theme's primary text color". If no toolbar theme is
	 * found, activeColor keeps its previous value. Any other color is used as given.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == Color.WHITE) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			activeColor = textColor;
		}
		// inactiveColor starts as a copy of activeColor and stays equal to it when no toolbar
		// theme is found.
		inactiveColor = activeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat are tinted inactive here; updateShuffleIcon and updateRepeatIcon
		// switch them to activeColor when their mode is on.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A white swatch leaves the controls background unchanged, but the text and icon colors
		// are still reapplied below.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds to AudioService and registers the three local receivers. onStop undoes each of these
	 * steps, so a stop followed by a start re-registers cleanly.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending stops a second bindService call between this request and onServiceConnected,
		// which is what sets serviceBound.
		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;
				// Bind to the default player service
				Intent i = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this, AudioService.class);
				i.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				bindService(i, playerConnection, BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created only when its field is null; onStop unregisters it and sets the
		// field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService survives onStop, since only onDestroy clears it. On a restart the controls
		// therefore show the service's state before the new connection completes.
		updateNowPlayingUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Runs only when returning from the stopped state. An EXPANDED status expands again, and a
		// SAVED status reloads the stored file unless it is older than one day.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio570735_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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
	 * Stores the list scroll position and playlist cursor each time the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Archive the list index to shared prefs
		saveListPosition();

		retainedInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	public void onStop() {
		super.onStop();
		// No save is requested while the manager is saving or expanding, because expandPlaylist
		// asks the manager to save once it finishes expanding.
		if (playlistExpandable && !Audio570735_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindPending is reset together with serviceBound, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these references makes setTrackTitle and updateNowPlayingUi look the views up
		// again. With seekBar null, progressUpdater stops rescheduling itself.
		trackTitleView = null;

		seekBar = null;

		// Also clears refreshSpinning, so a pending spinner start is dropped.
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancels an info fetch that is still running, so its callback does not post dialog work
		// to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that this instance is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);

		// Written only when a fetch is pending; onCreate treats its presence as "track info being
		// restored".
		if (pendingTrackItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}

		bundle.putString(LAST_BAD_7_HTML, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Asks the playlist manager to expand the track resources into a full playlist. A template
	 * playlist, carrying the folder, modes and id, is handed over through the static
	 * setCurrentPlaylist before the intent is sent. The result comes back as PLAYLIST_EXPANDED or
	 * ERROR, and either one stops the spinner started here.
	 */
	private void expandPlaylist() {

		Intent i = new Intent("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570735_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This cache key and the id below must stay identical to the ones used in
		// onCreate.
		expander.folder = "Audio570735/playlist_14";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio570735_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager receives resource array ids rather than the arrays themselves, and reads
		// them in its own context.
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570735_track_files);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570735_track_titles);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570735_track_descriptions);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570735_track_types);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_PATH);
		// The manager writes the expanded playlist to PLAYLIST_FILE_PATH, so later LOAD requests
		// find it.
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		startRefreshSpinner();
	}

	/**
	 * Attaches an adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position. If the service is bound, it may also start autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570735));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the index saved by saveListPosition, so a rebuilt list opens where the user
		// left it.
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// Play if nothing is playing, or if a track of another playlist is paused
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay happens only when the service is stopped, or is paused on another
				// playlist. Example: launched with AutoPlayTrack 3 while the service is stopped,
				// this plays track 3. If the service is playing or paused on this playlist,
				// nothing is played.
				boolean trackWasChanged = (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist));
				if (trackWasChanged) {
					playTrack(autoPlayTrackIndex);
				}
				// The index is consumed even when nothing was played, so a later refresh does not
				// autoplay.
				autoPlayTrackIndex = -1;
			}
			else if (pendingAutoPlay) {
				// Play the first track if nothing is playing, or if a track of another playlist is paused
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean trackWasChanged = (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist));
				if (trackWasChanged) {
					playTrack(0);
				}
			}
			else {
				// With no autoplay request there is nothing to consume, so pendingAutoPlay is left
				// as it is.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onItemClick(int adapterPosition) {
		if (adapterPosition < 0) {
			return;
		}
		playTrack(adapterPosition);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor to trackIndex, then asks the service to play that index. Nothing
	 * is sent unless the adapter returns an item and the service reference is set; the cursor
	 * moves either way. The playlist is handed to the service first, so the index refers to this
	 * list.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// The play action name and the target class both come from the service instance, so
			// the intent reaches the same service that is bound.
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", trackIndex);
			startService(i);
			// Clearing the cached title view makes updateNowPlayingUi take the title from the
			// service again instead of keeping the old one.
			trackTitleView = null;
			// If not bound, the same play intent is reused to bind; the UI refresh then happens in
			// onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(i, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}


	/**
	 * A shared preference file named by APP_PREFS, unlike getPreferences, which is private to this
	 * activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores the
	 * mode's name. commit writes synchronously, so getRepeatMode sees the new value at once. The
	 * toast is shown only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText){
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SERVICE_REPEAT_RATE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffling reorders the local playlist immediately. Switching to SEQUENTIAL only changes the
	 * mode field and does not restore the original order here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText){
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// When the service already holds this same instance, it was shuffled above, and shuffling
		// it again would reorder it twice.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't shuffle the service's list again if it holds the same tracks
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SERVICE_PLAYLIST_RATE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored preference wins. An unset preference yields OFF, so the playlist and service
	 * fallbacks apply only when getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the stored preference, which defaults to SEQUENTIAL, then the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString(SERVICE_REPEAT_RATE, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
			// constant.
			return Playlist.RepeatMode.valueOf(modeName);
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString(SERVICE_PLAYLIST_RATE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
			// constant.
			return Playlist.ShuffleMode.valueOf(modeName);
		}
		return null;
	}

	/**
	 * Reads the index written by saveListPosition, defaulting to 0, and scrolls the list there.
	 */
	private void restoreListScroll() {

		int listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {

		int listIndex = 0;
		if (layoutManager != null) {

			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example when the list is empty, and is stored
			// as 0 so restoreListScroll gets a usable position.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, listIndex);
					// Player state and current index are stored only when a playlist exists. The
					// list index is written either way, and nothing at all is written without a
					// layout manager.
					if (playlist != null) {
						editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Activity menu and item selected callbacks
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its own icon, or removed entirely when
		// sharing is off.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured here so the spinner methods can expand or collapse its
		// action view. A spinner requested before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// false tells the base class not to add its default action items to this menu.
		return super.onCreateOptionsMenu(inflater, menu, false /*addDefaultActionItems*/);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Checks the submenu option that matches the current mode, so the menu always
				// reflects the stored preference.
				int optionID = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(optionID);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int optionID = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				// ONE_TRACK maps to "single", OFF to "off" and ALL_TRACKS to "all". Any other mode
				// keeps the "off" default.
				switch (mode) {
					case ONE_TRACK:
						optionID = R.id.repeat_mode_single;
						break;
					case OFF:
						optionID = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						optionID = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(optionID);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// This menu action only shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			// The scroll position is saved before expanding, so the rebuilt list can reopen at the
			// same row.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// Builds share text from the service's track: its now-playing text, unless it is
				// the "no track" placeholder, followed by the item's URI. Example: text "Song" and
				// URI u give listening_to("Song") + " u".
				if (audioService != null && audioService.hasTrack()) {
					String str = audioService.getNowPlayingText();
					if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, str);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a playing track, the playlist's current item is formatted instead.
					nowPlayingText = formatNowPlayingText(playlist.getCurrentItem());
				}
				// With nothing else available, the share text names the app itself.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, colorIndex));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(i);
				return true;
			}
			// The shuffle cases break rather than return, so the base class still handles these
			// items and supplies the return value.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat changes are applied only when a playlist exists; otherwise they fall through
			// to the base class.
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			// Stop is sent to the service but the UI is not touched here; the service's Stopped
			// broadcast updates it.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Activity context menu and item selected callbacks
	///////////////////////////////////////////////////////////////////////////////////////////////

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and its playlist describes the same playlist as this
		// activity's, by isSameAs.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Builds the long-press menu for one row. Only positions that the playlist reports as valid
	 * get a menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
		if (playlist == null) {
			return;
		}

		AudioItem item;
		// Each added item uses the adapter position as its item id, and onContextItemSelected
		// reads it back as the track index.
		if (playlist.isValidIndex(adapterPosition)) {
			item = playlist.getItem(adapterPosition);
		}
		else {
			return;
		}

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// With the enable flags at their field defaults, only the track-info and share entries
		// appear.
		if (ringtoneMenuEnabled && isPhoneDevice()) {
			menu.add(CONTEXT_MENU_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(CONTEXT_MENU_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(CONTEXT_MENU_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An item id of -1 carries no track position, so it goes straight to the base class.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		// Dispatches on the group id, which selects the action; id is the track position.
		switch (item.getGroupId()) {

			case CONTEXT_MENU_TRACK_INFO: {
				if (playlist != null) {
					AudioItem serviceItem = playlist.getItem(id);
					if (serviceItem != null) {
						// Setting pendingTrackItem before showDialog matters, because
						// onPrepareDialog reads it to start the fetch.
						pendingTrackItem = serviceItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case CONTEXT_MENU_RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Setting a sound needs two grants in turn: write-settings first, through the
					// system screen, and then storage permission.
					if (canWriteSettings()) {
						saveToStorageOrRequest(CONTEXT_MENU_RINGTONE, id);
					} else {
						requestSettingsPermission(CONTEXT_MENU_RINGTONE, id);
					}
				}
				return true;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveToStorageOrRequest(CONTEXT_MENU_NOTIFICATION_SOUND, id);
					} else {
						requestSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, id);
					}
				}
				return true;
			}
			case CONTEXT_MENU_ALARM_SOUND: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveToStorageOrRequest(CONTEXT_MENU_ALARM_SOUND, id);
					} else {
						requestSettingsPermission(CONTEXT_MENU_ALARM_SOUND, id);
					}
				}
				return true;
			}
			// Shares one track's formatted text, or the app label when formatting yields nothing,
			// through a plain-text send intent.
			case CONTEXT_MENU_SHARE: {
				if (!shareMenuEnabled) {
					return true;
				}
				Intent intent = null;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null) {
						String shareText = formatNowPlayingText(item2);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, colorIndex));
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
				return true;
			}
			// Play and autoplay behave the same here: both call playTrack for the chosen position.
			case CONTEXT_MENU_PLAYBACK_TRACK: {
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXT_MENU_AUTOPLAY_TRACK: {
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop apply only when the chosen row is the current track of the playlist
			// the service is playing.
			case CONTEXT_MENU_PAUSE_TRACK: {
				// Only act if the selected item is the current track of the playing playlist
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			case CONTEXT_MENU_STOP_TRACK: {
				// Only act if the selected item is the current track of the playing playlist
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			// Restarting the current track seeks it to 0. For any track, when the cache service is
			// bound, the cached size for its URI is set to 0. The list is refreshed only if one of
			// these happened.
			case CONTEXT_MENU_RESTART_TRACK: {
				if (audioService != null && playlist != null) {
					boolean reloadItem = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(id), 0);
						}
						reloadItem = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(id), 0);
						reloadItem = true;
					}
					if (reloadItem) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Only downloadable items that are not live streams are queued for caching. The bound
			// cache service is called directly; otherwise a DOWNLOAD intent starts it.
			case CONTEXT_MENU_CACHE_TRACK: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(playlistItem.uri);
						}
						else {
							Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			// Cancelling needs a bound cache service; without one this does nothing.
			case CONTEXT_MENU_CANCEL_CACHE:
				if (playlist != null && audioCacheService != null) {
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem.uri);
					}
				}
				return true;

			// Downloads the track and then plays it. A PendingIntent for the service's PLAY action
			// is handed to the cache download so it can start playback when ready.
			case CONTEXT_MENU_PLAY_FROM_NET: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						// The play PendingIntent and the nested load PendingIntent each get their
						// own request code from RequestCodes.next(), so they are not merged into
						// one.
						int requestCode = RequestCodes.next();
						String title = playlistItem.title;
						Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
						// Playlist id and manager prefix let the service find this playlist even
						// if the activity is gone; the load intent lets it reload the stored file.
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX", Audio570735_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
						}
						Intent loadIntent = Audio570735_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_PATH);
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pi != null) {
							// With the cache service bound, startDownload is told to autoplay with
							// pi. Otherwise the DOWNLOAD intent carries AUTOPLAY true and the
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(playlistItem.uri, false, true, pi);
							}
							else {
								Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
								intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			// Deletes the cached file for the row's URI, through the bound service or a DELETE
			// intent.
			case CONTEXT_MENU_DELETE: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(playlistItem.uri);
						}
						else {
							Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", playlistItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the request, then either asks for storage permission or sets the sound at once. The
	 * request type doubles as the permission request code, so onRequestPermissionsResult can
	 * finish the right action with pendingTrackIndex.
	 */
	private void saveToStorageOrRequest(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// One listener serves both dialog buttons; only the positive button goes on to the
				// permission request, and any other button clears the pending request.
				DialogInterface.OnClickListener onShowRationale = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								// The user has seen the explanation, so request the permission.
								ActivityCompat.requestPermissions(Audio570735.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				// The pending request stays stored while the dialog is up, and is cleared by
				// cancel or the negative button.
				showConfirmDialog(getString(R.string.file_save_permission_request), onShowRationale, onCancel);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else {
			// Permission already granted: the stored type selects the RingtoneManager type, and
			// the pending fields are cleared afterwards.
			switch (requestType) {
				case CONTEXT_MENU_RINGTONE: {
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CONTEXT_MENU_NOTIFICATION_SOUND: {
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_ALARM_SOUND: {
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Builds a dialog where OK and Cancel both call the same listener, which tells them apart by
	 * the which argument. Dismissing it goes to onCancelListener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onShowRationale, DialogInterface.OnCancelListener onCancelListener) {
		// Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user
		// sees the explanation, try again to request the permission.
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onShowRationale)
				.setNegativeButton(android.R.string.cancel, onShowRationale)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request codes are the context-menu group values used in saveToStorageOrRequest. An
		// empty grantResults array counts as a denial.
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handled by the base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void requestSettingsPermission(int requestType, int trackIndex) {
		// The pending request is kept across the trip to the settings screen; onActivityResult
		// picks it up.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener onShowRationale = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						// Open the settings for this app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this package. The result comes back
						// with SETTINGS_REQUEST_CODE.
						intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
						startActivityForResult(intent, SETTINGS_REQUEST_CODE);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default: {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		// The OK button opens settings, while cancel or dismiss clears the pending request.
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, onShowRationale, onCancel);
	}

	private boolean canWriteSettings() {
		// Before API 23 (Build.VERSION_CODES.M) there is no runtime check for writing settings, so
		// true is returned.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Turns a loaded stream metadata result into dialog text. It may be called from the loader's
	 * callback, so the dialog work is posted to the handler created with the activity.
	 */
	private void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
		// The fetch is finished, so the task and pending item are cleared; onSaveInstanceState
		// then no longer saves a pending item.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final TrackMetadata metadata2 = metadata;
			final AudioItem item2 = item;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Null or empty metadata falls to the else branch and shows only the item's
					// title and description.
					if (metadata2 != null && metadata2 != TrackMetadata.empty()) {
						String br = System.getProperty("line.separator");
						AudioItem item = item2;
						// A non-empty song title is appended after two line separators. Example:
						// item "Radio X" and song "Tune" give "Radio X", a blank line, then
						// "Tune".
						if (metadata2.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + br + br + metadata2.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// The stream block has five lines: online or offline, current and unique
						// listeners, peak, maximum and bitrate, each from a string resource.
						trackInfoShoutcast = getString(metadata2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata2.currentListeners, metadata2.uniqueListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata2.peakListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata2.maxListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata2.bitrate);
					}
					else {
						trackInfoTitle = item2.title;
						trackInfoShoutcast = "";
					}
					// Streams have no file tags, so artist, album and year are cleared and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item2.description;
					trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog, or onPrepareDialog fills
					// nothing in.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasTrackChanged(item2.uri);
				}
			});
		}
	}

	/**
	 * True when uri is non-null and differs from the URL of the last failed metadata load.
	 * Example: with lastBadHtml null, any non-null uri returns true.
	 */
	private boolean hasTrackChanged(String trackHTML) {
		return (trackHTML != null && !trackHTML.equals(lastBadHtml));
	}

	/**
	 * Managed dialogs: each is created once per id and reused; onPrepareDialog fills in the
	 * content every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Inflated without a parent because AlertDialog attaches it. Kept in a field for
				// onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing the dialog either way clears the flag, so it is not
								// reopened after recreation.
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
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, but only while a task
				// exists; once the fetch is done, the callbacks remove the dialog themselves.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs on each showDialog, after onCreateDialog. For DIALOG_GETTING_TRACK_INFO this is the
		// place where the fetch starts.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {

				// Nothing is filled in unless the dialog is meant to show and its view was
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				TextView textView2;

				if (titleText != null) {
					// An empty or null title shows the "no title" placeholder instead of blank
					// text.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleText.setText(trackInfoTitle);
					}
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream, description) hides its
				// heading, divider and text when its value is null or empty, and shows all three
				// otherwise.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoAlbum);
						textView2.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoYear);
						textView2.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoShoutcast);
						textView2.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoDescription);
						textView2.setVisibility(View.VISIBLE);

						// Position scroll view's y-scroll position when laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout, when the content height is
						// known. It is restored only when a description exists.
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
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Starts the fetch for pendingTrackItem; the callbacks later replace the progress
				// dialog with DIALOG_TRACK_INFO.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams get server metadata from MetadataLoader; files get their tags
					// from AssetInfoTask or ArtworkLoadTask.
					if (item.type.isLiveStream()) {
						// Fetch the stream's metadata unless its status page failed last time
						boolean changed = hasTrackChanged(item.uri);
						// A stream whose last load failed is not retried; the dialog opens at once
						// with empty metadata.
						if (changed) {
							pendingTrackItem = item;
							MetadataLoader.LoadCallback streamListener = new MetadataLoader.LoadCallback() {
								@Override
								public void onLoaded(TrackMetadata mdata) {
									showTrackInfoDialog(item, mdata);
								}

								@Override
								public void onError(String url, int code) {
									// onLoaded(null) follows and shows the dialog
									if (code == -1 || code == -3) {
										// Only codes -1 and -3 record the URL; other errors are
										// retried on the next request.
										lastBadHtml = url;
									}
								}
							};
							MetadataLoader task = new MetadataLoader(streamListener);
							infoTask = task;
							task.execute(item.uri);
						}
						else {
							// TrackMetadata.empty() makes showTrackInfoDialog show only the title
							// and description.
							showTrackInfoDialog(item, TrackMetadata.empty());
						}
					}
					else {
						pendingTrackItem = item;
						// Tag callback for files: fills artist, album and year from info, or empty
						// strings when info is null, and shows the dialog on the main thread.
						final TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								// As showTrackInfoDialog, with the artist, album and year of the file
								infoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = item.title;
											trackInfoArtist = info != null ? info.artist : "";
											trackInfoAlbum = info != null ? info.album : "";
											trackInfoYear = info != null ? info.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								// Assets are stored in the playlist's folder, if it has one
								String filePath = item.uri;
								// The folder comes from the playlist, or from the same constant
								// used to build it. Example: folder "Audio570735/playlist_14" and
								// uri "a.mp3" give "Audio570735/playlist_14/a.mp3".
								String folder = playlist != null ? playlist.folder : "Audio570735/playlist_14";
								if (folder != null && !"".equals(folder)) {
									filePath = folder + "/" + filePath;
								}
								// openFd throws IOException for a missing asset, and also for an
								// asset stored compressed, which lands in the catch below.
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								task.execute(afd);
							} catch (IOException e) {
								// On failure the fetch is abandoned: task and pending item are
								// cleared and the progress dialog is removed. No info dialog
								// follows.
								e.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
								// Leaves the switch without starting any task.
								break;
							}
						}
						else {
							// Non-asset tracks are read by URI with ArtworkLoadTask, which reports
							// through the same callback.
							ArtworkLoadTask task = new ArtworkLoadTask(listener);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// With no pending item, the progress dialog is removed. The removal is posted
					// so it runs after the current show finishes.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: if writing is now allowed and a request is
		// still pending, continue to the storage-permission step; otherwise drop the request.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					saveToStorageOrRequest(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on devices without
	 * telephony, returns false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setTrackAs(int trackIndex, int type) {
		// Fails with a toast unless external storage is mounted, a playlist exists and the index
		// is valid.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem playlistItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (playlistItem != null) {
					// Live streams and, on non-phone devices, ringtones are refused with a toast
					// before anything is sent.
					if (playlistItem.type.isLiveStream()) {
						String what = getRingtoneLabel(type);
						String toastText = getString(R.string.unable_to_set_live_stream, what);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type. Its result comes back to SetRingtoneReceiver.
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", playlistItem);
					i.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					// TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
					i.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", type);
					startService(i);

				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String what = getRingtoneLabel(type);
			String toastText = getString(R.string.unable_to_set_no_external_storage, what);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label. Any other type throws; for example, 7
	 * gives "Invalid type: 7".
	 */
	private String getRingtoneLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				String err = "Invalid type: ";
				String sType = String.valueOf(ringtoneType);
				err += sType;
				throw new IllegalArgumentException(err);
		}
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only mounts and unmounted states return false.
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Builds "title (artist, album, year) uri" inside the listening_to string, leaving out empty
	 * parts and their commas. Example: title "Song", artist "A", no album, year "1999" and URI u
	 * give "Song (A, 1999) u". With no title only the URI is used, and a null item yields
	 * listening_to with empty text.
	 */
	private String formatNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parentheses are added only when at least one of artist, album or year is
				// present.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += item.artist;

						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
				else {
					title = "";
				}
			}
			nowPlayingText = title;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Button and icon click callbacks
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View clickedView) {

		// Handles the control bar's buttons by view id; each branch returns once handled.
		if (clickedView == null) {
			return;
		}

		int id = clickedView.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist. Unlike playTrack,
				// it does not reset auto-resume.
				i.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				startService(i);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			return;
		}

		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (id == R.id.prev) {
			// When the service plays this playlist, the service moves to the previous track.
			// Otherwise only the local cursor moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each press cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for the new mode.
			switch (repeatMode) {
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;
			}
			return;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Unique methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	private void startRefreshSpinner() {
		// Expanding the refresh item's action view shows the spinner. Without the item yet,
		// refreshSpinning defers the start to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			// The menu isn't ready yet, so start the spinner once it is
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the action view if present, and always clears a deferred start.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Redraws the controls from the service's state. Full state is shown only when the service
	 * plays this playlist; otherwise everything resets to "no track".
	 */
	private void updateNowPlayingUi() {

		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The seek bar's range is the track duration, so its progress values are the
					// same positions passed to seekTo.
					seekBar.setMax(audioService.getDuration());

					// The service title is applied only when the title view is not cached, no
					// status is set, or the placeholder is showing. A title already set, for
					// example by a NOW_PLAYING_TEXT broadcast, is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekValue = audioService.getCurrentPosition();
					// -1 from the service means no position is known, and the display shows 0:00.
					if (seekValue != -1) {
						seekBar.setProgress(seekValue);
						setCurrentTimeText(TimeFormatter.format(seekValue));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second progressUpdater loop; it reposts itself only while the
					// service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags seek, and only while the
				// service plays this playlist; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
			}
			else {
				// Not this playlist or no service: disable the bar, zero the times, show the
				// placeholder title, stop blinking and redraw the list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinkTimer();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the stored playlist if it is no newer than maxAgeMillis old. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent i = new Intent("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.LOAD", null, this, Audio570735_PlaylistManager.class);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_PATH);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	private void savePlaylist() {
		// Save the playlist to JSON
		Intent i = new Intent("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.SAVE", null, this, Audio570735_PlaylistManager.class);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_PATH);
		// The manager takes the playlist to save from its static slot, so it must be set before
		// the SAVE intent is sent.
		Audio570735_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this playlist; in every other case play shows. One of the
		// two buttons is always hidden.
		boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// SHUFFLE tints the icon active. SEQUENTIAL and any other mode restore the plain icon
			// in the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SHUFFLE: {
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the repeat icon in the
			// active color; the second setColorFilter call replaces the first. OFF shows the
			// inactive tint.
			switch (repeatMode) {
				case OFF: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is created and reused, so quick repeated presses replace its text instead
			// of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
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

	private void setTrackTitle(String text) {
		// statusText is recorded first, so it is saved even when the title view is not found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops the blink and leaves the current-time view visible; does nothing if either reference
	 * is null.
	 */
	private void resetBlinkTimer() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track when it is the same playlist
	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
		// Needs both a service and a loaded playlist. If the service has no playlist yet, the
		// loaded one is handed over directly.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepareMerge() is called before any comparison between the two
				// playlists.
				Playlist.prepareMerge();
				// If the service holds this activity's own instance, its cursor already matches
				// and no index repair is needed.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A different playlist in the service is left alone; nothing is handed over.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's index is -1 or points at another item. The current
					// item is then looked up in the loaded list, first by item and then by URI.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1, meaning not found, leaves the loaded playlist's cursor
					// unchanged.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so the list shows the right playing or
				// paused marker.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Unique class members
	///////////////////////////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services this task reads; doInBackground dereferences it
		 * without a null check.
		 */
		Audio570735 owner;

		/**
		 * Runs off the main thread and matches the cache service's record for each playlist item
		 * against the files on disk and the current playback. It returns true if any record
		 * changed, and onPostExecute uses that to redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				// A file counts as present only when isWifi() is true, because the existence
				// checks below run only in that case.
				boolean fileCacheEnabled = NetworkState.isWifi();
				boolean cacheQueueEnabled = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isActivePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For a playlist the service is not playing, AudioItem.empty() stands for the
					// current item, so no row matches it.
					AudioItem currentItem = (isActivePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int size = owner.playlist.size();
					int i;

					// The loop checks isCancelled() on each step, so cancel(true) in onStop ends
					// the pass early.
					for (i = 0; i < size && !isCancelled(); ++i) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}

						String uri = playlistItem.uri;
						boolean isCurrentlyPlayingItem = playlistItem.isSameAs(currentItem);
						if (owner.audioCacheService.isTracked(uri)) {

							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							// A pinned item whose file is not found is unpinned. A DOWNLOADED item
							// is pinned if its file is found, and otherwise reset to NONE.
							if (cacheItem.pinned) {
								boolean fileExists = false;
								if (fileCacheEnabled && owner.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										fileExists = new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists();
									}
								}
								if (!fileExists) {
									owner.audioCacheService.setPinned(uri, false);
									dirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (fileCacheEnabled && owner.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										fileExists = new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists();
									}
								}
								if (fileExists) {
									owner.audioCacheService.setPinned(uri, true);
								}
								else {
									// Set the item's state to NONE
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							// Restart queued downloads, and mark items that are no longer playing as STOPPED.
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads are restarted only when downloads are allowed, and
							// only for downloadable items that are not live streams.
							if (cacheQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
									owner.audioCacheService.download(playlistItem.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// Any item still marked PLAYING or STREAMING that is not the
								// current track of the active playlist is set to STOPPED.
								if (!isActivePlaylist || !isCurrentlyPlayingItem) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
						}
						// Only the active playlist's current item continues past this point, to
						// get its playing state written.
						if (!isActivePlaylist || !isCurrentlyPlayingItem) {
							continue;
						}

						// The state written is STREAMING or PLAYING while playing, PAUSED while
						// paused, and nothing when stopped.
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							}
							else {
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
						}
						else if (owner.audioService.isPaused()) {
							owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
						}
						else {
							continue;
						}
						dirty = true;
					}
				}
				else {
					// Without a service, only the pin and file checks run; no playback states are
					// written.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}

						String uri = playlistItem.uri;
						if (owner.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								boolean fileExists = false;
								if (fileCacheEnabled && owner.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										fileExists = new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists();
									}
								}
								if (!fileExists) {
									owner.audioCacheService.setPinned(uri, false);
								}
								else {
									// A pinned item whose file exists needs no change, so dirty is
									// not set.
									continue;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (fileCacheEnabled && owner.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										fileExists = new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists();
									}
								}
								if (fileExists) {
									owner.audioCacheService.setPinned(uri, true);
								}
								else {
									// Set the item's state to NONE
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							else {
								continue;
							}
							dirty = true;
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.audioCacheService;
			}
			return dirty;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is always the Boolean returned by doInBackground.
			boolean dirty = (Boolean)result;
			// The list is redrawn only for a pass that finished without cancellation and changed
			// something.
			if (!isCancelled() && dirty && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Applies AudioService broadcasts to the controls, but only while the service plays this
	 * activity's playlist; otherwise everything is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (!isCurrentPlaylist) {
				return;
			}

			if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
				String strPlayerState = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for other
				// names and for a missing extra.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(strPlayerState);
				switch (playerState) {
					// Preparing shows the new title, switches to the pause button and zeroes the
					// position before playback starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinkTimer();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Playing runs a full redraw, which also starts the progress loop.
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						resetBlinkTimer();
						break;
					}
					// Paused starts the blinking current-time display.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					// Stopped zeroes the bar and time. The title is cleared unless it already
					// shows the "no track" placeholder.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinkTimer();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}

				// The list is redrawn after every state change so each row's playing marker
				// follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the placeholder. While the service is stopped, and the title is
				// not the placeholder, an empty title is shown instead of the new text.
				String nowPlayingText = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String errorMsg = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			// Nothing is done for either result
			if ("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the new playlist; NOT_LOADED
	 * falls back to expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the one the activity showed until now.
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio570735_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored shuffle and repeat preferences override whatever modes the loaded
					// file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Lets the service keep its current track if the loaded playlist is the one it
					// is playing.
					mergeLoadedPlaylist(playlist);

					// May start a pending autoplay now that a playlist exists.
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saves the playlist, now carrying the stored modes, back through the manager.
					savePlaylist();
					// The service gets the new instance only if it was empty or held the previous
					// version of this playlist.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateNowPlayingUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored playlist (none, too old, or unreadable), so the resources are
				// expanded instead.
				expandPlaylist();
			}
			else if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the LOADED case, except that nothing is saved here, because
				// expandPlaylist already asked the manager to save.
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio570735_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even if no playlist came back.
				stopRefreshSpinner();
			}
			else if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder is expected to be a ServiceBinder; serviceRef holds the service instance.
			ServiceBinder binder = (ServiceBinder) service;
			// Get a reference to the service that will persist after this activity is destroyed/recreated
			audioService = (AudioService) binder.serviceRef.get();
			// bindPending stays true until onStop, so onStart will not bind again while connected.
			serviceBound = true;

			// The controls are redrawn first, and the playlist is reconciled with the service
			// afterwards.
			updateNowPlayingUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist archivedPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with this one, starting from 0
				// without auto-resume.
				if (archivedPlaylist == null || archivedPlaylist.size() == 0) {
					// The service has no playlist yet, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(archivedPlaylist)) {
					// The service holds the same playlist, so use its copy.
					playlist = archivedPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					// After adopting the service's copy, both sides share one instance.
					// setShuffleMode and mergeLoadedPlaylist detect this with isSameInstance.
					PlaylistAdapter playlistAdpater = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdpater != null) {
						playlistAdpater.setPlaylist(archivedPlaylist);
					}
				}

				// A launch autoplay request that waited for the service is played now and then
				// consumed.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Icons are updated last, since getShuffleMode and getRepeatMode may fall back to the
			// service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Gives the activity a direct reference to the cache service; when it is set, the
			// context-menu cache actions call it instead of sending intents.
			ServiceBinder binder = (ServiceBinder) service;
			// Get a reference to the service that will persist after this activity is destroyed/recreated
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheServiceBound = true;

			// Both calls run on every connection, with the two fixed file names.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio570735_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheServiceBound = false;
			// Clears serviceHandle along with the bound flag.
			serviceHandle = null;
		}
	};

	/**
	 * Used to manipulate the list.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used for scroll save and restore, and by restoreListScroll to reopen the list at its saved
	 * row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * This controls the visibility of the current time text view, in order
	 * to make it blink when the current track is paused.
	 * It starts after playback is paused and stops when playback resumes.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each tick flips blinkVisible and shows or hides the current-time view to match; it does
		// nothing while that view is null.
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
	 * Moves the seek bar and time each second while playing, and stops rescheduling once the
	 * service is not playing or either reference is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					// For -1, ProgressBar clamps the progress to 0 and the time text reads 0:00.
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * -1 until onCreate computes it from the accent color.
	 */
	int colorIndex = -1;
	private int toolbarColor;
	/**
	 * Starting tint values, kept until applyToolbarColors assigns colors from the theme or the
	 * swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * -1 means no sound request is pending. A pending request is a context-menu group and a track
	 * index, kept across permission prompts and the settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private boolean blinkVisible = false;

	private Toast toast = null;

	/**
	 * serviceBound is set by onServiceConnected; bindPending is set when bindService is called,
	 * and blocks a second bind.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	private boolean audioCacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioService audioService;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which
	 * handlers act. With these values, ringtone, notification and alarm stay off while share is
	 * on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Non-static local variables
	///////////////////////////////////////////////////////////////////////////////////////////////

	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to -1
	 * once used.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * When true, the first track is played once the playlist and the service are both available.
	 */
	private boolean pendingAutoPlay;

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Static local variables
	///////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean defaultFlag = true;

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Method overrides for super-superclass
	///////////////////////////////////////////////////////////////////////////////////////////////

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Reachability is delegated to the shared ParentChecker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Method overrides for superclass
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

}
