/*
 * Loads a saved AudioCacheMap on an IntentService worker. The FILENAME extra names a file in the
 * app's private files directory. Its whole content is read, decoded as UTF-8 JSON, and parsed by
 * AudioCacheMap.fromJson, and the result travels back by broadcast. Every outcome echoes FILENAME,
 * so a receiver can match the reply to its request.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's file FILENAME and broadcasts
 * LOADED with FILENAME and the map as AUDIO_CACHE. A file that is not there yet gives an empty
 * map; one that cannot be read gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
		Intent result;
		try {
			AudioCacheMap map;
			File file = getFileStreamPath(filename);
			if (file.exists()) {
				// The file length sizes the buffer, so readFully reads the entire file in one
				// pass.
				byte[] bytes = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(bytes);
				} finally {
					// Closing in finally releases the stream even when readFully fails; the
					// IOException still reaches the outer catch.
					in.close();
				}
				map = AudioCacheMap.fromJson(new JSONObject(new String(bytes, "UTF-8")));
			} else {
				// A missing file is not an error: the first load yields an empty map.
				map = new AudioCacheMap();
			}
			result = new Intent("com.Obdator.Obdator.AudioCacheLoader.broadcast.LOADED");
			result.putExtra("com.Obdator.Obdator.extra.AUDIO_CACHE", map);
		} catch (IOException e) {
			result = new Intent("com.Obdator.Obdator.AudioCacheLoader.broadcast.ERROR");
		} catch (JSONException e) {
			result = new Intent("com.Obdator.Obdator.AudioCacheLoader.broadcast.ERROR");
		}
		// Every result, success or error, carries CATEGORY_DEFAULT and the requested FILENAME.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Obdator.Obdator.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
