package com.Obdator.Obdator;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio249448Test extends ScreenTest
{
	public Audio249448Test()
	{
		super( Audio249448.class );
	}

	/**
	 * Its playlist has no podcast, so it is built straight from the arrays: the manager is not
	 * asked and the menu offers no refresh. The refresh action itself expands the arrays again
	 * through the manager.
	 */
	@Test
	public void aFixedPlaylistIsBuiltWithoutItsManagerAndRefreshExpandsIt() throws Exception
	{
		assertEquals( "[]", managerActions() );
		final MenuBuilder menu = new MenuBuilder( screen );
		screen.onCreateOptionsMenu( menu );
		assertNull( menu.findItem( R.id.refresh ) );

		final List<String> rows = rowTitles();
		shadowOf( screen ).clickMenuItem( R.id.refresh );
		host.runUntil( () -> Audio249448_PlaylistManager.readStatus( screen ) == PlaylistStatus.SAVED );
		assertEquals( "[EXPAND]", managerActions() );
		layOut();
		assertEquals( rows, rowTitles() );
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

	/**
	 * The actions the screen asked its playlist manager for.
	 */
	private String managerActions()
	{
		final List<String> actions = new ArrayList<>();

		for ( Intent intent : host.started )
		{
			if ( intent.getComponent().getClassName().endsWith( "_PlaylistManager" ) )
			{
				actions.add( intent.getAction().substring( intent.getAction().lastIndexOf( '.' ) + 1 ) );
			}
		}

		return actions.toString();
	}
}
