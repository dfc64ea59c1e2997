/*
 * Supplies the playlist-specific parts of Audio570550 for the screen run by
 * Audio570747_PlaylistManager. Resource ids, the asset folder and the JSON file name are
 * constants. Status checks and the current playlist go through static manager methods that receive
 * this activity. The callback factories each return a new Audio570747 helper bound to this
 * activity, and to the item where one is given.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570747/playlist_21, run by Audio570747_PlaylistManager.
 */
public class Audio570747 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570747_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570747_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570747_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570747_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570747_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570747; }

	@Override
	protected String getPlaylistFolder() { return "Audio570747/playlist_21"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570747_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570747_PlaylistManager.class; }

	@Override
	protected String getManagerActionPrefix() { return Audio570747_PlaylistManager.getActionPrefix(); }

	/**
	 * Answers loading with the combined isLoadingOrExpanding check.
	 */
	@Override
	protected boolean isPlaylistLoading() { return Audio570747_PlaylistManager.isLoadingOrExpanding(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570747_PlaylistManager.isExpanding(this); }

	/**
	 * Saving is answered by a check combined with expanding as well.
	 */
	@Override
	protected boolean isPlaylistSaving() { return Audio570747_PlaylistManager.isSavingOrExpanding(this); }

	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570747_PlaylistManager.readStatus(this); }

	/**
	 * Both playlist accessors delegate to static manager methods, so the activity keeps no
	 * reference.
	 */
	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570747_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570747_PlaylistManager.getCurrentPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570747_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * Every factory call returns a new object, keeping each request tied to its own item.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new Audio570747LoadCallback(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio570747TrackInfoCallback(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new Audio570747FallbackRunnable(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new Audio570747ErrorRunnable(this); }
}
