/*
 * Forwards downloaded metadata for one AudioItem to its Audio249492 owner, and on some errors
 * keeps the returned page in owner.lastBadHtml.
 */
package com.Obdator.Obdator;

final class Audio249492$16 implements MetadataDownloader.DownloadListener {
    final Audio249492 owner;
    final AudioItem item;

    Audio249492$16(final Audio249492 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata data) {
        // Hands the owner, the captured item and the data to Audio249492.access$3100.
        Audio249492.access$3100(owner, item, data);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only these two error codes keep the returned page.
        switch (reason) {
            case -3:
            case -1:
                // Overwrites any page stored by an earlier error.
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
