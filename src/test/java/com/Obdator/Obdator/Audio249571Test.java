package com.Obdator.Obdator;

import android.content.Intent;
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
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio249571Test extends ScreenTest
{
	public Audio249571Test()
	{
		super( Audio249571.class );
	}

	/**
	 * A stream whose server answers with no status page is remembered by its uri: its track info
	 * then shows without the Shoutcast section, and the server is not asked again.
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

	@Test
	public void theAssetsTagsFillTheInfoDialog() throws Exception
	{
		// The host's part: the asset as the retriever reads it carries these tags.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );

		try
		{
			final AssetFileDescriptor asset = app.getAssets().openFd( "Audio249571/playlist_729219_591227_249571/drizzle.ogg" );
			final DataSource source = DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() );
			asset.close();
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weather" );
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );

			final int row = rowOfType( "asset" );
			pickFromTrackMenu( row, TRACK_INFO );
			final View info = infoDialog();
			assertEquals( array( "track_titles" )[ row ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
			assertEquals( "Weather", ( ( TextView )info.findViewById( R.id.album_text ) ).getText().toString() );
			assertEquals( "2026", ( ( TextView )info.findViewById( R.id.year_text ) ).getText().toString() );
			assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );
		}
		finally
		{
			DataSource.reset();
		}
	}

	/**
	 * An asset that cannot be opened still gets its info dialog, with its title and description
	 * and no tags.
	 */
	@Test
	public void trackInfoWhenTheAssetCannotBeOpened() throws Exception
	{
		final int asset = rowOfType( "asset" );
		host.service( AudioService.class ).getPlaylist().folder = "nowhere";
		pickFromTrackMenu( asset, TRACK_INFO );
		final View info = infoDialog();
		assertEquals( array( "track_titles" )[ asset ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
		assertEquals( array( "track_descriptions" )[ asset ], ( ( TextView )info.findViewById( R.id.description_text ) ).getText().toString() );
		assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );

	}

	/**
	 * A track's share text names its artist, album and year in that order, and a remote track's
	 * uri.
	 */
	@Test
	public void sharingAnEpisodeNamesItsArtistAlbumYearAndUri() throws Exception
	{
		host.runUntil( () -> "SAVED".equals( managerStatus() ) );
		pickFromTrackMenu( rowTitles().indexOf( "Episode 2: A" ), SHARE );
		final Intent share = shadowOf( screen ).getNextStartedActivity();
		assertEquals( "Listening to Episode 2: A (Stand-in, Stand-in Podcast, 2024) http://localhost:8001/episode2.ogg", share.getStringExtra( Intent.EXTRA_TEXT ) );
	}
}
