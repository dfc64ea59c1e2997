/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the play/pause buttons, seek bar, time labels and title in step
 * with that service through local broadcasts. When the track arrays count as expandable, the
 * playlist is not built on the spot. It is loaded, expanded and saved by a separate playlist
 * manager service, which passes the built Playlist back through a static slot and a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat modes persist in shared
 * preferences. A context menu per track opens a track-info dialog fed by background loaders,
 * shares the track, or sets it as a system sound after a settings-permission and
 * storage-permission flow. Most playback UI updates check o(), so they only apply while the
 * service plays a playlist matching this screen's.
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
 * The activity passes itself three times into PlaylistAdapter: once as the Context, once as the
 * item-click listener and once as the context-menu listener. Taps on rows and long-press menus
 * therefore come back to onItemClick and onCreateItemContextMenu here. The control buttons also
 * use this class as their View.OnClickListener.
 */
public class Audio570550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/** This screen's values; the audio screens built on it return their own. */
	protected int getTrackFilesRes() { return R.array.Audio570550_track_files; }
	protected int getTrackTitlesRes() { return R.array.Audio570550_track_titles; }
	protected int getTrackDescriptionsRes() { return R.array.Audio570550_track_descriptions; }
	protected int getTrackTypesRes() { return R.array.Audio570550_track_types; }
	protected int getActivityTitleRes() { return R.string.Audio570550_activity_title; }
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570550; }
	/**
	 * The folder string is used in both playlist builds and as the prefix of asset paths when
	 * track info is read from an asset, so changing it moves where assets are looked up.
	 */
	protected String getPlaylistFolder() { return "Audio570550/playlist_8"; }
	protected String getPlaylistFileName() { return "Audio570550_playlist.json"; }
	/**
	 * The name comes from the runtime class, so a subclass named, for example, Foo gets
	 * "Foo_cache.dat". When the cache service connects, this file is merged into the shared
	 * "audio_cache.dat" and deleted.
	 */
	protected String getCacheFileName() { return getClass().getSimpleName() + "_cache.dat"; }
	protected Class<?> getPlaylistManagerClass() { return Audio570550_PlaylistManager.class; }
	/**
	 * Every action and broadcast name exchanged with the manager is this prefix plus a suffix such
	 * as "action.LOAD" or "broadcast.PLAYLIST_LOADED". Screens with different managers therefore
	 * never see each other's broadcasts.
	 */
	protected String getManagerActionPrefix() { return Audio570550_PlaylistManager.getActionPrefix(); }
	protected boolean isPlaylistLoading() { return Audio570550_PlaylistManager.isLoading(this); }
	protected boolean isPlaylistExpanding() { return Audio570550_PlaylistManager.isExpanding(this); }
	protected boolean isPlaylistSaving() { return Audio570550_PlaylistManager.isSaving(this); }
	protected PlaylistStatus readPlaylistStatus() { return Audio570550_PlaylistManager.readStatus(this); }
	protected void setManagerPlaylist(Playlist playlist) { Audio570550_PlaylistManager.setCurrentPlaylist(playlist); }
	protected Playlist getManagerPlaylist() { return Audio570550_PlaylistManager.getCurrentPlaylist(); }
	protected Intent createLoadIntent(String filename) { return Audio570550_PlaylistManager.createLoadIntent(this, filename); }
	
	private static boolean enabled = true;
	/**
	 * The static checker is shared by every instance of this class. isParentReachable asks it
	 * about the "material" parent.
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{ 
		return getString(getActivityTitleRes()); 
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main); 
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected void onUserLeaveHint() {}
	
	/**
	 * -1 means "not yet set". onCreate fills it from AudioUtils.getAccentColor, and the share
	 * actions later pass it to AudioUtils.getAppLabel to build fallback share text.
	 */
	int stationId = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the pending sound type: 1 for ringtone, 2 for notification, 3 for alarm. It doubles as
	 * the permission request code. -1 means no request is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position of the track waiting for a permission result. It is paired with
	 * permissionRequestCode and reset to -1 together with it.
	 */
	private int permissionRequestExtra = -1;
	/**
	 * True when the playlist must come from the manager service (load or expand) instead of being
	 * built directly from the resource arrays. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the whole playlist from track 0 once the service and playlist are both
	 * ready. It is cleared after use so a reconnect does not start playback again.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the "AutoPlayTrack" intent extra. -1 means none. It takes precedence over
	 * pendingAutoPlay and is reset to -1 once consumed.
	 */
	private int autoPlayTrackIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu then starts the animation once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It follows playlistExpandable, since only
	 * manager-built playlists can be refreshed.
	 */
	private boolean needRefreshAction;
	private boolean blinkVisible = false;
	private int displayRotation = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Starting tint only. applyToolbarColors replaces both colours during onCreate, and again
	 * whenever a toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private Toast toast = null;
	/**
	 * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean configChanging;
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" so the title survives recreation.
	 */
	private String statusText;
	private ServiceHandle serviceHandle;
	/**
	 * serviceBound is true between onServiceConnected and unbind. serviceBinding is set just
	 * before bindService. Together they stop onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The ringtone, notification and alarm flags start false, and the share flag starts true. The
	 * context menu offers an entry, and onContextItemSelected acts on it, only while its flag is
	 * true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareOption = true;
	/**
	 * Vertical scroll of the track-info dialog. It is saved while the dialog shows and reapplied
	 * by posting scrollTo after the description is filled in.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is saved as a Parcelable under
	 * "GettingTrackInfo", so a recreated activity knows a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * The running track-info task. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared by resetTrackInfoView once results arrive.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * URL whose status request last failed with code -1 or -3. It is volatile because the load
	 * callback may write it from another thread. isNewUrl compares against it to skip refetching.
	 */
	volatile String lastBadHtml;
	/**
	 * Created while the activity is constructed on the main thread. showTrackInfo and the dialog
	 * code post UI work through it, so callbacks from loader threads end up on the main thread.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Connection to AudioService. On connect it takes the service from the LocalBinder, syncs
	 * playlists, and carries out any pending autoplay. The null checks below cover a service
	 * reference that yields nothing.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder)
		{
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;
		
			// Refreshes the controls first, so the seek bar, buttons and title show the service's
			// state even when the playlist branch below does not run.
			updatePlaybackUi();
		
			if (audioService != null)
			{
				// Blinking the elapsed-time label only applies when the service is paused on this
				// screen's playlist, as checked by o().
				if (o())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service has no tracks, it takes this screen's playlist and will start at
				// position 0 without auto-resume. If the service already holds a matching
				// playlist, the screen adopts the service's instance instead, so the list's
				// current index and state match what is playing. A different, non-empty playlist
				// in the service is left alone.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(audioServicePlaylist))
				{
					playlist = audioServicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
						playlistAdapter.setPlaylist(audioServicePlaylist);
					}
				}
				
				// A specific track index wins over whole-playlist autoplay. Both requests are
				// cleared after the call so a later reconnect does not replay.
				if (autoPlayTrackIndex >= 0)
				{
					// Playing a specific track
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					// Playing the entire playlist, starting with the first track
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		
			updateShuffleAndRepeatIcons();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// The framework calls this only when the service is lost unexpectedly. A normal unbind
			// in onStop clears serviceBound itself.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService. Once connected, the service first switches to the shared
	 * "audio_cache.dat" record file and then merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound = true;
		
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(getCacheFileName());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// Losing the cache service also drops serviceHandle, so nothing keeps using a handle
			// tied to that connection.
			serviceHandle = null;
		}
	};
	
	/**
	 * Each tick flips the elapsed-time label between visible and invisible. blinkTimer.start()
	 * runs it while paused, and startBlink stops it and forces the label visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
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
	
	/**
	 * Polls the service once a second and reschedules itself on the seek bar only while the
	 * service reports playing, so the loop ends by itself when playback stops. It returns silently
	 * once onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			
			if (seekBar == null)
			{
				return;
			}
			
			// -1 is the service's "position unknown" value. In that case the label falls back to
			// "0:00" instead of formatting -1.
			int position = audioService.getCurrentPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			
			if (audioService.isPlaying())
			{
				// Queue the next update
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Builds the screen in a fixed order. It inflates the controls, wires up the buttons and list,
	 * restores saved state, reads the autoplay extra, and only then loads or builds the playlist,
	 * because refreshAdapter needs recyclerView and layoutManager to exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(getActivityTitleRes());
		
		// The controls come from a ViewStub. setInflatedId(View.NO_ID) lets the inflated root keep
		// the id from its own layout, and a failed inflate hides the stub.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility. The other buttons only need their click listener.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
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
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1)
		{
			stationId = AudioUtils.getAccentColor(this);
		}
		
		// Read parameters from the bundle (if we're restoring previous state)
		boolean getTrackInfo = false;
		// These keys mirror the ones written in onSaveInstanceState. Renaming one on either side
		// silently loses that value after rotation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// Are we in the middle of getting track info?
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info fetch was running. getTrackInfo then forces
			// the playlist reload below to use a max age of 0.
			if (pendingItem != null)
			{
				getTrackInfo = true;
			}
			else
			{
				getTrackInfo = false;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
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
			getTrackInfo = false;
		}
		
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, not after recreation, so rotating the
		// screen does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		// If the manager is already loading (for example, a load started before recreation), no
		// second load is started. Only a fresh start recomputes expandability. The refresh
		// animation restarts if an expand is still running.
		if (isPlaylistLoading())
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, getTrackTypesRes(), getTrackFilesRes());
				needRefreshAction = playlistExpandable;
			}
			
			if (isPlaylistExpanding())
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// With no load in progress, an expandable playlist is requested from the manager. Max
			// age is 0 while track info is shown or pending; otherwise it is one day: 24 × 60 × 60
			// × 1000 = 86400000 ms.
			playlistExpandable = Playlist.isExpandable(this, getTrackTypesRes(), getTrackFilesRes());
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long loadMaxAgeMillisecs;
				if (showingTrackInfo || getTrackInfo)
				{
					loadMaxAgeMillisecs = 0L;
				}
				else
				{
					// One day
					loadMaxAgeMillisecs = 86400000L;
				}
				
				loadPlaylist(loadMaxAgeMillisecs);
			}
			else
			{
				// A non-expandable playlist is built straight from the resource arrays. Its folder
				// and id must match those in expandPlaylist so both builds refer to the same
				// playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = getPlaylistFolder();

				Playlist.PlaylistExpander tracks = expander.addTracks(this, getTrackFilesRes(), getTrackTitlesRes(), getTrackDescriptionsRes(), getTrackTypesRes());
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				// The non-expandable playlist is built synchronously here, so refreshAdapter can
				// show it at once without waiting for a manager broadcast.
				playlist = tracks.build();
				
				refreshAdapter();
			}
		}

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColors to take the text colour from the toolbar theme. The swatch
		// callback later calls it again with a concrete colour.
		applyToolbarColors(-1);
	}
	
	/**
	 * A backgroundColor of -1 means no swatch colour, so the controls keep their background. The
	 * title colour is reapplied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(titleTextColor);
	}
	
	/**
	 * Last toolbar background colour from a swatch, also applied to the music controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Sets activeColor from the given colour, or from the toolbar theme's primary text colour when
	 * -1 is passed. inactiveColor is then derived from it. Shuffle and repeat start with the
	 * inactive tint and everything else with the active one; updateShuffleIcon and
	 * updateRepeatIcon later retint by mode.
	 */
	private void applyToolbarColors(int titleTextColor)
	{
		if (titleTextColor == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = titleTextColor;
		}
		
		// Without a toolbar theme, inactiveColor stays equal to activeColor, so the shuffle and
		// repeat icons look the same whether on or off.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
		{
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView statusView = (TextView)findViewById(R.id.track_title);
		if (statusView != null)
		{
			statusView.setTextColor(activeColor);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}
		
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null)
		{
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null)
		{
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Returns "audio_event": the type "Audio" lowercased, plus "_event".
	 */
	private static String getEventName()
	{
		String type = "Audio".toLowerCase();
		return type + "_event";
	}

	/**
	 * The player type is reread on every start. Binding and the three local receivers are set up
	 * here and undone in onStop, so each one is registered at most once per start/stop cycle.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// Bind to AudioService
		if ((!serviceBound) && (!serviceBinding))
		{
			// The START intent carries player type 0. BIND_AUTO_CREATE creates the service if it
			// isn't running. The flag stays set until onStop clears it together with serviceBound.
			serviceBinding = true;
			Intent playerIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers go through LocalBroadcastManager, so they only hear broadcasts sent inside
		// this app process. A null field means not yet registered, and onStop unregisters and
		// nulls each one.
		if (audioServiceReceiver == null)
		{
			// Set up a broadcast receiver to get notified of status changes
			IntentFilter filter1 = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
			filter1.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter1.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
			filter1.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
			filter1.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter1);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			// Register for notifications from the SetRingtoneService
			IntentFilter updateFilter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
			updateFilter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, updateFilter);
			}
		}
		
		// The manager filter is built from the manager's prefix, and PlaylistManagerReceiver
		// compares actions using the same prefix.
		if (playlistManagerReceiver == null)
		{
			// Register for updates from the PlaylistManager
			IntentFilter managerFilter = new IntentFilter(getManagerActionPrefix() + "broadcast.PLAYLIST_LOADED");
			managerFilter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_SAVED");
			managerFilter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction(getManagerActionPrefix() + "broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}
		
		// Runs before the service connection arrives, so the controls first show the "no track"
		// state until onServiceConnected updates them.
		updatePlaybackUi();
	}
	
	/**
	 * When returning from the stopped state, an expandable playlist is refreshed based on the
	 * manager's last status. EXPANDED runs a new expand; SAVED reloads with a one-day max age. Any
	 * other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.refresh();
			
			PlaylistStatus status = readPlaylistStatus();
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
	
	/**
	 * Saves the first fully visible row and the current track each time the screen leaves the
	 * foreground, so restoreListScroll can return to the same row.
	 */
	@Override
	public void onPause()
	{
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
	 * On stop, an expandable playlist is saved unless a save is already running. The task, binding
	 * and receivers are then released.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!isPlaylistSaving())
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// serviceBinding is cleared together with serviceBound, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulling seekBar also ends the progressUpdater loop at its null check. Nulling titleView
		// makes setTrackTitle look the view up again.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Cancels any running track-info task and drops the item and service references before the
	 * framework tears the activity down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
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
	 * Writes the state onCreate reads back. The dialog's scroll position is taken from its scroll
	 * view only while track info is showing; otherwise no value is written and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A skeleton with folder,
	 * modes and id but no tracks is placed in the manager's static slot, and the array resource
	 * ids go in the intent. The result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(getManagerActionPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = getPlaylistFolder();
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The skeleton must be placed before startService, because the manager reads it from this
		// static slot instead of from the intent.
		setManagerPlaylist(expander.build());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", getTrackFilesRes());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesRes());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsRes());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesRes());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		// Asks the manager to write the expanded playlist to the playlist file once expanding
		// finishes, so a later LOAD can use it.
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll. Autoplay is carried out only when both the playlist and the service are
	 * available, and only if the service is stopped, or paused on a different playlist. This way a
	 * track already running from this playlist is not restarted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, getRowLayoutRes());
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		
		// autoPlayTrackIndex is cleared even when playback is skipped. With neither request
		// pending, the method returns early and leaves the flags as they are.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				
				autoPlayTrackIndex = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * Negative indexes, such as RecyclerView's no-position value -1, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the playlist's current index, then plays only if the adapter returns an item at that
	 * index and the service is connected. Otherwise only the index changes. The service receives
	 * this playlist and a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter)adapter : null);
		AudioItem item = (playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);
				startService(playIntent);
				
				// The title view is looked up again on the next setTrackTitle. If the service is
				// not bound, the play intent is reused as the bind intent, so updates start
				// arriving.
				titleView = null;
				
				// Make sure the service is bound, so we can get updates from it
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * One fixed file name is used, so every instance of this class shares the stored repeat and
	 * shuffle choices.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores it by enum name
	 * under "REPEAT_MODE". commit() writes synchronously. The menu passes a null message, so no
	 * toast appears; the repeat button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shuffles this screen's playlist and, unless it is the same object, the service's playlist
	 * too, so a shared instance is not shuffled twice. Switching back to SEQUENTIAL only changes
	 * the mode field here. The mode is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle the current list
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ? !audioServicePlaylist.isSameInstance(playlist) : true)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * The stored mode wins. Because the stored value defaults to OFF, the playlist, service and
	 * OFF fallbacks below only apply when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getStoredShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Reads the enum by name, defaulting to OFF. valueOf throws IllegalArgumentException if the
	 * stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getStoredRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		
		return mode;
	}
	
	private Playlist.ShuffleMode getStoredShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		
		return mode;
	}
	
	/**
	 * Activity.getPreferences uses a file private to this activity class. A missing "listIndex"
	 * scrolls to row 0.
	 */
	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible; it is stored as 0 so restoreListScroll always gets
			// a valid row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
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
	 * Inflates the menu. The share item is pinned to the action bar, or removed when sharing is
	 * hidden. The refresh item is kept only while needRefreshAction is true; it is remembered for
	 * the animation, and a deferred animation is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareOption)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					// Set the correct icon
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Runs each time the menu opens and ticks the submenu entries that match the current shuffle
	 * and repeat modes. A repeat mode outside the three listed falls back to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				int menuId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					menuId = R.id.shuffle_mode_off;
				}
				else
				{
					menuId = R.id.shuffle_mode_on;
				}
				
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int menuId;
				switch (getRepeatMode())
				{
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Repeat items need a playlist before they count as handled. The shuffle items leave handled
	 * false, so the superclass also sees them. For share, the text comes from the service's
	 * now-playing text and track URI when it has a track, and otherwise from the playlist's
	 * current item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
	
				handled = true;
				break;
			case R.id.share:
				String shareText;
				if (audioService != null && audioService.hasTrack())
				{
					// Status
					String statusText = audioService.getNowPlayingText();
					// The service's "no track" placeholder is not shared. If it is the only text,
					// the URI alone is used, or the app-label text below.
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, statusText);
					}
					else
					{
						shareText = "";
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						
						shareText += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = buildShareText(playlist.getCurrentItem());
					}
					else
					{
						shareText = "";
					}
				}
				
				// Example: with nothing playing and no current item, the text becomes the
				// "listening to" string filled with the app label for stationId.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, stationId));
				}
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
		}
		// The superclass is only asked when the item was not handled here
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when both the service and this screen's playlist exist and the playlist isSameAs
	 * the service's. Play-state UI, the seek listener and AudioServiceReceiver all depend on it.
	 */
	private boolean o()
	{
		if (audioService == null || playlist == null)
		{
			return false;
		}
		
		Playlist audioServicePlaylist = audioService.getPlaylist();
		return playlist.isSameAs(audioServicePlaylist);
	}

	/**
	 * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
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

				// A ringtone entry also needs phone capability. Notification and alarm entries
				// only depend on their flags.
				if (canSetRingtone && isPhoneCapable())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (canSetNotificationSound)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (canSetAlarmSound)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (canShare)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Dispatches on group id, using the item id as the playlist position. -1 and unknown groups go
	 * to the superclass. Sound groups 1–3 first check the write-settings permission, and if it is
	 * missing they send the user to the system screen before continuing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId())
		{
			case 1:
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsAndSet(1, position);
					}
				}
				
				break;
				
			case 2:
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsAndSet(2, position);
					}
				}
				
				break;
				
			case 3:
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsAndSet(3, position);
					}
				}
				
				break;
				
			case 4:
				if (canShare)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							String shareText = buildShareText(item2);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AudioUtils.getAppLabel(this, stationId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				
				break;
				
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				
				break;
				
			// Builds a PendingIntent that plays this position, and hands it to the cache download
			// so playback starts when the file is ready. A PendingIntent for the manager's load
			// intent travels along as an extra. The download runs through the bound cache service
			// when available, and through a DOWNLOAD service intent otherwise.
			case 11: // Play track
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own RequestCodes.next() code, so the play
						// and load PendingIntents are not matched to, and overwritten by, an
						// earlier one with equal intents.
						int requestServicePlayTrack = RequestCodes.next();
						
						Playlist playlist = this.playlist;
						String trackTitle = selectedItem.title;
						Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", playlist.id);
						}
						
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX", getManagerActionPrefix());
						
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", trackTitle);
						}

						Intent loadIntent = createLoadIntent(getPlaylistFileName());
						playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestServicePlayTrack, playIntent, 0);
						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								// Download the track; the pending intent plays it when done
								audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent cacheServiceIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
								cacheServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheServiceIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				
				break;
			case 12: // Download track
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(selectedItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				
				break;
			case 13: // Stop downloading
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				
				break;
			case 14:
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			// Pause (16) and stop (17) act only when the chosen row is the current track of a
			// playlist shared with the service. Otherwise the service is left untouched.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean success = false;
					if (playlist.isSameAs(audioService.getPlaylist()))
					{
						// The current playlist is the same as the audio service's playlist
						success = playlist.isCurrentIndex(position);
					}
					
					if (success)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean success = false;
					if (playlist.isSameAs(audioService.getPlaylist()))
					{
						// The current playlist is the same as the audio service's playlist
						success = playlist.isCurrentIndex(position);
					}
					
					if (success)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				
				break;
			// Restart: the current shared track seeks to 0 and has its cached size reset. For any
			// other row, only the cached size is reset, and only when the cache service is
			// connected. The list redraws when either path ran.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean success = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getUri(position), 0);
						}
						
						success = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setSize(playlist.getUri(position), 0);
						success = true;
					}
					
					if (success)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			// Deletes the cached file through the bound cache service, or by sending a DELETE
			// intent when it is not connected.
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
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
	 * Records the pending type and position first, because the permission callback only gets the
	 * request code. Without storage permission it either explains via a dialog or asks directly,
	 * using the sound type as the request code. With permission granted it maps 1/2/3 to
	 * RingtoneManager types and clears the pending state.
	 */
	private void setSoundWithPermission(int soundType, int itemPosition)
	{
		permissionRequestCode = soundType;
		permissionRequestExtra = itemPosition;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio570550.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
								
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestExtra = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestExtra = -1;
					}
				});
			}
			else
			{
				// No explanation needed, simply request the permission
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (soundType)
			{
				case 1:
					setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			permissionRequestCode = -1;
			permissionRequestExtra = -1;
		}
	}
	
	/**
	 * Both buttons share one click listener, which switches on which. Cancelling the dialog goes
	 * to cancelListener, so all three exits can clear the pending request.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * The request code is the sound type (1, 2 or 3), and the position comes from
	 * permissionRequestExtra. An empty grantResults array means the request was cancelled. Pending
	 * state is cleared after every result, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int type, String permissions[], int[] grantResults)
	{
		switch (type)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(type, permissions, grantResults);
			}
		}
		
		permissionRequestCode = -1;
		permissionRequestExtra = -1;
	}
	
	/**
	 * Asks for the system write-settings permission by opening ACTION_MANAGE_WRITE_SETTINGS for
	 * this package with request code 50. onActivityResult resumes the sound change. Cancel and
	 * negative paths clear the pending state.
	 */
	private void requestWriteSettingsAndSet(final int type, final int itemPosition)
	{
		permissionRequestCode = type;
		permissionRequestExtra = itemPosition;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
						startActivityForResult(intent, 50);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionRequestExtra = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestExtra = -1;
			}
		});
	}
	
	/**
	 * Settings.System.canWrite exists from API 23 (M). Earlier versions have no such runtime
	 * check, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		
		return canWrite;
	}
	
	/**
	 * Clears the loader and pending item at once, then does the UI work on the main thread through
	 * the handler. When the metadata carries a song title, the title becomes item title + two line
	 * breaks + song title. Missing trackInfo leaves artist, album and year empty. The track-info
	 * dialog then opens.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo trackInfo)
	{
		resetTrackInfoView();
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						int statusId;
						if (metadata.online != 0)
						{
							statusId = R.string.metadata_status_online;
						}
						else
						{
							statusId = R.string.metadata_status_offline;
						}
						
						// The status block is five lines joined with the platform line separator:
						// online or offline, current and unique listeners, peak, maximum, and
						// bitrate.
						trackInfoShoutcast = getString(statusId) + newline
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
					trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
					trackInfoYear = trackInfo != null ? trackInfo.year : "";
					trackInfoDescription = item.description;
					
					refreshTrackInfoFields();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
	
					isNewUrl(item.uri);
				}
			});
		}
	}
	
	void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		showTrackInfo(item, metadata, null);
	}
	
	void resetTrackInfoView()
	{
		trackInfoLoader = null;
		pendingItem = null;
	}
	
	/**
	 * New track info always opens scrolled to the top.
	 */
	void refreshTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * The track-info helpers: the live status callback, the file tags callback, the fallback when
	 * an asset can't be opened and the error when there is no pending item.
	 */
	protected MetadataLoader.LoadCallback createLoadCallback(final AudioItem item)
	{
		return new MetadataLoader.LoadCallback()
		{
			// Live-stream status results arrive here, are passed with no file tags, and the status
			// block is built from the metadata.
			@Override
			public void onLoaded(TrackMetadata metadata)
			{
				showTrackInfo(item, metadata, null);
			}
			
			@Override
			public void onError(String url, int code)
			{
				// A status page that is not usable (-1, -3) is not fetched again.
				if (code == -1 || code == -3)
				{
					lastBadHtml = url;
				}
			}
		};
	}
	
	/**
	 * File-tag results arrive here with null metadata, so the dialog shows just the item title
	 * plus any artist, album and year.
	 */
	protected TrackInfoCallback createTrackInfoCallback(final AudioItem item)
	{
		return new TrackInfoCallback()
		{
			@Override
			public void onTrackInfo(TrackInfo trackInfo)
			{
				showTrackInfo(item, null, trackInfo);
			}
		};
	}
	
	/**
	 * Used when an asset can't be opened: it closes the progress dialog and shows the dialog with
	 * only the title and every other field empty.
	 */
	protected Runnable createFallbackRunnable(final AudioItem item)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				
				trackInfoTitle = item.title;
				trackInfoAlbum = "";
				trackInfoArtist = "";
				trackInfoYear = "";
				trackInfoShoutcast = "";
				trackInfoDescription = "";
				
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		};
	}
	
	/**
	 * Used when the progress dialog is prepared with no pending item; it only closes that dialog.
	 */
	protected Runnable createErrorRunnable()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		};
	}
	
	/**
	 * False for a null URL and for the URL that last returned an unusable status, so that URL is
	 * not requested again.
	 */
	private boolean isNewUrl(String lastUrl)
	{
		return lastUrl != null && !lastUrl.equals(lastBadHtml);
	}
	
	private View trackInfoView;
	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * The info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog and
	 * the scroll save. OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
	 * cancels the loader and discards the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Inflate the dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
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
	 * Runs on every showDialog. For the info dialog it fills each section, hiding the heading,
	 * line and text together when a field is empty. For the progress dialog it starts the right
	 * loader for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Skips filling when track info isn't marked as showing or the view hasn't been
				// inflated.
				if (!showingTrackInfo || trackInfoView == null)
				{
					return;
				}
				
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the description text has been laid
						// out; scrolling earlier would be limited by the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				
				break;
			}
				
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingItem;
				// With no pending item there is nothing to load, so the error runnable is posted
				// to close the progress dialog.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(createErrorRunnable());
					}
					
					return;
				}

				// Live streams fetch status metadata unless the URL is the last one that failed,
				// in which case empty metadata is shown at once. Assets read tags from an
				// AssetFileDescriptor. Any other URI goes to ArtworkLoadTask.
				if (item.type.isLiveStream())
				{
					// This is an ICY/Shoutcast item
					String url = item.uri;
					if (isNewUrl(url))
					{
						pendingItem = item;
						
						MetadataLoader.LoadCallback listener = createLoadCallback(item);
						
						MetadataLoader loader = new MetadataLoader(listener);
						trackInfoLoader = loader;
						loader.execute(url);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty(), null);
					}
				}
				else
				{
					// This is NOT an ICY/Shoutcast item
					pendingItem = item;
					
					TrackInfoCallback listener = createTrackInfoCallback(item);
					
					if (item.isAsset())
					{
						// Android asset
						AssetInfoTask loader = new AssetInfoTask(listener);
						trackInfoLoader = loader;
						
						try
						{
							// Example: folder "Audio570550/playlist_8" and uri "track1.mp3" give
							// "Audio570550/playlist_8/track1.mp3". An empty or null folder leaves
							// the uri as is.
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : getPlaylistFolder();
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							
							// openFd throws IOException, for example for a missing asset. The
							// catch then drops the loader and shows the title-only fallback.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							loader.execute(assetFileDescriptor);
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							
							trackInfoLoader = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(createFallbackRunnable(item));
							}
						}
					}
					else
					{
						// URI
						ArtworkLoadTask loader = new ArtworkLoadTask(listener);
						trackInfoLoader = loader;
						
						String url = item.uri;
						loader.execute(url);
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * 50 is the request code used by requestWriteSettingsAndSet. If writing is now allowed and a
	 * type and position are both pending, the sound change resumes with the storage-permission
	 * step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestExtra != -1)
				{
					setSoundWithPermission(permissionRequestCode, permissionRequestExtra);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestExtra = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing TelephonyManager counts as phone-capable. Otherwise, any phone type except
	 * PHONE_TYPE_NONE counts.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		boolean isPhone = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isPhone;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid position, not a live
	 * stream, phone capability for ringtones. Each failure shows a toast and stops. On success,
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneOrSound(int itemPosition, int ringtoneType)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist.isValidIndex(itemPosition))
		{
			item = playlist.getItem(itemPosition);
		}
		
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// If this is NOT a phone, notifications and alarms may be set, but not the ringtone
		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/**
	 * Accepts only the three RingtoneManager types passed in this class. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
	 * a space and the URI when the item has one. Without a title, only the URI is used. The result
	 * always goes through the "listening to" string.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareText = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					trackName += " (";
					
					if (hasArtist)
					{
						trackName += artist;
						
						if (hasAlbum)
						{
							trackName += ", " + album;
						}
						
						if (hasYear)
						{
							trackName += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackName += album;
						
						if (hasYear)
						{
							trackName += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackName += year;
					}
					
					trackName += ")";
				}
				
				if (item.hasUri())
				{
					shareText = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
				}
				else
				{
					shareText = trackName;
				}
			}
			else
			{
				// No title
				String description = item.uri;
				if (description != null && description.length() > 0)
				{
					shareText = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, shareText);
	}
	
	/**
	 * Play sends the playlist's current index (0 with no playlist). Prev and next go through the
	 * service only when it shares this playlist; otherwise they move the local index and redraw
	 * the list without playing. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
	 * each step.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
	
				Intent downloadIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				downloadIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				startService(downloadIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (o())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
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
		}
		else if (id == R.id.next)
		{
			if (o())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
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
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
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
		}
	}
	
	/**
	 * Expands the refresh item's action view if the menu exists. If not, it records the request so
	 * onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// The menu item isn't ready, so start the progress when it is ready
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the refresh action view when present and always clears any deferred start.
	 */
	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again on each call, since onStop nulls it. Without a service sharing
	 * this playlist, it disables the bar, zeroes the times and shows "no track". Otherwise it sets
	 * max to the duration, shows position and total, starts polling while playing, and reattaches
	 * the seek listener.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !o())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
	
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
	
				startBlink();
	
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	
				return;
			}
			
			seekBar.setEnabled(true);
	
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
	
				// Replaces the title only when no view is cached, nothing was shown, or the "no
				// track" text is showing, so texts such as error messages stay.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					String message = audioService.getNowPlayingText();
					setTrackTitle(message);
				}
	
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	
				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTime(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
	
				// Starts the once-a-second progressUpdater loop. It keeps rescheduling itself only
				// while the service is playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
	
			// User drags seek the service only while o() holds. The time label follows the thumb
			// either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService == null)
						{
							return;
						}
	
						if (o())
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
	
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * True only with a connected cache service, a non-empty name, and an existing file at the path
	 * the service reports.
	 */
	private boolean isCachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}
	
	// Adopts the service's current track into the freshly loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist is this screen's own instance, the index matching is skipped.
		// A service playing a playlist that isn't isSameAs the new one returns without changes.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareMerge();
				if (!servicePlaylist.isSameInstance((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					
					// The service's index is trusted only if it still points at the item being
					// played. Otherwise the item is located in the new list by indexOf, then by
					// URI. Example: the service index is 3 but the item is now at 5, so indexOf
					// gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist takes the service's playback state, so list rows show the same
				// play or pause state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void updateShuffleAndRepeatIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback state. It reads activity fields from a worker thread. activity must be set before
	 * execute. isCancelled is checked per item so a cancel in onStop ends it early; onPostExecute
	 * redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio570550 activity;
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both network flags are read once per run: canDownload from NetworkState.isWifi()
				// and wifiOnly from NetworkState.isDownloadAllowed().
				boolean canDownload = NetworkState.isWifi();
				boolean wifiOnly = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int len = activity.playlist.size();
					for (int i = 0; i < len; i++)
					{
						if (isCancelled())
						{
							return changed;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (activity.audioCacheService.isTracked(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// Pinned items are unpinned unless canDownload is true and the
								// cached file exists. Unpinned DOWNLOADED items become pinned
								// under that same condition, and otherwise are reset to NONE.
								if (cacheItem.pinned)
								{
									if (!(canDownload && activity.isCachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(key, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (canDownload && activity.isCachedFileExists(cacheItem.fileName))
										{
											// Mark the item as having been downloaded
											activity.audioCacheService.setPinned(key, true);
										}
										else
										{
											// Mark the item as NOT having been downloaded
											activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
								
								// QUEUED items start downloading when wifiOnly is true and the
								// item is downloadable and not live. PLAYING or STREAMING marks on
								// any item other than the shared current one are reset to STOPPED.
								CacheItem.CacheState downloadStatus = cacheItem.state;
								if (wifiOnly && downloadStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((downloadStatus == CacheItem.CacheState.PLAYING || downloadStatus == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Mark the current item's playback state even if it isn't cached
							if (isSamePlaylist && isCurrentItem)
							{
								// The current item's cache state is set to STREAMING, PLAYING or
								// PAUSED from the service. Stopped leaves it as it is.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the pin and DOWNLOADED reconciliation runs. changed
					// is set for each tracked item that falls through both continue checks.
					int len = activity.playlist.size();
					for (int i = 0; i < len; i++)
					{
						if (isCancelled())
						{
							return changed;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							if (activity.audioCacheService.isTracked(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.pinned)
								{
									if (canDownload && activity.isCachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									
									activity.audioCacheService.setPinned(key, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									
									if (canDownload && activity.isCachedFileExists(cacheItem.fileName))
									{
										// Mark the item as having been downloaded
										activity.audioCacheService.setPinned(key, true);
									}
									else
									{
										// Mark the item as NOT having been downloaded
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return changed;
		}
		
		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (isCancelled())
			{
				return;
			}
			
			if (changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Sends LOAD with the playlist file name and max age. The manager replies with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver run expandPlaylist.
	 */
	private void loadPlaylist(long loadMaxAgeMilliseconds)
	{
		Intent intent = new Intent(getManagerActionPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(getManagerActionPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		// The playlist goes into the manager's static slot before the service starts, because the
		// SAVE intent carries only the file name.
		setManagerPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service
	 * shares this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = (isPlaying && o());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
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
	 * SHUFFLE only retints the existing drawable with the active colour. SEQUENTIAL, and anything
	 * else, restores the plain shuffle drawable in the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
				case SEQUENTIAL:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			switch (mode)
			{
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				// The later setColorFilter call replaces the earlier one, so the all-tracks icon
				// ends up tinted activeColor.
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * One Toast is reused, so quick taps replace the visible text instead of queueing several
	 * toasts. Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up on first use and cached. If it can't be found, the text is dropped.
	 */
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the text still reaches onSaveInstanceState
	 * when the title view is missing.
	 */
	private void setTrackTitle(String message)
	{
		statusText = message;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(message);
		}
	}

	/**
	 * Stops blinking and forces the elapsed-time label visible. Nothing happens until the label
	 * has been looked up by setCurrentTime.
	 */
	private void startBlink()
	{
		if (blinkTimer == null)
		{
			return;
		}
		
		if (currentTimeView != null)
		{
			blinkTimer.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handles manager results. Loaded and expanded playlists replace the screen's playlist, keep
	 * the user's current shuffle and repeat modes, and go through the same sync, adapter and icon
	 * steps. Only a loaded playlist is saved again; an expanded one was saved by the manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ((getManagerActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				// Computed against the old playlist before it is replaced. It is true when the
				// service has no playlist or one matching this screen's, and false without a
				// service.
				boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist editor = getManagerPlaylist();
				if (editor != null)
				{
					playlist = editor;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleAndRepeatIcons();
					savePlaylist();
					
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;	
					}
					
					updatePlaybackUi();
					
					if (audioService != null)
					{
						if (o())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ((getManagerActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// A load the manager could not satisfy falls back to a full expand from the
				// resource arrays.
				expandPlaylist();
			}
			else if ((getManagerActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				Playlist editor = getManagerPlaylist();
				if (editor != null)
				{
					playlist = editor;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleAndRepeatIcons();
					
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;	
					}
				}
				
				// The animation stops even when the manager slot was empty, so the refresh
				// indicator never stays on.
				stopRefreshAnimation();
			}
			else if ((getManagerActionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
			{
			}
			else if ((getManagerActionPrefix() + "broadcast.ERROR").equals(action))
			{
				// The status extra must be a PlaylistStatus name, since valueOf throws otherwise.
				// Only ERROR_EXPANDING has a visible effect: stopping the refresh animation.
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
							stopRefreshAnimation();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Updates the controls from AudioService broadcasts. Each event is ignored unless o() confirms
	 * the service is on this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!o())
			{
				// Don't handle events from other playlists
				return;
			}

			if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action))
			{
				// STATE must be present and name a PlaybackState; valueOf throws on null or an
				// unknown name. After any state, the list is redrawn so row indicators follow.
				String playbackString = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackString);
	
				switch (state)
				{
					// On stop, the seek bar and time reset, and the title is cleared to "" unless
					// it already shows the "no track" text.
					case Stopped:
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
	
						startBlink();
	
						// Don't clear it if not needed
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
	
						break;
	
					case Paused:
						updatePlayPauseButtons(false);
	
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
	
						break;
	
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
	
						updatePlayPauseButtons(true);
	
						startBlink();
	
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
	
						setCurrentTime("0:00");
						break;
	
					// Playing triggers a full updatePlaybackUi, which sets the duration, restarts
					// the once-a-second polling and reattaches the seek listener.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
	
						startBlink();
						break;
				}
	
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seek bar
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing. It is applied only if
					// the seek bar is still attached.
					int seekPosition = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". While the service is stopped, a
				// non-placeholder title is cleared to "" instead of showing the new text.
				if (status == null || status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped)
					{
						// Don't clear it if not needed
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							status = "";
						}
					}
				}
				
				setTrackTitle(status);
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title. A missing message leaves the title
				// as it is.
				String status = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
				if (status != null)
				{
					setTrackTitle(status);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Registered in onStart for the two results from SetRingtoneService. Both actions are accepted
	 * without further work on this screen.
	 */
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
	}
}
