package com.Obdator.Obdator;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class Audio249440Test extends ScreenTest
{
	public Audio249440Test()
	{
		super( Audio249440.class );
	}
}
