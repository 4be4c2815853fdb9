package com.Obdator.Obdator;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;


import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249448Test extends ScreenTest
{
	public Audio249448Test()
	{
		super( Audio249448.class );
	}

	/**
	 * An asset's title tag replaces the track's title in the info dialog; its other tags fill
	 * their sections.
	 */
	@Test
	public void trackInfoOfTheAssetShowsItsTags() throws Exception
	{
		final AssetFileDescriptor asset = app.getAssets().openFd( "Audio249448/playlist_729219_591227_249448/bell.ogg" );
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset at " + offset );

		try
		{
			final DataSource bell = DataSource.toDataSource( asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength() );
			ShadowMediaMetadataRetriever.addMetadata( bell, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell at Dusk" );
			ShadowMediaMetadataRetriever.addMetadata( bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Harbour" );
			pickFromTrackMenu( rowOfType( "asset" ), TRACK_INFO );
			final View info = infoDialog();
			assertEquals( "Bell at Dusk", ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
			assertEquals( "The Harbour", ( ( TextView )info.findViewById( R.id.artist_text ) ).getText().toString() );
		}
		finally
		{
			DataSource.reset();
			asset.close();
		}
	}
}
