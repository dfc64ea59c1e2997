/*
 * Binds one audio list screen to its own resources and playlist, while the shared behaviour comes
 * from Audio570550. Each override returns this screen's resource ids, asset folder, JSON file name
 * or manager class, or forwards to a static method of Audio570547_PlaylistManager. The activity
 * therefore keeps no playlist state of its own. The last four methods build this screen's
 * Audio570547 listener, callback and Runnable classes, each bound to this activity and, where
 * given, one item.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;

/**
 * Audio screen of the playlist in assets/Audio570547/playlist_5, run by Audio570547_PlaylistManager.
 */
public class Audio570547 extends Audio570550
{
	@Override
	protected int getTrackFilesRes() { return R.array.Audio570547_track_files; }

	@Override
	protected int getTrackTitlesRes() { return R.array.Audio570547_track_titles; }

	@Override
	protected int getTrackDescriptionsRes() { return R.array.Audio570547_track_descriptions; }

	@Override
	protected int getTrackTypesRes() { return R.array.Audio570547_track_types; }

	@Override
	protected int getActivityTitleRes() { return R.string.Audio570547_activity_title; }

	@Override
	protected int getRowLayoutRes() { return R.layout.audio_list_row_audio570547; }

	@Override
	protected String getPlaylistFolder() { return "Audio570547/playlist_5"; }

	@Override
	protected String getPlaylistFileName() { return "Audio570547_playlist.json"; }

	@Override
	protected Class<?> getPlaylistManagerClass() { return Audio570547_PlaylistManager.class; }

	@Override
	protected String getManagerActionPrefix() { return Audio570547_PlaylistManager.getActionPrefix(); }

	@Override
	protected boolean isPlaylistLoading() { return Audio570547_PlaylistManager.isLoadingOrExpanding(this); }

	@Override
	protected boolean isPlaylistExpanding() { return Audio570547_PlaylistManager.isExpanding(this); }

	@Override
	protected boolean isPlaylistSaving() { return Audio570547_PlaylistManager.isSavingOrExpanding(this); }

	/**
	 * This manager's status method is getStatus, unlike the readStatus used by the Audio570539 and
	 * Audio570543 screens.
	 */
	@Override
	protected PlaylistStatus readPlaylistStatus() { return Audio570547_PlaylistManager.getStatus(this); }

	@Override
	protected void setManagerPlaylist(Playlist playlist) { Audio570547_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override
	protected Playlist getManagerPlaylist() { return Audio570547_PlaylistManager.getCurrentPlaylist(); }

	@Override
	protected Intent createLoadIntent(String filename) { return Audio570547_PlaylistManager.createLoadIntent(this, filename); }

	/**
	 * A new callback per call fixes the item, so each load result reports back for the row that
	 * started it.
	 */
	@Override
	protected MetadataLoader.LoadCallback createLoadCallback(AudioItem item) { return new Audio570547LoadCallback(this, item); }

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audio570547TrackInfoCallback(this, item); }

	@Override
	protected Runnable createFallbackRunnable(AudioItem item) { return new Audio570547FallbackRunnable(this, item); }

	@Override
	protected Runnable createErrorRunnable() { return new Audio570547ErrorRunnable(this); }
}
