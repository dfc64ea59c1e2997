/*
 * Configures Audio570550 for the playlist screen backed by Audio570737_PlaylistManager. Resource
 * ids, the asset folder and the playlist file name are constants. Loading, expanding, saving,
 * status and the current playlist are read from or written to static manager methods with this
 * activity. The four factories each return a new Audio570737 helper that keeps this activity, and
 * the item where one is given.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570737/playlist_15, run by Audio570737_PlaylistManager.
 */
public class Audio570737 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570737_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570737_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570737_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570737_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570737_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570737; }

	@Override
	protected String getPlaylistFolder() { return "Audio570737/playlist_15"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570737_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570737_PlaylistManager.class; }

	@Override
	protected String getManagerActionPrefix() { return Audio570737_PlaylistManager.getActionPrefix(); }

	/**
	 * Loading is answered by the combined isLoadingOrExpanding check rather than a loading-only
	 * one.
	 */
	@Override
	protected boolean isPlaylistLoading() { return Audio570737_PlaylistManager.isLoadingOrExpanding(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570737_PlaylistManager.isExpanding(this); }

	/**
	 * Saving is likewise answered by a check combined with expanding.
	 */
	@Override
	protected boolean isPlaylistSaving() { return Audio570737_PlaylistManager.isSavingOrExpanding(this); }

	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570737_PlaylistManager.readStatus(this); }

	/**
	 * The playlist lives behind static manager methods; this class stores no reference to it.
	 */
	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570737_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570737_PlaylistManager.getCurrentPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570737_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * Every call returns a fresh callback, so two requests never share an item.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new Audio570737LoadCallback(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio570737TrackInfoCallback(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new Audio570737FallbackRunnable(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new Audio570737ErrorRunnable(this); }
}
