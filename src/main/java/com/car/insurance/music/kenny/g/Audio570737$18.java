package com.car.insurance.music.kenny.g;

/**
 * Like Audio570737$17 with no track info. Here access$4700 runs before the track fields are set
 * rather than after.
 */
final class Audio570737$18 implements Runnable {
	
	final Audio570737 owner;
	final AudioItem item;
	
	Audio570737$18(Audio570737 owner, AudioItem item) 
	{
          this.owner = owner;
          this.item = item;
     }

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		Audio570737.access$4500(owner);
		Audio570737.access$4700(owner);

		owner.trackPath = item.path;

		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackComment = "";
		owner.trackType = item.type;
		Audio570737.access$4300(owner);

		owner.playerPending = true;

		owner.showDialog(2);
	}
}
