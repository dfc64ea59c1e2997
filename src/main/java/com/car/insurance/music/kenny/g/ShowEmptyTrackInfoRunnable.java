/*
 * Fills the owner's track info fields from the item alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

/** Shows the track info dialog with only the item's title and description. */
final class ShowEmptyTrackInfoRunnable
  implements Runnable
{
  final Audio570749 owner;
	final AudioItem item;
	
	ShowEmptyTrackInfoRunnable(
		Audio570749 audioActivity,	
		AudioItem currentItem)
	{
		this.owner = audioActivity;
		this.item = currentItem;
	}

  @Override
  public final void run()
  {
			owner.removeDialog(3);
			Audio570749.resetTrackInfo(owner);
			Audio570749.prepareTrackInfoView(owner);
			// These fields are set after resetTrackInfo and prepareTrackInfoView, so they hold the
			// values that updateTrackInfoViews then pushes to the views.
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio570749.updateTrackInfoViews(owner);
			owner.trackInfoReady = true;
			owner.showDialog(2);
  }
}
