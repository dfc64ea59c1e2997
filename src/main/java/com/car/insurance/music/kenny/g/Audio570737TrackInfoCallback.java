/*
 * Copies a track's title and description, plus any received artist, album and year, into its
 * owner's track-info fields, then closes owner dialog 3 and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class Audio570737TrackInfoCallback implements TrackInfoCallback 
{
	final Audio570737 owner;
	final AudioItem item;

	Audio570737TrackInfoCallback(Audio570737 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	// Get the meta data now that it's been downloaded.
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfoView();

		owner.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		}
		else
		{
			// A null result still opens the dialog, with artist, album and year set to blank
			// strings so no values from an earlier track remain.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();

		owner.showingTrackInfo = true;

		owner.stopRefreshAnimation();

		owner.showDialog(2);
	}
}
