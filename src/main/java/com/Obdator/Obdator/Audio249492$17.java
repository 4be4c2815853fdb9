/*
 * Fills the owner's track-info fields from a lookup result and the captured item, then shows
 * dialog 2 in place of dialog 3.
 */
package com.Obdator.Obdator;

final class Audio249492$17 implements TrackInfoListener {
    final Audio249492 owner;
    final AudioItem item;

    Audio249492$17(final Audio249492 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.clearPopupsOrOverlays();
        owner.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year, while the title and description still
        // come from the item.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called after the fields are set and before the dialog is shown.
        owner.loadTrackInfoBmp();
        owner.showingTrackInfo = true;
        owner.setPopupOrOverlayFocus();
        owner.showDialog(2);
    }
}
