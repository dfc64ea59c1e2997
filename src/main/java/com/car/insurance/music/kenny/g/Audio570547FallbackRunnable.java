/*
 * Opens Audio570547's info dialog from the item alone, with artist, album, year and shoutcast
 * blanked. Dialog 3 is closed and resetTrackInfoView is called first. refreshTrackInfoFields
 * follows the field writes, and showingTrackInfo is set just before dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class Audio570547FallbackRunnable implements Runnable
{
	final Audio570547 outer;
	final AudioItem item;
	
	Audio570547FallbackRunnable(Audio570547 audio, AudioItem item)
	{	
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		outer.resetTrackInfoView();
		// Unlike the TrackInfoCallback path, the panel updates before fields are set and before
		// showingTrackInfo is true.
		outer.stopRefreshAnimation();
		outer.trackInfoTitle  = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum  = "";
		outer.trackInfoYear   = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.refreshTrackInfoFields();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
