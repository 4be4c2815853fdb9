/*
 * Receives metadata downloads for one AudioItem and passes each metadata result, with that item,
 * on to the owning Audio249488.
 */
package com.Obdator.Obdator;

final class Audio249488$16 implements MetadataDownloader.DownloadListener {
    final Audio249488 this$0;
    final AudioItem val$a;

    Audio249488$16(Audio249488 audio249488, AudioItem audioItem) {
        this.this$0 = audio249488;
        this.val$a = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
        Audio249488.access$3100(this.this$0, this.val$a, shoutcastMetadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; any other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
