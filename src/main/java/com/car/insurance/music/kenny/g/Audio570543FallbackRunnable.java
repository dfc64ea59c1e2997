package com.car.insurance.music.kenny.g;

final class Audio570543FallbackRunnable implements Runnable
{
	final Audio570543 this$0;
	
	final AudioItem val$item;
	
	Audio570543FallbackRunnable(Audio570543 this$0, AudioItem audioItem)
	{
		this.this$0 = this$0;
		this.val$item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Every field except title and description is blanked, so dialog 2 shows only what the
		// item itself carries.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoView();
		this.this$0.stopRefreshAnimation();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
