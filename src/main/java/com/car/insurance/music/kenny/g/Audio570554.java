/*
 * Supplies Audio570550 with everything specific to one playlist screen: resource ids for the track
 * arrays, the title and the row layout, the playlist's asset location and file name, and hooks
 * into Audio570554_PlaylistManager. No method keeps state. Each one returns a constant, calls a
 * static manager method with this activity, or builds a new callback bound to this activity and an
 * item.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570554/playlist_10, run by Audio570554_PlaylistManager.
 */
public class Audio570554 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570554_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570554_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570554_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570554_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570554_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570554; }

	@Override
	protected String getPlaylistFolder() { return "Audio570554/playlist_10"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570554_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570554_PlaylistManager.class; }

	@Override
	protected String getManagerActionPrefix() { return Audio570554_PlaylistManager.getActionPrefix(); }

	/**
	 * Uses isLoading alone, whereas the other screens shown here call isLoadingOrExpanding.
	 */
	@Override
	protected boolean isPlaylistLoading() { return Audio570554_PlaylistManager.isLoading(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570554_PlaylistManager.isExpanding(this); }

	/**
	 * Likewise uses isSaving alone instead of isSavingOrExpanding.
	 */
	@Override
	protected boolean isPlaylistSaving() { return Audio570554_PlaylistManager.isSaving(this); }

	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570554_PlaylistManager.readStatus(this); }

	/**
	 * The playlist is handed to a static manager method, so this class keeps no copy of it;
	 * getManagerPlaylist reads it back the same way.
	 */
	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570554_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570554_PlaylistManager.getCurrentPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570554_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * Each factory call builds a fresh object, so every request carries its own item.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new MetadataLoadCallback(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new TrackInfoReadyCallback(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new ShowTrackInfoRunnable(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new TrackInfoErrorRunnable(this); }
}
