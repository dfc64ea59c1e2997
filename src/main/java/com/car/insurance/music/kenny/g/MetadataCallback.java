package com.car.insurance.music.kenny.g;

/**
 * Callback for handling a metadata request.
 * 
 */
final class MetadataCallback implements TrackMetadataLoader.LoadCallback
{
	/**
	 * The activity to work on.
	 */
	final Audio570745 activity;
	
	/**
	 * The {@link AudioItem} to fetch metadata for.
	 */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * 
	 * @param theActivity
	 *            the activity. Must not be <code>null</code>.
	 * @param theItem
	 *            the {@link AudioItem} to fetch metadata for. Must not be <code>null</code>.
	 */
	MetadataCallback(final Audio570745 theActivity, final AudioItem theItem)
	{
		this.activity = theActivity;
		this.item = theItem;
	}
	
	@Override
	public final void onLoaded(final TrackMetadata metadata)
	{
		activity.onTrackInfoFetched(item, metadata);
	}
	
	@Override
	public final void onError(final String finalUrl, final int error)
	{
		// Only codes -3 and -1 store finalUrl in lastFailedHtml. Every other code is ignored and
		// leaves the earlier value.
		switch (error)
		{
		case -3:
		case -1:
			activity.lastFailedHtml = finalUrl;
			break;
		default:
			break;
		}
	}
}
