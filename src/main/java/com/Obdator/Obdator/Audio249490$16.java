/*
 * Download listener bound to one Audio249490 and one AudioItem: fetched Shoutcast metadata is
 * passed on together with the item, and some errors are recorded.
 */
package com.Obdator.Obdator;

final class Audio249490$16
    implements HtmlFetchTask.DownloadListener
{
    final Audio249490 outer;
    final AudioItem item;

    Audio249490$16(Audio249490 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in metadataError; every other code is ignored.
        switch (i)
        {
            case -3: 
            case -1: 
                outer.metadataError = s;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadataFetched(ShoutcastMetadata shoutcastmetadata)
    {
        Audio249490.access$3100(outer, item, shoutcastmetadata);
    }
}
