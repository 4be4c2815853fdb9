package com.Obdator.Obdator;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
	@Test
	public void launcherListsTheScreens()
	{
		final MainActivity launcher = Robolectric.setupActivity( MainActivity.class );
		final ListView list = launcher.getListView();
		assertEquals( 0, list.getCount() );
	}
}
