/*
 * Static and mutable, so one write is seen by every reader in the process.
 */
package com.Obdator.Obdator;

/**
 * The largest bitmap size a hardware canvas reported; 0 until MaxTextureSizeLinearLayout has drawn
 * on one.
 */
public final class MaxTextureSize {
	public static int width;
	public static int height;
}
