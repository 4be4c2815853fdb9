/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome by broadcast. Progress is kept in a volatile field and also
 * written to private shared preferences, so other components can poll it through the static status
 * helpers. LOAD puts a playlist in the static loadedPlaylist, and EXPAND and SAVE read it from
 * there, so LOAD must succeed first. CANCEL is caught in onStartCommand on the main thread, where
 * it sets a flag and cancels any file or expander in flight.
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

public class Audio249621_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.Obdator.Obdator.Audio249621.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.Obdator.Obdator.Audio249621.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.Obdator.Obdator.Audio249621.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.Obdator.Obdator.Audio249621.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ACTION_ERROR = "com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.Obdator.Obdator.Audio249621.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFS_NAME = "com.Obdator.Obdator.Audio249621.PlaylistManager";
	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy. A
	 * successful LOAD or EXPAND sets it, and EXPAND, SAVE and getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. Nothing resets it, so once set it stays set for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio249621_PlaylistManager() {
		super("Audio249621_PlaylistManager");
	}

	/**
	 * Returns null when the file is cancelled, has failed, is stale, is missing or throws an
	 * IOException. It sets a status for each of these cases except cancelled or failed, which
	 * leave the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// The clock is read before load, so the time the load takes is not counted in the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					long age = currentTimeMillis - this.playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns the check off. For example, with a
					// one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old is STALE. A
					// negative age, meaning a timestamp in the future, is also STALE.
					if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
						playlist = this.playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename reaches here from EXPAND when save-after-expanding was asked
		// for without a filename. It is reported as ERROR_SAVING, and the error broadcast then has
		// no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistFile(playlist);
		if (this.playlistFile == null) {
			return;
		}
		try {
			this.playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		// commit writes at once rather than in the background, so a status read right after this
		// call sees the new value. Mode 0 is MODE_PRIVATE.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", playlistStatus.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// The status string lets receivers of the one error action tell which step failed, for
		// example CANCELLED_LOADING versus ERROR_EXPANDING.
		intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During SAVING the file is not marked cancelled, so a write that is still running is left
		// alone.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing filename extra gives null, which fails here just as an empty string
				// does.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. An expander left over from an
				// earlier EXPAND is also checked.
				if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} else if (playlist == null) {
					return;
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcast.addCategory("android.intent.category.DEFAULT");
					// The playlist itself is not put in the intent; receivers get it through
					// getLoadedPlaylist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once from the static field, so a setLoadedPlaylist call during expansion
				// does not change the source.
				Playlist source = loadedPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// A missing id defaults to 0, so callers must pass all four array ids for
					// getStringArray to find resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false. Saving
					// is then tried, and savePlaylist reports it as an error.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist expanded;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expanded = null;
					} else if (source == null) {
						expanded = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expanded = null;
						} else {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// from another thread.
							this.expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (this.expander == null) {
								expanded = null;
							} else {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = source.description;
								this.expander.creator = source.creator;
								this.expander.info = source.info;
								this.expander.artwork = source.artwork;
								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion, so a cancel that comes in during expand wins over a
					// result that is not null.
					if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory("android.intent.category.DEFAULT");
							// Replacing the loaded playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						// The status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
						// after the expanded broadcast has already been sent.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
				} else {
					// Reached when EXPAND comes before any successful LOAD or setLoadedPlaylist.
					// The error broadcast then has neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this call also records SAVING before the
				// null checks run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stops the service after flagging the work in flight; onDestroy then repeats the
				// cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gives the playlist from the last successful LOAD or EXPAND, or null if there has been none
	 * in this process.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running. It returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * Lets other code set the source for a later EXPAND or SAVE without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts as busy only while the status is exactly LOADING or EXPANDING. After a failed or
	 * cancelled run the status is an end state, so this returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * SAVING is written at the start of SAVE and of savePlaylist, so this is true for the whole
	 * write.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
