package com.Obdator.Obdator;

/**
 * Passes downloaded metadata for a track on to the activity, and keeps
 * the response text of certain failed downloads.
 */
final class Audio249440$16 implements MetadataDownloader.DownloadListener
{
	final /* synthetic */ Audio249440 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio249440$16(final Audio249440 activity, final AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	/**
	 * Forwards the metadata together with the item this listener was created for.
	 */
	@Override
	public final void onMetadata(ShoutcastMetadata metadata)
	{
		Audio249440.postTrackInfo(this.this$0, val$item, metadata);
	}

	@Override
	public final void onFailure(String html, int resultCode)
	{
		// Only result codes -3 and -1 keep the response text on the activity. All other codes are
		// ignored.
		switch (resultCode)
		{
			case -3 :
			case -1 :
				this.this$0.lastBadHtml = html;
				break;

			default :
				break;
		}
	}
}
