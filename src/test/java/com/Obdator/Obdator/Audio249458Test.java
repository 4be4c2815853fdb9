package com.Obdator.Obdator;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith( RobolectricTestRunner.class )
public class Audio249458Test extends ScreenTest
{
	public Audio249458Test()
	{
		super( Audio249458.class );
	}

	/**
	 * A track's share text names its artist, album and year in that order, and a remote track's
	 * uri.
	 */
	@Test
	public void sharingAnEpisodeNamesItsArtistAlbumYearAndUri() throws Exception
	{
		pickFromTrackMenu( rowTitles().indexOf( "Episode 2: A" ), SHARE );
		final Intent share = shadowOf( screen ).getNextStartedActivity();
		assertEquals( "Listening to Episode 2: A (Stand-in, Stand-in Podcast, 2024) http://localhost:8001/episode2.ogg", share.getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void theAssetsTagsFillTheInfoDialog() throws Exception
	{
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		final AssetFileDescriptor asset = app.getAssets().openFd( "Audio249458/playlist_729219_591227_249458/bell.ogg" );
		final DataSource source = DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() );
		asset.close();
		addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell ringer" );
		addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026" );

		pickFromTrackMenu( rowOfType( "asset" ), TRACK_INFO );
		final View info = infoDialog();
		assertEquals( "Bell ringer", ( ( TextView )info.findViewById( R.id.artist_text ) ).getText().toString() );
		assertEquals( "2026", ( ( TextView )info.findViewById( R.id.year_text ) ).getText().toString() );
		assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
	}

	/**
	 * An asset that cannot be opened still gets its info window, with its title and description
	 * and no tags; with no track to look up, the screen says it could not get the info.
	 */
	@Test
	public void trackInfoFailures() throws Exception
	{
		final int asset = rowOfType( "asset" );
		host.service( AudioService.class ).getPlaylist().folder = "nowhere";
		pickFromTrackMenu( asset, TRACK_INFO );
		final View info = infoDialog();
		assertEquals( array( "track_titles" )[ asset ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
		assertEquals( array( "track_descriptions" )[ asset ], ( ( TextView )info.findViewById( R.id.description_text ) ).getText().toString() );
		assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );

		screen.showDialog( 3 );
		host.runUntil( () -> true );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
	}
}
