/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes the current playlist to a file. Each result goes out as a broadcast with the default
 * category. The static currentPlaylist ties the actions together: a successful LOAD or EXPAND
 * replaces it, and SAVE writes whatever it holds, so a SAVE only succeeds after one of them.
 * Status is also kept in SharedPreferences, so other components can query it through the static
 * helpers. A CANCEL intent is handled on the main thread in onStartCommand while the worker may
 * still be running.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists in the background.
 */
public class Audio249486_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and caller in the process; LOAD and EXPAND set it only on success,
	 * SAVE only reads it.
	 */
	static private Playlist currentPlaylist = null;
	
	/**
	 * Loader or saver for the running operation; volatile because onStartCommand marks it
	 * cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile store = null;
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set by CANCEL and never cleared in this class, so every later intent handled by this
	 * instance also sees it as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * In-memory copy of the last value passed to setStatus, used for the STATUS extra of
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.Obdator.Obdator.Audio249486.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); // expansion followed by saving optionally
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.Audio249486.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * broadcastError - sends a broadcast with the current status when an error occurs
	 */
	private void broadcastError(String filename, String id) {
		// The STATUS extra is always added; FILENAME and PLAYLIST_ID are added only when they are
		// non-null.
		Intent intent = new Intent();
		
		intent.setAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// An empty name is rejected as well as null; for example "" gives ERROR_SAVING and an
		// error broadcast whose FILENAME is "".
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so that CANCEL can reach it, although onDestroy leaves it alone while
		// status is SAVING.
		store = new Playlist.PlaylistFile(playlist);
		if (store != null) {
			try {
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// send successful save broadcast
				Intent intent = new Intent();
				intent.setAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				// Success returns here; an IOException falls through to the ERROR_SAVING lines
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of this
				// call.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				// A cancelled or failed load returns null and leaves status at whatever the caller
				// set, normally LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					// A maxAge of zero or less turns the check off, and a timestamp in the future
					// counts as stale. With the one-day default of 86400000 ms, a file saved two
					// days ago has an age of 172800000, which is greater, so it gives STALE and
					// null.
					if ((maxAge > 0) && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * PlaylistManager - this IntentService can be used to load, expand and save
	 * playlists in the background.
	 */
	public Audio249486_PlaylistManager() {
		super("Audio249486_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL takes effect here, before the intent queue, so it can stop work that is
			// running now; super still queues the intent, but onHandleIntent has no branch for it.
			if ("com.Obdator.Obdator.Audio249486.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel the save or load operation if there is one
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A load that is pending or running is cancelled, but a save is not interrupted while
		// status is SAVING.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * onHandleIntent - Handles intents to load, expand and save a playlist
	 * and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Obdator.Obdator.Audio249486.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
				// If the caller gives no age limit, files older than one day are treated as stale.
				long maxAge = intent.getLongExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);

				// Cancellation can come from the flag, the loader's state, or an expander left by
				// an earlier EXPAND in this instance.
				if (!cancelled && 
						((store == null || !store.isCancelled()) &&
						(expander == null || !expander.isCancelled()))) {
					
					if (playlist != null) {
						// send a broadcast
						if (playlist != null) {
							// send success broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set before the broadcast so that receivers can read
							// it through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
					else {
						// send a broadcast if there was an error loading
						Intent broadcast = new Intent();
						broadcast.setAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.Obdator.Obdator.Audio249486.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes the shared playlist; if no LOAD or EXPAND has set it yet, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.Obdator.Obdator.Audio249486.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					String id = srcPlaylist.id;
					// Each of these ids must name a string-array resource, because all four are
					// passed to getStringArray below.
					int filesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
					// An empty name turns saving off, but a null name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else {
						if (srcPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								// Stored in the field so that a CANCEL arriving during expand()
								// can call cancel() on it.
								this.expander = new Playlist.PlaylistExpander(
										srcPlaylist.id,
										srcPlaylist.name
										);
								if (expander != null) {
									String[] filesArr = r.getStringArray(filesResId);
									String[] titlesArr = r.getStringArray(titlesResId);
									String[] descriptionsArr = r.getStringArray(descriptionsResId);
									String[] trackTypesArr = r.getStringArray(trackTypesResId);
									
									expander.description = srcPlaylist.description;
									expander.info = srcPlaylist.info;
									expander.creator = srcPlaylist.creator;
									expander.artwork = srcPlaylist.artwork;
									playlist = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
											.build();
								}
							}
						}
					}
					// Cancellation is checked again after expansion, because CANCEL can arrive
					// while expand() runs.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// send an expanded broadcast and keep the playlist loaded for future saving
							Intent broadcast = new Intent();
							broadcast.setAction("com.Obdator.Obdator.Audio249486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// There was no current playlist to expand, so the error broadcast has neither
					// a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
		}
	}

}
