/*
 * Fills the owner's track-info fields for one AudioItem from its title and description alone,
 * blanks artist, album, year and shoutcast, then refreshes the views and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class Audio570549ShowTrackInfo implements Runnable{
	final Audio570549 owner;
	final AudioItem audioItem;
	Audio570549ShowTrackInfo(Audio570549 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
