/*
 * Download listener tied to one audio item: it forwards Shoutcast metadata to the activity and
 * records error messages for two task codes.
 */
package com.Obdator.Obdator;

final class Audio249491$16 implements ShoutcastDownloader.DownloadListener {
    final AudioItem item;
    final Audio249491 audio;

    Audio249491$16(Audio249491 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onMetadata(final ShoutcastMetadata sm) {
			audio.handleGotOptionalTrackInfo(item, sm);
	}

    @Override
	public final void onError(final String strMessage, final int task) {
		// Only these task codes keep their message as the last error.
		switch(task) {
		// Codes -3 and -1 fall through to the assignment; every other code drops the message.
		case -3:
		case -1:
			audio.lastErrorHtml = strMessage;
		}
	}
}
