/*
 * Fills Audio570547's track-info fields for one item from a TrackInfo result, which may be null,
 * then opens dialog 2. Dialog 3 is closed and resetTrackInfoView runs before any write. Title and
 * description always come from the item.
 */
package com.car.insurance.music.kenny.g;

final class Audio570547TrackInfoCallback implements TrackInfoCallback
{
	final Audio570547 outer;
	final AudioItem item;
	
	Audio570547TrackInfoCallback(Audio570547 audio, AudioItem item)
	{	
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		
		outer.resetTrackInfoView();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum  = trackInfo.album;
			outer.trackInfoYear   = trackInfo.year;
		}
		else {
			// A null trackInfo blanks artist, album and year rather than keeping earlier values.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";
		}
		
		// Cleared on both branches, so no earlier value carries over.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.refreshTrackInfoFields();
		
		outer.showingTrackInfo = true;
		outer.stopRefreshAnimation();
		// Shown last, after every field, view and the panel are updated.
		outer.showDialog(2);
	}
}
