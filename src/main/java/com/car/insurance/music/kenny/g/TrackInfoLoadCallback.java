/*
 * When a track info lookup finishes, removes dialog 3 and shows dialog 2, filled with the item's
 * title and description plus the lookup's artist, album and year.
 */
package com.car.insurance.music.kenny.g;

/** 
 * Fills in and shows the track info dialog once the track info has been looked up.
 */
 final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio570749 owner; 
	final AudioItem item;
	TrackInfoLoadCallback(
		Audio570749 audioActivity,
		AudioItem audioItem)
	{
		this.owner = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio570749.resetTrackInfo(owner);
		
		owner.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings rather than null, and dialog 2
		// is still shown with the title and description.
		if (null != info)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
			
		Audio570749.updateTrackInfoViews(owner);
		owner.trackInfoReady = true;
		Audio570749.prepareTrackInfoView(owner);
		owner.showDialog(2);
	}
}
