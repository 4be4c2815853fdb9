/*
 * Fills the Audio249490 track info fields from a TrackInfo result for one item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.Obdator.Obdator;

final class Audio249490$17
    implements TrackInfoListener
{
    final Audio249490 outer;
    final AudioItem item;

    Audio249490$17(Audio249490 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio249490.access$5100(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year, while the title and description always
        // come from the item.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            // No track info available
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The Shoutcast field is cleared in both cases.
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
        Audio249490.access$4900(outer);

        // Show the track info dialog
        outer.showingTrackInfo = true;
        Audio249490.access$5300(outer);
        outer.showDialog(2);
    }
}
