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

@RunWith( RobolectricTestRunner.class )
public class Audio249572Test extends ScreenTest
{
	public Audio249572Test()
	{
		super( Audio249572.class );
	}

	/**
	 * The asset's tags, read from its asset file descriptor, fill artist and year; the title stays
	 * the row's.
	 */
	@Test
	public void theAssetsTagsFillTheInfoDialog() throws Exception
	{
		// The host's part: the asset as the retriever reads it carries these tags.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );

		try
		{
			final AssetFileDescriptor asset = app.getAssets().openFd( "Audio249572/playlist_729219_591227_249572/chimes.ogg" );
			final DataSource source = DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() );
			asset.close();
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chimes in the wind" );
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Porch" );
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );

			final int row = rowOfType( "asset" );
			pickFromTrackMenu( row, TRACK_INFO );
			final View info = infoDialog();
			assertEquals( array( "track_titles" )[ row ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
			assertEquals( "Porch", ( ( TextView )info.findViewById( R.id.artist_text ) ).getText().toString() );
			assertEquals( "2026", ( ( TextView )info.findViewById( R.id.year_text ) ).getText().toString() );
			assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
		}
		finally
		{
			DataSource.reset();
		}
	}

	/**
	 * An asset that cannot be opened, and a lookup with no track, end in the screen's message with
	 * no info dialog.
	 */
	@Test
	public void trackInfoFailuresEndInItsMessage() throws Exception
	{
		host.service( AudioService.class ).getPlaylist().folder = "nowhere";
		pickFromTrackMenu( rowOfType( "asset" ), TRACK_INFO );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		assertNull( "no info dialog", ShadowDialog.getLatestDialog().findViewById( R.id.title_text ) );

		ShadowToast.reset();
		screen.showDialog( 3 );
		host.runUntil( () -> true );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
	}

	/**
	 * A stream whose server answers with no status page is remembered: its info then shows without
	 * the Shoutcast section, and the server is not asked again.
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
