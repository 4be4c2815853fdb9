/*
 * Download listener bound to one Audio249448 and one AudioItem. Metadata is passed to
 * `Audio249448.postTrackInfo` for that item. Of the errors, only codes -1 and -3 are kept, by
 * storing the message in `lastBadHtml`.
 */
package com.Obdator.Obdator;

final class Audio249448$16 implements HtmlFetchTask.DownloadListener {
    final Audio249448 outer;
    final AudioItem audioItem;

    Audio249448$16(final Audio249448 audio, final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        switch(errorCode) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = errorMessage;
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
        Audio249448.postTrackInfo(this.outer, this.audioItem, shoutcastMetadata);
    }
}
