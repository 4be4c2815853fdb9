/*
 * Only sources[0] is read: doInBackground builds a TrackInfo from the retriever, and onPostExecute
 * hands that TrackInfo, or null, to the listener.
 */
package com.Obdator.Obdator;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, by its path, or of a remote file, by its http(s) URL. The listener
 * gets the tags, or null when the source could not be read.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public FileMetadataTask( final TrackInfoListener listener )
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground( final String... sources )
	{
		final String source = sources[ 0 ];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The one-argument form reads a local path only.
			if ( URLUtil.isNetworkUrl( source ) )
			{
				retriever.setDataSource( source, new HashMap<String, String>() );
			}
			else
			{
				retriever.setDataSource( source );
			}

			return new TrackInfo( retriever );
		}
		catch ( final RuntimeException e )
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				// Runs whether or not reading succeeded; the TrackInfo has already been built from
				// the retriever by then.
				retriever.release();
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute( final TrackInfo trackInfo )
	{
		listener.onTrackInfo( trackInfo );
	}
}
