/*
 * The IntentService works through queued download intents one at a time on its worker thread,
 * while onStartCommand runs on the main thread as each intent arrives. The two threads share
 * downloadingUri and cancelRequested, both volatile. onHandleIntent sets them when a download
 * begins. onStartCommand raises the flag when a CANCEL names that URI, and the copy loop checks
 * the flag before every read. Results leave only through the broadcast helper.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to the file TO_PATH, one request after the other, and reports by broadcast:
 * DOWNLOADING once the response is accepted, then DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * carries FROM_URI, TO_PATH and AUTOPLAY and has CATEGORY_DEFAULT. A response whose type is one of
 * UNACCEPTABLE_MIME_TYPES is an error. A download that does not end in DOWNLOADED leaves no file.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.Obdator.Obdator.FileDownloader.action.CANCEL";
	/**
	 * Applies both to connecting and to each read, so a server that stays silent for 15 s ends the
	 * download with an IOException, which is reported as ERROR.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * URI of the download running on the worker thread, "" while none is.
	 */
	private volatile String downloadingUri = "";
	/**
	 * Raised only for the URI being downloaded at that moment, so a CANCEL for a URI that is still
	 * queued matches nothing and is dropped, and that download still runs later.
	 */
	private volatile boolean cancelRequested;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL takes effect at once: it would otherwise wait in the queue behind the download it
		// cancels. It still goes through the queue so that the service stops when the queue is done.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.Obdator.Obdator.extra.FROM_URI");
			if (fromUri != null && fromUri.equals(downloadingUri)) {
				cancelRequested = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.Obdator.Obdator.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.Obdator.Obdator.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
		String acceptHeader = intent.getStringExtra("com.Obdator.Obdator.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.Obdator.Obdator.extra.UNACCEPTABLE_MIME_TYPES");

		File file = new File(toPath);
		// The flag is cleared before downloadingUri is published, so a cancel matched against the
		// new URI cannot be wiped out by this reset.
		cancelRequested = false;
		downloadingUri = fromUri;
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			InputStream in = connection.getInputStream();
			try {
				String type = connection.getContentType();
				// Only the media type is compared, lower-cased and without parameters:
				// "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list must hold
				// lower-case entries.
				if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Unacceptable type " + type);
				}
				broadcast("com.Obdator.Obdator.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, autoplay, null);
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The flag is checked before each 8 KB read, so a cancel during a blocked read
					// takes effect once that read returns or times out.
					while (!cancelRequested && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// A cancelled copy leaves the loop without an exception, so the partial file is
			// removed here.
			if (cancelRequested) {
				file.delete();
				broadcast("com.Obdator.Obdator.FileDownloader.broadcast.CANCELLED", fromUri, toPath, autoplay, null);
			} else {
				broadcast("com.Obdator.Obdator.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay, null);
			}
		} catch (IOException e) {
			// Covers connect, type and read failures alike; an IOException that comes after a
			// cancel is reported as CANCELLED, not ERROR.
			file.delete();
			if (cancelRequested) {
				broadcast("com.Obdator.Obdator.FileDownloader.broadcast.CANCELLED", fromUri, toPath, autoplay, null);
			} else {
				broadcast("com.Obdator.Obdator.FileDownloader.broadcast.ERROR", fromUri, toPath, autoplay,
						getString(R.string.unable_to_download_file, fromUri));
			}
		} finally {
			// Cleared whatever the outcome, so a late CANCEL for this URI matches nothing.
			downloadingUri = "";
		}
	}

	private void broadcast(String action, String fromUri, String toPath, boolean autoplay, String errorMessage) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", fromUri);
		intent.putExtra("com.Obdator.Obdator.extra.TO_PATH", toPath);
		intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", autoplay);
		if (errorMessage != null) {
			intent.putExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(intent);
	}
}
