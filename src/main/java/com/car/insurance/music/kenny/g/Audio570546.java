/*
 * Drives a screen that lists an audio playlist and controls its playback through a bound
 * AudioService. The playlist is either built directly from resource arrays or obtained from
 * Audio570546_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE intents and
 * answers with local broadcasts, which PlaylistManagerReceiver applies to this screen. onStart
 * binds the audio service and registers three local-broadcast receivers, and onStop undoes both.
 * Playback changes reach the play and pause buttons, the seek bar and the title through
 * AudioServiceReceiver and a one-second progress runnable. A context menu on each row leads to a
 * track-info dialog, to sharing, or to setting the track as a ringtone, notification or alarm
 * sound once the settings and storage permissions are granted.
 */
package com.car.insurance.music.kenny.g;

import android.annotation.SuppressLint;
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

public class Audio570546 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The receivers below are registered in onStart and unregistered and nulled in onStop; the
	 * null checks in onStart keep each one registered at most once.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The list the adapter shows. It is replaced by the manager's playlist on load or expansion,
	 * or by the service's own instance when both describe the same list (see onServiceConnected).
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These views are looked up lazily; onStop and playTrack null some of them so that the next
	 * access finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private View trackInfoView;

	private boolean retainedConfig;
	/**
	 * When true and no autoPlayTrack is set, refreshAdapter and onServiceConnected start track 0;
	 * onCreate clears it.
	 */
	private boolean restorePlayback;
	private boolean cacheBound;

	private AudioService audioService;
	private ServiceHandle cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheUpdateTask cacheUpdateTask;

	private MenuItem refreshMenuItem;
	/**
	 * Set when the track resource arrays describe a playlist that the playlist manager must
	 * expand. It decides between loading or expanding through the manager and building the list in
	 * place.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a refresh-progress request made before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu; saved in the bundle together
	 * with the two flags around it.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog (id 2) is meant to be visible; saved in the bundle so its
	 * contents can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not yet chosen; onCreate fills it from AudioUtils.getAccentColor.
	 */
	int listColorIndex = -1;
	/**
	 * Background colour for the music controls strip, taken from the toolbar swatch.
	 */
	private int toolbarColor;

	/**
	 * Together with the next field, this remembers which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which playlist index a permission request is for. -1 in both means nothing is
	 * pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionResult = -1;

	private PlayerType playlistMode = PlayerType.STREAM;
	/**
	 * Last text written by setTrackTitle. Other methods compare it with the no_track string to
	 * decide whether a fresh title is needed, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * One Toast is reused by showToast, so a new message replaces the visible one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyColors. accentColor tints the active controls, while inactiveColor tints
	 * the shuffle and repeat indicators when their mode is off.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * These flags decide which context-menu entries are added and whether a selected entry acts at
	 * all.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none. It is used once,
	 * by refreshAdapter or by onServiceConnected, whichever first has both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio570546_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		// -1 means no status bar colour was extracted, and the controls strip then keeps its
		// current background.
		if (statusBarColor != -1) {
			this.toolbarColor = statusBarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		// Passing -1 here makes applyColors fall back to the primary text colour of the toolbar
		// theme.
		applyColors(toolbarColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio570546_activity_title);

		// The controls layout is inflated into the ViewStub. NO_ID leaves the inflated root with
		// the id from its own layout, and if inflation yields nothing the stub is hidden.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			View topView = vs.inflate();
			if (topView == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached; setControlsVisible uses the same
		// lazy pattern.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton loopIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (loopIndicator != null) {
			loopIndicator.setOnClickListener(this);
		}

		this.playlistView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip measuring itself again when the adapter contents
		// change.
		this.playlistView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		if (this.listColorIndex == -1) {
			this.listColorIndex = AudioUtils.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		// Restores everything onSaveInstanceState wrote; the keys must match the ones written
		// there exactly.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Writes the restored title back to the title view; setTrackTitle also assigns
			// statusText again.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = this.getIntent();
		// Intent extras are read only on a fresh start. After recreation the bundle wins, so
		// autoPlayTrack stays -1 and a track is not auto-played a second time.
		if (i != null && savedInstanceState == null) {
			this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		this.restorePlayback = false;

		// If the manager is already loading or expanding, its broadcast delivers the playlist
		// later, so nothing is built here. Otherwise the list is either requested from the manager
		// or built straight from the resource arrays.
		if (!Audio570546_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio570546_track_types, R.array.Audio570546_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// The max age is 0 when a track-info dialog was open or being fetched, otherwise
				// 86,400,000 ms (24 hours). The PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
				// then completes the setup.
				this.loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else {
				// A static playlist is assembled synchronously. Its tracks come from the four
				// resource arrays, relative to the asset folder, and its shuffle and repeat modes
				// are read from the saved preferences.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio570546/playlist_4";
				builder = builder.addTracks(this, R.array.Audio570546_track_files, R.array.Audio570546_track_titles, R.array.Audio570546_track_descriptions, R.array.Audio570546_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				this.playlist = builder.build();

				this.refreshAdapter();
			}
		}
		else {
			// A recreated activity keeps the expandable flags from its bundle; a fresh one
			// computes them here.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio570546_track_types, R.array.Audio570546_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Resumes the refresh spinner for an expansion that is still running;
			// showRefreshProgress defers it until the menu exists.
			if (Audio570546_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// If no display is returned, lastRotation stays -1.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			this.lastRotation = d.getRotation();
		}

		// This first pass with -1 uses theme colours; onToolbarSwatchReady may recolour the
		// controls later.
		applyColors(-1);
	}

	private void applyColors(int toolbarAccent) {
		// -1 selects the primary text colour of the toolbar theme. When that theme attribute
		// resolves to 0, accentColor keeps whatever value it already had. A swatch colour passed
		// from onToolbarSwatchReady becomes accentColor directly.
		if (toolbarAccent == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			this.accentColor = toolbarAccent;
		}
		// inactiveColor equals the accent unless the toolbar theme provides a variant derived from
		// it.
		this.inactiveColor = this.accentColor;

		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
		}

		// The transport buttons and the time and title texts get the accent colour. The shuffle
		// and repeat indicators get the inactive colour until updateModeIcons recolours them for
		// their modes.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}
	}

	private static String getEventPrefix() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		this.playlistMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bindService while the first connection is still
		// pending. onServiceConnected sets serviceBound, and onStop clears both flags.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The PLAYER_TYPE extra 0 matches the value sent in the play intents from onClick and
			// from the download context action.
			Intent audioIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, so repeated onStart calls
		// without an onStop in between do not register it twice.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar and buttons from what is known now. While the service is not yet
		// bound, this shows the stopped, no-track state.
		this.updatePlaybackControls();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status starts a new
		// expansion, and a SAVED one triggers a reload with a one-day max age.
		if (this.playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio570546_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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

		// Saved here so that restoreListPosition, called from refreshAdapter, puts the list back
		// at the same row.
		this.saveListPosition();

		this.retainedConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, ll);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (this.playlistExpandable) {
			if (!Audio570546_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}

		// cancel(true) may interrupt the task; doInBackground also checks isCancelled between
		// items.
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		// Unbinding here pairs with the bind in onStart. serviceBinding is cleared too, so the
		// next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Views nulled here are found again lazily. A null trackTitleView also makes
		// updatePlaybackControls rewrite the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses the refresh spinner and clears any deferred spinner request.
		this.hideRefreshProgress();

	}

	@Override
	public void onDestroy() {
		// Cancels any running track-info fetch and drops the item it was for.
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
		// Marks that the instance is being recreated for a configuration change; onPause clears
		// the flag.
		this.retainedConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when present, so onCreate reads null otherwise and
		// treats no fetch as being under way.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is sampled only while the info dialog is showing; onPrepareDialog
		// restores it by posting a scrollTo.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the tracks from the resource arrays. First an empty
		// playlist carrying the folder, load mode, modes and id is placed in the manager's static
		// slot. Then the intent passes the resource ids and the file name to save to after
		// expanding. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio570546_PlaylistManager.class);

		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		pb.folder = "Audio570546/playlist_4";
		pb.loadMode = Playlist.LoadMode.AUTOMATIC;
		pb.shuffleMode = this.getShuffleMode();
		pb.repeatMode = this.getRepeatMode();
		pb.id = this.getClass().getName();
		Audio570546_PlaylistManager.setCurrentPlaylist(pb.build());

		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570546_track_files);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570546_track_titles);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570546_track_descriptions);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570546_track_types);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570546_playlist.json");
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner is collapsed when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		this.showRefreshProgress();
	}

	private void refreshAdapter() {
		if (this.playlistView == null) {
			return;
		}

		// The adapter is created once and afterwards only given new playlists.
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio570546));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Restores the saved scroll row before any playback decision is made.
		this.restoreListPosition();

		// Auto-play runs only when both the playlist and the service exist; otherwise
		// onServiceConnected does it later. A pending autoPlayTrack wins over restorePlayback. For
		// example, autoPlayTrack 3 with the service stopped starts track 3. It also starts if the
		// service is paused on a different playlist, but a service paused on the same playlist is
		// left alone. In every case autoPlayTrack returns to -1.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else {
				// Without a restore request there is nothing to start, and restorePlayback keeps
				// its value.
				if (!this.restorePlayback) {
					return;
				}

				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
			}

			this.restorePlayback = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		this.playTrack(index);

		getEventPrefix();
		this.getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {
		// Moves the playlist cursor, then asks the service to play the same index. The service is
		// given this playlist object, so both work on one instance.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The adapter's item only confirms that the index exists. Without an item, or without a
		// bound service, nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);
			// startService delivers the play action with TRACK_INDEX. Clearing trackTitleView
			// makes updatePlaybackControls fetch the new now-playing text.
			this.startService(intent);
			this.trackTitleView = null;

			// If the service is not yet bound, binding with the same intent lets
			// onServiceConnected refresh the controls; otherwise they are refreshed now.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackControls();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences holding REPEAT_MODE and PLAYLIST_MODE. The list position is kept
		// separately, in the activity's own getPreferences file.
		return this.getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", Context.MODE_PRIVATE);
	}

	@SuppressLint("ApplySharedPref")
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Applies the mode to the service and to the local playlist, updates the icon, and
		// persists the mode with commit so getSavedRepeatMode can read it at once. A null or empty
		// toast message shows nothing.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);

		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	@SuppressLint("ApplySharedPref")
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Switching shuffle on reshuffles the local playlist. The service's playlist gets the same
		// mode, but it is shuffled itself only when it is a different object, so a shared instance
		// is not shuffled twice. The mode is stored under PLAYLIST_MODE.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? servicePlaylist.isSameInstance(this.playlist) == false : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon(mode);

		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference comes first, and its lookup supplies OFF when nothing was stored.
		// The playlist, then the service, then OFF are consulted only when that lookup returns
		// null.
		Playlist.RepeatMode mode = this.getSavedRepeatMode();

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final
		// fallback.
		Playlist.ShuffleMode mode = this.getSavedShuffleMode();

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
			// constant.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private void restoreListPosition() {
		// Reads the row index stored by saveListPosition; the default of 0 is the top of the list.
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@SuppressLint("ApplySharedPref")
	private void saveListPosition() {
		if (this.layoutManager == null) {
			return;
		}

		// This is the first fully visible row. It is -1 when no row is fully visible, and that
		// case is stored as 0.
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				// The player state and the current track are written next to the scroll row.
				if (playlist != null) {
					editor.putString("playerState", this.playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is visible it is forced into the action bar with its icon; otherwise it is
		// removed from the menu.
		if (this.shareVisible) {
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

		// Keeps a handle on the refresh item so showRefreshProgress can expand its action view. A
		// spinner requested before this point (startProgressWhenReady) is started now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshProgress();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload with the menu already inflated.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode: off for SEQUENTIAL, on
		// otherwise.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_on;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}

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
				// Repeat mode maps ONE_TRACK to single, ALL_TRACKS to all, and anything else to
				// off.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}

				item = subMenu.findItem(id);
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

		// handled stays false for the shuffle entries and for unknown ids, so the base class also
		// sees them.
		switch (item.getItemId()) {
			case R.id.refresh: {
				// Refresh first saves the scroll row so it survives the rebuilt list, then starts
				// an expansion.
				this.saveListPosition();
				this.expandPlaylist();

				getEventPrefix();
				this.getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;
			}
			// The repeat entries act only once a playlist exists; otherwise the item goes to the
			// base class.
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}

				handled = true;

				break;
			}
			case R.id.goto_current_track: {
				// This entry only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;
			}
			case R.id.share: {
				// When the service has a track, the share text comes from live playback: the
				// now-playing text (unless it is the no_track placeholder) plus the item's URI.
				// For example, now-playing "N" and URI "u" give listening_to("N") followed by "
				// u". Without playback, the current playlist item is described instead. An empty
				// result falls back to listening_to with the app label.
				boolean playbackActive = false;

				if (this.audioService != null && this.audioService.hasTrack()) {
					playbackActive = true;
				}

				String shareText = "";

				if (playbackActive) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeItem(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, AudioUtils.getAppLabel(this, this.listColorIndex));
				}

				Intent viewIntent = new Intent(Intent.ACTION_SEND);
				viewIntent.setType("text/plain");
				viewIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(viewIntent);

				handled = true;

				break;
			}
			default: {
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and its playlist is the same list as this screen's.
		// Most broadcast handling and the previous and next buttons depend on it.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 2 shows track info from a freshly inflated view kept in trackInfoView. Dialog 3
		// is the indeterminate progress shown while that info is fetched.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// OK and cancel both clear showingTrackInfo, which onPrepareDialog and the saved
				// state rely on.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio570546.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio570546.this.showingTrackInfo = false;
					}
				}).create();

				break;
			}
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);

				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, forgets the item and removes the
				// dialog, so a later showDialog(3) builds and prepares it afresh.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (Audio570546.this.pendingTask != null) {
							Audio570546.this.pendingTask.cancel(true);
							Audio570546.this.pendingTask = null;
							Audio570546.this.pendingItem = null;
							Audio570546.this.removeDialog(3);
						}
					}
				});

				dialog = pd;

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
		super.onPrepareDialog(id, dialog);

		// For the info dialog, the artist, album, year, stream status and description sections are
		// each shown, with their heading and line view, only when their text is non-empty;
		// otherwise all three views are hidden. The title always shows, using track_has_no_title
		// when it is empty.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						tv.setText(this.trackInfoTitle);
					}
					else {
						tv.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out the text.
						// trackInfoScrollY comes from the saved bundle, or is 0 for a fresh
						// display.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, Audio570546.this.trackInfoScrollY);
								}

							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {

			// The fetch for pendingItem starts here, so it runs each time dialog 3 is prepared.
			if (this.pendingItem != null) {
				final AudioItem item = this.pendingItem;

				// A live stream fetches stream metadata, unless its URI is the last one whose
				// fetch failed. In that case the dialog opens straight away with empty metadata.
				if (item.type.isLiveStream()) {
					if (this.isNewTrackInfo(item.uri)) {

						this.pendingItem = item;

						MetadataLoader.LoadCallback listener = new MetadataLoader.LoadCallback() {
							@Override
							public void onLoaded(TrackMetadata metadata) {
								Audio570546.this.showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Codes -1 and -3 record the URL, so isNewTrackInfo skips it next
								// time; other error codes record nothing.
								if (code == -1 || code == -3) {
									Audio570546.this.lastBadHtml = url;
								}
							}
						};
						MetadataLoader loader = new MetadataLoader(listener);
						this.pendingTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else {
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					// Non-stream items read their tags instead. Assets are read through an
					// AssetFileDescriptor and other URIs through ArtworkLoadTask, and both report
					// to the same callback.
					this.pendingItem = item;

					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							Audio570546.this.showTrackInfo(item, TrackMetadata.empty(), info);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						this.pendingTask = task;

						try {
							String filename = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "Audio570546/playlist_4" and uri "a.mp3" open
							// "Audio570546/playlist_4/a.mp3"; a null or empty folder uses the uri
							// as it is.
							String dir = this.playlist != null ? this.playlist.folder : "Audio570546/playlist_4";

							if (dir != null && !"".equals(dir)) {
								filename = dir + "/" + filename;
							}

							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
						}
						catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio570546.this.showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						ArtworkLoadTask task = new ArtworkLoadTask(listener);
						this.pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio570546.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Texts shown by the info dialog; fillTrackInfo fills them and they are saved in the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched and the task doing it. Both are cleared when the result
	 * arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URI of the last stream whose metadata load failed with one of the recorded codes; it is also
	 * saved in the bundle.
	 */
	volatile String lastBadHtml;

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Shows the info dialog for an item that has metadata only and no file tags.
		this.showTrackInfo(item, metadata, null);
	}

	/**
	 * As above, with the tags of a file track (null when there are none).
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
		// Clearing the pending fields first marks the fetch as finished. The UI work is posted to
		// the main-thread handler, where dialog 3 is replaced by dialog 2 with a scroll offset of
		// 0.
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio570546.this.removeDialog(3);
					Audio570546.this.fillTrackInfo(item, metadata, info);
					Audio570546.this.trackInfoScrollY = 0;
					Audio570546.this.showingTrackInfo = true;
					Audio570546.this.showDialog(2);
					Audio570546.this.isNewTrackInfo(item.uri);
				}
			});
		}
	}

	private boolean isNewTrackInfo(String uri) {
		// True for a non-null URI other than the one recorded in lastBadHtml. For example, after a
		// failed load of "s", isNewTrackInfo("s") is false and a second query is skipped.
		return uri != null && uri.equals(this.lastBadHtml) == false;
	}

	private boolean hasPhoneService() {
		// Phone service is assumed unless the telephony manager reports PHONE_TYPE_NONE, and a
		// missing manager also counts as having service. This hides and refuses the ringtone
		// option on devices without a phone.
		boolean hasService = true;

		TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasService = false;
			}
		}

		return hasService;
	}

	private String describeItem(AudioItem item) {
		// Builds "title (album, year, artist) uri", listing only the non-empty parts in that
		// order, and wraps the result in the listening_to string. For example, title "T", album
		// "A", artist "R", no year and uri "u" give "T (A, R) u". Without a title only the URI is
		// used; with neither, listening_to receives an empty string.
		String description = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;

				if (hasAlbum || hasYear || hasArtist) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
						if (hasArtist) {
							title += ", " + artist;
						}
					}
					else if (hasYear) {
						title += year;
						if (hasArtist) {
							title += ", " + artist;
						}
					}
					else if (hasArtist) {
						title += artist;
					}
					title += ")";
				}

				// hasUri decides whether the address is appended after a space.
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				description = title;
			}
			else {

				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}

		description = this.getString(R.string.listening_to, description);

		return description;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private void requestRingtoneStorage(int type, int result) {
		// Stores the type and the playlist index so the asynchronous answers can finish the job.
		// Without storage permission, a rationale dialog may come first, and the request code
		// equals the type (1 ringtone, 2 notification, 3 alarm), which onRequestPermissionsResult
		// maps back. With permission already granted, the sound is set at once and the pending
		// pair is cleared.
		this.pendingPermissionRequest = type;
		this.pendingPermissionResult = result;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored type as the request code, matching the direct
								// request further down.
								ActivityCompat.requestPermissions(Audio570546.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									Audio570546.this.pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio570546.this.pendingPermissionRequest = -1;
								Audio570546.this.pendingPermissionResult = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio570546.this.pendingPermissionRequest = -1;
						Audio570546.this.pendingPermissionResult = -1;
					}

				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		}
		else {
			switch (type) {
				case 1: {
					this.setAsSound(result, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsSound(result, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsSound(result, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}

			this.pendingPermissionRequest = -1;
			this.pendingPermissionResult = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by its which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type that was passed to requestPermissions. The sound is
		// set only when the first result is granted, and the pending pair is cleared in every
		// case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingPermissionResult, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionResult = -1;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists from API 23; earlier versions are treated as able to
		// write.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void requestWriteSettings(int type, int result) {
		// Explains the need, then opens the system screen for this package's write-settings
		// permission with request code 50. onActivityResult continues with the storage step if the
		// permission was granted.
		this.pendingPermissionRequest = type;
		this.pendingPermissionResult = result;

		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio570546.this.pendingPermissionRequest = -1;
						Audio570546.this.pendingPermissionResult = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
						Audio570546.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio570546.this.pendingPermissionRequest = -1;
						Audio570546.this.pendingPermissionResult = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio570546.this.pendingPermissionRequest = -1;
				Audio570546.this.pendingPermissionResult = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50: {
				// On return from the settings screen the permission is checked again. If it is
				// granted and a request is pending, the storage check continues with the stored
				// type and index; otherwise the pending pair is cleared.
				if (this.canWriteSettings()) {
					if (this.pendingPermissionRequest != -1 && this.pendingPermissionResult != -1) {
						this.requestRingtoneStorage(this.pendingPermissionRequest, this.pendingPermissionResult);
					}
				}
				else {
					this.pendingPermissionRequest = -1;
					this.pendingPermissionResult = -1;
				}
			}
			default: {
				super.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	private void setAsSound(int contextItemId, int type) {
		// Checks run in this order: external storage mounted, a playlist, a valid index, not a
		// live stream, and phone service for ringtones only. Each failure shows its own toast. On
		// success SetRingtoneService receives the item, the folder and the RingtoneManager type.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(contextItemId)) {
					item = this.playlist.getItem(contextItemId);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							setRingtone.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(setRingtone);
						}
					}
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		String typeName = "";

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
		// every item id is the playlist index, which onContextItemSelected reads back. The info
		// entry needs a non-null item, and the ringtone entry also needs phone service.
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneAllowed && this.hasPhoneService()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (this.notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (this.alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// The item id carries the playlist index; -1 goes straight to the base class.
		int index = item.getItemId();

		if (index == -1) {
			handled = super.onContextItemSelected(item);
		}
		else {
			// Dispatch is by group id. Groups 6 and 1 to 4 match the entries added in
			// onCreateItemContextMenu.
			switch (item.getGroupId()) {
				case 6: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(index);
						if (selectedItem != null) {
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog starts the fetch for it.
							this.pendingItem = selectedItem;
							this.showDialog(3);
						}
					}
					break;
				}
				case 1: {
					// Ringtone, notification and alarm first need the write-settings permission,
					// requested through the system screen if it is missing, and then storage
					// permission through requestRingtoneStorage.
					if (this.ringtoneAllowed) {
						if (this.canWriteSettings()) {
							this.requestRingtoneStorage(1, index);
						}
						else {
							this.requestWriteSettings(1, index);
						}
					}
					break;
				}
				case 2: {
					if (this.notificationAllowed) {
						if (this.canWriteSettings()) {
							this.requestRingtoneStorage(2, index);
						}
						else {
							this.requestWriteSettings(2, index);
						}
					}
					break;
				}
				case 3: {
					if (this.alarmAllowed) {
						if (this.canWriteSettings()) {
							this.requestRingtoneStorage(3, index);
						}
						else {
							this.requestWriteSettings(3, index);
						}
					}
					break;
				}
				case 4: {
					if (this.shareAllowed) {
						Intent viewIntent = null;

						if (this.playlist != null) {
							AudioItem selectedItem = this.playlist.getItem(index);

							if (selectedItem != null) {
								String description = this.describeItem(selectedItem);

								if (description.length() == 0) {
									description = this.getString(R.string.listening_to, AudioUtils.getAppLabel(this, this.listColorIndex));
								}

								viewIntent = new Intent(Intent.ACTION_SEND);
								viewIntent.setType("text/plain");
								viewIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (viewIntent != null) {
							this.startActivity(viewIntent);
						}
					}

					break;
				}
				// Group 11 downloads a downloadable, non-live track with a PendingIntent that
				// plays it afterwards. The play intent carries the playlist id, the manager
				// prefix, the title, and a second PendingIntent that reloads the saved playlist
				// file. Each PendingIntent gets its own request code from RequestCodes.next(), so
				// the two stay distinct.
				case 11: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(index);

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							int requestId = RequestCodes.next();

							Playlist currentPlaylist = this.playlist;
							String title = selectedItem.title;
							Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);
							intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX", Audio570546_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
							}

							Intent loadIntent = Audio570546_PlaylistManager.createLoadIntent(this, "Audio570546_playlist.json");
							intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
							if (pendingIntent != null) {
								// With the cache service reference set, the download starts by a
								// direct call. Otherwise an intent starts the service with the
								// same URI, autoplay flag and play intent.
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
								}
								else {
									Intent startIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
									startIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
									startIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", pendingIntent);

									this.startService(startIntent);
								}

								getEventPrefix();
								this.getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				// Group 12 downloads without autoplay, either by direct call or by intent.
				case 12: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(index);

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}

					break;
				}
				// Group 13 cancels a download, and only when the cache service reference is set.
				case 13: {
					if (this.playlist != null) {
						if (this.audioCacheService != null) {
							AudioItem selectedItem = this.playlist.getItem(index);
							if (selectedItem != null) {
								this.audioCacheService.cancelDownload(selectedItem.uri);
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15: {
					this.playTrack(index);

					getEventPrefix();
					this.getActivityTitleForAnalytics();

					break;
				}
				// Groups 16 and 17 pause or stop, but only when the chosen row is the current
				// track of the list the service is playing.
				case 16: {
					if (this.audioService != null) {
						boolean currentTrackSelected = false;

						if (this.playlist != null) {
							currentTrackSelected = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						}

						if (currentTrackSelected) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);

							Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(serviceIntent);
						}
					}

					break;
				}
				case 17: {
					if (this.audioService != null) {
						boolean currentTrackSelected = false;

						if (this.playlist != null) {
							currentTrackSelected = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						}

						if (currentTrackSelected) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);

							Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(serviceIntent);
						}
					}

					break;
				}
				// Group 18 sets the stored size to 0 for the track's URI. If the row is the
				// current track of the playing list, playback also seeks to 0. The list is redrawn
				// when anything changed.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;

						boolean currentTrackSelected = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

						if (currentTrackSelected) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setSize(this.playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (this.audioCacheService != null) {
							this.audioCacheService.setSize(this.playlist.getUri(index), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				// Group 19 deletes the cached file, either directly or through a DELETE intent.
				case 19: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(index);

						if (selectedItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
								this.startService(intent);
							}
						}
					}

					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}

		return handled;
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reconciles the cache service's per-URI state with the playlist off the UI thread and redraws
	 * the list in onPostExecute if anything changed. It works through the Audio570546 instance in
	 * its audio field.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio570546 audio;

		@Override
		protected void onPostExecute(Object result) {
			Boolean doRedraw = (Boolean) result;

			// doInBackground returns a Boolean on every path; a cancelled task never redraws.
			if (!this.isCancelled() && doRedraw) {
				if (this.audio.playlistView != null) {
					RecyclerView.Adapter adapter = this.audio.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] arg) {
			if (this.audio.playlist != null && this.audio.audioCacheService != null) {
				boolean shuffleChanged = false;

				// wifiOnly decides whether pinned or downloaded entries count as present; autoSync
				// allows queued downloads to start.
				boolean wifiOnly = NetworkState.isWifi();
				boolean autoSync = NetworkState.isDownloadAllowed();

				if (this.audio.audioService != null) {
					Playlist servicePlaylist = this.audio.audioService.getPlaylist();
					// When the service is playing another list, AudioItem.empty() is used as the
					// current item, so no row matches it.
					boolean playingThisPlaylist = this.audio.playlist.isSameAs(servicePlaylist);
					AudioItem currentItem;
					if (playingThisPlaylist) {
						currentItem = this.audio.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					int count = this.audio.playlist.size();
					for (int index = 0; index < count; index++) {
						if (this.isCancelled()) {
							break;
						}

						AudioItem item = this.audio.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (this.audio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);

								// A pinned entry stays pinned only while wifiOnly is true and its
								// file exists. A DOWNLOADED entry becomes pinned under the same
								// test or falls back to NONE. For example, an entry that is pinned
								// while wifiOnly is true but whose file is missing gets unpinned,
								// and the flag is set.
								if (cacheItem.pinned) {
									boolean downloaded = wifiOnly && this.audio.isCachedFilePresent(cacheItem.fileName);

									if (!downloaded) {
										this.audio.audioCacheService.setPinned(uri, false);

										shuffleChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = wifiOnly && this.audio.isCachedFilePresent(cacheItem.fileName);

									if (downloaded) {
										this.audio.audioCacheService.setPinned(uri, true);
									}
									else {
										this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									shuffleChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// A queued, downloadable, non-live item starts downloading when
								// autoSync allows it. A PLAYING or STREAMING mark on any row that
								// is not the current track of this list becomes STOPPED.
								if (autoSync && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.audio.audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !isCurrentItem) {
										this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

										shuffleChanged = true;
									}
								}
							}

							// The current row then mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. These writes do not require the URI to
							// be tracked first.
							if (playingThisPlaylist && isCurrentItem) {
								if (this.audio.audioService.isPlaying()) {
									if (this.audio.audioService.isStreaming()) {
										this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									shuffleChanged = true;
								}
								else if (this.audio.audioService.isPaused()) {
									this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									shuffleChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the pinned and downloaded checks run.
					int count = this.audio.playlist.size();
					for (int index = 0; index < count; index++) {
						if (this.isCancelled()) {
							break;
						}

						AudioItem item = this.audio.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;

							if (this.audio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);

								if (cacheItem.pinned) {
									boolean downloaded = wifiOnly && this.audio.isCachedFilePresent(cacheItem.fileName);

									if (!downloaded) {
										this.audio.audioCacheService.setPinned(uri, false);

										shuffleChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = wifiOnly && this.audio.isCachedFilePresent(cacheItem.fileName);

									if (downloaded) {
										this.audio.audioCacheService.setPinned(uri, true);
									}
									else {
										this.audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									shuffleChanged = true;
								}
							}
						}
					}
				}

				// True when any state was changed, which triggers the redraw.
				return shuffleChanged;
			}
			else if (this.audio.playlist != null) {
				AudioCacheService service = this.audio.audioCacheService;
			}

			return false;
		}

		@Override
		protected void onCancelled() {

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely, so this screen's controls
			// reflect only its own list.
			if (!Audio570546.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws for a null or unrecognised state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Stopped resets the bar and the time, shows play, stops blinking, and blanks
					// the title unless it already shows the no_track text.
					case Stopped: {
						Audio570546.this.resetProgress();
						Audio570546.this.setControlsVisible(false);

						Audio570546.this.showPlayingIndicator();

						if (Audio570546.this.statusText != null && Audio570546.this.statusText.equals(Audio570546.this.getString(R.string.no_track)) == false) {
							Audio570546.this.setTrackTitle("");
						}

						break;
					}
					// Playing refreshes all controls, which also schedules the progress updater,
					// and shows pause.
					case Playing: {
						isProgressEnabled();
						Audio570546.this.updatePlaybackControls();

						Audio570546.this.setControlsVisible(true);

						Audio570546.this.showPlayingIndicator();

						break;
					}
					// Paused shows play and starts blinking the current time.
					case Paused: {
						Audio570546.this.setControlsVisible(false);

						Audio570546.this.startBlinking();

						break;
					}
					// Preparing shows the new now-playing text and rewinds the bar and the time to
					// 0:00.
					case Preparing: {
						if (Audio570546.this.audioService != null) {
							Audio570546.this.setTrackTitle(Audio570546.this.audioService.getNowPlayingText());
						}
						Audio570546.this.setControlsVisible(true);

						Audio570546.this.showPlayingIndicator();

						if (Audio570546.this.seekBar != null) {
							Audio570546.this.seekBar.setProgress(0);
						}
						Audio570546.this.setCurrentTime("0:00");

						break;
					}
					default: {
						break;
					}
				}

				// The whole list is redrawn after every state change.
				RecyclerView.Adapter adapter = Audio570546.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only while the seek bar is known; it is null after onStop
				// until updatePlaybackControls looks it up again.
				if (Audio570546.this.seekBar != null) {
					int position = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);

					Audio570546.this.seekBar.setProgress(position);
					Audio570546.this.setCurrentTime(TimeFormatter.format(position));
				}
				else {
					isBufferingShown();
				}
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// the service is stopped is blanked, unless the title currently shows no_track.
				String text = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = Audio570546.this.getString(R.string.no_track);
				}
				else if (Audio570546.this.audioService != null && Audio570546.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio570546.this.statusText != null
					&& Audio570546.this.statusText.equals(Audio570546.this.getString(R.string.no_track)) == false) {
					text = "";
				}
				Audio570546.this.setTrackTitle(text);
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action)) {

				// An error is shown in the title line when the broadcast carries a message.
				String errorMessage = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio570546.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {

				// Play hands this playlist to the service and plays its current index, or index 0
				// when there is no playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventPrefix();
					this.getActivityTitleForAnalytics();

				}
			}
			else if (id == R.id.pause) {

				if (this.audioService != null) {
					Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);

				}
			}
			else if (id == R.id.stop) {

				if (this.audioService != null) {
					Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);

				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this list. Otherwise they
				// move the local cursor and redraw the list without starting playback.
				if (this.isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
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

			}
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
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
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
				// toast.
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void showRefreshProgress() {
		// Expands the refresh item's action view if the menu exists; otherwise remembers the
		// request for onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {

			MenuItemCompat.expandActionView(this.refreshMenuItem);

			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {

			MenuItemCompat.collapseActionView(this.refreshMenuItem);

		}
		this.startProgressWhenReady = false;
	}

	private void updatePlaybackControls() {
		// The seek bar is looked up on every call because onStop clears it.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// While this list plays, the bar's max is the duration and its progress is the current
			// position; -1 from either call shows 0:00. For example, position 65000 with duration
			// 180000 sets max 180000 and progress 65000, and both times are formatted by
			// TimeFormatter.
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) {
					int maxValue = this.audioService.getDuration();

					this.seekBar.setMax(maxValue);

					// The title is taken from the service only when none is shown yet or it still
					// says no_track, so an error text stays visible.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTime("0:00");
					}

					// Starts the one-second polling loop in progressUpdater, which stops itself
					// once playback stops.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				// Each call installs a new listener in place of the old one. Only user drags seek,
				// and only while this list is playing, but the time label follows the drag either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio570546.this.audioService != null) {
								if (Audio570546.this.isPlayingThisPlaylist()) {
									Audio570546.this.audioService.seekTo(progress);
								}
								Audio570546.this.setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

				});

				this.setControlsVisible(this.audioService.isPlaying());
			}
			else {
				// Otherwise the controls show the idle state: the bar disabled at 0, both times at
				// 0:00, the no_track title, and play visible.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				this.setControlsVisible(false);

				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.showPlayingIndicator();

				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes a reference to the service object; unwrapping it gives direct
			// access to its methods while bound.
			Audio570546.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio570546.this.serviceBound = true;

			Audio570546.this.updatePlaybackControls();
			isBufferingShown();

			if (Audio570546.this.audioService != null && Audio570546.this.isPlayingThisPlaylist()
				&& Audio570546.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio570546.this.startBlinking();
			}

			// The playlist is handed over on connect. An empty service receives this playlist. A
			// service already holding the same list keeps its own instance, which this screen and
			// the adapter then adopt. A service playing another list is left untouched.
			if (Audio570546.this.playlist != null) {
				if (Audio570546.this.audioService != null) {
					Playlist servicePlaylist = Audio570546.this.audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						Audio570546.this.audioService.setPlaylist(Audio570546.this.playlist);
						Audio570546.this.audioService.startPosition = 0;
						Audio570546.this.audioService.setAutoResume(isCacheEnabled());
					}
					else if (Audio570546.this.playlist.isSameAs(servicePlaylist)) {
						Audio570546.this.playlist = servicePlaylist;

						Audio570546.this.audioService.startPosition = 0;
						Audio570546.this.audioService.setAutoResume(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) Audio570546.this.playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					isCacheEnabled();

					// A pending auto-play or restore is carried out here when refreshAdapter ran
					// before the service was bound; both flags are cleared afterwards.
					if (Audio570546.this.autoPlayTrack >= 0) {
						Audio570546.this.playTrack(Audio570546.this.autoPlayTrack);

						Audio570546.this.autoPlayTrack = -1;
						Audio570546.this.restorePlayback = false;
					}
					else if (Audio570546.this.restorePlayback) {
						Audio570546.this.playTrack(0);

						Audio570546.this.restorePlayback = false;
					}
				}
			}

			// The icons are refreshed last, after the modes may have been read from the service.
			Audio570546.this.updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Audio570546.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache service at the shared file "audio_cache.dat", then calls
			// mergeAndDelete with this screen's own cache file name.
			Audio570546.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio570546.this.cacheBound = true;

			Audio570546.this.audioCacheService.selectFile("audio_cache.dat");
			Audio570546.this.audioCacheService.mergeAndDelete("Audio570546_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Audio570546.this.cacheBound = false;
			Audio570546.this.cacheServiceBinding = null;
			isCacheEnabled();
		}
	};

	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean progressVisible = false;

	/**
	 * Each tick flips the current-time label between visible and invisible. showPlayingIndicator
	 * stops the blinking and leaves the label visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (Audio570546.this.currentTimeView != null) {
				if (Audio570546.this.progressVisible) {
					Audio570546.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio570546.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio570546.this.progressVisible = !Audio570546.this.progressVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing and copies the position into the bar and
	 * the label; -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio570546.this.audioService != null) {
				if (Audio570546.this.seekBar != null) {
					int position = Audio570546.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio570546.this.seekBar.setProgress(position);
						Audio570546.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio570546.this.seekBar.setProgress(position);
						Audio570546.this.setCurrentTime("0:00");
					}

					if (Audio570546.this.audioService.isPlaying()) {
						Audio570546.this.seekBar.postDelayed(Audio570546.this.progressUpdater, 1000L);
					}
					return;
				}
				isBufferingShown();
			}
		}
	};

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS.
		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
		// an expansion.
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.action.LOAD", null, this, Audio570546_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570546_playlist.json");
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		this.startService(intent);
	}

	private void savePlaylist() {
		// The playlist is placed in the manager's static slot before the SAVE intent goes out.
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.action.SAVE", null, this, Audio570546_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570546_playlist.json");
		Audio570546_PlaylistManager.setCurrentPlaylist(this.playlist);

		this.startService(intent);
	}

	private void setControlsVisible(boolean visible) {
		// visible means pause shown and play hidden; it is forced to false unless the service is
		// playing this list.
		if (visible) {
			if (this.isPlayingThisPlaylist() == false) {
				visible = false;
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (visible) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (visible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only recolours the icon to the accent. SEQUENTIAL and any other value restore
		// the shuffle icon and use the inactive colour.
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK uses the repeat-one icon in the accent colour. ALL_TRACKS uses the plain
		// repeat icon in the accent colour, and OFF uses the plain icon in the inactive colour.
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

					break;
				case OFF:
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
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

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText records every title written here, including error and blank texts, and it is
		// what other methods compare with no_track.
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void showPlayingIndicator() {
		// Stops blinking and makes the time label visible; it does nothing until the label has
		// been looked up.
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// True when the cached file for the given name exists on storage
	private boolean isCachedFilePresent(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Metadata is compared with TrackMetadata.empty() by reference. For example, title "Radio"
	 * with song "X" gives "Radio", two line separators, then "X". Artist, album and year come from
	 * the file's tags; without them they are cleared, so those rows stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo info) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline, current and unique listeners, peak listeners,
			// maximum listeners, and bitrate.
			this.trackInfoShoutcast = new StringBuilder()
				.append(this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
				.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
				.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
				.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = info != null ? info.artist : "";
		this.trackInfoAlbum = info != null ? info.album : "";
		this.trackInfoYear = info != null ? info.year : "";
		this.trackInfoDescription = item.description;
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			// If the service holds a different object that describes the same list, its current
			// track is carried into the new playlist. The service's own index is used when it
			// still names the playing item; otherwise the new list is searched by item, then by
			// URI. A list that is not the same makes the method return without handing anything
			// over. The player state is copied whenever the service had a playlist.
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service's index 4 no longer names the playing item, and
					// that item sits at row 6 of the new list, indexOf returns 6 and the new
					// list's cursor moves there. An index that is not valid in the new list is not
					// applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	private static boolean isProgressEnabled() {
		return true;
	}

	private static boolean isBufferingShown() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean synchronizeTrack = true;

				// Whether to hand the loaded list to the service is decided against the old
				// playlist, before it is replaced. The answer is yes when the service is bound and
				// has either no list or the same list.
				if (Audio570546.this.audioService == null
					|| Audio570546.this.audioService.getPlaylist() != null && !Audio570546.this.audioService.getPlaylist().isSameAs(Audio570546.this.playlist)) {
					synchronizeTrack = false;
				}

				// The modes are read before the swap, so the saved preferences (or the old list)
				// carry over to the new playlist.
				Playlist.RepeatMode repeatMode = Audio570546.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio570546.this.getShuffleMode();

				Playlist playlist = Audio570546_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio570546.this.playlist = playlist;
					Audio570546.this.playlist.repeatMode = repeatMode;
					Audio570546.this.playlist.shuffleMode = shuffleMode;

					Audio570546.this.syncServicePlaylist(Audio570546.this.playlist);

					Audio570546.this.refreshAdapter();

					Audio570546.this.updateModeIcons();

					// The loaded list is sent straight back for saving through savePlaylist.
					Audio570546.this.savePlaylist();

					if (synchronizeTrack) {
						Audio570546.this.audioService.setPlaylist(Audio570546.this.playlist);
						Audio570546.this.audioService.startPosition = 0;
					}

					isProgressEnabled();
					Audio570546.this.updatePlaybackControls();
					isBufferingShown();

					// A service paused on this list starts the blinking time label again.
					if (Audio570546.this.audioService != null && Audio570546.this.isPlayingThisPlaylist()
						&& Audio570546.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio570546.this.startBlinking();
					}

					isCacheEnabled();
				}
			}
			else if ("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the screen falls back to expanding from the
				// resource arrays.
				Audio570546.this.expandPlaylist();
			}
			else if ("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Expansion follows the same steps as loading with two differences. Nothing is
				// saved here, because expandPlaylist asked the manager to save after expanding.
				// The spinner is hidden even when no playlist was produced.
				boolean synchronizeTrack = true;

				if (Audio570546.this.audioService == null
					|| Audio570546.this.audioService.getPlaylist() != null && !Audio570546.this.audioService.getPlaylist().isSameAs(Audio570546.this.playlist)) {
					synchronizeTrack = false;
				}

				Playlist.RepeatMode repeatMode = Audio570546.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio570546.this.getShuffleMode();

				Playlist playlist = Audio570546_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio570546.this.playlist = playlist;
					Audio570546.this.playlist.repeatMode = repeatMode;
					Audio570546.this.playlist.shuffleMode = shuffleMode;

					Audio570546.this.syncServicePlaylist(Audio570546.this.playlist);

					Audio570546.this.refreshAdapter();

					Audio570546.this.updateModeIcons();

					if (synchronizeTrack) {
						Audio570546.this.audioService.setPlaylist(Audio570546.this.playlist);
						Audio570546.this.audioService.startPosition = 0;
					}

					isCacheEnabled();
				}

				Audio570546.this.hideRefreshProgress();
			}
			else if ("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs UI work, which hides the spinner; valueOf throws
				// for an unrecognised status name.
				String statusString = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio570546.this.hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;

					}
				}
			}
		}
	}

}
