/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome through broadcasts. The intent's action picks a branch in onHandleIntent. A
 * load reads a Playlist.PlaylistFile and rejects it when it is older than a maximum age, an expand
 * builds a new playlist from four string-array resources, and a save writes the static current
 * playlist. The current playlist lives in a static field that all instances share. The progress
 * status is kept both in a volatile field and in private shared preferences, so other components
 * can query it through readStatus. A cancel intent is acted on in onStartCommand, before it
 * reaches the worker queue, by flagging and cancelling the store or expander in flight.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run one at a time on the IntentService worker thread, so the branches of onHandleIntent
 * never overlap; onStartCommand and onDestroy run on the main thread and reach the volatile fields
 * from there.
 */
public class Audio249571_PlaylistManager extends IntentService {
	/**
	 * Also used as the shared-preferences file name and as the prefix of every action string,
	 * while extras use EXTRA_PREFIX instead.
	 */
	private static final String LOG_TAG = "com.Obdator.Obdator.Audio249571.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.Obdator.Obdator.PlaylistManager";
	private static final String PREFS_NAME = LOG_TAG;
	/**
	 * Preference key whose value is a PlaylistStatus constant name written by updateStatus and
	 * parsed back with valueOf in readStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// actions on which this service can be requested:
	public static final String ACTION_LOAD_PLAYLIST = LOG_TAG + ".action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = LOG_TAG + ".action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = LOG_TAG + ".action.EXPAND";
	public static final String ACTION_CANCEL_PLAYLIST_REQUEST = LOG_TAG + ".action.CANCEL";
	
	// actions that this service broadcasts:
	public static final String ACTION_BROADCAST_ERROR = LOG_TAG + ".broadcast.ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = LOG_TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = LOG_TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = LOG_TAG + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = LOG_TAG + ".broadcast.PLAYLIST_EXPANDED";
	
	// extra data keys used by this service:
	public static final String EXTRA_PARAMETER_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_PARAMETER_PLAYLIST_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PARAMETER_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_PARAMETER_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_PARAMETER_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAMETER_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAMETER_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PARAMETER_PLAYLIST_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PARAMETER_PLAYLIST_MAX_AGE_MS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	// internal in-memory reference to the currently-loaded playlist:
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the last value written by updateStatus; the error and not-loaded broadcasts copy its
	 * name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields rather than only in locals so that onStartCommand and onDestroy can mark the
	 * worker in flight as cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	// set when a cancel request arrives; checked while handling a request:
	private volatile boolean cancelRequested = false;
	
	public Audio249571_PlaylistManager() {
		super("Audio249571_PlaylistManager");
	}
	
	/**
	 * Null until a load or expand succeeds here or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the in-memory current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
		// name makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Because the status is persisted, a value such as LOADING stays reported until the next
		// updateStatus call, even after the service has stopped.
		PlaylistStatus currentStatus = readStatus(context);
		boolean result = (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
		
		return result; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		boolean result = (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		boolean result = (currentStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * Loads a playlist from local storage; returns the Playlist if successful. If the playlist is too old, we
	 * ignore it - in this case the returned Playlist is null.
	 * 
	 * @param filename the filename from which to load the playlist. Cannot be null.
	 * @param maxAge the maximum age in milliseconds where if the playlist is older than this age, we ignore it and
	 * return null. If <code>maxAge <= 0</code>, this check isn't performed.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist.PlaylistFile localStorage = null;
		Playlist playlist = null;
		boolean loadPlaylist = true;
		
		// Published to the field before loading starts so that a cancel arriving mid-load can
		// reach this store; the local copy keeps this method using the same object.
		playlistStore = new Playlist.PlaylistFile();
		localStorage = playlistStore;
		if (localStorage != null) try {
			// Taken before the load, so the age is measured from when the request started rather
			// than from when reading finished.
			final long currentTime = System.currentTimeMillis();
			
			localStorage.load(this, filename);
			
			// Status is left unchanged here (still LOADING); the caller in onHandleIntent detects
			// the cancellation through the store and broadcasts it.
			if (localStorage.isCancelled() || localStorage.hasFailed()) {
				// this playlist was cancelled or has failed to load.
				loadPlaylist = false;
			} else {
				// Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old,
				// playlistAge exceeds maxAge, so the status becomes STALE and null is returned; a
				// timestamp in the future gives a negative age and is treated as stale too.
				final long playlistAge = currentTime - localStorage.timestamp;
				
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					loadPlaylist = false;
					
					updateStatus(PlaylistStatus.STALE);
				}
			}
			
			if (loadPlaylist) {
				// This is the only path that returns a non-null playlist, and it is marked FRESH.
				playlist = localStorage.toPlaylist(this);
				
				updateStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// This catch must precede the IOException catch, since FileNotFoundException is its
			// subclass and Java rejects the reverse order.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean succeeded = false;
		
		// A null or empty filename skips writing entirely and falls through to ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore != null) try {
				playlistStore.save(this, filename);
				succeeded = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The success broadcast carries only the filename, not the playlist itself.
		if (succeeded) {
			updateStatus(PlaylistStatus.SAVED);
			
			// broadcast saved result
			Intent savedBroadcast = new Intent();
			savedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			savedBroadcast.putExtra(EXTRA_PARAMETER_PLAYLIST_FILENAME, filename);
			
			sendBroadcast(savedBroadcast);
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		return;
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// commit() writes synchronously, so once this returns, readStatus in any component sees
		// the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
		
		return;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which step failed; the filename
		// and id extras are added only when non-null.
		broadcast.putExtra(EXTRA_PARAMETER_PLAYLIST_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_PARAMETER_PLAYLIST_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PARAMETER_PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcast);
		
		return;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		/*
		 * If we are calling onDestroy() while saving, we don't discard the PlaylistStore object - we let it finish saving
		 * before it exits.
		 */
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			// Skipped while SAVING, so a pending write may finish; otherwise a pending or running
			// load is marked CANCELLED.
			if (playlistStore.isPending() || playlistStore.isRunning())
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled regardless of status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			
			// A null or empty name leads to ERROR_LOADING and an error broadcast without touching
			// storage.
			final String playlistFile = intent.getStringExtra(EXTRA_PARAMETER_PLAYLIST_FILENAME);
			// default maximum age is one day
			final long maxAge = intent.getLongExtra(EXTRA_PARAMETER_PLAYLIST_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
			
			// Set when either a loaded or a not-loaded broadcast should go out; cancellation and
			// missing filename send an error broadcast instead.
			boolean broadcastResult = false;
			Playlist loadedPlaylist = null;
			
			if (playlistFile != null && !"".equals(playlistFile)) {
				loadedPlaylist = loadPlaylist(playlistFile, maxAge);
				
				// Either the flag set in onStartCommand or a cancelled store turns the outcome
				// into CANCELLED_LOADING, even if a playlist was read.
				if (cancelRequested || (playlistStore != null && playlistStore.isCancelled())) {
					broadcastResult = false;
					
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
					broadcastResult = false;
					
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
				} else if (loadedPlaylist == null) {
					// broadcast the "playlist not loaded"
					
					broadcastResult = true;
				} else {
					// broadcast the "playlist loaded"
					
					broadcastResult = true;
				}
			} else {
				broadcastResult = false;
				
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
			}
			
			if (broadcastResult) {
				// The not-loaded branch reports the status left by loadPlaylist, such as STALE,
				// NOT_FOUND or ERROR_LOADING, or LOADING if the store failed without throwing.
				if (loadedPlaylist != null) {
					// broadcast the loaded playlist
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers can fetch it through
					// getCurrentPlaylist; the broadcast itself carries only the filename.
					currentPlaylist = loadedPlaylist;
					loadedBroadcast.putExtra(EXTRA_PARAMETER_PLAYLIST_FILENAME, playlistFile);
					
					sendBroadcast(loadedBroadcast);
				} else {
					// broadcast failure to load
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedBroadcast.putExtra(EXTRA_PARAMETER_PLAYLIST_STATUS, status.name());
					notLoadedBroadcast.putExtra(EXTRA_PARAMETER_PLAYLIST_FILENAME, playlistFile);
					
					sendBroadcast(notLoadedBroadcast);
				}
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on whatever playlist the last load or expand left in the static
			// field; with none, it ends in ERROR_EXPANDING.
			final Playlist playlist = Audio249571_PlaylistManager.currentPlaylist;
			String expandedPlaylistId = null;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			Playlist expandedPlaylist = null;
			Playlist.PlaylistExpander localRef;
			Resources res;
			boolean broadcastResult = false, savePlaylist = false;
			String outFilename = "";
			
			if (playlist != null) {
				expandedPlaylistId = playlist.id;
				// The four ids must name string-array resources, because each is passed directly
				// to getStringArray below.
				filesResId = intent.getIntExtra(EXTRA_PARAMETER_PLAYLIST_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_PARAMETER_PLAYLIST_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_PARAMETER_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_PARAMETER_PLAYLIST_TRACK_TYPES_RES_ID, 0);
				
				outFilename = intent.getStringExtra(EXTRA_PARAMETER_PLAYLIST_FILENAME);
				// Saving after expansion needs both the boolean extra and a filename other than
				// the empty string.
				savePlaylist = (!"".equals(outFilename) && intent.getBooleanExtra(EXTRA_PARAMETER_PLAYLIST_SAVE_AFTER_EXPANDING, false));
				if (cancelRequested) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				} else if (playlist != null) {
					res = getResources();
					if (res != null) {
						// The new expander is published to the field before expanding so a cancel
						// request can reach it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						localRef = playlistExpander;
						if (localRef != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Metadata is copied from the source playlist because the expander is
							// constructed with only its id and name.
							localRef.description = playlist.description;
							localRef.info = playlist.info;
							localRef.creator = playlist.creator;
							localRef.artwork = playlist.artwork;
							
							expandedPlaylist = localRef.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Re-checks cancellation after expanding, since a cancel may have arrived while
				// expand was running.
				if (!cancelRequested && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastResult = false;
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						
						broadcastResult = true;
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastResult = false;
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastResult = false;
			}
			
			if (broadcastResult) {
				if (expandedPlaylist != null) {
					// broadcast the expanded playlist
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the shared playlist before broadcasting; the broadcast carries the
					// new playlist's id.
					currentPlaylist = expandedPlaylist;
					loadedBroadcast.putExtra(EXTRA_PARAMETER_PLAYLIST_ID, expandedPlaylist.id);
					
					sendBroadcast(loadedBroadcast);
				}
				
				// Saving follows the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, outFilename);
				}
			} else {
				// The error carries the source playlist's id, or no id when there was no current
				// playlist.
				broadcastError(null, expandedPlaylistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// savePlaylist sets SAVING again when its inputs are valid, and moves it to SAVED or
			// ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			
			final String playlistFile = intent.getStringExtra(EXTRA_PARAMETER_PLAYLIST_FILENAME);
			
			savePlaylist(currentPlaylist, playlistFile);
		} else if (ACTION_CANCEL_PLAYLIST_REQUEST.equals(action)) {
			// the "implementation" of cancellation is in onStartCommand().
		}
		
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier request is still running on the worker.
		if (intent != null && ACTION_CANCEL_PLAYLIST_REQUEST.equals(intent.getAction())) {
			cancelRequested = true;
			
			if (playlistStore != null) playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			
			// The cancel intent is still passed to super below, so it is queued and later reaches
			// onHandleIntent, where that action does nothing.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
