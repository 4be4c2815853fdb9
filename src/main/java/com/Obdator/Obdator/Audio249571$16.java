/*
 * Metadata callback for one item: a result goes to showTrackInfo, and error codes -3 or -1 store
 * the message in lastBadHtml.
 */
package com.Obdator.Obdator;

final class Audio249571$16 implements MetadataFetcher.ResultListener {
	final Audio249571 owner;
	final AudioItem item;

	Audio249571$16(Audio249571 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata data) {
		owner.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		}
	}
};
