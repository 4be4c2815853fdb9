package com.Obdator.Obdator;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249486Test extends ScreenTest
{
	public Audio249486Test()
	{
		super( Audio249486.class );
	}

	/**
	 * A stream whose server answers with no status page is remembered: its track info then shows
	 * without the Shoutcast section, and the server is not asked again.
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

			for ( int lookup = 0; lookup < 2; lookup++ )
			{
				pickFromTrackMenu( stream, TRACK_INFO );
				final View info = infoDialog();
				assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
				final Dialog dialog = ShadowDialog.getLatestDialog();
				dialog.dismiss();
			}

			assertEquals( 1, asked.get() );
		}
		finally
		{
			server.stop( 0 );
		}
	}
}
