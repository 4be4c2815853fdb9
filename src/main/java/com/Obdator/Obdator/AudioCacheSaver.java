/*
 * Saves an AudioCacheMap taken from the AUDIO_CACHE parcelable extra. It serialises the map with
 * toJson and writes it as UTF-8 to the private file named by FILENAME. It then broadcasts the
 * outcome with the same FILENAME, so the reply matches the file that AudioCacheLoader later reads.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE to the app's file FILENAME, as JSON in UTF-8, and
 * broadcasts SAVED, or ERROR when it cannot, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.Obdator.Obdator.extra.AUDIO_CACHE");
		// Starts as SAVED and changes to ERROR only when one of the catches runs.
		String action = "com.Obdator.Obdator.AudioCacheSaver.broadcast.SAVED";
		try {
			// MODE_PRIVATE replaces any earlier file, so each save writes the full map rather than
			// appending to it.
			OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(map.toJson().toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			action = "com.Obdator.Obdator.AudioCacheSaver.broadcast.ERROR";
		} catch (JSONException e) {
			action = "com.Obdator.Obdator.AudioCacheSaver.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Obdator.Obdator.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
