/*
 * Checks that the launcher list matches the manifest: for each activity whose name starts with the
 * Audio prefix, it looks up that activity's title string by name, then compares that list of
 * titles, in manifest order, with the launcher ListView's items.
 */
package com.Obdator.Obdator;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
	/**
	 * Every other activity of the manifest is a screen, listed by its title; the screens' tests open
	 * them from this list.
	 */
	@Test
	public void launcherListsEveryScreenByItsTitle() throws Exception
	{
		final MainActivity launcher = Robolectric.setupActivity( MainActivity.class );
		final PackageManager packageManager = launcher.getPackageManager();
		final List<CharSequence> titles = new ArrayList<>();

		for ( ActivityInfo activity : packageManager.getPackageInfo( launcher.getPackageName(), PackageManager.GET_ACTIVITIES ).activities )
		{
			// Only names starting with com.Obdator.Obdator.Audio count, so MainActivity itself is
			// never among the expected titles.
			if ( activity.name.startsWith( "com.Obdator.Obdator.Audio" ) )
			{
				// The resource name is the simple class name plus "_activity_title", so
				// com.Obdator.Obdator.Audio249488 becomes Audio249488_activity_title; if the
				// resource is missing, getIdentifier returns 0 and getString throws.
				titles.add( launcher.getString( launcher.getResources().getIdentifier( activity.name.substring( activity.name.lastIndexOf( '.' ) + 1 ) + "_activity_title", "string", launcher.getPackageName() ) ) );
			}
		}

		final ListView list = launcher.getListView();
		final List<CharSequence> listed = new ArrayList<>();

		for ( int i = 0; i < list.getCount(); i++ )
		{
			listed.add( ( CharSequence )list.getItemAtPosition( i ) );
		}

		// Comparing the lists' strings checks both order and text, whatever CharSequence class
		// each item is.
		assertEquals( titles.toString(), listed.toString() );
	}
}
