package com.Obdator.Obdator;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249621Test extends ScreenTest
{
	public Audio249621Test()
	{
		super( Audio249621.class );
	}

	/**
	 * Only a stream whose server does not answer is remembered and not asked again; one that
	 * answers without a status page is asked each time. Either way its info shows without the
	 * Shoutcast section.
	 */
	@Test
	public void onlyAStreamThatDoesNotAnswerIsNotAskedAgain() throws Exception
	{
		final AtomicInteger asked = new AtomicInteger();
		final AtomicBoolean answers = new AtomicBoolean( true );
		final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", exchange ->
		{
			asked.incrementAndGet();

			if ( answers.get() )
			{
				exchange.sendResponseHeaders( 404, -1 );
			}

			exchange.close();
		} );
		server.start();

		try
		{
			final int stream = rowOfType( "stream" );
			host.service( AudioService.class ).getPlaylist().getItem( stream ).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
			lookUpTrackInfo( stream );
			lookUpTrackInfo( stream );
			assertEquals( 2, asked.get() );

			answers.set( false );
			lookUpTrackInfo( stream );
			final int askedOnce = asked.get();
			lookUpTrackInfo( stream );
			assertEquals( askedOnce, asked.get() );
		}
		finally
		{
			server.stop( 0 );
		}
	}

	private void lookUpTrackInfo( final int row ) throws Exception
	{
		pickFromTrackMenu( row, TRACK_INFO );
		assertEquals( View.GONE, infoDialog().findViewById( R.id.shoutcast_text ).getVisibility() );
		ShadowDialog.getLatestDialog().dismiss();
	}
}
