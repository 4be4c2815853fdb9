package com.Obdator.Obdator;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith( RobolectricTestRunner.class )
public class Audio249457Test extends ScreenTest
{
	public Audio249457Test()
	{
		super( Audio249457.class );
	}

	@Test
	public void aStreamThatDoesNotAnswerShowsItsInfoWithoutAStatus() throws Exception
	{
		final int stream = rowOfType( "stream" );
		host.service( AudioService.class ).getPlaylist().getItem( stream ).uri = "http://localhost:1/stream";
		pickFromTrackMenu( stream, TRACK_INFO );
		final View info = infoDialog();
		assertEquals( array( "track_titles" )[ stream ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
	}

	@Test
	public void anAssetThatCannotBeOpenedStillShowsItsInfo() throws Exception
	{
		final int asset = rowOfType( "asset" );
		host.service( AudioService.class ).getPlaylist().getItem( asset ).uri = "missing.ogg";
		pickFromTrackMenu( asset, TRACK_INFO );
		final View info = infoDialog();
		assertEquals( array( "track_titles" )[ asset ], ( ( TextView )info.findViewById( R.id.title_text ) ).getText().toString() );
	}
}
