/*
 * Binds a metadata load to one Audio570737 item and routes the loaded TrackMetadata to
 * showTrackInfo along with that item.
 */
package com.car.insurance.music.kenny.g;

// Callback for a playlist download: passes the loaded playlist on to the
// activity, or keeps the error message for some error codes.
final class Audio570737LoadCallback implements MetadataLoader.LoadCallback 
{
	final Audio570737 owner;
	final AudioItem item;

	Audio570737LoadCallback(Audio570737 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onLoaded(TrackMetadata playlist)
	{
    	// The item stored at construction is passed with the result, so the activity receives both
    	// together.
    	owner.showTrackInfo(item, playlist);
	}

	@Override
	public final void onError(String message, int e)
	{
		// Only error codes -3 and -1 keep the message. Any other code is ignored and
		// lastBadHtml is left unchanged.
		if (e == -3 ||
			e == -1)
		{
			// A later -3 or -1 error overwrites any text stored before.
			owner.lastBadHtml = message;			
		}
	}

}
