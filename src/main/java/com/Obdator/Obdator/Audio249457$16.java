/*
 * Routes the outcome of a metadata fetch for one audio item back to its activity, passing fetched
 * metadata on and recording the failing URL.
 */
package com.Obdator.Obdator;

/** Receives the result of fetching the stream metadata of an audio item.
 */
final class Audio249457$16 implements MetadataFetchTask.ResultListener
{
	final AudioItem item;
	final Audio249457 activity;

	Audio249457$16(Audio249457 instance, AudioItem item)
	{
		activity = instance;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata metadata)
	{
		Audio249457.access$3100(activity, item, metadata);
	}

	@Override
	public final void onFetchFailed(String urlString, int errorCode)
	{
		// Only codes -3 and -1 store the URL; any other error code leaves errorUrl as it was.
		switch (errorCode)
		{
			case -3:
				activity.errorUrl = urlString;
				break;
			case -1:
				activity.errorUrl = urlString;
				break;
		}
	}
}
