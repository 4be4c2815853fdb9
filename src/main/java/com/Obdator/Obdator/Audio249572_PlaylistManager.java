package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.Obdator.Obdator.Playlist.PlaylistExpander;
import com.Obdator.Obdator.Playlist.PlaylistFile;
import com.Obdator.Obdator.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread. It is stateful
 * and maintains the object graph for the playlist as it being loaded or expanded.
 * 
 * Playlists can be loaded, expanded, and saved.
 */
public class Audio249572_PlaylistManager extends IntentService {
	
	/**
	 * Our playlist instance, available after the LOAD or EXPAND command completes.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Use the PlaylistFile instance to load/parse/save contents.
	 */
	private volatile PlaylistFile playlistFile;
	
	/**
	 * Use the PlaylistExpander instance to expand contents.
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * Flag set to true if user cancelled in some way before our work was complete.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set based on latest state.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * The in-memory status starts as UNKNOWN for each new instance. The copy in shared preferences
	 * keeps whatever was last written until the next setStatus.
	 */
	public Audio249572_PlaylistManager() {
		super("Audio249572_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	/**
	 * Accessor for the current playlist that the manager has loaded.
	 * @return the current playlist, or null.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives a single service instance and is shared by every caller in the
		// process. It is null until LOAD, EXPAND or setCurrentPlaylist sets it.
		return currentPlaylist;
	}

	
	/**
	 * Loads the specified playlist metadata text file.
	 * @param fileName the filename to load from.
	 * @param stalenessPeriodMillis only reload if playlist is older than this timespan in
	 * millisecs, or zero to ignore item age.
	 * @return the newly loaded Playlist, or null.
	 */
	private Playlist loadPlaylist(String fileName, long stalenessPeriodMillis) {

		// Stays null on cancel, failed load, staleness, a missing file or an IO error; only a
		// fresh load builds a Playlist. A cancelled or failed load sets no status here, so the
		// caller's LOADING stays in place.
		Playlist playlist = null;
		
		playlistFile = new PlaylistFile();
		if (playlistFile == null) return playlist;
		
		// Open and load internal playlist file.
		try {
			long now = System.currentTimeMillis();
			playlistFile.load(this, fileName);
			// Age in ms. It is negative when the stored timestamp is ahead of the clock, which the
			// check below treats as stale. With the default 86400000 ms (24 h), a file written 25
			// h ago is stale; a period of 0 accepts any age.
			long playlistAge = now - playlistFile.timestamp;
			
			// Loaded cached playlist file. Now create a Playlist instance if it is fresh enough.
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				// no point in returning a playlist instance if load was cancelled,
				// for example.
			}
			else if (stalenessPeriodMillis > 0 && (playlistAge < 0 || playlistAge > stalenessPeriodMillis)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	
	/**
	 * Reads the persisted status, so any component can query it without a service instance.
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant, so
	 * renaming constants breaks stored values.
	 */
	static PlaylistStatus readStatus(ContextWrapper cwrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those in setStatus.
		SharedPreferences prefs = cwrapper
				.getSharedPreferences("com.Obdator.Obdator.Audio249572.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	/**
	 * Sets the specified playlist as our collected and current instance.
	 * @param playlist the instance to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves the specified playlist to a file
	 * @param playlist the instance to serialize.
	 * @param destFileName the filename to write to.
	 */
	private void savePlaylist(Playlist playlist, String destFileName) {
		
		// try to save the playlist
		if (playlist == null || destFileName == null || "".equals(destFileName)) {
			// can't save.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null playlist or a null or empty name ends as ERROR_SAVING. The FILENAME extra is
			// left out when the name is null.
			broadcastError(destFileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) return;
			
			try {
				playlistFile.save(this, destFileName);
				// Reached only when save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				
				// announce the saved playlist file
            	Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_SAVED");
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", 
        				destFileName);
        		sendBroadcast(broadcastIntent);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(destFileName, null);
			}
		}
		
		
	}
	

	/**
	 * Writes both the field and preferences. commit() writes synchronously, so a readStatus right
	 * after sees the new value. broadcastError reads the field, so status must be set before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.Obdator.Obdator.Audio249572.PlaylistManager", Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	

	/**
	 * Broadcasts information about the current status of the task
	 * @param destFileName the playlist filename, or null.
	 * @param playlistId the playlist id, or null.
	 */
	private void broadcastError(String destFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets status first, so this extra carries the failing state.
		broadcastIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
		if (destFileName != null) broadcastIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", 
				destFileName);
		if (playlistId != null) broadcastIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", 
				playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * These checks read the persisted status, which keeps the last value written even after the
	 * writing instance is gone.
	 */
	static boolean isExpanding(ContextWrapper cwrapper) {
		return readStatus(cwrapper) == PlaylistStatus.EXPANDING;
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper cwrapper) {
		PlaylistStatus status = readStatus(cwrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper cwrapper) {
		PlaylistStatus status = readStatus(cwrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// tell loaders to annul changes, don't persist them, unless it is saving,
		// in which case it's best to let it finish writing.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			// Sets the state directly. The load path checks isCancelled() afterwards and reports
			// CANCELLED_LOADING.
			playlistFile.state = LoaderState.CANCELLED;
		}
		
		// tell the expander to stop expanding if it's loading/expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time. CANCEL is acted on earlier in
	 * onStartCommand on the main thread, which is why the shared fields are volatile.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.Obdator.Obdator.Audio249572.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String destFileName = intent
						.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, i.e. 24 hours.
				final long stalenessMillisecs = intent
						.getLongExtra(
								"com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				// try to load playlist from disk if available
				Playlist loadedPlaylist = null;

				// A null or empty name goes straight to ERROR_LOADING without touching disk.
				if (destFileName != null && !"".equals(destFileName)) {
					loadedPlaylist = loadPlaylist(destFileName,
							stalenessMillisecs);

					// now send existing playlist if it's fresh enough
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation wins over a loaded result, so a playlist loaded just before
						// a cancel is discarded and currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(destFileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = loadedPlaylist; // make available to
																// public
							broadcastIntent.putExtra(
									"com.Obdator.Obdator.PlaylistManager.extra.FILENAME",
									destFileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// report that no playlist was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
						// cancelled or failed load.
						broadcastIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.Obdator.Obdator.PlaylistManager.extra.FILENAME", destFileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(destFileName, null);
				}
			} else if ("com.Obdator.Obdator.Audio249572.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist.

				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so replacing currentPlaylist elsewhere doesn't
				// swap the template mid-expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist != null) {
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					// Each id must name a string-array resource. The default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent
							.getIntExtra(
									"com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String destFileName = intent
							.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
					// An empty name disables saving. A null name passes this check, so
					// savePlaylist later reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(destFileName)
							&& intent
									.getBooleanExtra(
											"com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						// playlist manager was explicitly told to stop
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (unexpandedPlaylist != null) {

						Resources resources = this.getResources();
						if (resources != null) {
							expander = new PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (expander != null) {

								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// preserve the values from the original template
								// playlist since we'll insert these into the
								// expanded one.
								expander.creator = unexpandedPlaylist.creator;
								expander.info = unexpandedPlaylist.info;
								expander.description = unexpandedPlaylist.description;
								expander.artwork = unexpandedPlaylist.artwork;

								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (cancelled || (expander != null && expander.isCancelled())) {
						// expander was explicitly told to stop
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						// expander succeeded and returned us a real playlist we can
						// play from.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.Obdator.Obdator.Audio249572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so receivers calling getCurrentPlaylist see
							// the expanded playlist.
							currentPlaylist = expandedPlaylist; // make available
																// to public
							broadcastIntent.putExtra(
									"com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// if requested, serialize the playlist to a
						// file on disk
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before any save outcome. Status then moves to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, destFileName);
						}
					} else {
						// don't save anything.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Obdator.Obdator.Audio249572.PlaylistManager.action.SAVE".equals(action)) {
				// Save playlist to disk.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final String destFileName = intent
						.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, destFileName);
			} else if ("com.Obdator.Obdator.Audio249572.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Called on the main thread as each intent arrives, before it is queued, so CANCEL can stop
	 * work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// terminate whatever is going on.
			if ("com.Obdator.Obdator.Audio249572.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag belongs to this instance only; a new instance after stopSelf starts
				// with it false.
				cancelled = true;
				if (playlistFile != null) 
					playlistFile.state = LoaderState.CANCELLED;
				if (expander != null) 
					expander.cancel();
				stopSelf();
			}

		}
		
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
