package com.Obdator.Obdator;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio249489Test extends ScreenTest
{
	public Audio249489Test()
	{
		super( Audio249489.class );
	}

	/**
	 * This screen titles an asset's info by the asset's own tags, not by its row.
	 */
	@Override
	@Test
	public void trackInfoOfTheAsset() throws Exception
	{
		// The host's part: the asset as the retriever reads it carries these tags.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );

		try
		{
			final AssetFileDescriptor asset = app.getAssets().openFd( "Audio249489/playlist_729219_591227_249489/foghorn.ogg" );
			final DataSource source = DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() );
			asset.close();
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Fog Signal" );
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Obdator" );

			pickFromTrackMenu( rowOfType( "asset" ), TRACK_INFO );
			final View info = infoDialog();
			assertEquals( "Fog Signal", ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
			assertEquals( "Obdator", ( ( TextView )info.findViewById( R.id.artist_text ) ).getText().toString() );
			assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
		}
		finally
		{
			DataSource.reset();
		}
	}

	/**
	 * A stream whose server does not answer, and an asset that cannot be opened, end in the
	 * screen's message instead of an info dialog.
	 */
	@Test
	public void aLookupThatFailsEndsInTheMessage() throws Exception
	{
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		final Playlist playlist = host.service( AudioService.class ).getPlaylist();
		final String message = screen.getString( R.string.unable_to_get_track_info );
		final int stream = rowOfType( "stream" );
		final int asset = rowOfType( "asset" );
		playlist.getItem( stream ).uri = "http://localhost:9/stream";
		playlist.getItem( asset ).uri = "missing.ogg";

		for ( int row : new int[] { stream, asset } )
		{
			ShadowToast.reset();
			pickFromTrackMenu( row, TRACK_INFO );
			final Dialog progress = ShadowDialog.getLatestDialog();
			host.runUntil( () -> message.equals( ShadowToast.getTextOfLatestToast() ) );
			// The progress dialog is removed (the host's removeDialog only forgets it), and no info
			// dialog follows.
			assertNull( shadowOf( screen ).getDialogById( 3 ) );
			assertEquals( progress, ShadowDialog.getLatestDialog() );
		}
	}

	/**
	 * A stream whose server answers with no status page is remembered: its info shows without the
	 * Shoutcast section, and the server is not asked again.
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
			host.runUntil( () -> "SAVED".equals( managerStatus() ) );
			final int stream = rowOfType( "stream" );
			host.service( AudioService.class ).getPlaylist().getItem( stream ).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";

			for ( int lookup = 0; lookup < 2; lookup++ )
			{
				pickFromTrackMenu( stream, TRACK_INFO );
				final View info = infoDialog();
				assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
				ShadowDialog.getLatestDialog().dismiss();
			}

			assertEquals( 1, asked.get() );
		}
		finally
		{
			server.stop( 0 );
		}
	}
}
