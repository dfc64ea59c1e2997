/*
 * Fills Audio570542's track-info fields for one item from a TrackInfo result, which may be null,
 * and opens dialog 2. Title and description always come from the item, and artist, album and year
 * come from the result. access$4500 runs before the writes, access$4300 after them, and
 * access$4700 after showingTrackInfo is set.
 */
package com.car.insurance.music.kenny.g;

final class Audio570542TrackInfoCallback implements TrackInfoCallback
{
	final Audio570542 activity;
	
	final AudioItem item;
	
	Audio570542TrackInfoCallback(Audio570542 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before any field is set, and dialog 2 opens only after
		// showingTrackInfo is true.
		this.activity.removeDialog(3);
		Audio570542.access$4500(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the info dialog, with artist, album and year blanked instead
		// of left over from an earlier track.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Cleared on both branches, so no earlier value carries over.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio570542.access$4300(this.activity);
		this.activity.showingTrackInfo = true;
		Audio570542.access$4700(this.activity);
		this.activity.showDialog(2);
	}
}
