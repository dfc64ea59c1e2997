/*
 * Adapts Audio570550 to the playlist screen served by Audio570739_PlaylistManager. Every override
 * is a single return: a constant resource id or path, a static manager call passing this activity,
 * or a new Audio570739 helper object. No field is declared, so all screen state lives in the base
 * class or the manager.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570739/playlist_16, run by Audio570739_PlaylistManager.
 */
public class Audio570739 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570739_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570739_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570739_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570739_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570739_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570739; }

	@Override
	protected String getPlaylistFolder() { return "Audio570739/playlist_16"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570739_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570739_PlaylistManager.class; }

	@Override
	protected String getManagerActionPrefix() { return Audio570739_PlaylistManager.getActionPrefix(); }

	/**
	 * Uses the combined isLoadingOrExpanding check rather than a loading-only one.
	 */
	@Override
	protected boolean isPlaylistLoading() { return Audio570739_PlaylistManager.isLoadingOrExpanding(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570739_PlaylistManager.isExpanding(this); }

	/**
	 * Saving is reported through a check combined with expanding.
	 */
	@Override
	protected boolean isPlaylistSaving() { return Audio570739_PlaylistManager.isSavingOrExpanding(this); }

	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570739_PlaylistManager.readStatus(this); }

	/**
	 * Unlike the other screens, this one stores and reads the playlist through setLoadedPlaylist
	 * and getLoadedPlaylist.
	 */
	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570739_PlaylistManager.setLoadedPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570739_PlaylistManager.getLoadedPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570739_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * Each call creates a new helper bound to the given item, so requests do not share state.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new Audio570739LoadCallback(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio570739TrackInfoCallback(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new Audio570739FallbackRunnable(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new Audio570739ErrorRunnable(this); }
}
