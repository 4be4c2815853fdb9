package com.Obdator.Obdator;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class Audio249415Test extends ScreenTest
{
	public Audio249415Test()
	{
		super( Audio249415.class );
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
