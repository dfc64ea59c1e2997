/*
 * Binds one audio list screen to its own resources and playlist, while the shared behaviour comes
 * from Audio570550. Every override only returns this screen's resource ids, asset folder, JSON
 * file name or manager class, or forwards to a static method of Audio570539_PlaylistManager.
 * Playlist state is therefore read and written through that manager rather than held in the
 * activity. The last four methods build per-item listener, callback and Runnable objects, each
 * bound to this activity.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570539/playlist_0, run by Audio570539_PlaylistManager.
 */
public class Audio570539 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570539_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570539_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570539_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570539_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570539_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570539; }

	@Override
	protected String getPlaylistFolder() { return "Audio570539/playlist_0"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570539_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570539_PlaylistManager.class; }

	/**
	 * This manager's prefix method is getPrefix, where the sibling screens' managers use
	 * getActionPrefix.
	 */
	@Override
	protected String getManagerActionPrefix() { return Audio570539_PlaylistManager.getPrefix(); }

	@Override
	protected boolean isPlaylistLoading() { return Audio570539_PlaylistManager.isLoadingOrExpanding(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570539_PlaylistManager.isExpanding(this); }

	@Override
	protected boolean isPlaylistSaving() { return Audio570539_PlaylistManager.isSavingOrExpanding(this); }

	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570539_PlaylistManager.readStatus(this); }

	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570539_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570539_PlaylistManager.getCurrentPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570539_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * Each call makes a new listener tied to this activity and the given item, so every result is
	 * matched to the item that asked for it.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new AudioActivityLoadListener(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new AudioActivityTrackCallback(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new AudioActivityReloadTask(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new AudioActivityToastTask(this); }
}
