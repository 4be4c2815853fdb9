/*
 * Removes dialog 3 and opens dialog 2 showing only the captured item's title and description, with
 * the other track-info fields blank.
 */
package com.Obdator.Obdator;

final class Audio249492$18 implements Runnable {
    final Audio249492 owner;
    final AudioItem item;

    Audio249492$18(final Audio249492 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPopupsOrOverlays();
        // Show the dialog with only the item's own info.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields must be set before showDialog(2) so the dialog reads the new values.
        owner.loadTrackInfoBmp();
        owner.showingTrackInfo = true;
        owner.setPopupOrOverlayFocus();
        owner.showDialog(2);
    }
}
