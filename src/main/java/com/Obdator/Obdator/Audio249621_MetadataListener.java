package com.Obdator.Obdator;

/**
 * Receives {@link ShoutcastMetadata} and HTML Strings for an AudioItem
 * and hands them to the owning Audio249621.
 */
final class Audio249621_MetadataListener implements MetadataDownloader.DownloadListener {
	final Audio249621 owner;
	final AudioItem item;
	Audio249621_MetadataListener(Audio249621 audio, AudioItem aitem) {
		owner = audio;
		item = aitem;
	}
	/**
	 * Implements DownloadListener.
	 * @param sm The ShoutcastMetadata which was received for the item.
	 */
	@Override public final void onMetadata(ShoutcastMetadata sm) {
		owner.handleShoutcastMetadata(item, sm);
	}
	/**
	 * Implements DownloadListener.
	 * @param html The HTML which was received instead of metadata.
	 * @param errorCode An int representing an error code; for -3 and -1 the HTML is kept by the owner.
	 */
	@Override public final void onHtml(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML. Any other code discards it.
		switch( errorCode ) {
		case -3 :
		case -1 :
			// Overwritten on each call, so only the most recent HTML is kept.
			owner.lastBadHtml = html;
			break;
		default :
			break;
		}
	}
}
