package com.Obdator.Obdator;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class Audio249488Test extends ScreenTest
{
	public Audio249488Test()
	{
		super( Audio249488.class );
	}

	@Test
	public void theFirstStartExpandsAndSavesALaterStartLoads() throws Exception
	{
		host.runUntil( () -> Audio249488_PlaylistManager.readStatus( screen ) == PlaylistStatus.SAVED );
		final List<String> rows = rowTitles();
		assertTrue( "the podcast's episodes are in: " + rows, rows.size() > array( "track_titles" ).length );
		assertEquals( "[LOAD, EXPAND]", actions() );

		controller.pause().stop().destroy();
		host.started.clear();
		open();
		assertEquals( rows, rowTitles() );
		assertTrue( actions(), actions().startsWith( "[SAVE, LOAD" ) && !actions().contains( "EXPAND" ) );
	}

	@Test
	public void refreshExpandsAgain() throws Exception
	{
		host.started.clear();
		shadowOf( screen ).clickMenuItem( R.id.refresh );
		host.runUntil( () -> Audio249488_PlaylistManager.readStatus( screen ) == PlaylistStatus.SAVED );
		assertEquals( "[EXPAND]", actions() );
	}

	/**
	 * The actions the screen asked its playlist manager for.
	 */
	private String actions()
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
