/*
 * Binds one audio list screen to its own resources and playlist, while the shared behaviour comes
 * from Audio570550. Each override returns this screen's resource ids, asset folder, JSON file name
 * or manager class, or forwards to a static method of Audio570543_PlaylistManager. The activity
 * therefore keeps no playlist state of its own. The last four methods build this screen's
 * Audio570543 listener, callback and Runnable classes, each bound to this activity and, where
 * given, one item.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570543/playlist_2, run by Audio570543_PlaylistManager.
 */
public class Audio570543 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570543_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570543_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570543_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570543_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570543_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570543; }

	@Override
	protected String getPlaylistFolder() { return "Audio570543/playlist_2"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570543_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570543_PlaylistManager.class; }

	@Override
	protected String getManagerActionPrefix() { return Audio570543_PlaylistManager.getActionPrefix(); }

	@Override
	protected boolean isPlaylistLoading() { return Audio570543_PlaylistManager.isLoadingOrExpanding(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570543_PlaylistManager.isExpanding(this); }

	@Override
	protected boolean isPlaylistSaving() { return Audio570543_PlaylistManager.isSavingOrExpanding(this); }

	/**
	 * Status comes through readStatus here, while the Audio570545 and Audio570547 screens call
	 * getStatus on their managers.
	 */
	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570543_PlaylistManager.readStatus(this); }

	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570543_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570543_PlaylistManager.getCurrentPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570543_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * A new callback per call fixes the item, so each load result reports back for the row that
	 * started it.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new Audio570543LoadCallback(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio570543TrackInfoCallback(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new Audio570543FallbackRunnable(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new Audio570543ErrorRunnable(this); }
}
