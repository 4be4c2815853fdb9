/*
 * Reads which player the user picked from the default shared preferences, falling back to STREAM
 * when nothing is stored.
 */
package com.Obdator.Obdator;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences
{
	public static PlayerType getPlayerType( final Context context )
	{
		// valueOf throws IllegalArgumentException if the stored text names no PlayerType constant.
		return PlayerType.valueOf( PreferenceManager.getDefaultSharedPreferences( context ).getString( "PLAYER_TYPE", PlayerType.STREAM.name() ) );
	}
}
