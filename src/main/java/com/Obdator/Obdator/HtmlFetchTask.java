/*
 * doInBackground resolves the status page against the stream URL, reads until the text reaches
 * MAX_PAGE_CHARS or the stream ends, and hands the text to ShoutcastMetadata.parse; onPostExecute
 * passes the result to the listener. The empty-versus-null split lets a listener tell a server
 * that answered from one that could not be reached.
 */
package com.Obdator.Obdator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a live stream's status from its Shoutcast server's /7.html page. Executed with the stream's
 * URL; the page is asked for at the root of that server. The listener gets the parsed status,
 * ShoutcastMetadata.empty() when the server answers with something that is not a status page, or
 * null when it does not answer.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastMetadata>
{
	// A Shoutcast v1 server answers /7.html with the page only to a browser; to any other client
	// it sends the stream.
	private static final String USER_AGENT = "Mozilla/5.0";
	private static final int TIMEOUT_MILLIS = 15000;
	// The status page is one short line; more than this is not one, and may be a stream that
	// never ends.
	private static final int MAX_PAGE_CHARS = 8192;

	private final TrackInfoTask.Listener listener;

	public HtmlFetchTask( final TrackInfoTask.Listener listener )
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground( final String... uris )
	{
		HttpURLConnection connection = null;

		try
		{
			// The absolute path replaces the stream URL's own path: a stream whose path is /stream
			// gives the same scheme, host and port with the path /7.html.
			connection = ( HttpURLConnection )new URL( new URL( uris[ 0 ] ), "/7.html" ).openConnection();
			connection.setRequestProperty( "User-Agent", USER_AGENT );
			connection.setConnectTimeout( TIMEOUT_MILLIS );
			connection.setReadTimeout( TIMEOUT_MILLIS );

			// Any answer other than 200 still counts as an answer, so it gives empty metadata
			// rather than null.
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				return ShoutcastMetadata.empty();
			}

			final StringBuilder html = new StringBuilder();
			final Reader reader = new InputStreamReader( connection.getInputStream(), "UTF-8" );
			final char[] buffer = new char[ 1024 ];
			int count;

			// The limit is checked before each read of up to 1024 chars, so the text may run to
			// MAX_PAGE_CHARS + 1023 chars.
			while ( html.length() < MAX_PAGE_CHARS && ( count = reader.read( buffer ) ) != -1 )
			{
				html.append( buffer, 0, count );
			}

			final ShoutcastMetadata metadata = ShoutcastMetadata.parse( html.toString() );
			return metadata != null ? metadata : ShoutcastMetadata.empty();
		}
		catch ( final IOException e )
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if ( connection != null )
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute( final ShoutcastMetadata metadata )
	{
		listener.onTrackInfoReady( metadata );
	}
}
