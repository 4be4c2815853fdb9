/*
 * A plain mutable record: a new item starts in state NONE, not saved, with progress 0 and an empty
 * path.
 */
package com.Obdator.Obdator;

/**
 * One entry of an AudioCacheMap, keyed by the track's URI: its state, whether its file is saved in
 * the cache, the stored progress and the path of its cache file.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean saved;
	public int progress;
	public String path = "";

	/**
	 * A fresh item for a URI the map does not hold.
	 */
	public static CacheItem empty() {
		// Each call returns a new instance, so callers that change the item they get never share
		// it.
		return new CacheItem();
	}
}
