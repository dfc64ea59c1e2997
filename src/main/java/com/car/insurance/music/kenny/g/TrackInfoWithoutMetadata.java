/*
 * Runnable that shows the activity's track-info dialog for an item without metadata. It fills
 * title and description from the item, blanks every other field, and replaces dialog 3 with dialog
 * 2.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoWithoutMetadata implements Runnable
{
	final Audio570550 outer;
    final AudioItem item;
    
    TrackInfoWithoutMetadata(Audio570550 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfoView();
        // Unlike the loaded-info callback, this prepares the dialog before setting the fields.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
