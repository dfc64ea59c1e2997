package com.car.insurance.music.kenny.g;

final class Audio570737$17 implements CompletionListener 
{
	final Audio570737 owner;
	final AudioItem item;

	Audio570737$17(Audio570737 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	// Get the meta data now that it's been downloaded.
	@Override
	public final void onCompleted(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio570737.access$4500(owner);

		owner.trackPath = item.path;

		// Without track info, blank strings replace the previous track's title, artist and album.
		if (trackInfo != null)
		{
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;

		}
		else
		{
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}

		// The comment is always cleared, whether or not track info arrived.
		owner.trackComment = "";
		owner.trackType = item.type;
		Audio570737.access$4300(owner);

		owner.playerPending = true;

		Audio570737.access$4700(owner);

		owner.showDialog(2);
	}
}
