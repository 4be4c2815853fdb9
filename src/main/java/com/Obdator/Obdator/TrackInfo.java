/*
 * Holds the title, artist, album and year a MediaMetadataRetriever reports for one source, all
 * read once when the object is built.
 */
package com.Obdator.Obdator;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: each is null when the file has none.
 */
public class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * Reads the tags of the source the retriever was set to.
	 */
	TrackInfo( final MediaMetadataRetriever retriever )
	{
		// The retriever's data source must already be set; extractMetadata returns null for a tag
		// the file lacks.
		title = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE );
		artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
		album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
		year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR );
	}
}
