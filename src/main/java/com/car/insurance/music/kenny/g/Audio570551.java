/*
 * Runs one playlist screen: it gets a playlist, lists its tracks in a RecyclerView, and sends
 * play, pause, stop, previous and next requests to AudioService as action intents, while also
 * holding a binding to read position, duration and state. The playlist is either built at once
 * from resource arrays or requested from Audio570551_PlaylistManager, whose load, expand and save
 * results come back as local broadcasts. Playback state also comes back as local broadcasts, and
 * both receivers update the same fields (playlist, playerService, seekBar and the cached views).
 * Shuffle and repeat modes are kept in shared preferences and copied onto both the activity's
 * playlist and the service's. A per-track context menu leads to a track info dialog filled by
 * background tasks, to sharing and cache downloads, and to setting a track as a ringtone once
 * write-settings and storage permissions are granted.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio570551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Shared by all instances of the activity; isParentReachable uses it to test reachability of the
   * "material" parent.
   */
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

  /**
   * True while the track info dialog should be on screen. onTrackInfoReady sets it, and the
   * dialog's OK and cancel handlers clear it. It is saved across recreation, and onPrepareDialog
   * fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Starts true and is not reassigned in this class, so onCreateOptionsMenu keeps the share item
   * and gives it an icon.
   */
  private boolean shareVisible = true;

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio570551_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The empty body, with no call to super, means the base class's own handling of the user leaving
   * the screen does not run.
   */
  @Override
  protected void onUserLeaveHint() {

  }

  ////////////////////////////////////////////////////////////////////////
  // Audio playback
  ////////////////////////////////////////////////////////////////////////

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
   * playlist but keep the repeat and shuffle modes in effect now. NOT_LOADED falls back to
   * expanding from resources. Of the error statuses, only a failed expand changes anything: it
   * stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced. It is true when the service has no playlist or
        // holds one equal to the old list, so after the swap the service can be pointed at the new
        // object.
        boolean isPlayingCurrentPlaylist = (playerService != null &&
            (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist)));
        // Both modes are read before the swap, so the new playlist inherits the modes in effect
        // now and not the values it was saved with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Null when the manager holds no playlist; then none of the UI or service state below
        // changes.
        Playlist newPlaylist = Audio570551_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          // Set playlist to the new version and update UI
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before refreshList and before the service hand-over below, so that the service's
          // current track index is already copied into the new playlist.
          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode()); // Update icon colors
          updateRepeatIcon(getRepeatMode()); // Update icon colors

          // Save the new playlist
          savePlaylist();

          // Points the service at the new object when the old list was the one in use, and resets
          // startPosition to 0.
          if (isPlayingCurrentPlaylist && playerService != null)
          {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }

          updatePlaybackUi();

          // Start the blinker if paused
          if (playerService != null && isPlayingThisPlaylist() &&
              playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            // Paused playback of this list is signalled by blinking the current-time view.
            if (blinker != null) blinker.start();
          }
        }
      }
      else if ("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so the list is rebuilt from the resource arrays.
        // expandPlaylist also starts the refresh animation, which the EXPANDED branch or an
        // ERROR_EXPANDING status stops.
        expandPlaylist();
      }
      else if ("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as PLAYLIST_LOADED, except that nothing is saved here (the expand request
        // already asks the manager to save afterwards), the playback UI and blinker are not
        // touched, and the refresh animation is stopped even when no playlist came back.
        final boolean isPlayingCurrentPlaylist = (playerService != null &&
            (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio570551_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          // Set playlist to the new version and update UI
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode()); // Update icon colors
          updateRepeatIcon(getRepeatMode()); // Update icon colors

          if (isPlayingCurrentPlaylist && playerService != null)
          {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }
        }
        // Runs outside the null check, so the spinner ends whether or not the expand produced a
        // playlist.
        stopRefreshAnimation();
      }
      else if ("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Do nothing
      }
      else if ("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra carries a PlaylistStatus constant name.
        final String statusMsg = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS");
        if (statusMsg != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);

          switch (status)
          {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              // Only a failed expand stops the animation, because the animation runs only while an
              // expand is in progress.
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
   * Obtained in onCreate. All three receivers are registered and unregistered through it, so they
   * get only broadcasts sent inside this process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Set when the binding connects and cleared in onDestroy. Binding is asynchronous, so most
   * methods test it for null and some user actions can arrive before it is set.
   */
  private AudioService playerService; // Reference to service
  /**
   * On connect it records the service, refreshes the controls, decides whose playlist wins, and
   * runs any autoplay that was waiting for the service.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Save reference to the service class
      ServiceBinder binder = (ServiceBinder)service;
      playerService = (AudioService)binder.serviceRef.get();

      serviceBound = true; // Set flag

      updatePlaybackUi();

      if (playerService != null && isPlayingThisPlaylist() &&
          playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (blinker != null) blinker.start();
      }

      if (playlist != null && playerService != null)
      {
        final Playlist currentPlaylist = playerService.getPlaylist();
        // An absent or empty service playlist is replaced by ours. If the service already plays an
        // equal list, ours is replaced by the service's instance so that both share one object and
        // the adapter shows the service's current index.
        if (currentPlaylist == null || currentPlaylist.size() == 0)
        {
          // If nothing is playing, or an empty playlist is set, set ours
          playerService.setPlaylist(playlist);
          playerService.startPosition = 0;
          playerService.setAutoResume(false);
        }
        else if (playlist.isSameAs(currentPlaylist))
        {
          // Adopting the service's object means later index changes made by the service are seen
          // directly by the adapter.
          playlist = currentPlaylist;
          playerService.startPosition = 0;
          playerService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(currentPlaylist);
        }

        // autoPlayIndex comes from the AutoPlayTrack extra read in onCreate. Example:
        // AutoPlayTrack=3 plays track 3 here, then the index is reset to -1 so it runs only once.
        if (autoPlayIndex >= 0)
        {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          // A pending request without an index starts from the first track.
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; playerService keeps its old reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * When this is null, the download, delete and download-and-play menu actions fall back to
   * starting AudioCacheService with intents; cancel and reset then do nothing.
   */
  private AudioCacheService cacheService;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      // The shared cache data file is selected first, then the activity-specific cache file is
      // passed to mergeAndDelete.
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio570551_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      playbackTask = null;
    }
  };

  private ServiceHandle playbackTask;

  /**
   * Preferences file named after the activity class, holding PLAYLIST_MODE and REPEAT_MODE. It is
   * separate from getPreferences(), which holds the list scroll position and player state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.car.insurance.music.kenny.g.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * False without a service or a playlist; otherwise Playlist.isSameAs decides, so this playlist
   * counts as playing when the service holds an equal list, not only the same object.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (playerService != null && playlist != null &&
        playlist.isSameAs(playerService.getPlaylist()));
  }

  /**
   * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
   * Without a service, or while it plays another list, everything is reset to the idle state.
   * Otherwise the bar's maximum becomes the track duration and, while playing, the progress loop
   * is started.
   */
  private void updatePlaybackUi()
  {
    // Looked up again on each call because onStop sets seekBar to null.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      // Idle state: disabled bar, 0:00 times, the no_track title, play button shown and no
      // blinking.
      if (playerService == null || !isPlayingThisPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlink();

        // Rows are redrawn so they reflect that this list is not playing.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else
      {
        seekBar.setEnabled(true);
        if (playerService.hasTrack())
        {
          final int total = playerService.getDuration();
          seekBar.setMax(total);

          // The title is taken from the service only when nothing real is shown yet, so an error
          // text set by the ERROR broadcast is kept.
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(playerService.getNowPlayingText());
          }

          // -1 from the service means no position is known, so the bar and label show zero.
          final int currTime = playerService.getCurrentPosition();
          if (currTime != -1)
          {
            seekBar.setProgress(currTime);
            setCurrentTime(TimeFormatter.format(currTime));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          if (total != -1)
          {
            setTotalTime(TimeFormatter.format(total));
          }
          else
          {
            setTotalTime("0:00");
          }

          // progressRunnable reposts itself each 1000 ms while playing, so one post here starts
          // the periodic update.
          if (playerService.isPlaying())
          {
            // Update progress bar with a delayed task
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // Replaced on every call. Only drags made by the user seek, and only when this playlist is
        // playing; the time label follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && playerService != null)
            {
              if (isPlayingThisPlaylist())
              {
                playerService.seekTo(progress);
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

        // Play versus pause follows the service's isPlaying once the service holds this list.
        updatePlayPauseButtons(playerService.isPlaying());
      }
    }
  }

  /**
   * One of play and pause is visible at a time. Pause appears only while playing and the service
   * plays this playlist, so another list playing still shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying && isPlayingThisPlaylist());

    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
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

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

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
   * SHUFFLE keeps whatever drawable is set and only tints it with activeColor; SEQUENTIAL and any
   * other mode reset the shuffle drawable and tint it with inactiveColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat drawable,
   * told apart only by tint: activeColor for ALL_TRACKS, inactiveColor for OFF and any other mode.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatButton != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          // This filter replaces the one set on the line above, so the icon ends up tinted with
          // activeColor.
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick toggles replace the shown text instead of queueing several
   * messages. Null or empty text shows nothing.
   */
  private void showMessage(String msg)
  {
    if (msg != null && msg.length() > 0)
    {
      // Created lazily with empty text; setText fills it before each show.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  /**
   * Sets the title view and remembers the text in statusText, which is saved on recreation and
   * compared with the no_track text in several places.
   */
  private void setTrackTitle(String title)
  {
    // Stored even when the view cannot be found, so the saved state and the no_track comparisons
    // still see the latest title.
    statusText = title;
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null)
    {
      titleView.setText(title);
    }
  }

  /**
   * Stops the blinker and forces the time visible, since blinking may have stopped during its
   * invisible phase. Nothing happens until currentTimeView has been looked up by setCurrentTime.
   */
  private void stopBlink()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE); // Ensure on-state
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String statusText;
  private TextView titleView;

  // Toolbar stuff
  private int activeColor = -536870913; // Normal and active button color
  /**
   * Both tints start with the same value. applyToolbarColors replaces activeColor and derives
   * inactiveColor from it; onCreate calls it with -1, and onToolbarSwatchReady calls it with the
   * palette's control color.
   */
  private int inactiveColor = -536870913; // Inactive button color

  /**
   * Gates both adding the share entry to the track context menu and acting on it.
   */
  private boolean shareAllowed = true;

  /**
   * -1 means not resolved yet; onCreate fills it from AudioUtils.getAccentColor. It is passed to
   * AudioUtils.getAppLabel when share text falls back to the app label.
   */
  int accentColor = -1;
  private int swatchColor;

  /**
   * The accentColor parameter shadows the field of the same name, so the field is not changed
   * here. A value of -1 leaves the controls' background as it is, while the tints are reapplied in
   * every case.
   */
  @Override
  protected void onToolbarSwatchReady(int accentColor, int controlColor)
  {
    // Example: a swatch color is painted behind the music_controls layout; -1 skips the background
    // change.
    if (accentColor != -1)
    {
      this.swatchColor = accentColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(swatchColor);
      }
    }

    applyToolbarColors(controlColor);
  }

  /**
   * A controlColor of -1 means: take the primary text color of the toolbar theme, or keep the
   * current activeColor if no toolbar theme is set. Any other value is used as activeColor
   * directly.
   */
  private void applyToolbarColors(int controlColor)
  {
    if (controlColor == -1)
    {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      activeColor = controlColor;
    }

    // Without a toolbar theme, inactive and active tints are equal; with one,
    // ThemeUtils.getInactiveColor derives the inactive tint from activeColor.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }

    // These local lookups shadow the cached fields, so this method fills none of the playButton,
    // titleView or time view caches. Shuffle and repeat are tinted inactive here until their
    // update methods run.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(activeColor);
    }

    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(activeColor);
    }

    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(activeColor);
    }
  }

  /**
   * The visibility to apply on the next blinker tick; it flips after each tick.
   */
  private boolean blinkOn = false;

  /**
   * Each tick shows or hides the current-time view according to blinkOn and then flips it;
   * BlinkController decides when ticks happen.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkOn)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Negative indexes from the adapter are ignored.
   */
  @Override
  public void onItemClick(int index)
  {
    if (index >= 0)
    {
      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Selects the index in the playlist, hands the playlist to the service, and starts it with the
   * play action plus the TRACK_INDEX extra. If the adapter has no item at that index or the
   * service is not connected, no intent is sent, but the playlist's current index has still moved.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      // Done before the service checks, so the list's selection moves even when playback cannot
      // start.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null)
    {
      item = (AudioItem)adapter.getItem(index);
    }

    // The service must have the playlist before the play intent arrives so that TRACK_INDEX refers
    // to this list.
    if (item != null && playerService != null)
    {
      playerService.setPlaylist(playlist);
      playerService.startPosition = 0;
      playerService.setAutoResume(false);

      final Intent playIntent = new Intent(playerService.getPlayAction(),
                                           null, Audio570551.this, playerService.getClass());
      playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", index);

      startService(playIntent);
      // Cleared so the next setTrackTitle looks the view up again.
      titleView = null; // Force rebinding

      // When the connection flag is down, the same intent is used to bind again;
      // onServiceConnected then refreshes the controls, so the direct update below is skipped.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  /**
   * Applies the mode to the activity's playlist and separately to the service's playlist,
   * shuffling each right away when switching to SHUFFLE. The mode name is then stored under
   * PLAYLIST_MODE, and the message, if non-empty, is shown as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;

      // Recalculate order immediately
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    // The service may hold a different list than the activity shows; it gets the same mode either
    // way.
    Playlist currentPlaylist = (playerService != null ? playerService.getPlaylist() : null);
    if (currentPlaylist != null)
    {
      currentPlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // isSameInstance decides whether the service holds the playlist already shuffled above; if
        // it does, shuffling again is skipped so the order just computed is kept.
        boolean isSamePlaylist = (playlist != null ? currentPlaylist.isSameInstance(playlist) : false);
        if (!isSamePlaylist)
        {
          // Recalculate order immediately
          currentPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    // Save shuffle mode in preferences
    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously before returning, unlike apply.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showMessage(message);
  }

  /**
   * The service receives the mode through its own setter, while the activity's playlist field is
   * set directly. The icon and the REPEAT_MODE preference are updated afterwards, and the message
   * is shown if non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (playerService != null)
    {
      playerService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    // Save repeat mode in preferences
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

    if (message != null && message.length() > 0) showMessage(message);
  }

  /**
   * Preferences win. loadShuffleMode falls back to SEQUENTIAL when the key is missing, so the
   * playlist and service fallbacks are reached only if getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    // Read shuffle mode from preferences
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    // Fallback order: the activity's playlist, then the service, then SEQUENTIAL.
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        // Return current mode
        shuffleMode = playlist.shuffleMode;
      }
      else if (playerService != null)
      {
        shuffleMode = playerService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode: preferences first (OFF when the key is missing), then playlist,
   * then service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    // Read repeat mode from preferences
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (playerService != null)
      {
        repeatMode = playerService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Reads the stored shuffle mode name, returning SEQUENTIAL when none was saved.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
                                              Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
      // constant.
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String repeatModeStr = prefs.getString("REPEAT_MODE",
                                             Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }

    return repeatMode;
  }

  /**
   * Inflated in onCreateDialog and used by onPrepareDialog to fill the rows and by
   * onSaveInstanceState to read the scroll position.
   */
  private View trackInfoView;

  /**
   * The dialog's content fields are filled by onTrackInfoReady and restored in onCreate, so a
   * recreated activity can show the dialog again without fetching.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched. It is set before DIALOG_PROGRESS is shown,
   * onPrepareDialog reads it to start the fetch, and it is saved across recreation as
   * "GettingTrackInfo".
   */
  AudioItem pendingItem;
  /**
   * The running fetch, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask metadataTask;

  /**
   * @param finalItem Must not be null
   * @param info Can be null to indicate unable-to-fetch condition
   * @param tags The file's tags; null for a stream or when they could not be read
   */
  private void onTrackInfoReady(final AudioItem finalItem, final TrackMetadata info, final TrackInfo tags)
  {
    // Cleared at once, so cancelling the progress dialog after this point finds no task to cancel.
    metadataTask = null;
    pendingItem = null;

    // The work is posted to handler, which was created with the activity on the main thread, so
    // dialogs and fields are touched only there.
    final Runnable task = new Runnable()
    {
      @Override
      public void run()
      {
        // Remove progress dialog
        removeDialog(DIALOG_PROGRESS);

        // TrackMetadata.empty() is a marker compared by identity; it takes the same path as null.
        if (info != null && info != TrackMetadata.empty())
        {
          // Example: title "Track A" and stream song "Now Playing" give "Track A", two line
          // separators, then "Now Playing".
          final String CRLF = System.getProperty("line.separator");

          // With no song title in the stream metadata, only the item's own title is used.
          if (info.getSongTitle().length() > 0)
          {
            // Append song title from stream metadata
            trackInfoTitle = finalItem.title + CRLF + CRLF + info.getSongTitle();
          }
          else
          {
            // Use track title
            trackInfoTitle = finalItem.title;
          }

          // Builds five lines from the metadata: online or offline status (online when info.online
          // is nonzero), current and unique listeners, peak listeners, maximum listeners, and
          // bitrate.
          trackInfoShoutcast = getString(info.online != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) +
              CRLF + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
              CRLF + getString(R.string.metadata_peak_listeners, info.peakListeners) +
              CRLF + getString(R.string.metadata_max_listeners, info.maxListeners) +
              CRLF + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
          // No metadata or unable to fetch
          trackInfoTitle = finalItem.title;
          trackInfoShoutcast = "";
        }

        // Tag fields are empty strings for streams or unreadable tags, and bindTrackInfoRow hides
        // a row whose value is empty.
        trackInfoArtist = (tags != null ? tags.artist : "");
        trackInfoAlbum = (tags != null ? tags.album : "");
        trackInfoYear = (tags != null ? tags.year : "");
        trackInfoDescription = finalItem.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);

        isNewTrack(finalItem.uri);
      }
    };

    if (handler != null)
    {
      handler.post(task);
    }
  }

  /**
   * URL of a stream whose status request failed with code -1 or -3. isNewTrack compares against it
   * so that stream's info is not fetched again, and it is kept across recreation under
   * "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True for any non-null URL other than lastBadHtml; null gives false.
   */
  private boolean isNewTrack(String url)
  {
    boolean isNew = (url != null && !url.equals(lastBadHtml));
    return isNew;
  }

  /**
   * Factory for managed dialogs. DIALOG_TRACK_INFO builds an AlertDialog around trackInfoView, and
   * DIALOG_PROGRESS builds an indeterminate spinner whose cancel aborts the fetch. Content is
   * filled later in onPrepareDialog, which runs each time the dialog is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Both OK and cancel clear the flag, so a later recreation does not reopen the
                // dialog.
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
      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Acts only while a fetch is running; once onTrackInfoReady has cleared metadataTask,
            // removing the dialog is left to that method.
            if (metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_PROGRESS);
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
   * For DIALOG_TRACK_INFO, copies the stored fields into the views. For DIALOG_PROGRESS, starts a
   * fetch suited to pendingItem: the stream status for live streams, tags read from a bundled
   * asset, or a remote task for anything else. Each path ends in onTrackInfoReady or removes the
   * progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // A null or empty title shows the track_has_no_title text instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleText.setText(trackInfoTitle);
          }
          else
          {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        bindTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        bindTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        bindTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        bindTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

        // The scroll position is restored only when the description row is shown. post defers
        // scrollTo until after layout, when the ScrollView knows its content height.
        if (bindTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                             trackInfoDescription))
        {
          // Restore the saved scroll position
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            // trackInfoScrollY is read when the Runnable runs, so it uses the value current at
            // that time.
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
    }
    else if (id == DIALOG_PROGRESS)
    {
      // A local copy keeps the item for the callbacks even after pendingItem is cleared.
      final AudioItem item = pendingItem;
      if (item != null)
      {
        // Live streams have no file tags, so only stream metadata is fetched for them.
        if (item.type.isLiveStream())
        {
          // A stream whose URL was marked bad skips the network; TrackMetadata.empty() is then
          // handled like a failed fetch, showing only the title and description.
          if (isNewTrack(item.uri))
          {
            pendingItem = item;
            // onLoaded shows the result. onError only records the URL, so the spinner stays until
            // the user cancels it.
            MetadataLoader.LoadCallback listener = new MetadataLoader.LoadCallback()
            {
              @Override
              public void onLoaded(TrackMetadata metadata)
              {
                onTrackInfoReady(item, metadata, null);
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
            MetadataLoader shoutcastTask = new MetadataLoader(listener);
            metadataTask = shoutcastTask;
            // Runs with the stream URL as its single parameter.
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }

          onTrackInfoReady(item, TrackMetadata.empty(), null);
          return;
        }

        // Files take the tag path, and the callback passes null metadata, so only the artist,
        // album and year rows can be filled.
        pendingItem = item;
        TrackInfoCallback listener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(TrackInfo tags)
          {
            onTrackInfoReady(item, null, tags);
          }
        };

        // For a bundled asset, the file is opened inside the playlist's folder and its descriptor
        // is handed to the tag task.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          metadataTask = assetTask;
          try
          {
            String fileName = item.uri;
            // Example: folder "music" and url "a.mp3" open "music/a.mp3";
            // a null or empty folder opens "a.mp3".
            String folder = playlist != null ? playlist.folder : "Audio570551/playlist_9";
            String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
            // AssetManager.openFd works only for assets stored uncompressed; otherwise it throws,
            // and the catch below runs.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e)
          {
            // Even on failure, onTrackInfoReady is posted with no data, so the progress dialog is
            // removed and the info dialog shows just the title and description.
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  onTrackInfoReady(item, null, null);
                }
              });
            }
            return;
          }
        }

        // Any item that is neither a live stream nor an asset is read by ArtworkLoadTask from its
        // URI.
        ArtworkLoadTask remoteTask = new ArtworkLoadTask(listener);
        metadataTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }

      // Without a pending item, the progress dialog is removed. It is posted so the removal does
      // not happen inside this prepare call.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(DIALOG_PROGRESS);
          }
        });
      }
    }
  }

  /**
   * Shows or hides one row of the track info dialog.
   * @return true if the value was shown in an existing text view
   */
  private boolean bindTrackInfoRow(int headingId, int lineId, int textId, String value)
  {
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView text = (TextView)trackInfoView.findViewById(textId);

    // Null and empty are treated alike. Example: "" hides the heading, the line and the text;
    // "Disc" shows all three and sets the text.
    final boolean hasValue = (value != null && value.length() > 0);
    final int visibility = (hasValue ? View.VISIBLE : View.GONE);

    if (heading != null) heading.setVisibility(visibility);
    if (line != null) line.setVisibility(visibility);
    if (text != null)
    {
      if (hasValue) text.setText(value);
      text.setVisibility(visibility);
    }

    // False when the text view is missing even though a value exists, which tells the caller not
    // to restore the scroll position.
    return (hasValue && text != null);
  }

  /**
   * Applies the service's broadcasts to the controls, but only while the service plays this
   * activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // With no service connected, or another list playing, every broadcast is dropped.
      if (!isPlayingThisPlaylist()) return;

      if ("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED".equals(action))
      {
        String stateStr = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.STATE");
        intent.getIntExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);

        // The STATE extra holds a PlaybackState constant name; valueOf throws for a name outside
        // that enum.
        AudioService.PlaybackState newState =
            AudioService.PlaybackState.valueOf(stateStr);

        switch (newState)
        {
          // Preparing shows the pause button as if playing, stops the blinker, and resets the bar
          // and time to zero while the title takes the service's now-playing text.
          case Preparing:
            if (playerService != null)
            {
              setTrackTitle(playerService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlink();

            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          // Paused keeps the shown position and starts blinking the time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) blinker.start();
            break;

          // seekBar may be null after onStop, so it is looked up again before being reset.
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");

            updatePlayPauseButtons(false);
            stopBlink();

            // The title is blanked on stop unless it already shows no_track, so the idle text is
            // kept.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Update playlist icons
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rows show playback state, so the whole list is redrawn after each state change.
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra gives 0; the value is in the seek bar's units, matching the
          // duration set as its maximum.
          final int position = intent.getIntExtra("com.car.insurance.music.kenny.g.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String status = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.NOW_PLAYING_TEXT");
        // Empty text falls back to no_track. While stopped, new text is blanked if a real title is
        // already shown, so a stopped player keeps an empty title.
        if (status == null || status.length() == 0)
        {
          status = getString(R.string.no_track);
        }
        else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                 statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          // Clear the status text if it is not relevant
          status = "";
        }

        setTrackTitle(status);
      }
      else if ("com.car.insurance.music.kenny.g.broadcast.ERROR".equals(action))
      {
        // The service's error message takes the title line; no message leaves the title unchanged.
        final String errorMessage = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Gate the ringtone, notification-sound and alarm-sound entries in the track context menu and
   * their handlers.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * The menu group (1 to 3) and the track index waiting for a permission answer; -1 means none.
   * They carry the request across the rationale dialog, onRequestPermissionsResult and the
   * write-settings screen's onActivityResult.
   */
  private int pendingRequest = -1;
  private int pendingResult = -1;

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {

    }
  }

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

  /**
   * type is a ringtone type code, 1, 2 or 4, as named by getRingtoneTypeName. Checks run in order:
   * external storage mounted, playlist present, index valid, item not a live stream, and for type
   * 1 a phone radio. The item, folder and type are then handed to SetRingtoneService.
   */
  private void setRingtone(int index, int type)
  {
    // getRingtoneTypeName is also used to build the failure messages, so it runs on this path too.
    if (isStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem selectedItem = null;

        if (playlist.isValidIndex(index))
        {
          selectedItem = playlist.getItem(index);
        }

        if (selectedItem != null)
        {
          if (selectedItem.type.isLiveStream())
          {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
          }
          else
          {
            // Type 1 (ringtone) needs a phone radio; a device without one gets a message instead.
            if (!isPhoneCapable() && type == 1)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              // Start the service
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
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
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps 1, 2 and 4 to display names. Any other value throws, so callers pass the converted type
   * and not the menu group (group 3 becomes type 4).
   */
  private String getRingtoneTypeName(int type)
  {
    String name = "";

    switch (type)
    {
      case 1:
        name = getString(R.string.ringtone);
        break;
      case 2:
        name = getString(R.string.notification_sound);
        break;
      case 4:
        name = getString(R.string.alarm_sound);
        break;
      default:
        // Reached for the menu group value 3 if it is ever passed unconverted.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  /**
   * True only when external storage reports MEDIA_MOUNTED; a read-only mount does not count.
   */
  private static boolean isStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Defaults to true when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
   * phone.
   */
  private boolean isPhoneCapable()
  {
    boolean phoneCapable = true; // Default to true

    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (manager != null)
    {
      if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      {
        phoneCapable = false;
      }
    }

    return phoneCapable;
  }

  /**
   * Each entry carries the action in its group id and the track position as its item id, which
   * onContextItemSelected reads back. Groups added here: 6 track info, 1 ringtone, 2 notification
   * sound, 3 alarm sound, 4 share.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      // A null item gets the generic header and no info entry, but the other entries are still
      // added.
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, matching the check in setRingtone.
      if (ringtoneAllowed && isPhoneCapable())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The menu item id is the list position set in onCreateItemContextMenu.
    final int position = item.getItemId();
    // -1 is not a track position, so such items go to the base class.
    if (position != -1)
    {
      switch (item.getGroupId())
      {
        // Setting a sound needs write-settings access first (checked from API level M on); once it
        // is granted, requestRingtonePermission checks storage permission.
        case 1: // Ringtone
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(1, position);
            }
            else
            {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2: // Notification sound
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(2, position);
            }
            else
            {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3: // Alarm sound
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(3, position);
            }
            else
            {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        case 4: // Share
          // Shares the track as plain text through an ACTION_SEND activity.
          if (shareAllowed)
          {
            Intent sendIntent = null;

            if (playlist != null)
            {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null)
              {
                // buildShareText already wraps the text in the listening_to format.
                String shareMsg = buildShareText(selectedItem);
                if (shareMsg.length() == 0)
                {
                  shareMsg = getString(R.string.listening_to,
                                       AudioUtils.getAppLabel(this, accentColor));
                }

                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist,
                             Toast.LENGTH_LONG).show();
            }

            if (sendIntent != null)
            {
              startActivity(sendIntent);
            }
          }
          break;
        // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
        // pendingItem.
        case 6: // Track info
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
              pendingItem = selectedItem;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        // Only for downloadable, non-live tracks. A play intent for AudioService is wrapped in a
        // PendingIntent and handed to the cache service as the autoplay intent for the download.
        case 11: // Download and play
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
              if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
              {
                // Each PendingIntent gets a fresh request code from RequestCodes.next(). Intents
                // that differ only in extras would otherwise resolve to the same PendingIntent and
                // share the first one's extras.
                final int pendingServiceId = RequestCodes.next();
                final String title = selectedItem.title;

                // Create play intent
                final Intent playIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.PLAY",
                                               null, Audio570551.this, AudioService.class);
                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
                if (playlist != null)
                {
                  playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio570551_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                  playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TITLE", title);
                }

                // A PendingIntent that asks the playlist manager to load Audio570551_playlist.json
                // is attached to the play intent under PLAYLIST_LOAD_INTENT.
                final Intent loadIntent = Audio570551_PlaylistManager.createLoadIntent(this, "Audio570551_playlist.json");
                final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                // Create pending intent
                final PendingIntent autoplayIntent = PendingIntent.getService(this, pendingServiceId, playIntent, 0);

                // getService with flags 0 either returns a PendingIntent or reports failure with
                // null, which is handled by the toast below.
                if (autoplayIntent != null)
                {
                  // Add the file to the queue and start the download service
                  if (cacheService != null)
                  {
                    // With the cache service bound, the call is direct; otherwise the same request
                    // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                    cacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                  }
                  else
                  {
                    final Intent cacheIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                          AudioCacheService.class);
                    cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
                    cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(cacheIntent);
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
          }
          break;
        // Download without autoplay. It uses the same eligibility rule as download-and-play and
        // the same intent fallback, with AUTOPLAY false.
        case 12: // Download
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.download(selectedItem.uri);
              }
              else
              {
                final Intent cacheIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                      AudioCacheService.class);
                cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
                cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; there is no intent fallback.
        case 13: // Cancel download
          if (playlist != null && cacheService != null)
          {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
              cacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        // Play and play-while-buffering both go through playTrack.
        case 14: // Play
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15: // Play while buffering
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pauses only when the chosen row is the current track of this playlist in the service.
        case 16: // Pause
          if (playerService != null && playlist != null &&
              playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            playerService.startPosition = 0;
            playerService.setAutoResume(false);

            Intent pauseIntent = new Intent(playerService.getPauseAction(), null,
                                            this, playerService.getClass());

            startService(pauseIntent);
          }
          break;
        // Stop applies under the same condition: this list is in the service and the row is its
        // current track.
        case 17: // Stop
          if (playerService != null && playlist != null)
          {
            if (playlist.isSameAs(playerService.getPlaylist()))
            {
              if (playlist.isCurrentIndex(position))
              {
                playerService.startPosition = 0;
                playerService.setAutoResume(false);

                // Create and send the stop intent
                Intent stopIntent = new Intent(playerService.getStopAction(), null,
                                               this, playerService.getClass());
                startService(stopIntent);
              }
            }
          }
          break;
        // Sets the cached size for the track to zero. When the track is the current one in the
        // service, playback also seeks to 0; without a cache service only that case applies. The
        // list is then redrawn.
        case 18: // Reset
          if (playerService != null && playlist != null)
          {
            boolean changed = false;

            // The first branch seeks even without a cache service; the else path needs
            // cacheService to do anything.
            if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
              playerService.startPosition = 0;
              playerService.setAutoResume(false);
              playerService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setSize(playlist.getUri(position), 0);
              }
              changed = true;
            }
            else if (cacheService != null)
            {
              cacheService.setSize(playlist.getUri(position), 0);
              changed = true;
            }

            if (changed)
            {
              final RecyclerView.Adapter sourceAdapter = recyclerView.getAdapter();
              if (sourceAdapter != null)
              {
                sourceAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the track's cached file directly or through a DELETE intent to
        // AudioCacheService.
        case 19: // Delete
          if (playlist != null)
          {
            final AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteCachedFile(selectedItem.uri);
              }
              else
              {
                final Intent cacheIntent = new Intent("com.car.insurance.music.kenny.g.AudioCache.action.DELETE", null, getApplicationContext(),
                                                      AudioCacheService.class);
                cacheIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", selectedItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        // Unknown groups are passed on without the return true below.
        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * type is the menu group 1 to 3. When storage write permission is held, setRingtone runs at
   * once, with group 3 converted to ringtone type 4. Otherwise the permission is requested, with a
   * rationale first when the system says one is due, and the answer reaches
   * onRequestPermissionsResult with type as the request code.
   */
  private void requestRingtonePermission(int type, int index)
  {
    pendingRequest = type;
    pendingResult = index;

    int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

    // 0 is PackageManager.PERMISSION_GRANTED.
    if (permissionCheck != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                  {
                                    switch (which)
                                    {
                                      case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest was set from type above, so the request
                                        // code is still the menu group.
                                        ActivityCompat.requestPermissions(Audio570551.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                        break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                        pendingRequest = -1;
                                        pendingResult = -1;
                                        break;
                                    }
                                  }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                  @Override
                                  public void onCancel(DialogInterface dialog)
                                  {
                                    pendingRequest = -1;
                                    pendingResult = -1;
                                  }
                                });
      }
      else
      {
        // Create the request
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }
    }
    else
    {
      // Permission has already been granted
      switch (type)
      {
        case 1:
          setRingtone(index, 1);
          break;
        case 2:
          setRingtone(index, 2);
          break;
        case 3:
          setRingtone(index, 4);
          break;
      }

      // Cleared here because this path finishes at once.
      pendingRequest = -1;
      pendingResult = -1;
    }
  }

  /**
   * The same listener handles OK and Cancel, told apart by the which argument; back press or touch
   * outside goes to cancelListener.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener )
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    // The negative button reuses listener, whose default branch clears the pending request.
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * Request codes 1 to 3 are the menu groups passed as type; group 3 maps to ringtone type 4, as
   * in requestRingtonePermission.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // An empty result array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setRingtone(pendingResult, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setRingtone(pendingResult, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setRingtone(pendingResult, 4);
        }
        break;
      // Other request codes go to the base class.
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Cleared for every outcome, including codes handled by the base class.
    pendingRequest = -1;
    pendingResult = -1;
  }

  /**
   * Write-settings has no runtime permission dialog, so OK opens the system
   * ACTION_MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
   * onActivityResult checks again and retries.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    pendingRequest = type;
    pendingResult = index;

    showPermissionRationale(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener()
                            {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                switch (which)
                                {
                                  case DialogInterface.BUTTON_POSITIVE:
                                    // The package URI opens the settings page for this app only.
                                    final Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    manageIntent.setData(Uri.parse("package:com.car.insurance.music.kenny.g"));
                                    startActivityForResult(manageIntent, 50);
                                    break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                    pendingRequest = -1;
                                    pendingResult = -1;
                                    break;
                                }
                              }
                            },
                            new DialogInterface.OnCancelListener()
                            {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                pendingRequest = -1;
                                pendingResult = -1;
                              }
                            });
  }

  /**
   * Settings.System.canWrite exists only from API level M; earlier versions return true.
   */
  private boolean canWriteSettings()
  {
    boolean writeEnabled = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      writeEnabled = android.provider.Settings.System.canWrite(this);
    }
    return writeEnabled;
  }

  /**
   * Only request code 50 is handled here; every result is still passed to the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      // The result code is not used; canWriteSettings() alone decides. A retry goes through
      // requestRingtonePermission, so storage permission is checked next.
      case 50: // Write settings request
        if (canWriteSettings())
        {
          if (pendingRequest != -1 && pendingResult != -1)
          {
            // Retry the original request
            requestRingtonePermission(pendingRequest, pendingResult);
          }
        }
        else
        {
          pendingRequest = -1;
          pendingResult = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private SetRingtoneReceiver ringtoneReceiver;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * The list shown by the adapter. It can be swapped for a playlist from the manager or for the
   * service's own instance, so code reads this field each time instead of keeping a reference.
   */
  private Playlist playlist;

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheStateTask cacheTask;

  /**
   * Null until the menu is created, or when the refresh item was removed; startRefreshAnimation
   * defers through progressPending while it is null.
   */
  private MenuItem refreshItem;

  /**
   * True when the track list must be expanded through the manager instead of built directly; saved
   * across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh item in the options menu; saved across recreation.
   */
  private boolean needRefresh;
  /**
   * Set when the animation was requested before refreshItem existed; onCreateOptionsMenu starts it
   * then.
   */
  private boolean progressPending;
  /**
   * Request to play the first track once both playlist and service are ready; onCreate resets it
   * and the autoplay code clears it after use.
   */
  private boolean pendingAutoPlay;

  private boolean retainingConfig;

  /**
   * serviceBinding is set before bindService so that onStart does not bind twice while a
   * connection is pending; onStop resets both flags.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Created lazily by showMessage.
   */
  private Toast toast = null;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Ids for the managed showDialog and removeDialog calls, dispatched in onCreateDialog and
   * onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * Created on the main thread with the activity, so posted work runs there.
   */
  private final Handler handler = new Handler(); // Use for delayed tasks and UI thread operations

  /**
   * The order matters: the controls stub is inflated before buttons are looked up, recyclerView
   * exists before refreshList, and saved state is read before choosing how to get the playlist. An
   * expandable playlist is requested from the manager, while a plain one is built at once from
   * resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio570551_activity_title);

    // The stub is replaced by the music_controls layout, whose buttons are looked up next.
    final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlStub != null)
    {
      controlStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the ids set inside the inflated layout instead of giving its root an id from
      // the stub.
      controlStub.setInflatedId(View.NO_ID);
      if (controlStub.inflate() == null)
      {
        controlStub.setVisibility(View.GONE);
      }
    }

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

    // Set before any refreshList call, which would return early while it is null.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // use a linear layout manager
    recyclerView.setHasFixedSize(true);
    // setHasFixedSize above means adapter changes do not change the RecyclerView's own size.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once per instance; later calls keep the value.
    if (accentColor == -1)
    {
      accentColor = AudioUtils.getAccentColor(this);
    }

    boolean showTrackInfo;
    // Restores the info dialog fields, the title, and the menu animation flags saved by
    // onSaveInstanceState.
    if (savedInstanceState != null)
    {
      showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showTrackInfo;

      // Keeps the bad stream URL across recreation, so isNewTrack still skips it.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A fetch in progress counts as showing info, which changes the load age chosen below.
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) showTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Re-applies the saved title to the view at once.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      showTrackInfo = false;
    }

    // Get autoplay index from intent
    final Intent intent = getIntent();
    // Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the track
    // again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Cleared on every create.
    pendingAutoPlay = false;

    // While the manager is still loading or expanding from an earlier instance, no new request is
    // sent; only the animation state is restored.
    if (!Audio570551_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Test if files have changed and populate track list
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio570551_track_types,
                                                 R.array.Audio570551_track_files);

      // Expandable playlists come back asynchronously through PlaylistManagerReceiver, which
      // registers in onStart.
      if (playlistExpandable)
      {
        needRefresh = true;

        // Example: a fresh start passes 86400000 ms (one day) as the maximum age of the saved
        // playlist file; restoring the info dialog or a pending fetch passes 0.
        final boolean coldStart = (!showingTrackInfo && !showTrackInfo);
        loadPlaylist(coldStart ? 86400000L : 0L);
      }
      else
      {
        // A plain list is built from the four resource arrays in folder Audio570551/playlist_9,
        // the same folder onPrepareDialog uses by default to open assets.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio570551/playlist_9";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
            R.array.Audio570551_track_files, R.array.Audio570551_track_titles,
            R.array.Audio570551_track_descriptions, R.array.Audio570551_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Each new list starts with the stored modes, not the defaults of the expander.
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();

        refreshList();
      }
    }
    else
    {
      // After recreation these flags were already restored from the bundle, so they are recomputed
      // only on a fresh launch.
      if (savedInstanceState == null)
      {
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
                                                                 R.array.Audio570551_track_types,
                                                                 R.array.Audio570551_track_files);
      }

      // An expand still running when the activity was recreated gets its spinner back.
      if (Audio570551_PlaylistManager.isExpanding(this))
      {
        // If it was expanding when stopped, start an animation
        startRefreshAnimation();
      }
    }

    // Set the volume control of this activity to media volume
    setVolumeControlStream(3);

    // Load ads
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The display rotation is recorded when the activity is created.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }

    // -1 derives tints from the toolbar theme until onToolbarSwatchReady supplies a palette color.
    applyToolbarColors(-1);
  }

  /**
   * Binds the player service and registers the three local receivers. Each step is guarded, so a
   * second onStart without onStop does not bind or register twice; onStop undoes all of it.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // Read again each start, so a changed preference applies after returning to the screen.
    playerType = PodcastPreferences.getPlayerType(this);

    // The START intent only binds; it carries PLAYER_TYPE 0.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;

      // BIND_AUTO_CREATE creates the service if it is not running, so the binding alone is enough.
      final Intent startIntent = new Intent("com.car.insurance.music.kenny.g.audio.action.START",
                                            null, Audio570551.this, AudioService.class);
      startIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // These filters match the broadcast names tested in the receivers' onReceive methods.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.broadcast.STATE_CHANGED");
      filter.addAction("com.car.insurance.music.kenny.g.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.car.insurance.music.kenny.g.broadcast.POSITION_CHANGED");
      filter.addAction("com.car.insurance.music.kenny.g.broadcast.TRACK_CHANGED");
      filter.addAction("com.car.insurance.music.kenny.g.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.car.insurance.music.kenny.g.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // This runs before the binding connects, so without a service it shows the idle state until
    // onServiceConnected refreshes the controls.
    updatePlaybackUi();
  }

  /**
   * On return to an expandable playlist, the stored manager status decides what happens: EXPANDED
   * expands again, SAVED reloads with a one-day maximum age, and other statuses leave the list
   * unchanged.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Plain lists are built in onCreate and need no reload here.
    if (playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus status = Audio570551_PlaylistManager.readStatus(this);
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
   * Saves the list position before the activity may be stopped or destroyed.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    // Written on every pause, so restoreListPosition later returns to the same row.
    saveListPosition();

    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Load ads
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding, cancels the cache task,
   * unbinds, unregisters the receivers, and drops the cached views that updatePlaybackUi and
   * setTrackTitle look up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Plain lists are not saved through the manager.
    if (playlistExpandable && !Audio570551_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Only an established binding is undone; serviceBinding is reset too, so the next onStart
    // binds again.
    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropped so the next start looks the views up again.
    titleView = null;
    seekBar = null;

    // The animation state is not kept across a stop; onCreate and onRestart start it again when
    // needed.
    stopRefreshAnimation();
  }

  /**
   * The running fetch is cancelled and the pending item dropped when the activity is destroyed.
   */
  @Override
  public void onDestroy()
  {
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;

    // Cleared here and not in onStop, so onServiceConnected can replace it on the next start.
    playerService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match those read in onCreate. The scroll position is read live from the dialog only while
   * it is showing; otherwise the key is not written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Written only when a fetch is pending, so onCreate reads null otherwise.
    if (pendingItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // trackInfoView survives after the dialog closes, so showingTrackInfo decides whether its
    // scroll position is current.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Null strings are stored as null and come back as null in onCreate.
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Builds a playlist from an expander with the folder, load mode, current modes and id set but no
   * tracks added, publishes it as the manager's current playlist, and then asks the manager
   * service to expand the resource arrays, write Audio570551_playlist.json and save after
   * expanding.
   */
  private void expandPlaylist()
  {
    final Intent expandIntent = new Intent("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.action.EXPAND",
                                           null, getApplicationContext(),
                                           Audio570551_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio570551/playlist_9";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    // Set before startService, so the manager finds it when the EXPAND intent is handled.
    Audio570551_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570551_track_files);
    expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570551_track_titles);
    expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570551_track_descriptions);
    expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570551_track_types);
    expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570551_playlist.json");
    // Saving is left to the manager, which is why the EXPANDED branch of the receiver does not
    // call savePlaylist.
    expandIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshAnimation();
  }

  /**
   * -1 means no request. Set from the AutoPlayTrack extra and cleared once by onServiceConnected
   * or refreshList.
   */
  private int autoPlayIndex = -1;

  /**
   * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
   * scroll position, and then handles autoplay. An autoplay index is played only when the service
   * is stopped, or paused on a different list, so a running track is not interrupted; the index is
   * cleared either way.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The adapter gets this activity as click and context-menu listener along with the row layout.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                                  this, playlist, R.layout.audio_list_row_audio570551));
    }
    else
    {
      // New playlist
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    // Runs after the adapter has the new list, so the position maps onto current rows.
    restoreListPosition(); // Maintain user scroll position

    // Check if autoplay should start
    if (playlist != null && playerService != null)
    {
      // Autoplay here needs both a playlist and a service; with either missing, it stays pending
      // for onServiceConnected.
      if (autoPlayIndex >= 0)
      {
        final boolean onSamePlaylist = playlist.isSameAs(playerService.getPlaylist());

        // If not currently playing, play the requested track
        if (playerService.isStopped() ||
            (playerService.isPaused() && !onSamePlaylist))
        {
          // Example: service stopped and AutoPlayTrack=2 plays track 2; service paused on this
          // same list leaves it paused.
          playTrack(autoPlayIndex);
        }
        // Cleared even when nothing was played, so the request does not fire later.
        autoPlayIndex = -1;
      }
      else if (pendingAutoPlay)
      {
        final boolean onSamePlaylist = playlist.isSameAs(playerService.getPlaylist());

        // If not currently playing, play the first track
        if (playerService.isStopped() ||
            (playerService.isPaused() && !onSamePlaylist))
        {
          playTrack(0);
        }
      }

      pendingAutoPlay = false;
    }
  }

  /**
   * Uses getPreferences, the per-activity file; the default index 0 scrolls to the top.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
   * Writes the first fully visible row, the playlist's player state and its current index to the
   * per-activity preferences.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible (for example an empty list) and is stored as 0.
      if (firstVisibleIndex == -1)
      {
        firstVisibleIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor prefEdit = prefs.edit();
        if (prefEdit != null)
        {
          prefEdit.putInt("listIndex", firstVisibleIndex);

          // Player state and current track are written only when a playlist exists.
          if (playlist != null)
          {
            prefEdit.putString("playerState", playlist.playerState.name());
            prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
          }

          prefEdit.commit();
        }
      }
    }
  }

  /**
   * The playlist is passed through the manager's static current playlist, not the intent, so it is
   * set before the service is started.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.action.SAVE",
                                   null, this, Audio570551_PlaylistManager.class);
    saveIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570551_playlist.json");

    // Must come before startService so the SAVE request finds this list.
    Audio570551_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  }

  /**
   * maxAgeMillisecs goes to the manager with the file name; onCreate passes 86400000 (one day) or
   * 0, and onRestart passes 86400000.
   */
  private void loadPlaylist(long maxAgeMillisecs)
  {
    Intent loadIntent = new Intent("com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.action.LOAD",
                                   null, this, Audio570551_PlaylistManager.class);
    loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", "Audio570551_playlist.json");
    loadIntent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(loadIntent);
  }

  private int rotation = -1;

  /**
   * Refresh is shown only when needRefresh is set; an animation requested before the menu existed
   * (progressPending) is started now that refreshItem is known.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is shown as an action when there is room and gets the share icon.
    if (shareVisible)
    {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      // Hide the share icon
      menu.removeItem(R.id.share);
    }

    // needRefresh comes from playlistExpandable, so plain lists get no refresh action.
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);

      // Starts the animation that was deferred while refreshItem was still null.
      if (progressPending)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return (super.onCreateOptionsMenu(menuInflater, menu, false));
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenu != null)
    {
      SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
      if (shuffleModeSubmenu != null)
      {
        // Any shuffle mode other than SEQUENTIAL checks the "on" item.
        int shuffleModeMenuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        final MenuItem menuItem = shuffleModeSubmenu.findItem(shuffleModeMenuId);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }

    MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenu != null)
    {
      SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
      if (repeatModeSubmenu != null)
      {
        // OFF and any mode not listed below keep the "off" item checked.
        int repeatModeMenuId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
          case ONE_TRACK: repeatModeMenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS: repeatModeMenuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        final MenuItem menuItem = repeatModeSubmenu.findItem(repeatModeMenuId);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items leaving handled false also go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = false;
    switch (menuItem.getItemId())
    {
      // Saves the scroll position first, so it is restored after the list comes back from the
      // expand.
      case R.id.refresh:
        saveListPosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Always shows the no_current_track message.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Shuffle choices apply even without a playlist and leave handled false, so the base class
      // also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Repeat choices are ignored while there is no playlist.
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
      // Marked handled even when there is no service to stop.
      case R.id.stop:
        if (playerService != null)
        {
          final Intent stopIntent = new Intent(playerService.getStopAction(),
                                               null, Audio570551.this, playerService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      // Prefers the service's now-playing text and the current item's URI, falls back to the
      // playlist's current item, and finally to listening_to with the app label. Example: now
      // playing "Track A" with URI "u" gives listening_to("Track A") followed by " u".
      case R.id.share:
      {
        String shareMsg = "";

        // hasTrack gates the service path, so an idle service falls through to the playlist.
        if (playerService != null && playerService.hasTrack())
        {
          String trackTitle = playerService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track)))
          {
            shareMsg = getString(R.string.listening_to, trackTitle);
          }

          // The URI is appended only when the item reports one through hasUri.
          AudioItem audioItem = playerService.getCurrentItem();
          if (audioItem != null && audioItem.hasUri())
          {
            if (shareMsg.length() > 0) shareMsg += " ";
            shareMsg += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Uses the same formatting as the per-track share entry.
          shareMsg = buildShareText(playlist.getCurrentItem());
        }

        // Empty only when neither path produced text.
        if (shareMsg.length() == 0)
        {
          shareMsg = getString(R.string.listening_to,
                               AudioUtils.getAppLabel(this, accentColor));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
        startActivity(sendIntent);
        handled = true;
        break;
      }
    }

    return (handled ? true : super.onOptionsItemSelected(menuItem));
  }

  /**
   * Formats one track for sharing and wraps the result in listening_to. Example: title "Song",
   * artist "Band", album "Disc", no year, and URI "u" give "Song (Band, Disc) u".
   */
  private String buildShareText(AudioItem audioItem)
  {
    String shareMsg = "";

    if (audioItem != null)
    {
      final String title = audioItem.title;
      // With no title, only the URI is used; with neither, listening_to gets an empty argument.
      if (title != null && title.length() > 0)
      {
        final String publisher = audioItem.artist;
        final String album = audioItem.album;
        final String year = audioItem.year;

        final boolean hasPublisher = (publisher != null && publisher.length() > 0);
        final boolean hasAlbum = (album != null && album.length() > 0);
        final boolean hasYear = (year != null && year.length() > 0);

        // Add metadata
        shareMsg = title;
        // The parentheses are added only when at least one of artist, album and year is non-empty,
        // and the parts present are joined with ", ".
        if (hasPublisher || hasAlbum || hasYear)
        {
          shareMsg += " (";
          // The artist comes first, then album, then year, skipping whichever are empty.
          if (hasPublisher)
          {
            shareMsg += publisher;
            if (hasAlbum)
            {
              shareMsg += ", " + album;
            }
            if (hasYear)
            {
              shareMsg += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            shareMsg += album;
            if (hasYear)
            {
              shareMsg += ", " + year;
            }
          }
          else if (hasYear)
          {
            shareMsg += year;
          }

          shareMsg += ")";
        }

        // Append the link when the item allows sharing it
        if (audioItem.hasUri())
        {
          // The space is added only when text is already present.
          shareMsg = (shareMsg.length() > 0 ? shareMsg + " " : shareMsg) + audioItem.uri;
        }
      }
      else
      {
        // No title: share the URL instead
        final String url = audioItem.uri;
        // Without a title, a non-empty URI becomes the whole text.
        if (url != null && url.length() > 0)
        {
          shareMsg = audioItem.uri;
        }
      }
    }

    // The message is always wrapped, so even an empty result produces the listening_to text.
    return getString(R.string.listening_to, shareMsg);
  }

  /**
   * Expands the refresh item's action view as the animation. Without the menu, it only marks the
   * request, and onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    }
    else
    {
      // Defer until the menu is created
      progressPending = true;
    }
  }

  /**
   * Collapses the refresh action view if the item exists.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    // Cleared even without a menu, so a later menu creation does not start an old animation.
    progressPending = false;
  }

  /**
   * Polls the service while playing and reposts itself every 1000 ms. It stops once playback ends,
   * the service is gone or seekBar is null, and updatePlaybackUi starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (playerService != null)
      {
        if (seekBar != null)
        {
          final int currTime = playerService.getCurrentPosition();
          if (currTime != -1)
          {
            seekBar.setProgress(currTime);
            setCurrentTime(TimeFormatter.format(currTime));
          }
          else
          {
            // -1 is passed to the bar, which clamps it to its minimum, while the label shows 0:00.
            seekBar.setProgress(currTime);
            setCurrentTime("0:00");
          }

          // Checked after the update, so the final position is shown before the loop ends.
          if (playerService.isPlaying())
          {
            // Update progress bar with a delayed task
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Hands the given playlist to the player service, keeping the current
   * track selected when the service already plays the same list.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new playlist.
    if (playerService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepareMerge();
        // At both call sites the playlist field already holds newPlaylist, so this branch is
        // skipped when the service holds that object itself.
        if (!servicePlaylist.isSameInstance(playlist))
        {
          // A different list playing is left alone: returning here skips setPlaylist, so the
          // service keeps its own list.
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }

          // The service list's index is kept if it still points at the item being played;
          // otherwise the item is searched for in the new list, first as an item and then by URI.
          // Example: service index -1, playing item X, X found at 2 in the new list, so the new
          // list's index becomes 2.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem()))
          {
            AudioItem currentItem = playerService.getCurrentItem();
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

          // An index not found (-1) leaves the new list's own selection unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the new list, where saveListPosition stores
        // it.
        newPlaylist.playerState = playerService.getPlaybackState();
      }
      // The new list is handed to the service when it had none or holds an equal one.
      playerService.setPlaylist(newPlaylist);
      playerService.startPosition = 0;
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty, and the path that service
   * gives for it exists on disk.
   */
  private boolean isCachedFileOnDisk(String fileName)
  {
    return (cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getPath(fileName)).exists());
  }

  /**
   * Play always hands the activity's playlist to the service and plays its current index (0 when
   * there is no playlist). Prev and next go through the service only while it plays this list;
   * otherwise they just move the selected index locally and redraw.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int viewId = view.getId();
      // Clicks arrive from the buttons registered in onCreate.
      if (viewId == R.id.play)
      {
        if (playerService != null)
        {
          playerService.setPlaylist(playlist);
          playerService.startPosition = 0;

          final Intent playIntent = new Intent(playerService.getPlayAction(),
                                         null, Audio570551.this, playerService.getClass());
          // The service was just given this playlist, so the index refers to it.
          playIntent.putExtra("com.car.insurance.music.kenny.g.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          playIntent.putExtra("com.car.insurance.music.kenny.g.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (playerService != null)
        {
          final Intent pauseIntent = new Intent(playerService.getPauseAction(),
                                          null, Audio570551.this, playerService.getClass());
          startService(pauseIntent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (playerService != null)
        {
          final Intent stopIntent = new Intent(playerService.getStopAction(),
                                         null, Audio570551.this, playerService.getClass());
          startService(stopIntent);
        }
      }
      else if (viewId == R.id.prev)
      {
        // Only the service moves between tracks while this list is playing.
        if (isPlayingThisPlaylist())
        {
          final Intent prevIntent = new Intent(playerService.getPreviousAction(),
                                         null, Audio570551.this, playerService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null)
        {
          // Moves the selection without starting playback.
          playlist.previous();

          RecyclerView.Adapter sourceAdapter = recyclerView.getAdapter();
          if (sourceAdapter != null)
          {
            sourceAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          // Invalid state: no playlist
          Toast.makeText(Audio570551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        // Mirrors prev: the service advances while this list is playing.
        if (isPlayingThisPlaylist())
        {
          final Intent nextIntent = new Intent(playerService.getNextAction(),
                                         null, Audio570551.this, playerService.getClass());
          startService(nextIntent);
        }
        else if (playlist != null)
        {
          // MANUAL is passed as the reason for the step.
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter sourceAdapter = recyclerView.getAdapter();
          if (sourceAdapter != null)
          {
            sourceAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          // Invalid state: no playlist
          Toast.makeText(Audio570551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
        // SEQUENTIAL.
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Toggle sequential <=> shuffle
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Cycle through the repeat modes
        final Playlist.RepeatMode repeatMode = getRepeatMode();

        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
        switch (repeatMode)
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
          default:
            // Do nothing
            break;
        }
      }
    }
  }

  /**
   * Class names of possible parent activities, read from the activity_000_classes array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Asks the shared helper whether the "material" parent is reachable.
   */
  @Override
  protected boolean isParentReachable()
  {
    return helper.isReachable(this, "material");
  }

  /**
   * A background pass that reconciles each track's cache entry with the files on disk and with the
   * player, then redraws the list in onPostExecute if anything changed. It reaches the activity
   * through the activity field, which has to be set before execute.
   */
  final class CacheStateTask extends AsyncTask<Object, Object, Boolean>
  {
    /**
     * The activity whose playlist, cache service and player are read.
     */
    Audio570551 activity;

    @Override
    protected Boolean doInBackground(Object... params)
    {
      boolean needRefresh = false;

      // Runs in the background, so it reads the playlist field once; later reads still go through
      // activity.playlist.
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.cacheService != null)
      {
        // hasNetwork holds NetworkState.isWifi(). Pinning, and keeping a pin, need it together
        // with the file on disk; queued downloads need isDownloadAllowed instead.
        final boolean hasNetwork = NetworkState.isWifi();
        final boolean haveNetworkAccess = NetworkState.isDownloadAllowed();

        if (activity.playerService != null)
        {
          // Decides whether any row can be the playing one.
          final boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
          // AudioItem.empty() stands in when another list is playing, so isSameAs always has an
          // item to compare with.
          final AudioItem playingItem = (isPlayingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty());
          final int playlistSize = activity.playlist.size();
          for (int index = 0; index < playlistSize && !isCancelled(); index++)
          {
            AudioItem currentItem = activity.playlist.getItem(index);
            if (currentItem != null)
            {
              String url = currentItem.uri;
              // Compared with AudioItem.empty() when another list plays, so no row matches.
              boolean isPlayingThis = currentItem.isSameAs(playingItem);
              // Untracked URLs skip the cache checks but can still get a playback status below.
              if (activity.cacheService.isTracked(url))
              {
                // Use cache status to switch icons and select text
                CacheItem cacheItem = activity.cacheService.getItem(url);

                // A pinned entry loses its pin when its file is missing or hasNetwork is false.
                if (cacheItem.pinned)
                {
                  // Example: pinned, hasNetwork true, file present keeps the pin; a missing file
                  // unpins and marks a refresh.
                  if (!(hasNetwork && activity.isCachedFileOnDisk(cacheItem.fileName)))
                  {
                    // Remove lock if no file is found
                    activity.cacheService.setPinned(url, false);
                    needRefresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded, unpinned entry is pinned when its file is present with
                  // hasNetwork, and reset to NONE otherwise; either way the list changes.
                  if (hasNetwork && activity.isCachedFileOnDisk(cacheItem.fileName))
                  {
                    // Lock file
                    activity.cacheService.setPinned(url, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }

                  // Set for both outcomes above.
                  needRefresh = true;
                }

                // Try to immediately download queued items
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloadable, non-live tracks are started at once when downloading is
                // allowed.
                if (haveNetworkAccess && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if (currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                  {
                    activity.cacheService.download(currentItem.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                          cacheState == CacheItem.CacheState.STREAMING) &&
                         (!isPlayingThisPlaylist || !isPlayingThis))
                {
                  // Reset cache status
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  // PLAYING or STREAMING left on a track that is not this list's current item is
                  // reset to STOPPED.
                  needRefresh = true;
                }
              }

              // The current track gets STREAMING or PLAYING while playing, or PAUSED when paused;
              // any other player state leaves it unchanged through continue.
              if (isPlayingThisPlaylist && isPlayingThis)
              {
                if (activity.playerService.isPlaying())
                {
                  if (activity.playerService.isStreaming())
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  // A player that is neither playing nor paused leaves the status as it is.
                  if (!activity.playerService.isPaused())
                  {
                    continue;
                  }
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                }
                needRefresh = true;
              }
            }
          }
        }
        else
        {
          // Without a player, only the pin and download checks run.
          final int playlistSize = activity.playlist.size();
          for (int index = 0; index < playlistSize && !isCancelled(); index++)
          {
            AudioItem currentItem = activity.playlist.getItem(index);
            if (currentItem != null)
            {
              String url = currentItem.uri;
              if (activity.cacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // As above: the pin is kept only with hasNetwork and the file present.
                if (cacheItem.pinned)
                {
                  if (hasNetwork && activity.isCachedFileOnDisk(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.cacheService.setPinned(url, false);
                }
                else
                {
                  // Unpinned entries that are not DOWNLOADED are skipped.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (hasNetwork && activity.isCachedFileOnDisk(cacheItem.fileName))
                  {
                    activity.cacheService.setPinned(url, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only when a pin or status was changed.
                needRefresh = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService svc = activity.cacheService;
      }

      // True when any entry was changed during the pass.
      return needRefresh;
    }

    @Override
    protected void onCancelled()
    {
    }

    /**
     * Runs on the main thread after the pass.
     */
    @Override
    protected void onPostExecute(Boolean needRefresh)
    {
      // A cancelled task leaves the list as it is.
      if (!isCancelled())
      {
        // Changes are not tracked per row, so any change redraws every row.
        if (needRefresh && (activity.recyclerView != null))
        {
          // Update list blindly
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
