package com.car.insurance.music.kenny.g;

/**
  * Applies loaded track metadata to the activity and keeps the message
  * of the errors -3 and -1.
  */
  final class TrackMetadataLoadCallback implements com.car.insurance.music.kenny.g.MetadataLoader.LoadCallback
  {
	  final Audio570749 owner;
		final AudioItem item; 
		
		TrackMetadataLoadCallback(
			Audio570749 audioActivity,
			AudioItem currentItem)
		{
			this.owner = audioActivity;
			this.item = currentItem;
		} 
		
    @Override
    public final void onLoaded(com.car.insurance.music.kenny.g.TrackMetadata result)
    {
			Audio570749.applyTrackMetadata(owner, item, result);
    }
  
    @Override
    public final void onError(String message, int errorCode)
    {
      // Only codes -3 and -1 store their message. Other codes are ignored and leave the previous
      // lastBad7Html unchanged.
      switch (errorCode)
      {
      case -3:
      case -1:
        // Keep the message of these errors.
	    	owner.lastBad7Html = message;

        break;
      }
    }
	}
