package com.Obdator.Obdator;

/**
 * <p>Receives the metadata fetched for an item and shows it.</p>
 */
final class Audio249437$16 implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio249437 owner;

	/**
	 * The item is fixed when the listener is created and is passed back unchanged with its
	 * metadata.
	 */
	Audio249437$16(Audio249437 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResultReady(StreamMetadata md) {
		owner.showTrackInfo(item, md);
	}

	/**
	 * @param errMessage An error message.
	 * @param errCode A code representing the type of the error.
	 */
	@Override
	public final void onError(String errMessage, int errCode) {
		// only these error codes keep the message
		switch (errCode) {
		case -3:
		case -1:
			owner.lastInfoHtml = errMessage;
			break;
		// Any other code drops the message and leaves lastInfoHtml unchanged.
		default:
			break;
		}
	}
}
