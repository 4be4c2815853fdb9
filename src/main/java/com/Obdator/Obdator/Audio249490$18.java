/*
 * Removes dialog 3 and shows dialog 2 for the item, taking only the title and description from it
 * and leaving the artist, album, year and Shoutcast fields blank.
 */
package com.Obdator.Obdator;

final class Audio249490$18
    implements Runnable
{
    final Audio249490 outer;
    final AudioItem item;

    Audio249490$18(Audio249490 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio249490.access$5100(outer);
        outer.trackInfoTitle = item.title;

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
        Audio249490.access$4900(outer);

        // Show the track info dialog
        outer.showingTrackInfo = true;
        Audio249490.access$5300(outer);
        outer.showDialog(2);
    }
}
