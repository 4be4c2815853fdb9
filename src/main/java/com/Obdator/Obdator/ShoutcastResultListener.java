package com.Obdator.Obdator;

/**
 * Forwards fetch results for one item to the owner.
 */
final class ShoutcastResultListener implements HtmlFetchTask.DownloadListener {
	
	/**
	 * Outer "this"
	 */
	final Audio249573 owner;
	
	/**
	 * Audio item to wrap.
	 */
	final AudioItem item;
	
	ShoutcastResultListener(Audio249573 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String content, int code) {
		// Only codes -3 and -1 keep the content in owner.lastBadHtml; every other code is dropped.
		switch (code) {
			case -3:
			case -1:
				// remember the bad content that we found
				owner.lastBadHtml = content;
				break;
			default:
				break;
		}
	}
}
