/*
 * Plugs one playlist into the shared Audio570550 screen. The overrides return resource ids for the
 * track files, titles, descriptions, types, activity title and row layout, and they name the
 * playlist's asset folder and JSON file. Status and playlist calls go to static methods of
 * Audio570731_PlaylistManager. The class holds no fields, and the factories at the end each return
 * a new Audio570731 helper bound to this activity.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570731/playlist_13, run by Audio570731_PlaylistManager.
 */
public class Audio570731 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570731_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570731_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570731_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570731_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570731_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570731; }

	@Override
	protected String getPlaylistFolder() { return "Audio570731/playlist_13"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570731_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570731_PlaylistManager.class; }

	@Override
	protected String getManagerActionPrefix() { return Audio570731_PlaylistManager.getActionPrefix(); }

	/**
	 * Goes through the combined isLoadingOrExpanding check, unlike Audio570554, which calls
	 * isLoading.
	 */
	@Override
	protected boolean isPlaylistLoading() { return Audio570731_PlaylistManager.isLoadingOrExpanding(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570731_PlaylistManager.isExpanding(this); }

	/**
	 * Saving likewise uses a check combined with expanding.
	 */
	@Override
	protected boolean isPlaylistSaving() { return Audio570731_PlaylistManager.isSavingOrExpanding(this); }

	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570731_PlaylistManager.readStatus(this); }

	/**
	 * Set and get both go through static manager methods, so the playlist is not stored on this
	 * activity.
	 */
	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570731_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570731_PlaylistManager.getCurrentPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570731_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * A new callback per item keeps each request's item separate.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new Audio570731LoadCallback(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio570731TrackInfoCallback(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new Audio570731FallbackRunnable(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new Audio570731ErrorRunnable(this); }
}
