package com.Obdator.Obdator;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith( RobolectricTestRunner.class )
public class Audio249486Test extends ScreenTest
{
	public Audio249486Test()
	{
		super( Audio249486.class );
	}

	/**
	 * With no podcast track the playlist is built from the arrays alone: the playlist manager is
	 * never asked, not even to save on stop, and the menu offers no refresh.
	 */
	@Test
	public void aFixedPlaylistNeedsNoManagerAndOffersNoRefresh() throws Exception
	{
		final MenuBuilder menu = new MenuBuilder( screen );
		screen.onCreateOptionsMenu( menu );
		assertNull( menu.findItem( R.id.refresh ) );

		controller.pause().stop();
		host.runUntil( () -> true );

		for ( Intent intent : host.started )
		{
			assertFalse( intent.toString(), intent.getComponent().getClassName().endsWith( "_PlaylistManager" ) );
		}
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
