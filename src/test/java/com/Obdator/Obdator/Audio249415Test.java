package com.Obdator.Obdator;

import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio249415Test extends ScreenTest
{
	public Audio249415Test()
	{
		super( Audio249415.class );
	}

	/**
	 * Its playlist has no podcast, so it is built from the arrays and the menu offers no refresh;
	 * a refresh that comes all the same expands the arrays again through its PlaylistManager, and
	 * the screen and the service take the new playlist.
	 */
	@Test
	public void refreshOnlyByTheAction() throws Exception
	{
		final MenuBuilder menu = new MenuBuilder( screen );
		screen.onCreateOptionsMenu( menu );
		assertNull( menu.findItem( R.id.refresh ) );

		final AudioService service = host.service( AudioService.class );
		final Playlist built = service.getPlaylist();
		shadowOf( screen ).clickMenuItem( R.id.refresh );
		host.runUntil( () -> Audio249415_PlaylistManager.getStatus( screen ) == PlaylistStatus.SAVED && service.getPlaylist() != built );
		assertNotSame( built, Audio249415_PlaylistManager.getCurrentPlaylist() );
		assertEquals( built.id, service.getPlaylist().id );
		assertEquals( built.size(), tracks().getAdapter().getItemCount() );
	}

	/**
	 * A stream whose status page can't be had shows its title alone, without the stream section.
	 */
	@Test
	public void trackInfoWhenTheStatusPageFails() throws Exception
	{
		final int stream = rowOfType( "stream" );
		host.service( AudioService.class ).getPlaylist().getItem( stream ).uri = "http://localhost:1/stream";
		pickFromTrackMenu( stream, TRACK_INFO );
		final View info = infoDialog();
		assertEquals( array( "track_titles" )[ stream ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
	}

	/**
	 * An asset that can't be opened shows its title alone too, where the first screen shows a
	 * toast.
	 */
	@Test
	public void trackInfoWhenTheAssetCannotBeOpened() throws Exception
	{
		final int asset = rowOfType( "asset" );
		host.service( AudioService.class ).getPlaylist().getItem( asset ).uri = "missing.ogg";
		pickFromTrackMenu( asset, TRACK_INFO );
		final View info = infoDialog();
		assertEquals( array( "track_titles" )[ asset ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
		assertEquals( View.VISIBLE, info.findViewById( R.id.description_text ).getVisibility() );
	}
}
