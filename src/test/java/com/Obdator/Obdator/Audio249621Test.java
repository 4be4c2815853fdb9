package com.Obdator.Obdator;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class Audio249621Test extends ScreenTest
{
	public Audio249621Test()
	{
		super( Audio249621.class );
	}
}
