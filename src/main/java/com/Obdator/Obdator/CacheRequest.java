/*
 * A contract with no behaviour of its own: most methods take a track's URI as the key, under the
 * parameter name filename; getFileName and createFilePath take urlstr instead, and
 * getCacheDirectory takes nothing.
 */
package com.Obdator.Obdator;

import com.Obdator.Obdator.CacheItem.CacheState;

/**
 * The cache map's operations, keyed by a track's URI. AudioCacheMap holds the items;
 * AudioCacheService passes every call on to its map.
 */
public interface CacheRequest {

	interface CacheListener {
		void onStatusChanged(String filename, CacheState status);
	}

	void setListener(CacheListener listener);

	CacheItem getItem(String filename);

	boolean hasItem(String filename);

	boolean isCached(String filename);

	void setItemProgress(String filename, int progress);

	void setItemStateWithProgress(String filename, int progress, CacheState status);

	void setItemStatus(String filename, CacheState status);

	CacheState getStatus(String filename);

	void setItemPath(String filename, String path);

	String getFilePath(String filename);

	String getCacheDirectory();

	String getFileName(String urlstr);

	String createFilePath(String urlstr);

	void setItemSaved(String filename, boolean saved);
}
