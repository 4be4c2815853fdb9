/*
 * Tracks cache state per key: a HashMap of CacheItem, keyed by the string callers pass. Getters
 * fall back to defaults (CacheItem.empty(), NONE, "") for unknown keys, and setters create items
 * on demand through obtainItem. Only state changes reach the listener, and only when the state
 * really differs. The contents serialise two ways: as JSON for AudioCacheSaver and
 * AudioCacheLoader, and as a Parcel for intent extras. Both forms carry state, saved, progress and
 * path, but not the listener.
 */
package com.Obdator.Obdator;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.Obdator.Obdator.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI. Setting a field of a URI the map does not
 * hold adds an item for it. The listener hears of every change of an item's state.
 * AudioCacheSaver writes the map to its file as JSON and AudioCacheLoader reads it back.
 */
public class AudioCacheMap implements CacheRequest, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheItem getItem(String filename) {
		CacheItem item = items.get(filename);
		// Unknown keys get CacheItem.empty() and are not added, so reading never grows the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String filename) {
		return items.containsKey(filename);
	}

	@Override
	public boolean isCached(String filename) {
		CacheItem item = items.get(filename);
		// A key counts as cached only when its item exists and saved is true; its state alone does
		// not decide.
		return item != null && item.saved;
	}

	@Override
	public void setItemProgress(String filename, int progress) {
		obtainItem(filename).progress = progress;
	}

	@Override
	public void setItemStateWithProgress(String filename, int progress, CacheState status) {
		obtainItem(filename).progress = progress;
		// Progress is stored before the status, so a listener called from setItemStatus already
		// sees the new progress.
		setItemStatus(filename, status);
	}

	@Override
	public void setItemStatus(String filename, CacheState status) {
		CacheItem item = obtainItem(filename);
		// Setting the same state twice notifies once. A new item compares against whatever state a
		// fresh CacheItem starts with.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(filename, status);
			}
		}
	}

	@Override
	public CacheState getStatus(String filename) {
		CacheItem item = items.get(filename);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public void setItemPath(String filename, String path) {
		obtainItem(filename).path = path;
	}

	@Override
	public String getFilePath(String filename) {
		CacheItem item = items.get(filename);
		return item != null ? item.path : "";
	}

	/**
	 * The app's cache folder on external storage.
	 */
	@Override
	public String getCacheDirectory() {
		// Built from the external storage root, so no Context is needed to find the folder.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Obdator.Obdator/cache").getPath();
	}

	/**
	 * The last segment of the URL's path, after the hash of the whole URL so that equal names
	 * from different folders do not share a file.
	 */
	@Override
	public String getFileName(String urlstr) {
		int end = urlstr.length();
		int query = urlstr.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = urlstr.indexOf('#');
		// A '#' before the '?' ends the path there; a '#' after it is already past end.
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		String name = urlstr.substring(urlstr.lastIndexOf('/', end - 1) + 1, end);
		// hashCode can be negative; toHexString prints its two's-complement form (-1 becomes
		// "ffffffff"), so the prefix never contains a minus sign.
		return Integer.toHexString(urlstr.hashCode()) + "_" + name;
	}

	@Override
	public String createFilePath(String urlstr) {
		return new File(getCacheDirectory(), getFileName(urlstr)).getPath();
	}

	@Override
	public void setItemSaved(String filename, boolean saved) {
		obtainItem(filename).saved = saved;
	}

	/**
	 * Creates and stores a blank CacheItem the first time a key is written, so all setters for a
	 * key share one item.
	 */
	private CacheItem obtainItem(String filename) {
		CacheItem item = items.get(filename);
		if (item == null) {
			item = new CacheItem();
			items.put(filename, item);
		}
		return item;
	}

	//******************************* FILE FORMAT

	/**
	 * One member per URI: {"state": name, "saved": bool, "progress": int, "path": string}.
	 */
	final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject itemJson = new JSONObject();
			// name() is the form that valueOf reads back in fromJson.
			itemJson.put("state", item.state.name());
			itemJson.put("saved", item.saved);
			itemJson.put("progress", item.progress);
			itemJson.put("path", item.path);
			json.put(entry.getKey(), itemJson);
		}
		return json;
	}

	/**
	 * A member missing from an item throws JSONException, which AudioCacheLoader turns into its
	 * ERROR broadcast.
	 */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject itemJson = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.state = CacheState.valueOf(itemJson.getString("state"));
			item.saved = itemJson.getBoolean("saved");
			item.progress = itemJson.getInt("progress");
			item.path = itemJson.getString("path");
			map.items.put(key, item);
		}
		return map;
	}

	//******************************* PARCELABLE

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count written first tells createFromParcel how many records to read; the field order
		// inside each record must match there exactly.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.saved ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				String key = source.readString();
				CacheItem item = new CacheItem();
				// Read in the same order as writeToParcel: key, state name, saved as 0 or 1,
				// progress, path.
				item.state = CacheState.valueOf(source.readString());
				item.saved = source.readInt() != 0;
				item.progress = source.readInt();
				item.path = source.readString();
				map.items.put(key, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
