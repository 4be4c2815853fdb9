/*
 * Runs playlist jobs (LOAD, EXPAND, SAVE) one at a time on the IntentService worker thread and
 * keeps a single playlist in a static field shared by every instance and by callers of the static
 * accessors. Each step records its status in a field and in private shared preferences under
 * "STATUS", so other components can query progress through readStatus and the is... helpers
 * without binding. Results are reported by broadcasts (loaded, not loaded, expanded, saved, or an
 * error carrying the status). A CANCEL intent is intercepted in onStartCommand on the main thread,
 * where it flags the service and cancels the current file object and expander; the job handlers
 * check these flags after their work finishes. EXPAND works only on a playlist already placed in
 * the static field, by an earlier LOAD or by setLoadedPlaylist.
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

public class Audio249490_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus				status	= PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that CANCEL and onDestroy can reach the file operation
	 * currently in progress.
	 */
	private volatile Playlist.PlaylistFile		storage;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean					cancelled;
	/**
	 * Static so the playlist survives after the IntentService stops itself once its queue drains
	 * and is recreated for the next intent.
	 */
	private static Playlist						loadedPlaylist;

	public Audio249490_PlaylistManager() {
		super("Audio249490_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	// File I/O.

	private Playlist loadPlaylist(final String strFilename, final long maxAgeMillis) {

		// Try to load a stored playlist. If it is missing, stale or can't be
		// loaded, return null.
		//
		Playlist playlist = null;
		// Stored in the field before loading starts so a CANCEL arriving on the main thread can
		// mark this object cancelled mid-load.
		this.storage = new Playlist.PlaylistFile();
		if (this.storage != null) {
			try {
				// Retrieve a playlist, if available.
				//
				final long currentTimeMillis = System.currentTimeMillis();
				this.storage.load(this, strFilename);
				// A cancelled or failed load leaves playlist null and does not change the status
				// here, so the caller decides between a cancel error and PLAYLIST_NOT_LOADED.
				if (!this.storage.isCancelled() && !storage.hasFailed()) {
					// Age is measured from the stored timestamp; with the default limit of
					// 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE, and a timestamp in
					// the future (dt negative) is also STALE unless maxAgeMillis is 0 or less.
					final long dt = ((currentTimeMillis - this.storage.timestamp));
					if ((maxAgeMillis <= 0L)   // <=0 means it never goes stale!
							||  (dt >= 0L && dt <= maxAgeMillis)) {
						playlist = this.storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored string must be an enum name,
	 * which setStatus guarantees by writing name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences("com.Obdator.Obdator.Audio249490.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// Try to save the playlist to a file.
	//
	private void savePlaylist(final Playlist playlist, final String strFilename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast below.
		if ((playlist != null)
				&& (strFilename != null)
				&& !("".equals(strFilename))) {
			setStatus(PlaylistStatus.SAVING);
			// onDestroy leaves this file object alone while the status is SAVING, so a save is not
			// cancelled halfway.
			this.storage = new Playlist.PlaylistFile(playlist);
			if (this.storage == null) {
				return;
			}
			try {
				// Write the playlist to the file.
				//
				storage.save(this, strFilename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast the filename path to listeners.
				//
				final Intent filenameBroadcast = new Intent();
				filenameBroadcast.setAction("com.Obdator.Obdator.Audio249490.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filenameBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				filenameBroadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", strFilename);
				sendBroadcast(filenameBroadcast);
				// Returning here keeps a successful save from falling through to the error path.
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached both for invalid arguments and when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(strFilename, null);
	}

	// Accessors for playlist load/expansion status.

	private void setStatus(final PlaylistStatus status) {
		// commit writes synchronously, so a readStatus call right after this returns already sees
		// the new value.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.Audio249490.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The extra carries the current status so receivers can tell which step failed; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(final String strFilename, final String strPlaylistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.Obdator.Obdator.Audio249490.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", this.status.name());
		if (strFilename != null) {
			errorBroadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", strFilename);
		}
		if (strPlaylistId != null) {
			errorBroadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", strPlaylistId);
		}
		sendBroadcast(errorBroadcast);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	// Service event handlers.

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled only when no save is under way, and any active
		// expansion is cancelled, before the service goes away.
		if ((this.status != PlaylistStatus.SAVING)   // Avoid interrupting file writes.
				&& (this.storage != null)
				&& (this.storage.isPending() || this.storage.isRunning())) {
			// Ask the pending file operation to stop.
			//
			this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.Obdator.Obdator.Audio249490.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String strFilename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra, a stored playlist older than one day counts as stale.
				final long maxAgeMillis = intent.getLongExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);   // 24 hours.
				if ((strFilename == null) || ("".equals(strFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFilename, null);
				}   
				else {
					final Playlist playlist = loadPlaylist(strFilename, maxAgeMillis);
					// Cancellation is checked after loading and takes precedence over any playlist
					// that was read.
					if (this.cancelled || ((this.storage != null) && this.storage.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFilename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent intentPlaylistLoaded = new Intent();
								intentPlaylistLoaded.setAction("com.Obdator.Obdator.Audio249490.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out so receivers calling
								// getLoadedPlaylist get this playlist.
								setLoadedPlaylist(playlist);
								intentPlaylistLoaded.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", strFilename);
								sendBroadcast(intentPlaylistLoaded);
							}
						} else {

							// We were unable to load a valid playlist ... either 
							// because none exists or because the stored playlist 
							// is stale or could not be read.
							//
							final Intent intentPlaylistNotLoaded = new Intent();
							intentPlaylistNotLoaded.setAction("com.Obdator.Obdator.Audio249490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							intentPlaylistNotLoaded.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", this.status.name());
							intentPlaylistNotLoaded.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", strFilename);
							sendBroadcast(intentPlaylistNotLoaded);
						}
					}
				}

			} else if ("com.Obdator.Obdator.Audio249490.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist;

				// Expand the loaded playlist with the string-array resources
				// named in the intent.

				String strPlaylistId = null;
				// Without a loaded playlist the branch below reports ERROR_EXPANDING with no
				// playlist id.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					strPlaylistId = loadedPlaylist.id;

					final int filesResId       = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId      = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId= intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId  = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String strUserFilename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty; a null filename passes this check and is then rejected by
					// savePlaylist.
					final boolean bSave = (!"".equals(strUserFilename) && intent.getBooleanExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null) {
								// Load the string arrays from the application resources.
								//
								final String[] files        = resources.getStringArray(filesResId);
								final String[] titles       = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes   = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the loaded playlist so the expanded
								// playlist keeps its creator, info, description and artwork.
								final Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.creator = loadedPlaylist.creator;
								playlistExpander.info = loadedPlaylist.info;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.artwork = loadedPlaylist.artwork;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// A cancel during expansion wins over a built playlist, which is then
					// discarded.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, strPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction("com.Obdator.Obdator.Audio249490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							setLoadedPlaylist(playlist);
							intentPlaylistExpanded.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intentPlaylistExpanded);
						}

						// The save runs after the expanded broadcast, so listeners learn of the
						// expansion even if saving fails.
						if (bSave) {
							savePlaylist(playlist, strUserFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, strPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.Obdator.Obdator.Audio249490.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is currently loaded; with none loaded savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String strFilename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
				savePlaylist(getLoadedPlaylist(), strFilename);

			} else if ("com.Obdator.Obdator.Audio249490.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a job already
		// running on the worker thread; the CANCEL intent is still passed to super and later
		// ignored by onHandleIntent.
		if ((intent != null) && "com.Obdator.Obdator.Audio249490.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.storage != null) {
				this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
