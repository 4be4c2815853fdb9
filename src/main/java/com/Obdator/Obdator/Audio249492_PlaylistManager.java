/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts. It also writes a status value to shared
 * preferences, so other components can check progress through the static is... helpers. The loaded
 * or expanded playlist lives in a static field: expand works on whatever the last load or expand
 * put there, and save writes that playlist out. Cancel requests arrive on the main thread through
 * onStartCommand and set volatile flags, which the worker checks after each long step. onDestroy
 * also cancels an unfinished loader (unless saving) or expander.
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

public class Audio249492_PlaylistManager extends IntentService {
	protected static final String ACTION_LOAD = "com.Obdator.Obdator.Audio249492.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE = "com.Obdator.Obdator.Audio249492.PlaylistManager.action.SAVE";
	protected static final String ACTION_EXPAND = "com.Obdator.Obdator.Audio249492.PlaylistManager.action.EXPAND";
	protected static final String ACTION_CANCEL = "com.Obdator.Obdator.Audio249492.PlaylistManager.action.CANCEL";
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ERROR = "com.Obdator.Obdator.Audio249492.PlaylistManager.broadcast.ERROR";
	protected static final String EXTRA_STATUS = "com.Obdator.Obdator.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_FILENAME = "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String PREFS_SHARED_PREFS_KEY = "com.Obdator.Obdator.Audio249492.PlaylistManager";
	protected static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Static so the playlist outlives this service instance, which the IntentService stops once
	 * its queue is empty; other components read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds whichever file helper is active: loadPlaylist and savePlaylist each replace it, so
	 * cancel and onDestroy act on the latest one.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by cancel on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, sent in broadcasts; setStatus keeps it in step with the
	 * stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio249492_PlaylistManager() {
		super("Audio249492_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the value last written by setStatus, so callers without a reference to the service can
	 * see progress; returns UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(
						PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so a file write can finish; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent runs requests in order on one worker thread, so a
		// cancel queued behind a long load would only run after that load finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancel();
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				Playlist playlist;
				Intent loadedIntent;
				long maxAge;
				// Written first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancel reports CANCELLED_LOADING instead of
					// the not-loaded broadcast that its null result would otherwise send.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							loadedIntent = new Intent();
							loadedIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(
									EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// A null result without a cancel sends the status left by loadPlaylist:
						// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
						// failed.
						loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						loadedIntent.putExtra(
								EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist original = null;
				Resources res;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist of the last load or expand; with none, it
				// ends in ERROR_EXPANDING with no playlist id.
				original = Audio249492_PlaylistManager.getCurrentPlaylist();
				if (original != null) {
					final String playlistId = original.id;
					// The four resource ids name string arrays, which are passed to expand in this
					// same order.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
					} else if (original != null && (res = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(
								original.id, original.name);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// Copy these settings so the expanded playlist keeps the original's
							// description, creator, info and artwork.
							expander.description = original.description;
							expander.creator = original.creator;
							expander.info = original.info;
							expander.artwork = original.artwork;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// Also checks the expander's own flag, since cancel on the main thread may
					// reach the expander while expand runs.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent toBroadcast = new Intent();
							toBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(toBroadcast);
						}
						// The save runs after the expanded broadcast, so the stored status moves
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename;
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Do nothing - the
				 * onStartCommand() method does the work for
				 * cancel requests.
				 */
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist tempPlaylist = null;
		boolean expired = false;
		long now = 0;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					tempPlaylist = null;
				} else {
					long delta = now - loader.timestamp;
					// With maxAge 86,400,000 (one day), a file stamped 90,000,000 ms before now
					// gives delta 90,000,000 > maxAge, so the status becomes STALE and null is
					// returned. A timestamp in the future (delta < 0) also counts as stale, and a
					// maxAge of 0 or less turns the check off.
					expired = (maxAge > 0 && (delta < 0 || delta > maxAge));
					if (expired) {
						setStatus(PlaylistStatus.STALE);
					} else {
						tempPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader makes a later cancel target this save, while onDestroy leaves it
			// alone as long as the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is missing or the save threw; a successful save
		// has already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void cancel() {
		// The flag is set first, so the worker sees it even if no loader or expander exists yet.
		// stopSelf lets the service be destroyed, and onDestroy cancels again.
		cancelled = true;
		if (loader != null) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		stopSelf();
	}

	/**
	 * Updates the field and then commits synchronously, so a getStoredStatus call straight after
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		this.status = status;

		prefs = getSharedPreferences(PREFS_SHARED_PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers set the failure status before calling;
	 * the filename and the id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
