/*
 * Listener that passes stream metadata for one item to the outer Audio249475's track info dialog.
 */
package com.Obdator.Obdator;

final class Audio249475$16 implements com.Obdator.Obdator.HtmlFetchTask.DownloadListener {
	
	final Audio249475 outer;
	final AudioItem item;
	
	Audio249475$16 (Audio249475 arg1, AudioItem arg2) {
		super();
		outer = arg1;
		item = arg2;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		outer.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onResult(String body, int status) {

		// Only statuses -3 and -1 store the body in lastHtml; any other status leaves it as it
		// was.
		switch (status) {
		case -3:
		case -1:
			outer.lastHtml = body;
			break;
		default:
			break;
		}

	}

}
