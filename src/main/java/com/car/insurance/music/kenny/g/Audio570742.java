/*
 * Shows a list of audio tracks with a bottom control bar and drives playback through a bound
 * AudioService. The list is either built at once from string-array resources or, when those arrays
 * are expandable, loaded, expanded and saved by Audio570742_PlaylistManager, which answers through
 * local broadcasts. onStart binds the player service and registers three local receivers, and
 * onStop saves the list, unbinds and unregisters them, so broadcasts update the UI only between
 * those two calls. Shuffle and repeat modes are kept in shared preferences and pushed to both the
 * shown list and the service's list. A per-track context menu leads to setting a ringtone,
 * notification or alarm sound behind settings and storage permission prompts, to sharing, to cache
 * actions and to a track-info dialog filled by background tasks.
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

import com.car.insurance.music.kenny.g.CacheItem.CacheState;
import com.car.insurance.music.kenny.g.Playlist.RepeatMode;
import com.car.insurance.music.kenny.g.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control-bar button and also the adapter's
 * item-click and context-menu listener, so all user input arrives in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio570742 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The list shown by the adapter. It is replaced by the manager's list when a load or expansion
	 * finishes, and by the service's own instance when the service already holds an equal list.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, even when the title view was not found. Other code
	 * compares it with the no_track string to decide whether the bar title should be refreshed or
	 * cleared, and it is saved across recreation.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when Playlist.isExpandable says the resource arrays must be expanded by the manager. It
	 * gates the load on restart, the save on stop and the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshAdapter and the service connection start track 0, and then clear it after
	 * that single attempt.
	 */
	private boolean playlistPending;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction ran before the options menu existed, so onCreateOptionsMenu can
	 * expand the refresh item once it has been inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set only for expandable lists.
	 */
	private boolean needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
	 * parcelable so that, after recreation, onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingItem;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceHandle cacheBinder;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is saved only while the dialog is shown, and
	 * restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URL whose status page failed with error code -1 or -3. isNewTrackInfoUrl returns false for
	 * it, so the metadata loader is not started for it again.
	 */
	volatile String lastBadHtml;
	/**
	 * Background task that is filling the track-info dialog. It is cancelled in onDestroy and when
	 * the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. As set here, only the two share options are on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound and bindingInProgress keep onStart from binding twice. Both are reset in
	 * onStop, so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on every run of blinkTask to toggle the current-time label while playback is paused.
	 */
	private boolean blinkVisible = false;
	private Toast toast = null;
	private final Handler handler = new Handler();
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 means the accent colour has not been resolved yet; onCreate fills it in from AudioUtils.
	 */
	int accentColor = -1;
	/**
	 * ARGB white with alpha 0xDF (223 of 255, about 87% opaque). applyToolbarColors replaces it
	 * with theme colours.
	 */
	private int textColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int swatchColor;
	/**
	 * Display rotation read in onCreate; it stays -1 if there is no default display.
	 */
	private int rotation = -1;
	/**
	 * The pending sound type (1 ringtone, 2 notification, 3 alarm) and the playlist position, kept
	 * while the settings and storage permission prompts run. -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingResultCode = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch. It is consumed once by
	 * refreshAdapter or onServiceConnected and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private static boolean enabled = true;
	/**
	 * Shared across instances so that parent reachability is checked by a single checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the activity classes treated as parents, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()		{ return false; }
	@Override
	protected String getActivityTitleForAnalytics()	{ return getString(R.string.Audio570742_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics()		{ return "Audio"; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Builds the control bar, restores the dialog and bar state from the bundle, then either
	 * requests the list from the manager or builds it at once. The choice depends on whether the
	 * manager is busy and whether the arrays are expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio570742_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id, music_controls, which
			// onToolbarSwatchReady later looks up to colour the bar.
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null) previousButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) accentColor = AudioUtils.getAccentColor(this);
		// This local shadows the field. The field gets the saved flag, while the local is also
		// forced true when an info fetch was pending, and either one being true makes the load
		// below pass a zero age.
		boolean showingTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Restores the URL that must not be fetched again, so a recreated activity does not
			// fetch it again.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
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
			// The saved title is put back into the bar at once, before the service connects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistPending = false;
		// While the manager is not already loading or expanding, a new load or build starts here.
		// Otherwise the activity waits for the broadcast from the running job.
		if (!Audio570742_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio570742_track_types, R.array.Audio570742_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, passed to the manager as
				// MAX_AGE_MILLISECS. It becomes 0 when track info is on screen or was being
				// fetched.
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (this.showingTrackInfo || showingTrackInfo)
				{
					maxAgeMillis = 0;
				}
				requestPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// A list that needs no expansion is built synchronously from the four resource
				// arrays. It takes its modes from the preferences and the class name as its id,
				// the same folder and id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio570742/playlist_19";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio570742_track_files, R.array.Audio570742_track_titles, R.array.Audio570742_track_descriptions, R.array.Audio570742_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh launch while the manager is busy, expandability is worked out again;
			// after recreation the restored value stands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio570742_track_types, R.array.Audio570742_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the refresh progress; a plain load in progress does not.
			if (Audio570742_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	/**
	 * Tints the bar's controls. toolbarColor -1 means the text colour comes from the toolbar
	 * theme, and any other value is used as given. The inactive colour is then worked out from the
	 * text colour, or equals it when no toolbar theme is set. Shuffle and repeat start in the
	 * inactive colour until updateShuffleIcon and updateRepeatIcon restyle them.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			// get the toolbar text color to use by default
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			textColor = toolbarColor;
		}
		inactiveColor = textColor;
		// get the toolbar text inactive color to use by default
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		ImageView player = (ImageView)findViewById(R.id.play);
		if (player != null)
		{
			player.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView playerpause = (ImageView)findViewById(R.id.pause);
		if (playerpause != null)
		{
			playerpause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView playertitle = (TextView)findViewById(R.id.track_title);
		if (playertitle != null)
		{
			playertitle.setTextColor(textColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(textColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timetotal = (TextView)findViewById(R.id.time_total);
		if (timetotal != null)
		{
			timetotal.setTextColor(textColor);
		}
	}
	/**
	 * A swatch of -1 leaves the bar background as it is, but the control colours are always
	 * applied again.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}
	/**
	 * Gives "audio_event": the lower-cased type name plus a suffix.
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Reads the player type, binds the player service with its START action, and registers the
	 * three local receivers. Each receiver is created only while its field is null, and onStop
	 * sets the fields back to null, so each start and stop pair registers once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to AudioService
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with every request to the service from this screen.
			intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
			filter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// audioService is kept after onStop and cleared only in onDestroy, so on a restart this
		// redraw runs against the previous service instance until the new connection arrives.
		refreshPlaybackUi();
	}

	/**
	 * Resumes an expandable list after the activity was stopped. A status of EXPANDED starts a new
	 * expansion, SAVED asks for a load with a one-day age (86,400,000 ms), and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio570742_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				requestPlaylistLoad(maxAgeMillis);
			}
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onPause()
	{
		// Saves the list scroll position, playback state and current index into the activity's
		// preferences while the list is still on screen.
		super.onPause();
		saveListState();
		configChanging = false;
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Skips the save while the manager is already saving or expanding (an expansion saves too), so
	 * two saves of the same file are not queued.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio570742_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Cancelling the cache sync stops its per-item loop, which checks isCancelled, and
		// onPostExecute then skips the redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the service
		if (serviceBound)
		{
			// Unbinding resets both binding flags, so the next onStart binds again instead of
			// waiting for a connection that will not come.
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so that the next refreshPlaybackUi or setTrackTitle looks
		// them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info fetch so that its callback does not post dialog work after the
		// activity is destroyed.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves everything that onCreate reads back. The scroll offset is written only while the info
	 * dialog is showing with its view, so otherwise onCreate falls back to its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// save state for getting track info
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// save state for showing track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// save state for progress spinner & refresh icon
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		// save playlist state
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// save bottom panel state
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an expander with this screen's folder, modes and id, and hands it to the manager as
	 * the current list. It then sends EXPAND with the four array ids and asks the manager to save
	 * after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, which
	 * PlaylistManagerReceiver handles, and the refresh progress shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570742_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio570742/playlist_19";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio570742_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570742_track_files);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570742_track_titles);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570742_track_descriptions);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570742_track_types);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570742_playlist.json");
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * Creates the adapter on first use and otherwise swaps its list, then scrolls back to the
	 * saved row. If the service is bound, it then makes one attempt at autoplay or at starting a
	 * pending list.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570742);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if (playlist != null && audioService != null)
		{
			// autoPlayTrack is reset after one attempt, whether or not it played. The track is
			// started only when the service is stopped, or when it is paused on a different list.
			// This avoids restarting a paused track of this same list.
			if (autoPlayTrack >= 0)
			{
				Playlist other = audioService.getPlaylist();
				boolean samePlaylists = playlist.isSameAs(other);
				boolean isDifferent = false;
				if (audioService.isStopped()	|| (audioService.isPaused() && !samePlaylists))
				{
					isDifferent = true;
				}
				if (isDifferent)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playlistPending)
			{
				Playlist other = audioService.getPlaylist();
				boolean samePlaylists = playlist.isSameAs(other);
				boolean isDifferent = false;
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists))
				{
					isDifferent = true;
				}
				if (isDifferent)
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			playlistPending = false;
		}
	}
	/**
	 * Negative positions are ignored; any other position is passed to playTrackAt.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Moves the local current index, then starts the track only if the adapter has an item at that
	 * position and a service is known. The service gets this list and a play intent with
	 * TRACK_INDEX. If the connection was lost, the same intent is used to bind again, and
	 * onServiceConnected redraws the bar.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi take the title from the
			// service's now-playing text again.
			trackTitleView = null;
			if (serviceBound)
			{
				refreshPlaybackUi();
			}
			else
			{
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Mode preferences live in a named file shared with any screen that uses the same name. This
	 * is separate from getPreferences, which holds this activity's scroll and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Applies the mode to the service, the shown list and the icon, then stores its enum name.
	 * commit writes at once, so getRepeatMode reads the new value straight away. The toast is
	 * skipped for null or empty text, which is how the menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	/**
	 * Applies the mode to the shown list, shuffling it when the mode is SHUFFLE, and then to the
	 * service's list. The service's list is shuffled only if it is a different instance, so the
	 * same object is not shuffled twice. Preferences and icon are updated in the same way as in
	 * setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist playlist_ = null;
		if (audioService != null)
		{
			playlist_ = audioService.getPlaylist();
		}
		if (playlist_ != null)
		{
			playlist_.shuffleMode = shuffleMode;
			boolean doShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			if (doShuffle)
			{
				boolean sameTracks = playlist != null ? playlist_.isSameInstance(playlist) : false;
				if (!sameTracks)
				{
					playlist_.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	/**
	 * The preference wins, and loadRepeatModePref falls back to OFF when the key is missing. So
	 * the list, service and OFF fallbacks here apply only when that method returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode sortMode = null;
		sortMode = loadShuffleModePref();
		if (sortMode == null)
		{
			if (playlist != null)
			{
				sortMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				sortMode = audioService.getShuffleMode();
			}
			else
			{
				sortMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return sortMode;
	}
	/**
	 * The stored string must be the name of a RepeatMode constant, as written by setRepeatMode,
	 * because valueOf throws IllegalArgumentException for any other string.
	 */
	private RepeatMode loadRepeatModePref()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			return RepeatMode.valueOf(repeatModeStr);
		}
		return null;
	}
	/**
	 * The stored string must be a ShuffleMode constant name, for the same reason as above;
	 * SEQUENTIAL is used when the key is missing.
	 */
	private ShuffleMode loadShuffleModePref()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String sortModeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(sortModeStr);
		}
		else
		{
			return null;
		}
	}
	/**
	 * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
	 * saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * NO_POSITION (-1) comes back when no row is fully visible, and it is stored as 0. The player
	 * state and current index are stored next to it only when a list exists.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Shows share as an always-visible icon, or removes it. The refresh item is kept only for
	 * expandable lists, and if a progress request arrived before the menu existed, that request is
	 * applied now. The base class's overload with the inflater decides the return value.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean posted = false;
		posted = super.onCreateOptionsMenu(inflater, menu, posted);
		return posted;
	}
	/**
	 * Checks the submenu entry that matches the current modes. Any shuffle mode other than
	 * SEQUENTIAL checks "on", and repeat falls back to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			Menu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode modeValue = getShuffleMode();
				int subMenuItemId = modeValue == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			Menu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode modeValue = getRepeatMode();
				int subMenuItemId = R.id.repeat_mode_off;
				switch (modeValue)
				{
				case OFF:
					subMenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subMenuItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		boolean posted = false;
		posted = super.onPrepareOptionsMenu(menu);
		return posted;
	}
	/**
	 * Refresh saves the scroll position before it expands again. Share text comes from the
	 * service's now-playing title and URI when it has a track, or else from the list's current
	 * item. Repeat entries count as handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
		{
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlayingTitle = audioService.getNowPlayingText();
				if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
				{
					nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri())
				{
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}
			// buildNowPlayingText always wraps its text in listening_to, so only the service
			// branch can leave this empty. In that case the text names the app label.
			String besurewetext = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AudioUtils.getAppLabel(this, accentColor)) : nowPlayingText;
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, besurewetext);
			startActivity(shareIntent);
			handled = true;
		}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		break;
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			boolean isOn = itemId == R.id.shuffle_mode_on;
			setShuffleMode(isOn ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL, null);
		break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (handled || super.onOptionsItemSelected(item))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * True whenever the service holds a list equal to this one by isSameAs, whatever its playback
	 * state. Every receiver and button that must act only on this screen's list uses it.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean playing = false;
		if (audioService != null && playlist != null)
		{
			Playlist other = audioService.getPlaylist();
			playing = playlist.isSameAs(other);
		}
		return playing;
	}
	/**
	 * The group id encodes the action and the item id carries the row position, and
	 * onContextItemSelected reads both back. Ringtone (group 1) is offered only on devices with
	 * telephony, and track info (group 6) only for rows that have an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneCapable()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	/**
	 * The item id is the row position. Groups 1 to 3 first need settings-write access, then
	 * storage access, then call setAudioAs. Each step can stop for a prompt and continue in
	 * onActivityResult or onRequestPermissionsResult. Example: choosing notification on row 4 runs
	 * ensureStoragePermission(2, 4), which ends in setAudioAs(4, TYPE_NOTIFICATION).
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
		case 1:
			if (ringtoneEnabled)
			{
				if (!canWriteSettings())
				{
					ensureWriteSettingsPermission(1, position);
					break;
				}
				ensureStoragePermission(1, position);
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (!canWriteSettings())
				{
					ensureWriteSettingsPermission(2, position);
					break;
				}
				ensureStoragePermission(2, position);
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (!canWriteSettings())
				{
					ensureWriteSettingsPermission(3, position);
					break;
				}
				ensureStoragePermission(3, position);
			}
			break;
		case 4:
			if (shareEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem source = playlist.getItem(position);
					if (source != null)
					{
						String besurewetext = buildNowPlayingText(source);
						besurewetext = besurewetext.length() == 0 ? getString(R.string.listening_to, AudioUtils.getAppLabel(this, accentColor)) : besurewetext;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, besurewetext);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null)
			{
				AudioItem source = playlist.getItem(position);
				if (source != null)
				{
					pendingItem = source;
					// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
					// pendingItem.
					showDialog(3);
				}
			}
			break;
		// Downloads the track and plays it afterwards. A PLAY intent for the service is built with
		// the index, the list id, the manager prefix, the title and a pending reload of the saved
		// list, and is wrapped as a PendingIntent. This is passed to the cache service, directly
		// or through a DOWNLOAD intent, as its autoplay intent. Live streams and items that cannot
		// be downloaded are skipped.
		case 11:
		{
			if (playlist == null) break;
			AudioItem source = playlist.getItem(position);
			if (source == null || !source.isDownloadable() || source.type.isLiveStream())
			{
				break;
			}
			final int RequestCode_Download = RequestCodes.next();
			Playlist playlist_ = playlist;

			final String title = source.title;
			
			Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", position);
			playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
			if (playlist_ != null)
			{
				playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", playlist_.id);
			}
			playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX", Audio570742_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty())
			{
				playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
			}
			Intent reloadIntent = Audio570742_PlaylistManager.createLoadIntent(this, "Audio570742_playlist.json");
			// Each PendingIntent gets its own request code from RequestCodes.next.
			int requestCode = RequestCodes.next();
			PendingIntent refreshIntent = PendingIntent.getService(this, requestCode, reloadIntent, 0);
			playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", refreshIntent);
			PendingIntent pendingIntent = null;
			pendingIntent = PendingIntent.getService(this, RequestCode_Download, playIntent, 0);
			if (pendingIntent != null)
			{
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(source.uri, false, true, pendingIntent);
				}
				else
				{
					Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", source.uri);
					downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(downloadIntent);
				}
				buildEventName();
				getActivityTitleForAnalytics();
			}
			else
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
		}
			break;
		// Download without autoplay, through the bound cache service or else a DOWNLOAD intent
		// with AUTOPLAY false.
		case 12:
			if (playlist == null) break;
			AudioItem source = playlist.getItem(position);
			if (source == null || !source.isDownloadable() || source.type.isLiveStream())
			{
				break;
			}
			if (audioCacheService != null)
			{
				audioCacheService.download(source.uri);
			}
			else
			{
				Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", source.uri);
				downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case 13:
		{
			// Cancelling needs the bound cache service; there is no intent fallback, so nothing
			// happens while it is unbound.
			if (playlist == null || audioCacheService == null) break;
			AudioItem source_cache = playlist.getItem(position);
			if (source_cache == null) break;
			audioCacheService.cancelDownload(source_cache.uri);
		}
		break;
		// Groups 14 and 15 both restart the row through playTrackAt.
		case 14:
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (audioService == null) break;
			if (playlist == null) break;
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			// Pause is sent only when the service is on this list and the position is its current track.
			boolean doIt = sameList && playlist.isCurrentIndex(position);
			if (!doIt) break;
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
			break;
		// Stop follows the same rule as pause: only this list's current track.
		case 17:
			if (audioService == null) break;
			if (playlist == null) break;
			boolean sameList_ = playlist.isSameAs(audioService.getPlaylist());
			boolean doIt_ = sameList_ && playlist.isCurrentIndex(position);
			if (!doIt_) break;
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
			break;
		case 18:
			if (audioService == null) break;
			if (playlist == null) break;
			boolean sameList_reset = playlist.isSameAs(audioService.getPlaylist());
			boolean doIt_reset = sameList_reset && playlist.isCurrentIndex(position);
			boolean changed = false;
			// When the service is on this list and the position is its current track, playback is rewound to 0
			// and the cached size is set to 0. Otherwise only the cached size is reset, and only
			// when the cache service is bound. The rows are redrawn only if one of these ran.
			if (doIt_reset)
			{
				changed = true;
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				audioService.seekTo(0);
				if (audioCacheService != null)
				{
					audioCacheService.setSize(playlist.getUri(position), 0);
				}
			}
			else if (audioCacheService != null)
			{
				changed = true;
				audioCacheService.setSize(playlist.getUri(position), 0);
			}
			if (changed)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			break;
		case 19:
		{
			// Deletes the cached file, through the bound cache service or else a DELETE intent.
			if (playlist == null) break;
			AudioItem deleteSource = playlist.getItem(position);
			if (deleteSource == null) break;
			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(deleteSource.uri);
			}
			else
			{
				Intent deleteIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", deleteSource.uri);
				startService(deleteIntent);
			}
		}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled above reports the item as consumed, even when a guard stopped the
		// action.
		return true;
	}

	/**
	 * Remembers the sound type and row, then checks storage access. If it is missing, a rationale
	 * dialog or the system prompt follows, and onRequestPermissionsResult finishes the job. If it
	 * is granted, setAudioAs runs now for the type that matches requestCode, and the pending pair
	 * is cleared.
	 */
	private void ensureStoragePermission(final int requestCode, int resultCode)
	{
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the sound type (1 to 3), so
							// onRequestPermissionsResult can tell which sound to set.
							ActivityCompat.requestPermissions(Audio570742.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingResultCode = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingResultCode = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingResultCode = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		switch (requestCode)
		{
		case 1:
			setAudioAs(resultCode, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAudioAs(resultCode, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAudioAs(resultCode, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingResultCode = -1;
	}
	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog without either button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Request codes 1 to 3 match the sound types. An empty grantResults array, as from an
	 * interrupted request, or a denial drops the action. The pending pair is cleared on every
	 * path, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingResultCode, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingResultCode = -1;
	}

	/**
	 * Asks first, and on OK opens the system page for changing system settings for this package
	 * with request code 50. onActivityResult checks the result and, if access is now granted, goes
	 * on to the storage step with the saved pair.
	 */
	private void ensureWriteSettingsPermission(final int requestCode, int resultCode)
	{
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingResultCode = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingResultCode = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingResultCode = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, onCancelListener);
		return;
	}
	/**
	 * Before API 23 (M) this access is granted at install, so the check returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	/**
	 * Only code 50 is handled here. Access that is still missing clears the pending pair, and
	 * granted access continues only when both the type and the row were remembered.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingResultCode != -1)
				{
					ensureStoragePermission(pendingRequestCode, pendingResultCode);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingResultCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * On connect, takes the service from the binder, redraws the bar and starts the blink if this
	 * list is paused. A service with no list or an empty one receives this list. A service holding
	 * an equal list has its instance adopted here, so the index and state match, and the adapter
	 * is pointed at it. A different non-empty list in the service is left alone. Pending autoplay
	 * then runs, and the mode icons are synced.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null)
			{
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null) blinkTask.start();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					boolean autoStart = false;
					audioService.setAutoResume(autoStart);
				}
				else
				{
					boolean sameList = playlist.isSameAs(current);
					if (sameList)
					{
						playlist = current;
						audioService.startPosition = 0;
						boolean autoStart = false;
						audioService.setAutoResume(autoStart);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(current);
						}
					}
				}
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistPending = false;
				}
				else if (playlistPending)
				{
					playTrackAt(0);
					playlistPending = false;
				}
			}
			// sync shuffle & repeat UI
			ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);
			RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}
		// Only the flag is cleared; audioService stays set, so calls made later still reach the
		// old instance.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect, the cache service switches to the shared cache file and merges this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio570742_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBinder = null;
		}
	};
	/**
	 * Ignores every broadcast unless the service is on this list. Preparing resets the seek bar
	 * and shows the pause button, and Playing does a full redraw, which schedules progressUpdater
	 * again. Paused shows the play button and starts the blink. Stopped resets the bar and clears
	 * a real title. After any state change the rows are redrawn so that they reflect the new
	 * state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
			if (!isCurrentPlaylistPlaying)
			{
				return;
			}
			if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action))
			{
				String statetext = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant, or valueOf throws
				// IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statetext);
				switch (state)
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) blinkTask.start();
					break;
				case Stopped:
					// onStop nulls the seek bar, so it is looked up again here before it is reset.
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar max is set from getDuration in refreshPlaybackUi, so this
					// position must be in the same unit (milliseconds) for the thumb to line up.
					int seconds = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seconds);
					setCurrentTime(TimeFormatter.format(seconds));
				}
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	};
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	};
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};
	/**
	 * Handles manager replies. After a load, the new list takes the stored modes and is merged
	 * into the service, and the adapter and icons are refreshed. It is then saved back, handed to
	 * the service if the service had no list or an equal one, and the bar is redrawn. NOT_LOADED
	 * starts an expansion. After an expansion the steps are the same but there is no save, since
	 * the expand request asked the manager to save, and the refresh progress ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so the service is compared with the list
				// that was shown before this broadcast.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio570742_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					ShuffleMode shuffleMode_ = getShuffleMode();
					updateShuffleIcon(shuffleMode_);
					RepeatMode repeatMode_ = getRepeatMode();
					updateRepeatIcon(repeatMode_);
					// save any new state back to the file
					savePlaylist();
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTask != null) blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable could be loaded, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio570742_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					ShuffleMode shuffleMode_ = getShuffleMode();
					updateShuffleIcon(shuffleMode_);
					RepeatMode repeatMode_ = getRepeatMode();
					updateRepeatIcon(repeatMode_);
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS must name a PlaylistStatus constant. Only an expansion failure needs the
				// UI changed, to stop the refresh progress.
				String statusString = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	};
	/**
	 * Moves the service onto a new copy of a list without losing its place. If the service's list
	 * is the very instance that was shown, it is replaced outright. If it is an equal list, the
	 * current index is carried over. A different list makes the method return without touching the
	 * service. Example: the service is on an equal old copy whose index 3 no longer holds the
	 * playing item X. X is found at 5 in the new list, so the new list's index becomes 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepareMerge();
				boolean isOldOriginal = oldPlaylist.isSameInstance((Object)playlist);
				if (!isOldOriginal)
				{
					boolean isOldNew = oldPlaylist.isSameAs(newPlaylist);
					if (!isOldNew)
					{
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it still points at the item the service is
					// playing. Otherwise the new list is searched, first by item equality and then
					// by URI.
					if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// try to find current track in new list
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							currentIndex = newPlaylist.indexOf(nowPlaying);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1, or one past the new list's end, leaves the new list's index
					// as it was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes on the service's playback state, so saveListState records the
				// real state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Expands the refresh item's action view while a manager job runs. If the menu has not been
	 * inflated yet, it records the request for onCreateOptionsMenu instead.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Looks the seek bar up again on each call. With the service on this list, it sets the bar's
	 * max to the duration and fills in the position and time labels, refreshing the title only
	 * when it is missing or shows no_track. It also schedules the once-a-second updater while
	 * playing and installs a listener that seeks on user drags. Otherwise the bar is disabled and
	 * reset to the no-track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seconds = audioService.getCurrentPosition();
					// -1 from the service means there is no position yet, so the bar shows 0 and
					// 0:00.
					if (seconds != -1)
					{
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int durationSeconds = audioService.getDuration();
					if (durationSeconds != -1)
					{
						setTotalTime(TimeFormatter.format(durationSeconds));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar_, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service is on this list;
						// progress set from code does not loop back into seekTo.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar_) 
					{
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar_)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Asks the manager to load the saved list file no older than maxAgeMillis. The answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.action.LOAD", null, this, Audio570742_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570742_playlist.json");
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * The intent carries only the file name, so the list to write is handed to the manager through
	 * setCurrentPlaylist before the SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.action.SAVE", null, this, Audio570742_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570742_playlist.json");
		Audio570742_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this list.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPauseButton = playing && isCurrentPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Shuffle is drawn in the full text colour when on, and in the inactive colour otherwise.
	 */
	private void updateShuffleIcon(ShuffleMode modeValue)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (modeValue)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one icon. OFF is drawn in the inactive colour, while ONE_TRACK and
	 * ALL_TRACKS use the text colour with SRC_IN.
	 */
	private void updateRepeatIcon(RepeatMode modeValue)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (modeValue)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing new toasts.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}
	/**
	 * statusText is stored before the view lookup, so the text survives even while the bar's title
	 * view is missing.
	 */
	private void setTrackTitle(String titleString)
	{
		statusText = titleString;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleString);
		}
	}
	/**
	 * Each run flips the time label between visible and invisible. It is started for a paused
	 * track and stopped by stopBlink.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private void stopBlink()
	{
		// Blinking stops only after the time label has been found, and the label is left
		// visible.
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	// progress updater - polls the service once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) return;
			if (seekBar == null) return;
			int seconds = audioService.getCurrentPosition();
			if (seconds != -1)
			{
				seekBar.setProgress(seconds);
				setCurrentTime(TimeFormatter.format(seconds));
			}
			else
			{
				seekBar.setProgress(seconds);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	/**
	 * Called from the metadata loader's callback; the UI work is posted to the handler so that it
	 * runs on the main thread. It drops the progress dialog and builds the title. Example: a
	 * stream titled "Radio" whose song is "Song A" gives "Radio", two line separators, then "Song
	 * A". Then a five-line status block is built, artist, album and year are cleared, and the info
	 * dialog is shown.
	 */
	private void loadTrackInfo(final AudioItem source, final TrackMetadata info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String spacer = System.getProperty("line.separator");
					// TrackMetadata.empty() is compared by reference. A callback that received null
					// was given empty() instead and takes the title-only path.
					if (info != null && info != TrackMetadata.empty())
					{
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = source.title + spacer + spacer + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = source.title;
						}
						// Lines, in order: online or offline, current and unique listeners, peak
						// listeners, max listeners and bitrate, each followed by a line separator
						// except the last.
						String shoutcastMetadata = "";
						shoutcastMetadata += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastMetadata += spacer;
						shoutcastMetadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastMetadata += spacer;
						shoutcastMetadata += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastMetadata += spacer;
						shoutcastMetadata += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastMetadata += spacer;
						shoutcastMetadata += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcastMetadata;
					}
					else
					{
						trackInfoTitle = source.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = source.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfoUrl(source.uri);
				}
			});
		}
	}
	/**
	 * False for a null URL or for the URL in lastBadHtml; true for any other URL.
	 */
	private boolean isNewTrackInfoUrl(String url)
	{
		if (url == null) return false;
		if (!url.equals(lastBadHtml))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * These are managed dialogs, which the activity creates again after recreation. Id 2 is the
	 * info dialog: its inflated view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Id 3 is an indeterminate
	 * progress dialog whose cancel aborts the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialogInterface, int which)
				{
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			};
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * For id 2, fills the info dialog from the trackInfo fields. Each section's heading, rule and
	 * text show only when the text is not empty, and a posted scrollTo restores the offset once
	 * the dialog is laid out. For id 3, starts the fetch for pendingItem each time the progress
	 * dialog is prepared, including after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						String noTitleString = getString(R.string.track_has_no_title);
						titleTextView.setText(noTitleString);
					}
				}
				// artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			case 3:
			AudioItem source = pendingItem;
			if (source != null)
			{
				// Live streams go to the metadata loader, unless the URL is marked bad, in which
				// case a title-only dialog opens at once. Other tracks read their tags from an
				// asset or from the URI.
				boolean shoutcast = source.type.isLiveStream();
				if (shoutcast)
				{
					boolean newURl = isNewTrackInfoUrl(source.uri);
					if (newURl)
					{
						pendingItem = source;
						final AudioItem source_ = source;
						MetadataLoader.LoadCallback callback = new MetadataLoader.LoadCallback()
						{
							@Override
							public void onLoaded(TrackMetadata audioInfo)
							{
								// A null result is replaced with TrackMetadata.empty() before it
								// reaches loadTrackInfo.
								if (audioInfo == null) audioInfo = TrackMetadata.empty();
								loadTrackInfo(source_, audioInfo);
							}
							@Override
							public void onError(String url, int code)
							{
								// A url without a usable status page is not fetched again.
								if (code == -1 || code == -3) lastBadHtml = url;
							}
						};
						MetadataLoader task = new MetadataLoader(callback);
						pendingTask = task;
						task.execute(source.uri);
					}
					else
					{
						loadTrackInfo(source, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = source;
					// audio callback
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										trackInfoTitle = source.title;
										if (source.description != null && source.description.length() > 0)
										{
											trackInfoTitle += System.getProperty("line.separator") + source.description;
										}
										// Unreadable tags leave artist, album and year empty.
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = info != null ? info.description : "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										if (info == null)
										{
											Toast.makeText(Audio570742.this, R.string.error_unable_to_read_audio_metadata, Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}
					};
					if (source.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							String localUri = source.uri;
							// Asset paths are relative to the list's folder. Example: "track.mp3"
							// in the default folder becomes "Audio570742/playlist_19/track.mp3".
							String folder = playlist != null ? playlist.folder : "Audio570742/playlist_19";
							if (folder != null && !"".equals(folder))
							{
								localUri = folder + "/" + localUri;
							}
							AssetFileDescriptor assetInfo = getAssets().openFd(localUri);
							task.execute(assetInfo);
						}
						catch (IOException e)
						{
							// A missing or unreadable asset clears the fetch state and shows an
							// error naming the URI.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										String message = getString(R.string.error_unable_to_open_local_file, source.uri);
										new AlertDialog.Builder(Audio570742.this).setMessage(message).create().show();
									}
								});
							}
						}
					}
					else
					{
						ArtworkLoadTask task = new ArtworkLoadTask(callback);
						pendingTask = task;
						task.execute(source.uri);
					}
				}
			}
			else
			{
				if (handler != null) handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
					}
				});
			}
			break;
		}
	}
	/**
	 * A missing TelephonyManager counts as capable, and PHONE_TYPE_NONE means the device has no
	 * telephony radio.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null)
		{
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * index is a playlist position. External storage must be mounted, the item must exist and must
	 * not be a live stream, and a ringtone also needs telephony. Each failure shows a toast. When
	 * all checks pass, SetRingtoneService receives the item, the list folder and the
	 * RingtoneManager type.
	 */
	private void setAudioAs(int index, int type)
	{
		boolean mounted = isExternalStorageMounted();
		if (!mounted)
		{
			String typeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String typeName = getSoundTypeName(type);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	/**
	 * Builds "title (artist, album, year) uri", leaving out empty parts, and wraps the result in
	 * listening_to. Example: title "Song", artist "A", no album, year "1999", uri "song.mp3" gives
	 * "Song (A, 1999) song.mp3". With no title only the URI is used, and with neither the wrapper
	 * gets an empty string.
	 */
	private String buildNowPlayingText(AudioItem source)
	{
		String nowPlaying_text = "";
		if (source != null)
		{
			String nowPlaying_title = source.title;
			if (nowPlaying_title != null && nowPlaying_title.length() > 0)
			{
				String nowPlaying_artist = source.artist;
				String nowPlaying_album = source.album;
				String nowPlaying_year = source.year;
				boolean haveArtist = nowPlaying_artist != null && nowPlaying_artist.length() > 0;
				boolean haveAlbum = nowPlaying_album != null && nowPlaying_album.length() > 0;
				boolean haveYear = nowPlaying_year != null && nowPlaying_year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlaying_text = nowPlaying_title + " (";
					if (haveArtist)
					{
						nowPlaying_text += nowPlaying_artist;
						if (haveAlbum)
						{
							nowPlaying_text += ", " + nowPlaying_album;
						}
						if (haveYear)
						{
							nowPlaying_text += ", " + nowPlaying_year;
						}
					}
					else if (haveAlbum)
					{
						nowPlaying_text += nowPlaying_album;
						if (haveYear)
						{
							nowPlaying_text += ", " + nowPlaying_year;
						}
					}
					else if (haveYear)
					{
						nowPlaying_text += nowPlaying_year;
					}
					nowPlaying_text += ")";
				}
				else
				{
					nowPlaying_text = nowPlaying_title;
				}
				if (source.hasUri())
				{
					if (nowPlaying_text.length() > 0)
					{
						nowPlaying_text += " ";
					}
					nowPlaying_text += source.uri;
				}
			}
			else
			{
				String nowPlaying_address = source.uri;
				if (nowPlaying_address != null && nowPlaying_address.length() > 0)
				{
					nowPlaying_text = source.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying_text);
	}
	/**
	 * Play hands the service this list and its current index, or 0 if there is no list. Prev and
	 * next act through the service only when it is on this list; otherwise they just move the
	 * local index and redraw the rows without starting playback. Shuffle toggles its mode, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
			startService(playIntent);
			buildEventName();
			getActivityTitleForAnalytics();
		}
		else if (viewId == R.id.pause)
		{
			if (audioService == null) return;
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
		else if (viewId == R.id.stop)
		{
			if (audioService == null) return;
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		else if (viewId == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{			
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			ShuffleMode modeValue = getShuffleMode();
			if (modeValue == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	/**
	 * Reconciles cache entries with the network and with playback off the main thread, and returns
	 * whether any entry changed. onPostExecute redraws the rows only if something changed and the
	 * task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, int[], Object>
	{
		Audio570742 activity;

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object resultValue)
		{
			boolean changed = (Boolean)resultValue;
			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean allowCache = NetworkState.isWifi();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlaying = null;
					if (playing)
					{
						nowPlaying = activity.audioService.getCurrentItem();
					}
					else
					{
						nowPlaying = AudioItem.empty();
					}
					// For each tracked item: a pinned entry is unpinned unless Wi-Fi is on and its
					// file exists. A DOWNLOADED entry is pinned under the same test, or else reset
					// to NONE. A QUEUED, downloadable, non-live entry is downloaded when downloads
					// are allowed. A PLAYING or STREAMING entry that is not this list's current
					// track becomes STOPPED.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem source = activity.playlist.getItem(index);
						if (source == null) continue;
						String key = source.uri;
						boolean sameNowPlaying = source.isSameAs(nowPlaying);
						if (activity.audioCacheService.isTracked(key))
						{
							CacheItem item = activity.audioCacheService.getItem(key);
							if (item.pinned)
							{
								boolean keepCache = false;
								if (allowCache)
								{
									if (isCacheFileAvailable(activity, item.fileName))
									{
										keepCache = true;
									}
								}
								if (!keepCache)
								{
									activity.audioCacheService.setPinned(key, false);
									changed = true;
								}
							}
							else if (item.state == CacheState.DOWNLOADED)
							{
								boolean keepCache = false;
								if (allowCache)
								{
									if (isCacheFileAvailable(activity, item.fileName))
									{
										keepCache = true;
									}
								}
								if (keepCache)
								{
									activity.audioCacheService.setPinned(key, true);
								}
								else
								{
									activity.audioCacheService.setStatus(key, CacheState.NONE);
								}
								changed = true;
							}
							CacheState state = item.state;
							if (allowDownload && state == CacheState.QUEUED)
							{
								if (source.isDownloadable())
								{
									if (!source.type.isLiveStream())
									{
										activity.audioCacheService.download(source.uri);
									}
								}
							}
							else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
							{
								if (!playing || !sameNowPlaying)
								{
									activity.audioCacheService.setStatus(key, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Only the service's current track on this list gets a live status:
						// STREAMING or PLAYING while playing, or PAUSED.
						if (!playing || !sameNowPlaying) continue;
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setStatus(key, CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setStatus(key, CacheState.PLAYING);
							}
							changed = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(key, CacheState.PAUSED);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service, only the pin and downloaded checks run; playback statuses
					// are left as they are.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem source = activity.playlist.getItem(index);
						if (source == null) continue;
						String key = source.uri;
						if (activity.audioCacheService.isTracked(key))
						{
							CacheItem item = activity.audioCacheService.getItem(key);
							if (item.pinned)
							{
								boolean keepCache = false;
								if (allowCache)
								{
									if (isCacheFileAvailable(activity, item.fileName))
									{
										keepCache = true;
									}
								}
								if (!keepCache)
								{
									activity.audioCacheService.setPinned(key, false);
									changed = true;
								}
							}
							else if (item.state == CacheState.DOWNLOADED)
							{
								boolean keepCache = false;
								if (allowCache)
								{
									if (isCacheFileAvailable(activity, item.fileName))
									{
										keepCache = true;
									}
								}
								if (keepCache)
								{
									activity.audioCacheService.setPinned(key, true);
								}
								else
								{
									activity.audioCacheService.setStatus(key, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
	};
	/**
	 * Needs a bound cache service and a non-empty file name. The path comes from the cache
	 * service, and only the file's existence is checked.
	 */
	static boolean isCacheFileAvailable(Audio570742 activity, String fileName)
	{
		if (activity.audioCacheService != null && fileName != null && fileName.length() > 0)
		{
			String path = activity.audioCacheService.getPath(fileName);
			File file = new File(path);
			if (file.exists())
			{
				return true;
			}
		}
		return false;
	}
}
