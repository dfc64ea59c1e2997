/*
 * Track-info callback bound to one AudioItem that fills the activity's track-info fields and then
 * swaps dialog 3 for dialog 2. Title and description always come from the item and the shoutcast
 * field is always cleared; a null TrackInfo leaves artist, album and year empty.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio570550 outer;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio570550 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
    	outer.removeDialog(3);
    	outer.resetTrackInfoView();
    	outer.trackInfoTitle = item.title;
    	if (trackInfo != null)
    	{
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
    	}
    	else
    	{
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
    	}
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled and refreshed.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
