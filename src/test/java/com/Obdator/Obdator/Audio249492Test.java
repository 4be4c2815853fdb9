package com.Obdator.Obdator;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith( RobolectricTestRunner.class )
public class Audio249492Test extends ScreenTest
{
	public Audio249492Test()
	{
		super( Audio249492.class );
	}

	@Test
	public void theAssetsTagsFillTheInfoDialog() throws Exception
	{
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		final AssetFileDescriptor asset = app.getAssets().openFd( "Audio249492/playlist_729219_591227_249492/rain.ogg" );
		final DataSource source = DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() );
		asset.close();
		addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Weather" );
		addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sundays" );

		pickFromTrackMenu( rowOfType( "asset" ), TRACK_INFO );
		final View info = infoDialog();
		assertEquals( "The Weather", ( ( TextView )info.findViewById( R.id.artist_text ) ).getText().toString() );
		assertEquals( "Sundays", ( ( TextView )info.findViewById( R.id.album_text ) ).getText().toString() );
		assertEquals( View.GONE, info.findViewById( R.id.year_text ).getVisibility() );
	}

	/**
	 * A stream whose server does not answer still gets its info window, without the Shoutcast
	 * section; an asset that cannot be opened, and a lookup with no track, end in the screen's
	 * message, with the progress dialog gone.
	 */
	@Test
	public void trackInfoFailures() throws Exception
	{
		final Playlist playlist = host.service( AudioService.class ).getPlaylist();
		final int stream = rowOfType( "stream" );
		playlist.getItem( stream ).uri = "http://localhost:1/stream";
		pickFromTrackMenu( stream, TRACK_INFO );
		final View info = infoDialog();
		assertEquals( array( "track_titles" )[ stream ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
		ShadowDialog.getLatestDialog().dismiss();

		playlist.folder = "nowhere";
		pickFromTrackMenu( rowOfType( "asset" ), TRACK_INFO );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( screen ).getDialogById( 3 ) );

		ShadowToast.reset();
		screen.showDialog( 3 );
		host.runUntil( () -> true );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
	}
}
