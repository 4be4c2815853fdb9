/*
 * Turns milliseconds into a clock string, dropping any fraction of a second.
 */
package com.Obdator.Obdator;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter
{
	public static String format( final int millis )
	{
		final int seconds = millis / 1000;

		if ( seconds >= 3600 )
		{
			// 3,725,000 ms is 3725 s: 1 hour, 62 % 60 = 2 minutes, 5 seconds, so "1:02:05".
			return String.format( Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60 );
		}

		// 59,999 ms gives 59 s, so "0:59".
		return String.format( Locale.US, "%d:%02d", seconds / 60, seconds % 60 );
	}
}
