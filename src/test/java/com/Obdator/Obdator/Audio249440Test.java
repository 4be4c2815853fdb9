package com.Obdator.Obdator;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249440Test extends ScreenTest
{
	public Audio249440Test()
	{
		super( Audio249440.class );
	}

	/**
	 * A stream whose server answers with no status page shows the track alone, and the screen
	 * does not ask that server again.
	 */
	@Test
	public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception
	{
		final AtomicInteger asked = new AtomicInteger();
		final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", exchange ->
		{
			asked.incrementAndGet();
			exchange.sendResponseHeaders( 404, -1 );
			exchange.close();
		} );
		server.start();

		try
		{
			final int stream = rowOfType( "stream" );
			host.service( AudioService.class ).getPlaylist().getItem( stream ).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";

			for ( int i = 0; i < 2; i++ )
			{
				pickFromTrackMenu( stream, TRACK_INFO );
				final View info = infoDialog();
				assertEquals( array( "track_titles" )[ stream ], text( info, R.id.title_text ) );
				assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
			}

			assertEquals( 1, asked.get() );
		}
		finally
		{
			server.stop( 0 );
		}
	}

	private static String text( final View view, final int id )
	{
		return ( ( TextView )view.findViewById( id ) ).getText().toString();
	}
}
