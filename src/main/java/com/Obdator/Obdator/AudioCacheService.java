/*
 * Runs an Android service that keeps a map of audio cache items, keyed by source URI, and drives
 * three helper services: a file downloader, a cache saver and a cache loader. Requests arrive as
 * start intents or as calls through the binder. Results come back as broadcasts to three inner
 * receivers registered in onCreate; these update the map and rebroadcast them as AudioCache
 * events. savingFileName and loadingFileName track the save and load in flight, so a repeat
 * request for the same file is dropped and only results for that file are acted on. Choosing
 * another cache file first saves the current one and parks the new name in pendingFileName until
 * that save ends.
 */
package com.Obdator.Obdator;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Obdator.Obdator.CacheItem.CacheState;
import com.Obdator.Obdator.CacheRequest.CacheListener;
import com.Obdator.Obdator.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheRequest {

	/**
	 * True from the moment AudioCacheLoader is started until its LOADED, CANCELLED or ERROR
	 * broadcast for loadingFileName arrives.
	 */
	private boolean loading ;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file being loaded, or empty when idle. loadCache ignores a second request
	 * for this name, and the loader receiver drops results for any other name.
	 */
	private String loadingFileName;
	/**
	 * Cache file whose map is currently in cacheMap. Empty means nothing was loaded yet, so
	 * selectItem loads directly instead of saving first; onDestroy saves back into this name.
	 */
	private String loadedFileName = "";
	/**
	 * File chosen by selectItem while another file is loaded; it is loaded once the save of the
	 * current file ends, whatever the outcome.
	 */
	private String pendingFileName = "";

	/**
	 * Optional outside listener, called after each status change has been broadcast.
	 */
	private CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Replaced wholesale by the map carried in a LOADED broadcast and set to null in onDestroy,
	 * which is why every delegate below checks for null.
	 */
	private CacheRequest cacheMap = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving ;
	private String savingFileName;
	private final Handler handler = new Handler();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string; START and SET_ITEM only make sure the service is
		// running, since onCreate does the setup.
		String intentAction = intent.getAction();

		if (intentAction.equals("com.Obdator.Obdator.AudioCache.action.START")) {
			// nothing to do
		} else 	if (intentAction.equals("com.Obdator.Obdator.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME extra falls back to the default cache file name;
			// LOAD_CACHE below uses the same rule.
			String filenameArgument = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
			String filename;
			if (filenameArgument == null || filenameArgument.length() == 0) {
				filename = "com.Obdator.Obdator_cache.dat";
			} else {
				filename = filenameArgument;
			}
			startSave(filename);
		} else 	if (intentAction.equals("com.Obdator.Obdator.AudioCache.action.LOAD_CACHE")) {
			String filenameArgument = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
			String filename;
			if (filenameArgument == null || filenameArgument.length() == 0) {
				filename = "com.Obdator.Obdator_cache.dat";
			} else {
				filename = filenameArgument;
			}
			loadCache(filename);
		}  else 	if (intentAction.equals("com.Obdator.Obdator.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else 	if (intentAction.equals("com.Obdator.Obdator.AudioCache.action.DOWNLOAD")) {
			// Missing OVERWRITE or AUTOPLAY extras read as false.
			startDownload(intent.getStringExtra("com.Obdator.Obdator.extra.FROM_URI"),
					intent.getBooleanExtra("com.Obdator.Obdator.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.Obdator.Obdator.extra.AUTOPLAY", false));
		} else 	if (intentAction.equals("com.Obdator.Obdator.AudioCache.action.DELETE")) {
			// The FROM_URI extra is the item key for deletion, the same key startDownload uses.
			deleteItem(intent.getStringExtra("com.Obdator.Obdator.extra.FROM_URI"));
		}

		// Not sticky: once killed, the system does not recreate the service unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}

	//************************** BINDINGS

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder built around this instance and call the public cache
		// operations on it.
		return new ServiceBinder<>(this);
	}
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind when clients bind again after all had
		// unbound.
		return true;
	}

	@Override 
	public void onCreate() {
		// Replaces a null map or the AudioCacheMap.EMPTY instance with a fresh map before the
		// listener is attached.
		if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}
		
		// Status changes become STATUS_CHANGE broadcasts first, then reach the outside listener;
		// the loader receiver attaches an identical listener to each newly loaded map.
		cacheMap.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String filename, final CacheState status) {
				broadcastStatusChange(filename, status);
				if (listener != null) {
					listener.onStatusChanged(filename, status);
				}
			}
		});

		// Each receiver is created and registered only when its field is null, so a second
		// onCreate on the same instance does not register twice.
		if (downloaderReceiver == null) {
			IntentFilter innerfilter = new IntentFilter("com.Obdator.Obdator.FileDownloader.broadcast.DOWNLOADED");
			innerfilter.addAction("com.Obdator.Obdator.FileDownloader.broadcast.DOWNLOADING");
			innerfilter.addAction("com.Obdator.Obdator.FileDownloader.broadcast.CANCELLED");
			innerfilter.addAction("com.Obdator.Obdator.FileDownloader.broadcast.ERROR");
			innerfilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, innerfilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Obdator.Obdator.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Obdator.Obdator.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Obdator.Obdator.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save tracking starts idle together with its receiver; the loader block below
				// does the same for loading.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Obdator.Obdator.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Obdator.Obdator.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Obdator.Obdator.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}


	/**
	 * From Android 13 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED so
	 * other apps' broadcasts cannot reach it; older versions use the overload without flags.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy(){
		// Receivers are unregistered before cacheMap is cleared, so their handlers never run
		// against a null map.
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Saves the loaded map under its file name before the map is dropped. The saver receiver
		// is already unregistered, so this save's result is not handled here; with no file loaded,
		// startSave does nothing.
		startSave(loadedFileName);


		if (cacheMap != null) {
			// Detaches the status listener so later changes on the old map no longer reach this
			// service or its listener.
			cacheMap.setListener(null);
		}
		cacheMap = null;
	}

	//******************************* CACHE MAP DELEGATES

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Each delegate forwards to cacheMap and falls back to a neutral value (empty item, false,
	 * NONE or an empty string) when the map is null, as it is after onDestroy.
	 */
	@Override
	public final CacheItem getItem(String filename) {
		CacheItem ret = CacheItem.empty();
		if (cacheMap != null) {
			ret = cacheMap.getItem(filename);
		}
		return ret;
	}

	@Override
	public final boolean hasItem(String filename) {
		boolean ret = false;
		if (cacheMap != null) {
			ret = cacheMap.hasItem(filename);
		}
		return ret;
	}

	@Override
	public final boolean isCached(String filename) {
		boolean ret = false;
		if (cacheMap != null) {
			ret = cacheMap.isCached(filename);
		}
		return ret;
	}

	@Override
	public final void setItemProgress(String filename, int progress) {
		if (cacheMap != null) {
			cacheMap.setItemProgress(filename, progress);
		}
	}

	@Override
	public final void setItemStateWithProgress(String filename, int progress, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setItemStateWithProgress(filename, progress, status);
		}
	}

	@Override
	public final void setItemStatus(String filename, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(filename, status);
		}
	}
	/**
	 * Returns NONE, not null, when there is no map.
	 */
	@Override
	public final CacheState getStatus(String filename) {
		CacheState ret = CacheState.NONE;
		if (cacheMap != null) {
			ret = cacheMap.getStatus(filename);
		}
		return ret;
	}

	@Override
	public final void setItemPath(String filename, String path) {
		if (cacheMap != null) {
			cacheMap.setItemPath(filename, path);
		}
	}
	@Override
	public final String getFilePath(String filename) {
		String ret = "";
		if (cacheMap != null) {
			ret = cacheMap.getFilePath(filename);
		}
		return ret;
	}

	@Override
	public final String getCacheDirectory() {
		String ret = "";
		if (cacheMap != null) {
			ret = cacheMap.getCacheDirectory();
		}
		return ret;
	}

	@Override
	public final String getFileName(String urlstr) {
		String ret = "";
		if (cacheMap != null) {
			ret = cacheMap.getFileName(urlstr);
		}
		return ret;
	}

	@Override
	public final String createFilePath(String urlstr) {
		String ret = "";
		if (cacheMap != null) {
			ret = cacheMap.createFilePath(urlstr);
		}
		return ret;
	}

	@Override
	public final void setItemSaved(String filename, boolean saved) {
		if (cacheMap != null) {
			cacheMap.setItemSaved(filename, saved);
		}
	}
	//*************************************** CACHE OPERATIONS
	
	public final boolean startDownload(String fromUri, boolean overwrite, boolean startPlayImmediately) {

		// True when a download was started or the file is already cached; false when the map is
		// null, the URI is empty or caching is turned off.
		boolean ret = true;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Without overwrite, a cached URI whose file still exists skips the download. It is
			// set to READY and announced as ALREADY_IN_CACHE with its path and the autoplay flag.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String path = cacheMap.getFilePath(fromUri);
				File file = new File(path);
				if (file.exists()) {

					cacheMap.setItemStatus(fromUri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.Obdator.Obdator.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", fromUri);
					intent.putExtra("com.Obdator.Obdator.extra.TO_PATH", path);
					intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", startPlayImmediately);

					sendBroadcast(intent);
					return ret;
				}
				// cached file is missing: download it again
			}
			// When caching is off nothing is queued and false is returned, even for a valid URI.
			if (CachePrefs.isCachingEnabled()) {
				// QUEUED marks the item before the downloader starts; FileDownloaderReceiver later
				// moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cacheMap.setItemStatus(fromUri, CacheState.QUEUED);
				File directory = new File(cacheMap.getCacheDirectory());
				// The result of mkdirs is not checked; it also returns false when the directory
				// already exists.
				directory.mkdirs();

				String path = cacheMap.createFilePath(fromUri);
				// The new path is stored on the item first, so getFilePath in TO_PATH below
				// returns this same path.
				cacheMap.setItemPath(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", fromUri);
				intent.putExtra("com.Obdator.Obdator.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("com.Obdator.Obdator.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", startPlayImmediately);
				// The downloader is always told not to overwrite. The caller's overwrite flag only
				// decides whether the cached-file shortcut above is skipped.
				intent.putExtra("com.Obdator.Obdator.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");	
				intent.putStringArrayListExtra("com.Obdator.Obdator.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes );

				startService(intent);
			} else {

				ret = false;
			}
		} else {

			ret = false;
		}

		return ret;
	}

	/**
	 * filename must not be null. Example: with a.dat loaded, selecting b.dat sets pendingFileName
	 * to b.dat and saves a.dat; the saver receiver then loads b.dat. Selecting a.dat again clears
	 * the pending choice.
	 */
	public final void selectItem(String filename) {

		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			} else {
				if (!filename.equals(loadedFileName)) {
					pendingFileName = filename;
					startSave(loadedFileName);
				} else {
					pendingFileName =  "";
				}
			}
		}
	}

	public final void cancelDownload(String fromUri) {

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

			CacheState status = cacheMap.getStatus(fromUri);

			// The condition comes down to status == DOWNLOADING, so an item still QUEUED is not
			// cancelled.
			if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
				// Sends an explicit CANCEL intent to FileDownloader; the item turns CANCELLED only
				// when its CANCELLED broadcast comes back.
				Intent intent = new Intent("com.Obdator.Obdator.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}

	/**
	 * False when the map is null, the name is empty, caching is off or the item is not cached.
	 * Otherwise true, even though the delete runs asynchronously and may still fail.
	 */
	public final boolean deleteItem(String filename) {

		boolean ret = true;

		if (cacheMap != null && filename != null && filename.length() > 0 ) {
			if (CachePrefs.isCachingEnabled()) {
				if (cacheMap.isCached(filename)) {
					final String path = cacheMap.getFilePath(filename);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// FileDeleteTask deletes the file and reports through onResult.
							// Success marks the item unsaved and READY and broadcasts DELETED with
							// URI and path; failure broadcasts ERROR with a localized message
							// naming the path.
							FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
								@Override
								public final void onResult(boolean result) {

									if (result) {
										// Checked again because the service may have been
										// destroyed before the task called back.
										if (cacheMap != null) {
											cacheMap.setItemSaved(filename, false);
											cacheMap.setItemStatus(filename, CacheState.READY);
										}
										Intent intent = new Intent();
										intent.setAction("com.Obdator.Obdator.AudioCache.broadcast.DELETED");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", filename);
										intent.putExtra("com.Obdator.Obdator.extra.TO_PATH", path);
										sendBroadcast(intent);
									} else {
										String message = getString(R.string.unable_to_delete_file, path);
										Intent intent = new Intent();
										intent.setAction("com.Obdator.Obdator.AudioCache.broadcast.ERROR");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE", message);
										intent.putExtra("com.Obdator.Obdator.extra.FILE", filename);
										sendBroadcast(intent);
									}
								}
							});
							task.execute(path);
						} else {
							// The file is already gone, so only the item state is reset, with no
							// DELETED broadcast.
							cacheMap.setItemSaved(filename, false);
							cacheMap.setItemStatus(filename, CacheState.READY);
						}
					}
				} else {

					ret = false;
				}
			} else {

				ret = false;
			}
		} else {

			ret = false;
		}

		return ret;
	}

	//************************************************ BROADCAST SENDERS

	final void broadcastError() {
		// Generic error with an empty FILE extra and no message; used when no better detail
		// exists.
		Intent intent = new Intent();
		intent.setAction("com.Obdator.Obdator.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Obdator.Obdator.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Obdator.Obdator.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Obdator.Obdator.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(final String filename, final CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.Obdator.Obdator.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name, so a receiver can turn it back into the
		// enum with CacheState.valueOf.
		intent.putExtra("com.Obdator.Obdator.extra.STATUS", status.name());
		intent.putExtra("com.Obdator.Obdator.extra.FILE", filename);
		sendBroadcast(intent);
	}

	final void loadCache(String filename) {

		// Skipped for an empty name, a null map or a name already being loaded. A different name
		// replaces loadingFileName, so results of an earlier load are then ignored.
		if (filename != null && filename.length() > 0 && cacheMap != null &&  
			!filename.equals(loadingFileName)
			) {
			
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.Obdator.Obdator.extra.FILENAME", filename);			
			loading = true;
			loadingFileName = filename;
			startService(intent);
			// Loading the pending file fulfils that request, so it is cleared here.
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	private void startSave(String filename) {

		// Skipped for an empty name, a null map or a name already being saved; saving a different
		// name replaces savingFileName.
		if (filename != null && filename.length() > 0 && cacheMap != null && 
			!filename.equals(savingFileName)
			) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The whole map goes to the saver as an intent extra; the cast needs cacheMap to be an
			// AudioCacheMap.
			intent.putExtra("com.Obdator.Obdator.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
			intent.putExtra("com.Obdator.Obdator.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}

	//******************************* DOWNLOAD  INTENT RECEIVER  

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch updates only URIs the map already holds, so broadcasts for other
			// downloads are ignored.
			final String action = intent.getAction();
			if ("com.Obdator.Obdator.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.Obdator.Obdator.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if(cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.Obdator.Obdator.extra.TO_PATH");

						cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADING);

						Intent outerIntent = new Intent();
						outerIntent.setAction("com.Obdator.Obdator.AudioCache.broadcast.DOWNLOADING");
						outerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outerIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI", fromUri);
						outerIntent.putExtra("com.Obdator.Obdator.extra.TO_PATH", toPath);
						sendBroadcast(outerIntent);
					}
				}
			} else if ("com.Obdator.Obdator.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Obdator.Obdator.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if(cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.Obdator.Obdator.extra.TO_PATH");

						// The saved flag is set before the status, so anything reacting to the
						// DOWNLOADED change finds the item already marked saved.
						cacheMap.setItemSaved(fromUri, true);
						cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADED);

						// The autoplay flag given to startDownload makes the round trip through
						// FileDownloader and is passed on to listeners here.
						boolean startPlayImmediately = intent.getBooleanExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);

						Intent outerIntent = new Intent();
						outerIntent.setAction("com.Obdator.Obdator.AudioCache.broadcast.DOWNLOADED");
						outerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outerIntent.putExtra("com.Obdator.Obdator.extra.FROM_URI", fromUri);
						outerIntent.putExtra("com.Obdator.Obdator.extra.TO_PATH", toPath);
						outerIntent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", startPlayImmediately);
						sendBroadcast(outerIntent);
					}
				}
			} else if ("com.Obdator.Obdator.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Obdator.Obdator.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if(cacheMap.hasItem(fromUri)) {
						// Cancellation only changes the state; listeners learn of it through the
						// STATUS_CHANGE broadcast.
						cacheMap.setItemStatus(fromUri, CacheState.CANCELLED);
					}
				}
			} else if ("com.Obdator.Obdator.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.Obdator.Obdator.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if(cacheMap.hasItem(fromUri)) {
						cacheMap.setItemStatus(fromUri, CacheState.ERROR);
						String message = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
						// A message from the downloader is passed on with the URI; without one,
						// the generic error with an empty FILE is sent instead.
						if (message != null && message.length() > 0) {
							Intent outerIntent = new Intent();
							outerIntent.setAction("com.Obdator.Obdator.AudioCache.broadcast.ERROR");
							outerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outerIntent.putExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE", message);
							outerIntent.putExtra("com.Obdator.Obdator.extra.FILE", fromUri);
							sendBroadcast(outerIntent);
						} else {
							broadcastError();	
						}
					}
				}
			}
		}
	}

	//************************************** SAVE INTENT RECEIVER 
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.Obdator.Obdator.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
				
				// Only the save in flight counts; clearing savingFileName afterwards lets the same
				// file be saved again.
				if (filename != null && 
					filename.equals(savingFileName)) {

					Intent outerIntent = new Intent();
					outerIntent.setAction("com.Obdator.Obdator.AudioCache.broadcast.SAVED");
					outerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outerIntent.putExtra("com.Obdator.Obdator.extra.FILENAME", filename);
					sendBroadcast(outerIntent);
					saving = false;
					savingFileName = "";
					
					// Loading the pending file also follows a cancelled or failed save below, so a
					// failed save never blocks switching files.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

			} else if ("com.Obdator.Obdator.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {

					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.Obdator.Obdator.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFileName)) {

					broadcastError();
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	//************************************** LOAD INTENT RECEIVER
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Obdator.Obdator.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					// From here on selectItem compares against this file, and onDestroy saves back
					// into it.
					loadedFileName = filename;
					// The map is replaced by the one the loader sent, so items of the previous map
					// are no longer reachable.
					cacheMap = (AudioCacheMap)intent.getParcelableExtra("com.Obdator.Obdator.extra.AUDIO_CACHE");

					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// The new map object needs the same listener that onCreate set on the first
					// one, or its status changes would go unbroadcast.
					cacheMap.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(final String filename, final CacheState status) {
							broadcastStatusChange(filename, status);
							if (listener != null) {
								listener.onStatusChanged(filename, status);
							}
						}
					});

					Intent outerIntent = new Intent();
					outerIntent.setAction("com.Obdator.Obdator.AudioCache.broadcast.LOADED");
					outerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outerIntent.putExtra("com.Obdator.Obdator.extra.FILENAME", filename);
					sendBroadcast(outerIntent);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.Obdator.Obdator.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
				// A cancelled or failed load keeps the previous map and loadedFileName unchanged.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.Obdator.Obdator.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.Obdator.Obdator.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
