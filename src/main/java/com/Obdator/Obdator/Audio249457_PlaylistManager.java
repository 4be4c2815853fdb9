/*
 * Runs playlist requests (load, expand, save, cancel) on the IntentService worker thread and keeps
 * the result in a static playlist reference that callers read through getCurrentPlaylist. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences under
 * "STATUS", so readStatus, isLoading, isExpanding and isSaving can check progress from any
 * context. Outcomes are sent as broadcasts with CATEGORY_DEFAULT: loaded, not loaded, expanded,
 * saved, or an error that carries the status name. Cancel requests are handled in onStartCommand
 * on the main thread, which sets the volatile cancelled flag and cancels the active loader or
 * expander. Expand works on whatever playlist an earlier load or setCurrentPlaylist left in place,
 * and it can chain into a save.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages playlists, i.e. loading, saving, etc.
 */
public class Audio249457_PlaylistManager extends IntentService {

	/**
	 * References the currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Helper for the current load or save. It is volatile because onStartCommand and onDestroy, on
	 * the main thread, mark it cancelled while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * Expander for the latest expand request, read on the main thread for cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel request. Nothing in this class clears it, so it lasts for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status written by writeStatus. broadcastError, the not-loaded broadcast and onDestroy
	 * read it. It starts as UNKNOWN.
	 */
	private volatile PlaylistStatus status =PlaylistStatus.UNKNOWN;



	public Audio249457_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio249457_PlaylistManager");
	}



	/**
	 * Returns a reference to the currently loaded playlist, if it exists, else null.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every service instance and caller in the process. It is null
		// until a load, expand or setCurrentPlaylist stores a playlist.
		return currentPlaylist;
	}



	/**
	 * Loads the given file and returns a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null on the stale, cancelled, failed and exception paths. onHandleIntent turns a
		// null result into a PLAYLIST_NOT_LOADED broadcast.
		Playlist result =null;

		loader =new Playlist.PlaylistFile();

		if (loader !=null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// request.
				long now =System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load writes no status here, so the LOADING status set by
				// the caller remains.
				if (!loader.isCancelled() &&
						!loader.hasFailed()) {
					// With the default limit of 86,400,000 ms, a file stamped 25 hours ago gives
					// an age of 90,000,000 ms, which counts as STALE and returns null. A negative
					// age (a timestamp in the future) is also stale. A maxAgeMillis of zero or
					// less turns the check off.
					long age =(now -loader.timestamp);

					if (maxAgeMillis >0 &&
							(age <0 ||
									age >maxAgeMillis)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						result =loader.toPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status and prints no stack trace.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (result);
	}



	/**
	 * Gets the latest playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no preferences exist or the key was never written.
		PlaylistStatus result =PlaylistStatus.UNKNOWN;
		SharedPreferences settings =context.getSharedPreferences("com.Obdator.Obdator.Audio249457.PlaylistManager",
				MODE_PRIVATE);

		if (settings !=null &&
				settings.contains("STATUS")) {
			// The stored value is an enum constant name written by writeStatus, and valueOf maps
			// it back.
			result =PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (result);
	}



	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Only replaces the static reference; it writes no status and sends no broadcast.
		currentPlaylist =playlist;
	}



	/**
	 * Saves the given playlist under the given file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist ==null ||
				filename ==null ||
				"".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			// Storing the saver in loader lets onDestroy see it. onDestroy leaves it alone while
			// status is SAVING.
			loader =new Playlist.PlaylistFile(playlist);

			if (loader !=null) {
				try {
					loader.save(this, filename);
					// SAVED is committed before the broadcast, so receivers that call readStatus
					// already see it.
					writeStatus(PlaylistStatus.SAVED);

					// Notify any receiver that saving has completed.
					Intent intent =new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}



	/**
	 * Writes the given status to preferences.
	 */
	private void writeStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads the status from it, not from
		// preferences.
		this.status =status;
		SharedPreferences settings =getSharedPreferences("com.Obdator.Obdator.Audio249457.PlaylistManager",
				MODE_PRIVATE);

		if (settings !=null) {
			SharedPreferences.Editor editor =settings.edit();

			if (editor !=null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}



	/**
	 * Notifies any receiver of an error.
	 */
	private void broadcastError(String filename, String id) {
		// The status extra comes from the field; filename and id are added only when they are not
		// null.
		Intent intent =new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename !=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id !=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(intent);
	}



	/**
	 * Gets whether the playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status =readStatus(context);

		// Reads the persisted status, so any component can ask without a reference to the service.
		return (status ==PlaylistStatus.EXPANDING);
	}



	/**
	 * Gets whether the playlist manager is currently loading a playlist.
	 * Note: Expanding counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status =readStatus(context);

		// Both LOADING and EXPANDING count as loading.
		return (status ==PlaylistStatus.LOADING ||
				status ==PlaylistStatus.EXPANDING);
	}



	/**
	 * Gets whether the playlist manager is currently saving a playlist.
	 * Note: Expanding counts as saving too.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status =readStatus(context);

		// Both SAVING and EXPANDING count as saving.
		return (status ==PlaylistStatus.SAVING ||
				status ==PlaylistStatus.EXPANDING);
	}



	@Override
	public void onCreate() {
		super.onCreate();
	}



	/**
	 * Runs when the service stops, either after stopSelf from a cancel request or when
	 * IntentService has drained its queue.
	 */
	@Override
	public void onDestroy() {

		// Cancel loading when the service is stopped - but not when it is saving!
		if (status !=PlaylistStatus.SAVING &&
				loader !=null &&
				(loader.isPending() ||
						loader.isRunning())) {
			loader.state =Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		// Cancel expanding when the service is stopped.
		if (expander !=null &&
				(expander.isPending() ||
						expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Only the expand branch can set this flag.
		boolean saveAfterExpanding =false;

		if (intent !=null) {
			String action =intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first so isLoading returns true for the whole load.
				writeStatus(PlaylistStatus.LOADING);

				String filename =intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis =intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename ==null ||
						"".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over the result, so a playlist that loaded is dropped if a
					// cancel arrived. An expander left cancelled by an earlier expand also counts
					// here.
					if (cancelled ||
							(loader !=null &&
									loader.isCancelled()) ||
							(expander !=null &&
									expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist !=null) {
							if (playlist !=null) {
								Intent broadcast =new Intent();
								broadcast.setAction(com.Obdator.Obdator.Audio249457_PlaylistManager.ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist get the new one.
								currentPlaylist =playlist;
								broadcast.putExtra(com.Obdator.Obdator.Audio249457_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after a silent failure.
							Intent broadcast =new Intent();
							broadcast.setAction(com.Obdator.Obdator.Audio249457_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(com.Obdator.Obdator.Audio249457_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(com.Obdator.Obdator.Audio249457_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);

				// The id is taken before expanding so that error broadcasts can name the playlist.
				// With no current playlist, the request ends in ERROR_EXPANDING.
				Playlist playlist =currentPlaylist;
				String id =playlist !=null ? playlist.id : null;
				Playlist expandedPlaylist =null;

				if (playlist !=null) {
					String[] filenames =null;
					String[] titles =null;
					String[] descriptions =null;
					String[] trackTypes =null;
					// Each resource id defaults to 0 when the extra is missing.
					int files =intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =intent.getStringExtra(EXTRA_FILENAME);

					// The save flag is read unless the filename is exactly the empty string.
					if (!"".equals(filename)) {
						saveAfterExpanding =intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (playlist !=null) {
						Resources resources =getResources();

						if (resources !=null) {
							expander =new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander !=null) {
								// The four arrays go to expand together. The playlist's
								// description, info, creator and artwork are copied onto the
								// expander so the built playlist keeps them.
								filenames =resources.getStringArray(files);
								titles =resources.getStringArray(titlesResId);
								descriptions =resources.getStringArray(descriptionsResId);
								trackTypes =resources.getStringArray(trackTypesResId);
								expander.description =playlist.description;
								expander.info =playlist.info;
								expander.creator =playlist.creator;
								expander.artwork =playlist.artwork;
								expandedPlaylist =expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked again after expanding, so a cancel that arrives
					// mid-expansion discards the result.
					if (cancelled || (expander !=null &&
							expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist !=null) {
						writeStatus(PlaylistStatus.EXPANDED);

						// Notify any receiver that expanding has completed.
						if (expandedPlaylist !=null) {
							Intent broadcast =new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// notified.
							currentPlaylist =expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast, moving status from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is written here and again inside savePlaylist once the input is checked.
				writeStatus(PlaylistStatus.SAVING);

				Playlist playlist =currentPlaylist;
				String filename =intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

				// Nothing to do. The cancelled flag has already been set in onStartCommand().
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request before the intent is queued, so a cancel
		// takes effect at once instead of waiting behind earlier queued work.
		if (intent !=null) {
			String action =intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Stop loading or expanding.
				cancelled =true;

				if (loader !=null) {
					loader.state =Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if (expander !=null) {
					expander.cancel();
				}

				// and stop the service.
				stopSelf();
			}
		}

		// The superclass still queues the intent, which is why onHandleIntent has an empty
		// ACTION_CANCEL branch.
		return (super.onStartCommand(intent, flags, startId));
	}






	public static final String ACTION_LOAD =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME =
			"com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	public static final long MAX_AGE_MILLISECS_DEFAULT =
			(24L *60L *60L *1000L);

	public static final String ACTION_PLAYLIST_LOADED =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_SAVE =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.action.SAVE";

	public static final String ACTION_PLAYLIST_SAVED =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_EXPAND =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID =
			"com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID =
				"com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID =
			"com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


	public static final String ACTION_ERROR =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS =
			"com.Obdator.Obdator.PlaylistManager.extra.STATUS";


	public static final String ACTION_CANCEL =
			"com.Obdator.Obdator.Audio249457.PlaylistManager.action.CANCEL";
}
