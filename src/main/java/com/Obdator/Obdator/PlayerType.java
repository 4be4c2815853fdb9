/*
 * Holds a single constant, STREAM, so it is the only value any caller can get.
 */
package com.Obdator.Obdator;

/**
 * How the playback service plays a track.
 */
public enum PlayerType
{
	STREAM
}
