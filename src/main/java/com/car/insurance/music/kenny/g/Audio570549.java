/*
 * Plays a fixed list of tracks through the bound audio service and keeps the list, seek bar, time
 * labels, title and play/pause buttons in step with that service. The playlist is built in place
 * from resource arrays, or, when those arrays mark it as expandable, loaded or expanded by the
 * playlist manager service, whose broadcasts install the result and pass it to the audio service.
 * Receivers registered in onStart and removed in onStop carry state, position, title and error
 * updates back to the screen. Shuffle and repeat modes live in shared preferences and are applied
 * to both playlists, and each row's context menu leads to track info, sharing or setting a sound.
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

import com.car.insurance.music.kenny.g.AudioService.PlaybackState;
import com.car.insurance.music.kenny.g.Playlist.AdvanceReason;
import com.car.insurance.music.kenny.g.Playlist.LoadMode;
import com.car.insurance.music.kenny.g.Playlist.RepeatMode;
import com.car.insurance.music.kenny.g.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

///////////////////////////////////////////////////////////
// Class: Audio570549
// Audio player activity: plays the playlist through the audio service.
///////////////////////////////////////////////////////////
public class Audio570549 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed-dialog path. The "getting" id is an indeterminate spinner whose
	 * onPrepareDialog starts the info lookup, and the info id shows the collected fields once
	 * onTrackInfoReady has filled them.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	/**
	 * Group id of the context menu's track info entry. Groups 1 to 4 are ringtone, notification
	 * sound, alarm sound and share, and every entry carries the row's list index as its item id,
	 * so onContextItemSelected dispatches on the group and reads the index from the id.
	 */
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static boolean startupFlag = true;
 	/**
 	 * -1 means not chosen yet. onCreate replaces it with AudioUtils.getAccentColor, and the share
 	 * paths pass it to AudioUtils.getAppLabel when they need fallback text.
 	 */
 	int colorSchemeIndex = -1;
 	/**
 	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
 	 * about the "material" parent.
 	 */
 	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio570549_activity_title);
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
	/**
	 * Empty body without a super call, so a user-initiated leave runs nothing in this activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager is fetched first because onStart registers all three receivers
		// with it and onStop unregisters them.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio570549_activity_title);
		// The transport controls live in a ViewStub. Inflating replaces the stub, and NO_ID as the
		// inflated id lets the inflated root keep the id from its own layout; if inflation yields
		// nothing, the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if ( musicControls != null ) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsLayout = musicControls.inflate(); 
			if ( musicControlsLayout == null ) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// These button fields are shared with setPlayButtonsVisible, which performs the same lazy
		// lookup, so whichever runs first caches them.
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView is used without null checks here and in several later methods, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler); 
		// We can set this to true if changes in content cannot change the layout size 
		// e.g. if the content is all a fixed size.
		recyclerView.setHasFixedSize(true);
		// Set its layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		//// Pick a color scheme index if none is set yet.
		if ( colorSchemeIndex == -1 ) {
			colorSchemeIndex = AudioUtils.getAccentColor(this);
		}
		// Combines the restored "showing" flag with a pending lookup. Its only later use is
		// choosing the maximum age passed to loadPlaylistFile.
		boolean trackInfoActive;
 		if ( savedInstanceState == null ) {
 			trackInfoActive = false;
		} else {
			// Every key read here must match the key onSaveInstanceState writes; a key that is
			// absent yields false, 0 or null.
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoActive;
			this.lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingAudioItem != null ) {
				//// A pending track info request counts as showing track info.
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				// The restored title goes through setTrackTitle so that statusText and the title
				// view agree.
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
 		}
 		// The auto-play index is read only on a fresh start; after recreation the saved bundle
 		// exists, so a rotation does not start the track again.
 		Intent intent = getIntent();
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
 		autoPlayPending = false;
 		// When the manager is idle, an expandable list is requested from the manager while a plain
 		// list is built here and shown at once. When the manager is busy, only the flags and the
 		// spinner are restored and the activity waits for its broadcast.
 		if ( !Audio570549_PlaylistManager.isLoading(this) ) {
	 		//// Try to load the playlist asynchronously ...
 	 		this.playlistExpandable = Playlist.isExpandable(
				this, 
				R.array.Audio570549_track_types, 
				R.array.Audio570549_track_files
			);
 	 		if ( this.playlistExpandable ) {
 	 			needRefreshAction = true;
 	 			// One day is 1000 × 60 × 60 × 24 = 86,400,000 ms. Zero is sent instead when track
 	 			// info was showing or pending before recreation. The value reaches the manager as
 	 			// its maximum-age extra.
 	 			long maxAgeMillis = 
 	 				(!this.showingTrackInfo && !trackInfoActive) ? (1000L * 60L * 60L * 24L) : 0L;
 	 			// The reply arrives in PlaylistManagerReceiver. PLAYLIST_LOADED installs the list,
 	 			// and PLAYLIST_NOT_LOADED triggers expandPlaylist.
 	 			loadPlaylistFile(maxAgeMillis);
 	 		} else {
 	 			Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
 	 			// The resulting folder is "Audio570549/playlist_7". expandPlaylist builds the same folder and id,
 	 			// and the two must stay equal for the service and the manager to treat the lists
 	 			// as the same.
 	 			pe.folder = "Audio570549" + "/" + "playlist_" + 7;
 	 			// addTracks returns the expander to continue with, so pe is reassigned before the
 	 			// modes and id are set.
 	 			pe = pe.addTracks(
 					this, 
 					R.array.Audio570549_track_files,
 					R.array.Audio570549_track_titles,
 					R.array.Audio570549_track_descriptions,
 					R.array.Audio570549_track_types
 				);
 	 			pe.loadMode = LoadMode.AUTOMATIC;
 	 			pe.shuffleMode = getShuffleMode();
 	 			pe.repeatMode = getRepeatMode();
 	 			// The class name serves as the playlist id on this path and in expandPlaylist, so
 	 			// both produce comparable playlists.
 	 			pe.id = getClass().getName();
 	 			// Building synchronously lets refreshAdapter fill the list right away. The service
 	 			// receives this playlist when onServiceConnected runs.
 	 			playlist = pe.build();
 	 			refreshAdapter();
 	 		}
 		} else {
 			// After recreation playlistExpandable already came from the bundle, so it is
 			// recomputed only on a fresh start. needRefreshAction follows it, which keeps the
 			// Refresh menu item only for expandable lists.
 			if (savedInstanceState == null) {
 				needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio570549_track_types, 
					R.array.Audio570549_track_files
				);
			}
			if ( Audio570549_PlaylistManager.isExpanding(this) ) {
				//// If we're in the process of expanding the list, start a progress spinner.
				startRefreshAnimation();
			}
 		}
 		//// Make sure the volume control affects the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	//// Show ad
    	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdHelper.loadAd(this, contentAdLayout);
    	Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	if ( d != null ) {
    		lastRotation = d.getRotation();
    	}
		// -1 asks applyIconColors to take its colors from the toolbar theme; onToolbarSwatchReady
		// calls it again later with the swatch foreground.
		applyIconColors(-1);
    }
	/**
	 * normalIconColor comes from the argument, or, for -1, from the toolbar theme's primary text
	 * color; if no toolbar theme attribute is set, the previous value stays. activeIconColor
	 * starts equal to it and becomes ThemeUtils.getInactiveColor of it when a theme exists.
	 * Shuffle and repeat take activeIconColor; the other icons and labels take normalIconColor.
	 * Because -1 is the sentinel, a foreground of -1 also takes the theme path.
	 */
	private void applyIconColors(int backgroundColor) {
		if ( backgroundColor == -1 ) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( themeId != 0 ) {
				Context themeContext = ThemeUtils.getThemedContext(this, themeId);
				normalIconColor = ThemeUtils.getPrimaryTextColor(themeContext);
			}
		} else {
			normalIconColor = backgroundColor;
		}
		// Without a toolbar theme, both colors stay equal and the shuffle and repeat icons look
		// the same in either mode.
		activeIconColor = normalIconColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( themeId != 0 ) {
			Context themeContext = ThemeUtils.getThemedContext(this, themeId);
			activeIconColor = ThemeUtils.getInactiveColor(themeContext, normalIconColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if ( playView != null ) {
			playView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if ( pauseView != null ) {
			pauseView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if ( titleView != null ) {
			titleView.setTextColor(normalIconColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if ( currentView != null ) {
			currentView.setTextColor(normalIconColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if ( prevView != null ) {
			prevView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if ( nextView != null ) {
			nextView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( shuffleView != null ) {
			shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if ( repeatView != null ) {
			repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if ( totalView != null ) {
			totalView.setTextColor(normalIconColor);
		}
	}
	/**
	 * A background of -1 leaves the controls' background untouched, but the foreground is always
	 * passed on, so icon colors are refreshed on every swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if ( backgroundColor != -1 ) {
			this.toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if ( linearLayout != null ) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyIconColors(foregroundColor);
	}
    /**
     * Lower-casing "Audio" and appending "_event" yields "audio_event".
     */
    private static String getEventKey() {
    	return "Audio".toLowerCase() + "_event";
    }
    /**
     * Binding happens at most once at a time: serviceBound or bindPending blocks a second
     * bindService while a connection exists or is still on its way. Receivers are created only
     * when null, so they are registered once per start and stop cycle.
     */
    @Override
    public void onStart() {
    	super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
    	if ( !serviceBound && !bindPending ) {
        	bindPending = true;
    		// The binding intent carries the START action and a player type of 0; the connection
    		// arrives later in audioServiceConnection.onServiceConnected.
    		Intent intent = new Intent("com.car.insurance.music.kenny.g.audio.action.START", null, 
        		Audio570549.this, AudioService.class);
    		intent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
    		bindService(intent, audioServiceConnection, 
        		Context.BIND_AUTO_CREATE);
    	}
		if ( audioReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if ( playlistReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The service is often not connected yet, in which case this shows the no-track state;
		// onServiceConnected calls refreshPlaybackState again once it is.
		refreshPlaybackState();
    }
    /**
     * When returning from the stopped state, the manager's last status decides what happens:
     * EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if ( playlistExpandable ) {
 			AdHelper.refresh();
    		PlaylistStatus playlistStatus = Audio570549_PlaylistManager.readStatus(this);
    		if ( playlistStatus == PlaylistStatus.EXPANDED ) {
    			expandPlaylist();
    		} else if ( playlistStatus == PlaylistStatus.SAVED ) {
    			long maxAgeMillis = (1000L * 60L * 60L * 24L);
    			loadPlaylistFile(maxAgeMillis);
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
     * Saves the list's scroll position and clears configChanging, which
     * onRetainCustomNonConfigurationInstance sets during a configuration change.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	saveListPosition();
    	configChanging = false;
    }
	/**
	 * Loads the ad into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(
			this, 
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);
	}
    /**
     * Teardown order: save the playlist unless the manager is already saving or expanding, cancel
     * the cache sync, unbind, unregister the receivers, drop cached views, and stop the spinner.
     * The audioService reference stays until onDestroy.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	if ( playlistExpandable ) {
 			if ( !Audio570549_PlaylistManager.isSavingOrExpanding(this) ) {
 				savePlaylistFile();
 			}
    	}
    	// cancel(true) interrupts the task's thread, and doInBackground also checks isCancelled
    	// before each track, so the loop ends early.
    	if ( cacheSyncTask != null ) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	// Both flags are cleared together so the next onStart binds again.
    	if ( serviceBound ) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
    		bindPending = false;
    	}
		if ( audioReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null trackTitleView makes the next refreshPlaybackState rewrite the title from the
		// service; a null seekBar stops the progress updater's loop and is looked up again when
		// needed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }
    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
    	if ( trackInfoLoader != null ) {
    		trackInfoLoader.cancel(true);
    		trackInfoLoader = null;
    	}
    	pendingAudioItem = null;
    	audioService = null;
    	super.onDestroy();
    }
    /**
     * Marks a configuration change in progress; the superclass's retained object is returned
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Writes every key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is pending; on restore, its presence alone marks track info
        // as active.
        if ( pendingAudioItem != null ) {
        	outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing. Otherwise the key is
        // absent and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null ) {
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollViewView != null ) {
				trackInfoScrollY = scrollViewView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    //	-----------------------------------------------------
	private int toolbarColor;
	/**
	 * True when the resource track types call for expansion by the manager. It chooses the load or
	 * expand path and decides whether onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Remember which sound action (1 ringtone, 2 notification, 3 alarm) and which row are waiting
	 * on permission dialogs or the settings screen; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the menu is built, or when Refresh was removed; startRefreshAnimation then
	 * records the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner start that was requested before the menu existed; onCreateOptionsMenu acts on it,
	 * and it is saved across recreation.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * The list shown on screen. onServiceConnected may replace it with the service's own instance,
	 * after which mode changes and index moves reach both.
	 */
	private Playlist playlist;
	private ServiceHandle cacheListener;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast lastToast = null;
	private int normalIconColor = -536870913;
	private int activeIconColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and unbinding or disconnection; bindPending
	 * covers the gap between bindService and the connection callback.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Nothing in this class changes these four flags, so as initialized the context menu offers
	 * share but none of the three sound entries.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created while the activity is constructed, which happens on the main thread, so posted
	 * runnables touch views on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * -1 means none. Set from the launching intent and consumed by whichever of onServiceConnected
	 * or refreshAdapter first sees both a playlist and a service.
	 */
	private int autoPlayTrackIndex = -1;
	///////////////////////////////////////////////////////////
	// Class: AudioServiceReceiver
	// The audio service sends broadcast messages whenever its state changes.
	// This class receives those broadcast messages and processes them.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service is playing a different playlist, so
			// playback started elsewhere does not drive this screen's controls.
			if ( !isPlayingPlaylist() ) {
				return;
			}
			if ( "com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action) ) {
				String stateStr = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
				intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				switch ( state ) {
	            // Preparing takes the service's title, shows Pause, ends any blink and resets the
	            // position to 0:00.
	            case Preparing:
	            	if ( audioService != null ) {
	            		setTrackTitle(audioService.getNowPlayingText());
	            	}
					setPlayButtonsVisible(true);
					stopTitleBlink();
					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
                	break;
            	// Paused shows Play and starts the blinker, which toggles the current-time label
            	// until a later state stops it.
            	case Paused:
					setPlayButtonsVisible(false);
	    	    	startTitleBlink();
	            	break;
	            case Playing:
	            	// Playing re-reads the whole service state, which also restarts the
	            	// once-a-second progress updater.
	            	refreshPlaybackState();
					setPlayButtonsVisible(true);
					stopTitleBlink();
	            	break;
                case Stopped:
    	            // seekBar is null after onStop, so it is looked up again before it is reset.
    	            if (seekBar == null) {
    	            	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	            }
                	if ( seekBar != null ) {
                		seekBar.setProgress(0);
                	}
                	setCurrentTimeText("0:00");
					setPlayButtonsVisible(false);
    	    		stopTitleBlink();
                    // The "no track" placeholder is kept; any other title is cleared when playback
                    // stops.
                    if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
    	    	    	setTrackTitle("");
                    }
                	break;
                default:
                	break;
				}
				// Rows are redrawn on every state change so they can show the new current-track
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action) ) {
                // Position updates are dropped until refreshPlaybackState has found the seek bar.
                if ( seekBar != null ) {
        			int seekPosition = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(seekPosition);
             		setCurrentTimeText( TimeFormatter.format(seekPosition) ); 
                }
            } else if ( "com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
        		String nowPlayingText = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
        		// An empty text becomes the placeholder. A real text is blanked when the service
        		// is already stopped and the title is not the placeholder, so a stopped screen
        		// that showed "Song A" turns blank instead of showing "Song B".
        		if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
        			nowPlayingText = getString(R.string.no_track);
        		} else {
        			//// If we're already stopped, force the text blank.
        			if ( audioService != null 
        			&& audioService.getPlaybackState() == PlaybackState.Stopped 
        			&& statusText != null 
        			&& !statusText.equals(getString(R.string.no_track)) ) {
       	        		nowPlayingText = "";
        			}
        		}
	    		setTrackTitle(nowPlayingText);
			} else if ( "com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED".equals(action) ) {
			} else if ( "com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action) ) {
	        	// A null message leaves the current title in place.
	        	String errMessage = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
	        	if ( errMessage != null ) {
		    		setTrackTitle(errMessage);
	        	}
			}
		} //// onReceive()
	} //// class AudioServiceReceiver
	///////////////////////////////////////////////////////////
	// Class: SetRingtoneReceiver
	// Receives the ringtone service results; nothing is done with them.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				//// Do nothing. 
			} else if ( "com.car.insurance.music.kenny.g.SetRingtoneService.ERROR".equals(action) ) {
				//// Do nothing.
			}
		} // onReceive();
	} // class SetRingtoneReceiver
	///////////////////////////////////////////////////////////
	// Class: AudioCacheServiceReceiver
	// Cache service broadcasts need no handling here.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		} // onReceive();
	} // class AudioCacheServiceReceiver
  	///////////////////////////////////////////////////////////
	// Class: PlaylistManagerReceiver
	// The playlist manager service sends broadcast messages whenever its state changes.
	// This class receives those broadcast messages and processes them.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if ( "com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before playlist is replaced. It is true when the service exists and
				// either has no playlist or holds one that matches the current one; a service
				// playing another screen's list gives false, so that playback is left alone.
				boolean updateService = !(audioService == null 
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read before the swap because getRepeatMode and getShuffleMode fall
				// back to the current playlist when preferences are unavailable.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio570549_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist already hands the list to the service; the updateService
					// branch below sets the same object again.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list, with the current modes applied, is given back to the
					// manager to save.
					savePlaylistFile();
					if ( updateService ) {
						audioService.setPlaylist(Audio570549.this.playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackState();
					if ( audioService != null 
					&& (isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) ) {
						//// The blinking will be ended if the playback state changes, 
						//// or if we change screens and back.
						startTitleBlink();
					}
				}
			} else if ( "com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No usable saved copy exists, so a fresh expansion is requested, which also
				// restarts the spinner.
				expandPlaylist();
			} else if ( "com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean updateService = !(audioService == null 
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio570549_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if ( updateService ) {
						audioService.setPlaylist(Audio570549.this.playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ( "com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if ( "com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Only ERROR_EXPANDING changes the screen, by stopping the spinner started in
				// expandPlaylist. valueOf throws on a status name that is not a PlaylistStatus
				// constant.
				String statusString = i.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
				if ( statusString != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch ( status ) {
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
		} //// onReceive();
	} //// class PlaylistManagerReceiver
	//// Hands the new playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list, nothing happens. When the service holds no playlist,
		// the new one is handed over as it stands.
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepareMerge();
				// The index mapping runs only when the service holds a different instance from
				// this.playlist; a list that is not even the same as the new one makes the method
				// return without handing anything over.
				if ( !servicePlaylist.isSameInstance(playlist) ) {
					if ( !servicePlaylist.isSameAs(newPlaylist) ) {
						return;
					}
					// The service list's own index is kept if it still points at the service's
					// current item; otherwise that item is looked up in the new list by item, then
					// by uri. Example: the service's index is 3, but its current item sits at 5 in
					// the new list, so 5 is used.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ( trackIndex == -1 
					|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if ( trackIndex == -1 ) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if ( newPlaylist.isValidIndex(trackIndex) ) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state, which saveListPosition
				// later writes to preferences.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	} //// syncServicePlaylist()
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() may give null; the checks below then skip every service call.
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();
			if ( audioService != null 
			&& (isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) ) {
				//// The blinking will be ended if the playback state changes, 
				//// or if we change screens and back.
				startTitleBlink();
			}
			// Adoption rules: an empty service receives this list; a service whose list matches
			// ours lends us its instance, so both share index and modes; a service playing
			// something else is left alone.
			if ( playlist != null && audioService != null ) {
				//// Use the service's playlist if it matches ours; otherwise hand ours over.
				Playlist audioPlaylist = audioService.getPlaylist();
				if ( audioPlaylist == null || audioPlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if ( playlist.isSameAs(audioPlaylist) ) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						//// Need to update list adapter with loaded playlist.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// An explicit index from the launching intent wins over autoPlayPending. Both are
				// cleared so the track starts only once.
				if ( autoPlayTrackIndex >= 0 ) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		} //// onServiceDisconnected()
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at the shared cache file, then passes it this screen's own
			// cache file name to merge and delete.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio570549_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The listener is dropped along with the binding.
			cacheListener = null;
		} //// onServiceDisconnected()
	};
    /**
     * Builds an empty playlist with the same folder, id and modes as onCreate and hands it to the
     * manager before starting it. The EXPAND intent carries the four resource array ids, the file
     * name and a save-after flag. The outcome arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio570549_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.folder = "Audio570549" + "/" + "playlist_" + 7;
		pe.loadMode = LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = getClass().getName();
		Playlist temp = pe.build();
		Audio570549_PlaylistManager.setCurrentPlaylist(temp);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570549_track_files);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570549_track_titles);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570549_track_descriptions);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570549_track_types);
		// The concatenation gives "Audio570549_playlist.json", the same name that loadPlaylistFile
		// and savePlaylistFile use.
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570549" + "_playlist.json");
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    } // expandPlaylist()
	/**
	 * The adapter is created once and afterwards only given the new playlist; the scroll position
	 * saved in preferences is then restored.
	 */
	private void refreshAdapter() {
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570549));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto-play needs both a playlist and a service. Playback starts only if the service is
		// stopped, or paused on a different list; a service paused on this same list keeps its
		// paused track, and the requested index is dropped.
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrackIndex >= 0 ) {
				boolean startPlaying = false;
				boolean isDifferent = !playlist.isSameAs(audioService.getPlaylist());
				if ( audioService.isStopped() ) {
					startPlaying = true;
				} else if ( audioService.isPaused() && isDifferent ) {
					startPlaying = true;
				}
				if ( startPlaying ) {
					playTrack(autoPlayTrackIndex);
				}
				// The index is cleared whether or not playback started, so a later refresh does
				// not try again.
				autoPlayTrackIndex = -1;
			} else if ( autoPlayPending ) {
				boolean startPlaying = false;
				boolean isDifferent = !playlist.isSameAs(audioService.getPlaylist());
				if ( audioService.isStopped() ) {
					startPlaying = true;
				} else if ( audioService.isPaused() && isDifferent ) {
					startPlaying = true;
				}
				if ( startPlaying ) {
					playTrack(0);
				}
			} else {
				// With nothing requested there is no flag to clear.
				return;
			}
			autoPlayPending = false;
		}
	} //// refreshAdapter()
	/**
	 * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
	 */
	@Override
	public final void onItemClick(int listIndex) {
		if ( listIndex < 0 ) {
			return;
		}
		playTrack(listIndex);
		getEventKey();
		getActivityTitleForAnalytics();
	} //// onItemClick()
	/**
	 * The index is selected in the local list even if no service is available; without a service
	 * nothing else happens.
	 */
	private void playTrack(int listIndex) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(listIndex);
		} 
		// The item comes from the adapter, so refreshAdapter must have run; without an adapter
		// nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null 
			? (AudioItem)(adapter.getItem(listIndex)) 
			: null;
		// The whole playlist is handed to the service and the play intent names the index.
		// Example: tapping row 2 sends TRACK_INDEX 2.
		if ( audioItem != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, 
					Audio570549.this, audioService.getClass());
				intent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", listIndex);
				startService(intent);
				// Dropping the cached title view lets refreshPlaybackState write the new track's
				// title.
				trackTitleView = null;
				if ( !serviceBound ) {
					bindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackState();
				}
			}
		}
	} //// playTrack()
	//// Preferences
	private SharedPreferences getPlayerPrefs() {
		// Holds the REPEAT_MODE and PLAYLIST_MODE keys. It is a separate file from getPreferences,
		// which stores the scroll position and last track.
		return getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", Context.MODE_PRIVATE);
	}
	//// Repeat
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		// Applies the mode to the service, the local list, the icon and preferences; commit writes
		// synchronously. Menu picks pass null and show no toast, while the repeat button passes a
		// message.
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences playerPrefs = getPlayerPrefs();
		if ( playerPrefs != null ) {
			SharedPreferences.Editor prefsEditor = playerPrefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ( statusMessage != null && statusMessage.length() > 0 ) {
			showToast(statusMessage);
		}
	} //// setRepeatMode()
	/**
	 * loadRepeatMode returns a mode, defaulting to OFF, whenever preferences are available, so the
	 * fallbacks to the playlist, the service and then OFF apply only when getPlayerPrefs gives
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else {
				if ( audioService != null ) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	} //// getRepeatMode()
	/**
	 * valueOf throws if the stored string is not the name of a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences playerPrefs = getPlayerPrefs();
		return 
			playerPrefs != null 
		  	? RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) 
		  	: null;
	} //// loadRepeatMode()
	//// Shuffle
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
		// The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled
		// separately only when it is a different instance, so a list shared after
		// onServiceConnected is shuffled once, not twice.
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( audioPlaylist != null ) {
			//// Apply the mode to the service's playlist too, which may differ from ours.
			audioPlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == ShuffleMode.SHUFFLE 
			&& (playlist == null || !audioPlaylist.isSameInstance(playlist)) ) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences playerPrefs = getPlayerPrefs();
		if ( playerPrefs != null ) {
			SharedPreferences.Editor prefsEditor = playerPrefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ( statusMessage != null && statusMessage.length() > 0 ) {
			showToast(statusMessage);
		}
	} //// setShuffleMode()
	/**
	 * As with repeat, the stored preference, defaulting to SEQUENTIAL, normally decides; the
	 * playlist and service fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if ( audioService != null ) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	} //// getShuffleMode()
	/**
	 * valueOf throws if the stored string is not the name of a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences playerPrefs = getPlayerPrefs();
		return 
			playerPrefs != null 
		  	? ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) 
		  	: null;
	} //// loadShuffleMode()
	//// List position (NOT selected track; this is just for scrolling)
	private void restoreListPosition() {
		// With no saved value the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	} //// restoreListPosition()
	/**
	 * Stores the first fully visible row. NO_POSITION (-1), as with an empty list or no fully
	 * visible row, is stored as 0. The player state and current index go into the same commit;
	 * playerState must be non-null for name().
	 */
	private void saveListPosition() {
		if ( layoutManager == null ) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( listIndex == RecyclerView.NO_POSITION ) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putInt("listIndex", listIndex);
				//// Also save the player state and the current track.
				if ( playlist != null ) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	} //// saveListPosition()
	//// Menus
	////=========================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned as an action. Refresh stays only when needRefreshAction is set, and its
		// item is kept so the spinner can be shown on it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( showShareAction ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if ( needRefreshAction ) {
			//// Show the Refresh option
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if ( progressPending ) {
				startRefreshAnimation();
			}
		} else {
			//// Remove the Refresh option
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Runs each time the menu opens and checks the radio item matching the stored modes. Any
	 * shuffle mode other than SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleMenuItem != null ) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if ( shuffleSubMenu != null ) {
				ShuffleMode shuffleMode = getShuffleMode();
				int menuId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleSubMenu.findItem(menuId);
				if ( subMenuItem != null ) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if ( repeatMenuItem != null ) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if ( repeatSubMenu != null ) {
				RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(menuId);
				if ( subMenuItem != null ) {
					subMenuItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch ( menuItem.getItemId() ) {
		// This entry always just shows the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(Audio570549.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll position is saved first so that refreshAdapter can restore it once the
		// expanded list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			// With a service track, the text is the service title wrapped in the listening-to
			// string, followed by the item's uri. Without one, the local current item's text from
			// buildNowPlayingText is used. If both are empty, the app label is wrapped instead.
			StringBuffer sb = new StringBuffer();
			boolean isPlaying = audioService != null && audioService.hasTrack();
			String nowPlayingText = "";
			AudioItem nowPlayingItem = null;
			if ( isPlaying ) {
				nowPlayingText = audioService.getNowPlayingText();
				nowPlayingItem = audioService.getCurrentItem();
				if ( nowPlayingText != null && nowPlayingText.length() > 0 
				&& !nowPlayingText.equals(getString(R.string.no_track)) ) {
					nowPlayingText = getString(R.string.listening_to, nowPlayingText);
				} else {
					nowPlayingText = "";
				}
				sb.append(nowPlayingText);
				if ( nowPlayingItem != null && nowPlayingItem.hasUri() ) {
					String fileUrl = nowPlayingItem.uri;
					if ( sb.length() > 0 ) {
						sb.append(" ");
					}
					sb.append(fileUrl);
				}
			} else {
				if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					nowPlayingItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(nowPlayingItem);
				}
				sb.append(nowPlayingText);
			}
			if ( sb.length() == 0 ) {
				sb.append(getString(R.string.listening_to, AudioUtils.getAppLabel(Audio570549.this, colorSchemeIndex)));
			}
			String msg = sb.toString();
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			handled = true;
			break;
		// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		// Repeat changes from the menu need a playlist; without one, the item falls through to the
		// superclass.
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
            if ( audioService != null ) {
                Intent intent = new Intent(audioService.getStopAction(), null, 
                	Audio570549.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
			break;
        }
        if ( !handled ) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
	}
    /**
     * True only when a service is known and its playlist is the same as ours. Receivers, buttons
     * and seeking all depend on it.
     */
    private boolean isPlayingPlaylist() {
    	return audioService != null 
    		? (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
    		: false;
    }
	/**
	 * No menu appears for a missing playlist or an invalid index. Each entry's group selects the
	 * action and its item id carries the row index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int listIndex) {
		if ( playlist != null ) {
			if ( !playlist.isValidIndex(listIndex) ) {
				return;
			}
		} else {
			return;
		}
		AudioItem audioItem = playlist.getItem(listIndex);
		if ( audioItem != null ) {
			contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(
            	TRACK_INFO_GROUP_ID, 
            	listIndex, 
            	0, 
            	R.string.audio_context_menu_track_info);
		} else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Setting a ringtone also requires a phone radio; see isPhoneCapable.
		if ( ringtoneAllowed && isPhoneCapable() ) {
            contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if ( notificationSoundAllowed ) {
            contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if ( alarmSoundAllowed ) {
            contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if ( shareAllowed ) {
            contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}
	} //// onCreateItemContextMenu()
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no row, so it goes to the superclass.
		int listIndex = item.getItemId();
		if ( listIndex == -1 ) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch ( groupId ) {
		// Stores the item and shows the spinner dialog; onPrepareDialog starts the actual lookup.
		case TRACK_INFO_GROUP_ID:
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if ( audioItem != null ) {
					pendingAudioItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			break;
		// The sound actions first make sure writing system settings is allowed (the settings
		// screen returns through onActivityResult code 50), then ask for storage permission, and
		// only then call setAsRingtone.
		case 1:
			if ( ringtoneAllowed ) {
				if ( canWriteSettings() ) {
					requestStoragePermission(1, listIndex);
				} else {
					requestSettingsPermission(1, listIndex);
				}
			}
			break;
		case 2:
			if ( notificationSoundAllowed ) {
				if ( canWriteSettings() ) {
					requestStoragePermission(2, listIndex);
				} else {
					requestSettingsPermission(2, listIndex);
				}
			}
			break;
		case 3:
			if ( alarmSoundAllowed ) {
				if ( canWriteSettings() ) {
					requestStoragePermission(3, listIndex);
				} else {
					requestSettingsPermission(3, listIndex);
				}
			}
			break;
		// The share text for the row comes from buildNowPlayingText, with the app label as a
		// fallback.
		case 4:
			if ( shareAllowed ) {
				Intent shareIntent = null;
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if ( audioItem != null ) {
						String msg = buildNowPlayingText(audioItem);
						if ( msg.length() == 0 ) {
							msg = getString(R.string.listening_to, AudioUtils.getAppLabel(Audio570549.this, colorSchemeIndex));
						}
						shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if ( shareIntent != null ) {
					startActivity(shareIntent);
				}
			}
			break;
		// Download then play: a PLAY intent wrapped in a PendingIntent fires after the download,
		// and a second PendingIntent lets the service reload the playlist file. Separate
		// RequestCodes.next() values keep the two PendingIntents distinct.
		case 11:
			//// Download and play
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent i = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY", null, 
						Audio570549.this, AudioService.class);
					i.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", listIndex);
					i.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
					if ( currentPlaylist != null ) {
						i.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					i.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX", 
						Audio570549_PlaylistManager.getActionPrefix());
					if ( title != null && !title.isEmpty() ) {
						i.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
					}
					Intent loadPlaylist = Audio570549_PlaylistManager.createLoadIntent(Audio570549.this, "Audio570549_playlist.json");
					i.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", 
						PendingIntent.getService(Audio570549.this, RequestCodes.next(), loadPlaylist, 0));
					PendingIntent pendingIntent = PendingIntent.getService(Audio570549.this, requestCode, i, 0);
					if ( pendingIntent != null ) {
						// Without a bound cache service, the download is requested by intent with
						// the autoplay extras instead.
						if ( audioCacheService != null ) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
							intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			//// Queue download
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(listIndex);
				// Queue download: live streams and items that cannot be downloaded are skipped.
				if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
					String fileUrl = audioItem.uri;
					if ( audioCacheService != null ) {
						audioCacheService.download(fileUrl);
					} else {
						Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", fileUrl);
						intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			//// Cancel download
			if ( playlist != null && audioCacheService != null ) {
				// Cancel requires a bound cache service; there is no intent fallback.
				AudioItem audioItem = playlist.getItem(listIndex);
				if ( audioItem != null ) {
					String fileUrl = audioItem.uri;
					audioCacheService.cancelDownload(fileUrl);
				}
			}
			break;
		case 14:
			//// Play
			playTrack(listIndex);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case 15:
			//// Play
			playTrack(listIndex);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case 16:
			//// Pause
			boolean isPlaying = audioService != null 
				? (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				: false;
			// Pause and stop act only when the service is playing this list and the row is its
			// current track.
			if ( isPlaying && playlist.isCurrentIndex(listIndex) ) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, 
					Audio570549.this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			//// Stop
			isPlaying = audioService != null 
				? (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				: false;
			if ( isPlaying && playlist.isCurrentIndex(listIndex) ) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, 
					Audio570549.this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			//// Reset
			if ( audioService != null && playlist != null ) {
				// Reset seeks to 0 if the row is the playing track and sets the cached size to 0;
				// the rows are redrawn only when something was changed.
				boolean success = false;
				if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex) ) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if ( audioCacheService != null ) {
						audioCacheService.setSize(playlist.getUri(listIndex), 0);
					}
					success = true;
				} else if ( audioCacheService != null ) {
					audioCacheService.setSize(playlist.getUri(listIndex), 0);
					success = true;
				}
				if ( success ) {
					//// The list may need to be refreshed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			//// Delete
			if ( playlist != null ) {
				// The cached file is deleted through the bound service, or otherwise through a
				// DELETE intent.
				AudioItem deleteItem = playlist.getItem(listIndex);
				if ( deleteItem != null ) {
					if ( audioCacheService != null ) {
						audioCacheService.deleteCachedFile(deleteItem.uri);
					} else {
						Intent intent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", deleteItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Any handled group returns true; unknown groups already returned the superclass's answer.
		return true;
	} //// onContextItemSelected()
	/**
	 * Codes 1 to 3 map to the ringtone, notification and alarm types, and the row comes from
	 * permissionTrackIndex. An empty grantResults array, as after an interrupted request, counts
	 * as denied. The pending state is cleared for every code.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
		case 1:
			if ( grantResults.length > 0 
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ( grantResults.length > 0 
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ( grantResults.length > 0 
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	} //// onRequestPermissionsResult()
	/**
	 * The pending code and row are recorded first, because the dialog and permission callbacks run
	 * later. If storage permission is already granted, the action runs at once and the pending
	 * state is cleared.
	 */
	private void requestStoragePermission(int requestCode, int listIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = listIndex;
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
			!= PackageManager.PERMISSION_GRANTED ) {
			// When a rationale is due, an explanation dialog comes first and its OK issues the
			// request; otherwise the request is issued directly.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				//// Show an explanation first
				String explanationStr = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = 
					new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// The code is read from the field because this listener runs after
								// the method has returned.
								ActivityCompat.requestPermissions(
									Audio570549.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									permissionRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
					    		permissionRequestCode = -1;
								permissionTrackIndex = -1;
					    	    break;
			    	    	default:
				        		permissionRequestCode = -1;
								permissionTrackIndex = -1;
			    	    	    break;
						}
			        }
			    };
			    DialogInterface.OnCancelListener cancelListener = 
				    new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
			    		permissionRequestCode = -1;
						permissionTrackIndex = -1;
				    }
				 };
				showConfirmDialog(explanationStr, dialogClickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(
					this, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					requestCode
				);
				//// The callback method gets the
				//// result (the user's response) of the request.
			}
		} else {
			switch ( requestCode ) {
			case 1:
				setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
    		permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	} //// requestStoragePermission()
	/**
	 * OK and Cancel share one listener, told apart by which; back or an outside tap goes to the
	 * cancel listener.
	 */
	private void showConfirmDialog(String explanationStr, 
		DialogInterface.OnClickListener dialogClickListener, 
		DialogInterface.OnCancelListener cancelListener) {
    	android.support.v7.app.AlertDialog.Builder builder =
	    	new android.support.v7.app.AlertDialog.Builder(
    		Audio570549.this);
		builder.setMessage(explanationStr)
			.setPositiveButton(android.R.string.ok, dialogClickListener)
			.setNegativeButton(android.R.string.cancel, dialogClickListener)
			.setOnCancelListener(cancelListener)
		  	.create().show();
	} //// showConfirmDialog()
	/**
	 * OK keeps the pending code and row and opens the system screen with request code 50, so
	 * onActivityResult can continue; Cancel, another button or dismissal clears them.
	 */
	private void requestSettingsPermission(int requestCode, int listIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = listIndex;
		String explanationStr = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogClickListener = 
			new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
						    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						    // The "package:" URI names the app whose write-settings switch the
						    // system screen shows.
						    intent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
						    Audio570549.this.startActivityForResult(intent, 50);
					        break;
						case DialogInterface.BUTTON_NEGATIVE:
				    		permissionRequestCode = -1;
							permissionTrackIndex = -1;
				    	    break;
		    	    	default:
			        		permissionRequestCode = -1;
							permissionTrackIndex = -1;
		    	    	    break;
					}
		        }
        };
        DialogInterface.OnCancelListener cancelListener = 
			new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
	    		permissionRequestCode = -1;
				permissionTrackIndex = -1;
		    }
		 };
		showConfirmDialog(explanationStr, dialogClickListener, cancelListener);
	} //// requestSettingsPermission()
	// Checks whether the application is granted to write system settings
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing settings, so true is returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite(this);
		}
		return true;
	} //// canWriteSettings()
	//// Stores the fetched metadata and file tags and shows the track info dialog on the UI thread.
	private void onTrackInfoReady(final AudioItem audioItem, final TrackMetadata metadata, final TrackInfo trackInfo) {
		// The loader and pending item are cleared on the calling thread; the dialog work is posted
		// to the UI handler.
		trackInfoLoader = null;
		pendingAudioItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
		        public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					// A null result or the shared empty instance (compared by reference) leaves
					// the stream status empty, which hides that section in onPrepareDialog.
					if ( metadata == null || metadata == TrackMetadata.empty() ) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// The title becomes the item title, a blank line, then the stream's song
						// title. Example: "Radio" and "Song X" give "Radio", an empty line, "Song
						// X".
						String line = System.getProperty("line.separator");
						if ( metadata.getSongTitle().length() > 0 ) {
							trackInfoTitle = audioItem.title  
								+ line 
								+ line 
								+ metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Five lines: online or offline, then current and unique listeners, peak,
						// maximum and bitrate, joined with the platform line separator.
						trackInfoShoutcast = 
							getString(metadata.online != 0 
								? R.string.metadata_status_online 
								: R.string.metadata_status_offline) 
							+ line 
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) 
							+ line 
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) 
							+ line 
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) 
							+ line 
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
					trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
					trackInfoYear = trackInfo != null ? trackInfo.year : "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					//// Show the metadata dialog.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
			    	isTrackInfoChanged(audioItem.uri);
		        } //// run();
			});
		}
	} //// onTrackInfoReady()
	/**
	 * Filled by onTrackInfoReady, read by onPrepareDialog and carried through the saved bundle so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item waiting for its info; it is non-null while the spinner dialog is up.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running lookup; it is cancelled when the spinner is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * URL whose status lookup reported code -1 or -3. isTrackInfoChanged is false for it, so that
	 * stream's status is not fetched again. Saved in the bundle.
	 */
	volatile String lastCheckedUrl;
	boolean showingTrackInfo;
	/**
	 * A null URL gives false, so a live stream without a uri goes straight to the empty-metadata
	 * path.
	 */
	private boolean isTrackInfoChanged(String fileUrl) {
		return fileUrl != null ? !fileUrl.equals(lastCheckedUrl) : false;
	}
	/**
	 * Managed dialogs: the info view is inflated with each new dialog and kept in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        ProgressDialog progressDialog;
  		switch ( dialogId ) {
  		case DIALOG_TRACK_INFO_ID:
			trackInfoView = LayoutInflater.from(
				Audio570549.this).inflate(
				R.layout.audio_track_info,
				null);
  			dialog = new android.support.v7.app.AlertDialog.Builder(
				Audio570549.this
				)
    		.setTitle(
  				R.string.track_info_dialog_title)
    		.setView(
    			trackInfoView)
    		.setPositiveButton(android.R.string.ok,
    			new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	showingTrackInfo = false;
		        }
			})
    		.setOnCancelListener(
    			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
    		.create();
  			break;
  		case DIALOG_GETTING_TRACK_INFO_ID:
  			progressDialog = new ProgressDialog(this);
  			dialog = progressDialog;
  			progressDialog.setMessage(getString(R.string.getting_track_info));
  			progressDialog.setIndeterminate(true);
  			// Cancelling the spinner cancels the lookup; removeDialog drops the managed dialog, so
  			// the next showDialog creates a new one.
  			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					//// Cancel the task.
					if ( trackInfoLoader != null ) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingAudioItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
  			});
  			break;
  		default:
  			dialog = super.onCreateDialog(dialogId);
  			break;
  		}
  		return dialog;
  	} //// onCreateDialog()
	@Override
  	protected void onPrepareDialog(int dialogId, Dialog dialog) {
  		super.onPrepareDialog(dialogId, dialog);
  		if ( dialogId == DIALOG_TRACK_INFO_ID ) {
  			// Artist, album, year, stream status and description each have a heading, a divider
  			// and a text; all three are shown when the value is non-empty and hidden otherwise.
  			if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleTextView = 
					(TextView)trackInfoView.findViewById(
						R.id.title_text);
				if ( titleTextView != null ) {
					// An empty title shows the track_has_no_title string instead.
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistLabelView = 
					trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLineView = 
  					trackInfoView.findViewById(
  						R.id.artist_line);
				TextView artistTextView = 
					(TextView)trackInfoView.findViewById(
						R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistLabelView != null ) {
						artistLabelView.setVisibility(View.VISIBLE);
					}
					if ( artistLineView != null ) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if ( artistTextView != null ) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistLabelView != null ) {
						artistLabelView.setVisibility(View.GONE);
					}
					if ( artistLineView != null ) {
						artistLineView.setVisibility(View.GONE);
					}
					if ( artistTextView != null ) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumLabelView = 
					trackInfoView.findViewById(
						R.id.album_heading);
				View albumLineView = 
  					trackInfoView.findViewById(
  						R.id.album_line);
				TextView albumTextView = 
					(TextView)trackInfoView.findViewById(
						R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumLabelView != null ) {
						albumLabelView.setVisibility(View.VISIBLE);
					}
					if ( albumLineView != null ) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if ( albumTextView != null ) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( albumLabelView != null ) {
						albumLabelView.setVisibility(View.GONE);
					}
					if ( albumLineView != null ) {
						albumLineView.setVisibility(View.GONE);
					}
					if ( albumTextView != null ) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View releaseLabelView = 
					trackInfoView.findViewById(
						R.id.year_heading);
				View releaseLineView = 
  					trackInfoView.findViewById(
  						R.id.year_line);
				TextView releaseTextView = 
					(TextView)trackInfoView.findViewById(
						R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( releaseLabelView != null ) {
						releaseLabelView.setVisibility(View.VISIBLE);
					}
					if ( releaseLineView != null ) {
						releaseLineView.setVisibility(View.VISIBLE);
					}
					if ( releaseTextView != null ) {
						releaseTextView.setText(trackInfoYear);
						releaseTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( releaseLabelView != null ) {
						releaseLabelView.setVisibility(View.GONE);
					}
					if ( releaseLineView != null ) {
						releaseLineView.setVisibility(View.GONE);
					}
					if ( releaseTextView != null ) {
						releaseTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastViewLabel = 
					trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastViewLine = 
  					trackInfoView.findViewById(
  						R.id.shoutcast_line);
				TextView shoutcastViewText = 
					(TextView)trackInfoView.findViewById(
						R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastViewLabel != null ) {
						shoutcastViewLabel.setVisibility(View.VISIBLE);
					}
					if ( shoutcastViewLine != null ) {
						shoutcastViewLine.setVisibility(View.VISIBLE);
					}
					if ( shoutcastViewText != null ) {
						shoutcastViewText.setText(trackInfoShoutcast);
						shoutcastViewText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( shoutcastViewLabel != null ) {
						shoutcastViewLabel.setVisibility(View.GONE);
					}
					if ( shoutcastViewLine != null ) {
						shoutcastViewLine.setVisibility(View.GONE);
					}
					if ( shoutcastViewText != null ) {
						shoutcastViewText.setVisibility(View.GONE);
					}
				}
				View descriptionLabelView = 
  					trackInfoView.findViewById(
  						R.id.description_heading);
				View descriptionLineView = 
  					trackInfoView.findViewById(
  						R.id.description_line);
				TextView descriptionTextView = 
					(TextView)trackInfoView.findViewById(
						R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionLabelView != null ) {
						descriptionLabelView.setVisibility(View.VISIBLE);
					}
					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if ( descriptionTextView != null ) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						//// Restore the saved scroll position of the description.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							// Posted so the scroll runs after the dialog's views are laid out.
							scrollView.post(new Runnable() {
								@Override
						        public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
						        }
							});
						}
					}
				} else {
					if ( descriptionLabelView != null ) {
						descriptionLabelView.setVisibility(View.GONE);
					}
					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if ( descriptionTextView != null ) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
  			}
  		} else if ( dialogId == DIALOG_GETTING_TRACK_INFO_ID ) {
  			// Chooses the lookup: live streams query the stream status page, unless the URL was
  			// marked in lastCheckedUrl; assets are read through an asset descriptor; anything else
  			// goes to ArtworkLoadTask with its uri. Each success ends in onTrackInfoReady, which
  			// removes the spinner.
  			final AudioItem audioItem = pendingAudioItem;
  			if ( audioItem != null ) {
  				if ( audioItem.type.isLiveStream() ) {
  					if ( isTrackInfoChanged(audioItem.uri) ) {
  						pendingAudioItem = audioItem;
  						MetadataLoader.LoadCallback metadataLoaderCompleteListener = 
	  						new MetadataLoader.LoadCallback() {
								@Override
								public void onLoaded(TrackMetadata metadata) {
									onTrackInfoReady(audioItem, metadata, null);
								} //// onLoaded()
								@Override
								public void onError(String url, int code) {
									// A status page that is not usable (-1, -3) is not fetched again.
									if ( code == -1 || code == -3 ) {
										lastCheckedUrl = url;
									}
								} //// onError()
	  						};
						// Stored as trackInfoLoader so that cancelling the spinner or onDestroy
						// can cancel it.
						MetadataLoader metadataLoader = new MetadataLoader(metadataLoaderCompleteListener);
						trackInfoLoader = metadataLoader;
						metadataLoader.execute(new String[]{audioItem.uri});
  					} else {
  						//// Already loaded this track's metadata.
  						onTrackInfoReady(audioItem, TrackMetadata.empty(), null);
  					}
  				} else {
  					pendingAudioItem = audioItem;
  					TrackInfoCallback metadataLoaderCompleteListener = 
  						new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								onTrackInfoReady(audioItem, null, trackInfo);
							} //// onTrackInfo()
  						};
					if ( audioItem.isAsset() ) {
						AssetInfoTask assetLoader = new AssetInfoTask(metadataLoaderCompleteListener);
  						trackInfoLoader = assetLoader;
  						try {
  							String fileUrl = audioItem.uri;
							// Asset path example: folder "Audio570549/playlist_7" and uri "a.mp3"
							// give "Audio570549/playlist_7/a.mp3". A null or empty folder leaves
							// the uri as it is.
							String folder = playlist != null ? playlist.folder : "Audio570549" + "/" + "playlist_" + 7;
  							String assetPath = folder != null && !"".equals(folder) // in assets subfolder?
  								? folder + "/" + fileUrl
  								: fileUrl;
							AssetFileDescriptor assetFileDescriptor = 
								getAssets().openFd(assetPath);
	  						assetLoader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
  						} catch ( IOException e ) {
  							e.printStackTrace();
							trackInfoLoader = null;
							pendingAudioItem = null;
							if ( handler != null ) {
								handler.post(new Runnable() {
									@Override
							        public void run() {
		  								//// Fall back to the metadata the track item itself has.
		  								onTrackInfoReady(audioItem, TrackMetadata.empty(), null);
							        }
								});
							}
  						}
					} else {
  						ArtworkLoadTask artworkLoader = new ArtworkLoadTask(metadataLoaderCompleteListener);
  						trackInfoLoader = artworkLoader;
  						String fileUrl = audioItem.uri;
  						artworkLoader.execute(new String[]{fileUrl});
					}
  				}
			} else if ( handler != null ) {
				// With no pending item, the spinner is removed through a post rather than from
				// inside its own prepare call.
				handler.post(new Runnable() {
					@Override
			        public void run() {
  						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
			        }
				});
			}
		} //// dialogId == DIALOG_GETTING_TRACK_INFO_ID
	} //// onPrepareDialog()
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == 50 ) { //// Result of the write-settings screen
			if ( canWriteSettings() ) {
				// With settings access granted and a request still pending, the flow continues at
				// the storage-permission step; otherwise the pending state is cleared.
				if ( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
	    		permissionRequestCode = -1;
		    	permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	} //// onActivityResult()
	/**
	 * A missing TelephonyManager counts as capable; PHONE_TYPE_NONE means the device has no voice
	 * radio.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null 
			|| (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	} //// isPhoneCapable()
	/**
	 * Checks in order: storage mounted, playlist present, valid item, not a live stream, and phone
	 * capability for the ringtone type. Each failure shows its own toast. The work itself goes to
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setAsRingtone(int listIndex, int type) {
		if ( isStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
				if ( audioItem != null ) {
					if ( audioItem.type.isLiveStream() ) { // live stream
		    			Toast.makeText(this, 
			    			getString(R.string.unable_to_set_live_stream, 
			    				getRingtoneLabel(type)), 
					    			Toast.LENGTH_LONG
			    			).show();
						return;
					}
					if ( !isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE ) {
		    			Toast.makeText(this, 
			    			R.string.unable_to_set_ringtone_on_wifi, 
					    			Toast.LENGTH_LONG
			    			).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
	    			Toast.makeText(this, 
		    			R.string.error_could_not_get_selected_item, 
		    			Toast.LENGTH_LONG
		    			).show();
				}
			} else {
	    		Toast.makeText(this, 
	    			R.string.error_no_playlist, 
	    			Toast.LENGTH_LONG
	    			).show();
			}
		} else {
    		Toast.makeText(this, 
    			getString(R.string.unable_to_set_no_external_storage, 
    				getRingtoneLabel(type)), 
    			Toast.LENGTH_LONG
    			).show();
		}
	} //// setAsRingtone()
	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		switch ( type ) {
	      case RingtoneManager.TYPE_RINGTONE:
	    	return getString(R.string.ringtone);
	      case RingtoneManager.TYPE_NOTIFICATION:
	    	return getString(R.string.notification_sound);
	      case RingtoneManager.TYPE_ALARM:
	    	return getString(R.string.alarm_sound);
	      default:
	    	throw new IllegalArgumentException("Invalid type: " + type);
		}
	} ///// getRingtoneLabel()
	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount counts as unavailable.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	} ///// isStorageMounted()
	//// Progress spinners
	////=========================================================================================
	private void startRefreshAnimation() {
		// Expands the refresh item's action view. Without a menu item yet, the request waits in
		// progressPending until onCreateOptionsMenu.
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			//// The menu isn't ready yet; start once it is.
			progressPending = true;
		}
	} //// startRefreshAnimation()
	private void stopRefreshAnimation() {
		// The pending flag is cleared too, so a menu created later does not start a spinner that
		// is already finished.
		if ( refreshMenuItem != null ) {
			//// Hide the spinner
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	} //// stopRefreshAnimation()
	//// Updates the seek bar, times, title and buttons from the service state.
	private void refreshPlaybackState() {
		// Looked up on every call, which also restores the field after onStop cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			// With no service, or a service playing another list, everything resets to 0:00, Play
			// and the placeholder title.
			if ( audioService == null || !isPlayingPlaylist() ) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			// With a loaded track, the maximum is the duration. The title is rewritten only when
			// the view was dropped or the text is empty or the placeholder, so an error title set
			// by a receiver survives. A position or duration of -1 shows 0:00.
			if ( audioService.hasTrack() ) {
	            seekBar.setMax(audioService.getDuration());
	            //// Keep an existing status text unless it is the no-track placeholder.
	            if ( trackTitleView == null 
	            || statusText == null 
	            || statusText.equals(getString(R.string.no_track)) ) {
		    		setTrackTitle(audioService.getNowPlayingText());
	    		}
        		int seekPosition = audioService.getCurrentPosition();
         		if ( seekPosition != -1 ) {
                    seekBar.setProgress(seekPosition);
             		setCurrentTimeText( TimeFormatter.format(seekPosition) ); 
         		} else { // error
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
         		}
         		int duration = audioService.getDuration();
         		if ( duration != -1 ) {
             		setTotalTimeText( TimeFormatter.format(duration) ); 
         		} else { // error
             		setTotalTimeText("0:00");
         		}
	            //// Restart progress updates if necessary
	        	if ( audioService.isPlaying() ) {
	        		// Starts the 1000 ms updater loop while the service is playing.
	        		seekBar.postDelayed(progressUpdater, 1000);
	        	}
			} else {// Not loaded yet
				seekBar.setProgress(0);
			}
            // Dragging seeks only while the service plays this list; the time label follows the
            // drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                    	if ( audioService != null ) {
                			if ( isPlayingPlaylist() ) {
                				audioService.seekTo(progress);
                			}
                    		setCurrentTimeText( TimeFormatter.format(progress) );
                    	}
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) { }
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
     		boolean serviceIsPlaying = audioService.isPlaying();
     		setPlayButtonsVisible(serviceIsPlaying);
		}
	} //// refreshPlaybackState()
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	/**
	 * trackTitleView and seekBar are set back to null in onStop; the setters look them up again
	 * lazily.
	 */
	private TextView trackTitleView;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text given to setTrackTitle. It is compared against the no_track placeholder and saved
	 * in the bundle.
	 */
	private String statusText;
	///////////////////////////////////////////////////////////
	// Class: CacheSyncTask
	// Brings the cache states of the playlist's tracks in line with 
	// the cached files and the current playback state.
	final class CacheSyncTask 
		extends AsyncTask<Object, String, Boolean> {
		/**
		 * Must be set before execute. doInBackground reads the host's playlist and services on the
		 * worker thread.
		 */
		Audio570549 host;
		///--------------------------------------------------------------------
		@Override
		protected final Boolean doInBackground(
			Object... params) {
			// With a known audio service, both file presence and playing state are synchronised;
			// without one, the second loop checks only file presence.
			boolean hasChanged = false;
			Playlist audioPlaylist = host.playlist;
			if ( audioPlaylist != null 
			&& host.audioCacheService != null ) {
				// A cached file counts as present only when NetworkState.isWifi is true, because
				// cacheUsable gates every hasFile test below.
				boolean cacheUsable = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				int trackCount;
				String fileUrl;
				AudioItem audioItem;
				AudioItem nowPlayingItem;
				CacheItem cacheItem;
				boolean hasFile;
				boolean isPlaying;
				boolean isCurrentTrack;
				if ( host.audioService != null ) {
					isPlaying = audioPlaylist.isSameAs(
						host.audioService.getPlaylist());
					nowPlayingItem = isPlaying 
						? host.audioService.getCurrentItem() 
						: AudioItem.empty();
					trackCount = 
						audioPlaylist.size();
					for ( int trackIndex = 0; 
							trackIndex < trackCount 
						&& !isCancelled();
						trackIndex++ ) {
						audioItem = 
							audioPlaylist.getItem(
								trackIndex);
						if ( audioItem != null ) {
							fileUrl = audioItem.uri;
							isCurrentTrack = 
								audioItem.isSameAs(
									nowPlayingItem);
							if ( host.audioCacheService.isTracked(fileUrl) ) {
								cacheItem = host.audioCacheService.getItem(
									fileUrl);
								// A pinned item whose file is missing is unpinned. An unpinned
								// DOWNLOADED item is pinned if its file exists, and otherwise
								// reset to NONE.
								if ( cacheItem.pinned ) {
									hasFile = cacheUsable 
										&& cacheItem.fileName != null 
										&& cacheItem.fileName.length() > 0
										&& new File(host.audioCacheService.getPath(cacheItem.fileName)).exists();
									if ( !hasFile ) {
										host.audioCacheService.setPinned(fileUrl, false);
										hasChanged = true;
									}
								} else {
									if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
										hasFile = cacheUsable 
											&& cacheItem.fileName != null 
											&& cacheItem.fileName.length() > 0 
											&& new File(host.audioCacheService.getPath(cacheItem.fileName)).exists();
										if ( hasFile ) {
											host.audioCacheService.setPinned(fileUrl, true);
										} else {
											host.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
										}
										hasChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are requested again when downloads are allowed;
								// live streams and items that cannot be downloaded are skipped.
								if ( downloadAllowed && state == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isDownloadable() ) {
										if ( !audioItem.type.isLiveStream() ) {
											host.audioCacheService.download(fileUrl);
										}
									}
								} else {
									// A PLAYING or STREAMING state is kept only on the service's
									// current track of this list; any other track is set to
									// STOPPED.
									if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isCurrentTrack) ) {
										host.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.STOPPED);
										hasChanged = true;
									}
								}
							}
							// The current track becomes STREAMING or PLAYING according to
							// isStreaming, or PAUSED when paused; a stopped service leaves its
							// state as it is.
							if ( isPlaying && isCurrentTrack ) {
								if ( host.audioService.isPlaying() ) {
									if ( host.audioService.isStreaming() ) {
										host.audioCacheService.setStatus(
											fileUrl,
											CacheItem.CacheState.STREAMING
										);
									} else {
										host.audioCacheService.setStatus(
											fileUrl,
											CacheItem.CacheState.PLAYING
										);
									}
									hasChanged = true;
		                        } else {
		                        	if ( host.audioService.isPaused() ) {
		    							host.audioCacheService.setStatus(
		    								fileUrl,
		    								CacheItem.CacheState.PAUSED
		    							);
		    							hasChanged = true;
		                        	}
		                        }
							}
						}
					}
				} else {
					trackCount = 
						audioPlaylist.size();
					for ( int trackIndex = 0; 
							trackIndex < trackCount 
						&& !isCancelled();
						trackIndex++ ) {
						audioItem = 
							audioPlaylist.getItem(
								trackIndex);
						if ( audioItem != null ) {
							fileUrl = audioItem.uri;
							if ( host.audioCacheService.isTracked(fileUrl) ) {
								cacheItem = host.audioCacheService.getItem(
									fileUrl);
								if ( cacheItem.pinned ) {
									hasFile = cacheUsable 
										&& cacheItem.fileName != null 
										&& cacheItem.fileName.length() > 0 
										&& new File(host.audioCacheService.getPath(cacheItem.fileName)).exists();
									if ( !hasFile ) {
										host.audioCacheService.setPinned(fileUrl, false);
										hasChanged = true;
									}
								} else {
									if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
										hasFile = cacheUsable 
											&& cacheItem.fileName != null 
											&& cacheItem.fileName.length() > 0 
											&& new File(host.audioCacheService.getPath(cacheItem.fileName)).exists();
										if ( hasFile ) {
											host.audioCacheService.setPinned(fileUrl, true);
										} else {
											host.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
										}
										hasChanged = true;
									}
								}
							}
						}
					}
				}
			}
			// Tells onPostExecute whether the rows need redrawing.
			return hasChanged;
		}
		@Override
		protected final void onPostExecute(
			Boolean hasChanged) {
			//// onPostExecute() runs in UI thread, no need to use a handler.
			if ( !isCancelled() && hasChanged && host.recyclerView != null ) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
        protected final void onCancelled() {
		}
	} //// class CacheSyncTask
	//// Updates the seek bar once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
	    public void run() {
	     	// The runnable re-posts itself only while the service is playing, so pause or stop
	     	// ends the loop; a seekBar cleared by onStop ends it too.
	     	if ( audioService != null ) {
		        if ( seekBar != null ) {
        			int seekPosition = audioService.getCurrentPosition();
	        		if ( seekPosition != -1 ) {
		                seekBar.setProgress(seekPosition);
	            		setCurrentTimeText( TimeFormatter.format(seekPosition) ); 
	        		} else {
		                seekBar.setProgress(seekPosition);
	                    setCurrentTimeText("0:00"); 
	        		}
		            //// Loop
		        	if ( audioService.isPlaying() ) {
		                seekBar.postDelayed(progressUpdater, 1000);
		        	}
		        }	        		
	    	}
	    }
	};
	//// onClick
	@Override
	public void onClick(View v) {
		// A null view is ignored; otherwise the view id picks the action.
		if ( v == null ) {
			return;
		}
		int id = v.getId();
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, 
					Audio570549.this, audioService.getClass());
				// Plays the list's current index, or 0 without a playlist. Example: a current
				// index of 4 sends TRACK_INDEX 4.
				int listIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", listIndex);
				i.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
				startService(i);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null, 
					Audio570549.this, audioService.getClass());
				startService(intent);
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
					Audio570549.this, audioService.getClass());
				startService(intent);
			}
		} else if ( id == R.id.prev ) {
			// Previous and next: when the service plays this list, the service moves; otherwise
			// only the local selection moves and the rows redraw, without starting playback.
			if ( isPlayingPlaylist() ) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, 
					Audio570549.this, audioService.getClass());
				startService(intent);
			} else {
				if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
		    		Toast.makeText(this, 
	    			R.string.error_no_playlist, 
	    			Toast.LENGTH_LONG
		    		).show();
				}
			}
		} else if ( id == R.id.next ) {
			if ( isPlayingPlaylist() ) {
				Intent intent = new Intent(audioService.getNextAction(), null, 
					Audio570549.this, audioService.getClass());
				startService(intent);
			} else {
				if ( playlist != null ) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
		    		Toast.makeText(this, 
	    			R.string.error_no_playlist, 
	    			Toast.LENGTH_LONG
		    		).show();
				}
			}
		} else if ( id == R.id.indicator_shuffle ) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
			if ( getShuffleMode() == ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if ( id == R.id.indicator_repeat ) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
			RepeatMode repeatMode = getRepeatMode();
			switch ( repeatMode ) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	} //// onClick()
	/**
	 * The reply comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.action.LOAD", null, 
			this, 
			Audio570549_PlaylistManager.class
		);
		intent.putExtra(
			"com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", 
			"Audio570549_playlist.json"
		);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	} //// loadPlaylistFile()
	private void savePlaylistFile() {
		Intent intent = new Intent(
			"com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.action.SAVE", null, 
			this, 
			Audio570549_PlaylistManager.class
		);
		intent.putExtra(
			"com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", 
			"Audio570549_playlist.json"
		);
		// The list to save is handed to the manager before the service is started.
		Audio570549_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	} //// savePlaylistFile()
	/**
	 * A true argument means show Pause. It is forced false unless the service plays this list, so
	 * Play shows whenever another list is playing. Exactly one of the two found buttons is
	 * visible.
	 */
	private void setPlayButtonsVisible(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( playing ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( playing ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} //// setPlayButtonsVisible()
    /**
     * SEQUENTIAL resets the drawable and uses activeIconColor; SHUFFLE keeps the current drawable
     * and uses normalIconColor, so "on" is drawn in the normal tone.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
	        switch ( shuffleMode ) {
	            case SEQUENTIAL:
	                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case SHUFFLE:
	    			shuffleButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
	                break;
	        }
        }
    } //// updateShuffleIcon()
    /**
     * OFF uses the repeat icon in activeIconColor, ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in normalIconColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch ( repeatMode ) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
	    			break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    			repeatButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Of the two filters set below, the later SRC_IN filter with normalIconColor is
                // the one that stays in effect.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    	        repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio570549.this, R.attr.colorPrimary));
	    			repeatButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
	    			break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
	            	break;
            }
        }
	} //// updateRepeatIcon()
	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
	 */
	private void showToast(String statusMessage) {
		if ( statusMessage != null && statusMessage.length() > 0 ) {
			if ( lastToast == null ) {
	      		lastToast = Toast.makeText(Audio570549.this, "", Toast.LENGTH_SHORT);
			}
			if ( lastToast != null ) {
				lastToast.setText(statusMessage);
				lastToast.show();
			}
		}
	} //// showToast()
	private void setTotalTimeText(String totalTimeText) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(totalTimeText);
		}
	} //// setTotalTimeText()
	private void setCurrentTimeText(String currentTimeText) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(currentTimeText);
		}
	} //// setCurrentTimeText()
	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * placeholder checks always see the latest text.
	 */
	private void setTrackTitle(String trackText) {
		statusText = trackText;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(trackText);
		}
	} //// setTrackTitle()
	//// Status Blinking
	private BlinkController titleBlinker = new BlinkController(
		new Runnable() {
			@Override
	        public void run() {
    			// Each run flips the visibility of the current-time label; with that label not yet
    			// cached, nothing blinks.
    			if ( currentTimeView != null ) {
            		if ( titleBlinkVisible ) {
            			currentTimeView.setVisibility(View.VISIBLE);
            		} else {
            			currentTimeView.setVisibility(View.INVISIBLE);
            		}
            		titleBlinkVisible = !titleBlinkVisible;        			
    			}
	        }
		}
	);
	/**
	 * Started when playback is paused; stopped by Preparing, Playing, Stopped and
	 * refreshPlaybackState.
	 */
	private void startTitleBlink() {
		if ( titleBlinker != null ) {
			titleBlinker.start();
		}
	} //// startTitleBlink()
	/**
	 * Stops only when the time label is cached, then forces it visible so a blink does not leave
	 * it hidden.
	 */
	private void stopTitleBlink() {
		if ( titleBlinker != null && currentTimeView != null ) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	} //// stopTitleBlink()
	/////////////////////////////////////////////////////////////////////////////////
	private String buildNowPlayingText(AudioItem nowPlayingItem) {
		String nowPlayingText = "";
		if ( nowPlayingItem != null ) {
			nowPlayingText = nowPlayingItem.title;
			if ( nowPlayingText != null && nowPlayingText.length() > 0 ) {
				String album = nowPlayingItem.album;
				String artist = nowPlayingItem.artist;
				String year = nowPlayingItem.year;
				boolean haveAlbum = 
					album != null && album.length() > 0;
				boolean haveArtist = 
					artist != null && artist.length() > 0;
				boolean haveYear = 
					year != null && year.length() > 0;
				// Only the parts that are present get a comma before them: album alone gives
				// "(A)", and artist with year gives "(B, Y)".
				if ( haveAlbum || haveArtist || haveYear ) {
					nowPlayingText += " (";
					if ( haveAlbum ) {
						nowPlayingText += 
							album;
						nowPlayingText += haveArtist
							? ", " + artist
							: "";
					    nowPlayingText += haveYear
							? ", " + year
							: "";
					} else if ( haveArtist ) {
						nowPlayingText += 
							artist;
						nowPlayingText += haveYear
							? ", " + year
							: "";
					} else if ( haveYear ) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if ( nowPlayingItem.hasUri() ) {
					nowPlayingText += nowPlayingText.length() > 0 
						? " "
						: "";
					nowPlayingText += 
						nowPlayingItem.uri;
				}
			} else {
				// With no title, the uri alone is used; an item without a uri yields an empty
				// text.
				nowPlayingText = "";
				String fileUrl = nowPlayingItem.uri;
				if ( fileUrl != null && fileUrl.length() > 0 ) {
					nowPlayingText = nowPlayingItem.uri;
				}
			}
		}
 		// The result is always passed through the listening_to string, even when it is empty or
 		// the item is null.
 		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	} //// buildNowPlayingText()
}
