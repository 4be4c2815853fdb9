package com.Obdator.Obdator;

/**
 * The playback service. For now it holds only the states it reports; a playlist remembers the
 * last of them in Playlist.playerState.
 */
public class AudioService
{
	/**
	 * The names travel as the STATE extra of the STATE_CHANGED broadcast and are read back with
	 * valueOf.
	 */
	public enum PlaybackState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}
}
