/*
 * Fits Audio570550 to the playlist screen managed by Audio570740_PlaylistManager. The overrides
 * return fixed resource ids and asset names, forward status and playlist calls to static manager
 * methods with this activity, and build a new helper object for each request. The class declares
 * no fields of its own.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570740/playlist_17, run by Audio570740_PlaylistManager.
 */
public class Audio570740 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570740_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570740_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570740_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570740_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570740_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570740; }

	@Override
	protected String getPlaylistFolder() { return "Audio570740/playlist_17"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570740_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570740_PlaylistManager.class; }

	@Override
	protected String getManagerActionPrefix() { return Audio570740_PlaylistManager.getActionPrefix(); }

	/**
	 * Loading is checked through the combined isLoadingOrExpanding method.
	 */
	@Override
	protected boolean isPlaylistLoading() { return Audio570740_PlaylistManager.isLoadingOrExpanding(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570740_PlaylistManager.isExpanding(this); }

	/**
	 * Saving is also checked through a method combined with expanding.
	 */
	@Override
	protected boolean isPlaylistSaving() { return Audio570740_PlaylistManager.isSavingOrExpanding(this); }

	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570740_PlaylistManager.readStatus(this); }

	/**
	 * The playlist is passed to a static manager setter and read back through its getter, so no
	 * copy stays here.
	 */
	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570740_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570740_PlaylistManager.getCurrentPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570740_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * These factories return ItemPlaylistCallback, TrackInfoHandler, ResetRunnable and
	 * TrackInfoErrorRunnable; the last is the same error class Audio570554 creates.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new ItemPlaylistCallback(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new TrackInfoHandler(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new ResetRunnable(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new TrackInfoErrorRunnable(this); }
}
