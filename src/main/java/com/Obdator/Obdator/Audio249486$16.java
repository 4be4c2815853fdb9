/*
 * Takes the result of a metadata fetch for one AudioItem. Metadata goes to the outer
 * showTrackInfo; for response codes -1 and -3 the error text is kept in lastBadHtml, and other
 * codes are ignored.
 */
package com.Obdator.Obdator;

final class Audio249486$16 implements MetadataFetchTask.ResultListener {
    final Audio249486 outer;
    final AudioItem item;

    Audio249486$16(Audio249486 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String result, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = result;
                return;
            case -2:
            default:
        }
    }
}
