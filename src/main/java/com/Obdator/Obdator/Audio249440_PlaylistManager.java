/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. Progress is kept in the instance field `status`
 * and also committed to SharedPreferences, so the static `is…` helpers can read it from any
 * ContextWrapper. The loaded or expanded playlist lives in the static `currentPlaylist`, which
 * EXPAND and SAVE both work from, so a LOAD (or a `setPlaylist` call) has to come first.
 * Cancellation arrives through `onStartCommand` on the main thread, while the worker is busy: it
 * raises a volatile flag and cancels the running file or expander, and `onHandleIntent` checks for
 * that after each step.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio249440_PlaylistManager extends IntentService {
	
	/**
	 * Status is stored in this preferences file as the enum constant's name under STATUS_KEY.
	 */
	private static final String STATUS_PREFS_NAME =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
	    "com.Obdator.Obdator.Audio249440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * The same extra keys are read from incoming requests and written into outgoing broadcasts.
	 */
	private static final String PLAYLIST_EXTRA_FILENAME =
	    "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_STATUS =
	    "com.Obdator.Obdator.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_EXTRA_PLAYLIST_ID =
	    "com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_EXTRA_MAX_AGE =
	    "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID =
	    "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID =
	    "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
	    "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
	    "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
	    "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day in milliseconds
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;
	
	/**
	 * Static, so it outlives a single service instance and can be read through `getPlaylist`. It
	 * is replaced only after a load or expansion that succeeded and was not cancelled, or by
	 * `setPlaylist`.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while `onStartCommand` and
	 * `onDestroy` read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Nothing resets this flag within an instance, so once it is set, every later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads without being cancelled or failing and its age is within
	 * the timeout. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; after a cancel or failure
	 * without an exception, the caller's LOADING status stays. Example: with a timeout of
	 * 86,400,000 ms and a file saved 90,000,000 ms ago, the age exceeds the timeout, so the status
	 * is STALE and null is returned. A timestamp in the future gives a negative age, which also
	 * counts as stale.
	 */
	private Playlist loadPlaylist(final String filename,
	    final long activeTimeoutMS) {
		
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before the load, so the time spent loading does not add to the
				// computed age.
				final long currentTimeMS = System.currentTimeMillis();
				playlistFile.load(Audio249440_PlaylistManager.this, filename);
				if (!playlistFile.isCancelled()) {
					if (!playlistFile.hasFailed()) {
						final long ageMS = (currentTimeMS -
						    playlistFile.timestamp);
						// A timeout of zero or less turns the age check off, and any readable file
						// is accepted.
						if (activeTimeoutMS <= 0L) {
							playlist =
							    playlistFile.toPlaylist(Audio249440_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							if ((ageMS < 0L) ||
							    (ageMS > activeTimeoutMS)) {
								setStatus(PlaylistStatus.STALE);
							} else {
								playlist =
								    playlistFile.toPlaylist(
								        Audio249440_PlaylistManager.this);
								setStatus(PlaylistStatus.FRESH);
							}
						}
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
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values come only from `setStatus`
	 * as enum names, so `valueOf` can map them back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = wrapper.
		    getSharedPreferences(
		        STATUS_PREFS_NAME, 0);
		if ((sharedPreferences != null) &&
		    sharedPreferences.contains(STATUS_KEY)) {
			status =
			    PlaylistStatus.valueOf(
			        sharedPreferences.getString(STATUS_KEY,
			            PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, leads to ERROR_SAVING and an error broadcast.
	 * An IOException from `save` falls through to that same path. On success, the early return
	 * skips the error path, and listeners get PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist,
	    final String filename) {
		
		if (playlist != null) {
			if ((filename != null) &&
			    !"".equals(filename)) {
				
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistFile(playlist);
				if (playlistFile != null) {
					try {
						playlistFile.save(Audio249440_PlaylistManager.this, filename);
						setStatus(PlaylistStatus.SAVED);
						final Intent intent = new Intent();
						
						intent.setAction(
						    BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						intent.putExtra(PLAYLIST_EXTRA_FILENAME,
						    filename);
						
						sendBroadcast(intent);
						
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,
		    null);
	}
	
	
	/**
	 * The field is set first, then `commit()` writes the preference synchronously, so a
	 * `readStatus` call that follows returns the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
		    STATUS_PREFS_NAME, 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * The broadcast carries the current `status`, so every caller sets the final status before
	 * calling this.
	 */
	private void broadcastError(final String filename,
	    final String playlistId) {
		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_EXTRA_FILENAME,
			    filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID,
			    playlistId);
		}
		sendBroadcast(intent);
	}
	
	
	/**
	 * This and the two helpers below read the persisted status, not a live instance, so they show
	 * the last status written even when no service is running.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus playlistStatus = readStatus(wrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) ||
		    (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus playlistStatus = readStatus(wrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) ||
		    (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * The name passed to IntentService becomes the name of its worker thread.
	 */
	public Audio249440_PlaylistManager() {
		super(Audio249440_PlaylistManager.class.getSimpleName());
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * A file that is still pending or running is cancelled only while no save is in progress, so a
	 * save is left to finish. A running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() ||
				    playlistFile.isRunning()) {
					
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() ||
			    playlistExpander.isRunning()) {
				
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time, so the
	 * actions never overlap.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		Playlist newPlaylist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// Load playlist from a file
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
				    PLAYLIST_EXTRA_FILENAME);
				
				// Unless the sender supplies a value, the maximum age is one day. A value of zero
				// or less disables the age check in `loadPlaylist`.
				long maxAgeMS =
				    intent.getLongExtra(
				        PLAYLIST_EXTRA_MAX_AGE,
				        DEFAULT_PLAYLIST_MAX_AGE);
				
				if ((filename != null) &&
				    !"".equals(filename)) {
					
					newPlaylist = loadPlaylist(filename,
					    maxAgeMS);
					// A playlist that loaded successfully is still discarded if a cancel arrived
					// while it was loading.
					if (!cancelRequested &&
					    ((playlistFile == null) ||
					    !playlistFile.isCancelled()) &&
					    ((playlistExpander == null) ||
					    !playlistExpander.isCancelled())) {
						if (newPlaylist != null) {
							
							final Intent bcastIntent = new Intent();
							
							bcastIntent.setAction(
							    BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(
							    Intent.CATEGORY_DEFAULT);
							
							setPlaylist(newPlaylist);
							bcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME,
							    filename);
							
							sendBroadcast(bcastIntent);
						} else {
							
							// The not-loaded broadcast includes the status `loadPlaylist` left,
							// for example STALE or NOT_FOUND, so receivers can tell the causes
							// apart.
							final Intent bcastIntent = new Intent();
							
							bcastIntent.setAction(
							    BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(
							    Intent.CATEGORY_DEFAULT);
							
							bcastIntent.putExtra(PLAYLIST_EXTRA_STATUS,
							    status.name());
							
							bcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME,
							    filename);
							
							sendBroadcast(bcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,
						    null);
					}
				} else {
					// A missing or empty filename fails before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,
					    null);
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpand = false;
				
				// The static reference is read once, so a `setPlaylist` call during expansion does
				// not change the playlist being expanded.
				final Playlist unExpandedPlaylist = currentPlaylist;
				
				if (unExpandedPlaylist != null) {
					final String playlistId = unExpandedPlaylist.id;
					
					// Any resource-id extra that is absent reads as 0.
					final int fileResId = intent.getIntExtra(
					    PLAYLIST_EXTRA_FILES_RES_ID,
					    0);
					final int titlesResId = intent.getIntExtra(
					    PLAYLIST_EXTRA_TITLES_RES_ID,
					    0);
					final int descriptionsResId = intent.getIntExtra(
					    PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID,
					    0);
					final int typesResId = intent.getIntExtra(
					    PLAYLIST_EXTRA_TRACK_TYPES_RES_ID,
					    0);
					
					final String filename = intent.getStringExtra(
					    PLAYLIST_EXTRA_FILENAME);
					// A null filename passes this check, so save-after-expand can still be set;
					// `savePlaylist` then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra(
						PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false)) {
							saveAfterExpand = true;
						}
					}
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							
							// The expander starts from the old id and name, and creator,
							// description, info and artwork are then copied across before
							// `expand(...).build()` produces the new Playlist.
							playlistExpander = new Playlist.PlaylistExpander(
							    unExpandedPlaylist.id,
							    unExpandedPlaylist.name);
							if (playlistExpander != null) {
								final String[] audioFiles = resources.
								    getStringArray(
								        fileResId);
								
								final String[] audioTitles = resources.
								    getStringArray(
								        titlesResId);
								
								final String[] audioDescriptions = resources.
								    getStringArray(
								        descriptionsResId);
								
								final String[] audioTypes = resources.
								    getStringArray(
								        typesResId);
								
								playlistExpander.creator =
								    unExpandedPlaylist.creator;
								
								playlistExpander.description =
								    unExpandedPlaylist.description;
								
								playlistExpander.info =
								    unExpandedPlaylist.info;
								
								playlistExpander.artwork =
								    unExpandedPlaylist.artwork;
								
								newPlaylist = playlistExpander.expand(audioFiles,
								    audioTitles,
								    audioDescriptions,
								    audioTypes).build();
							}
						}
					}
					
					// Cancellation is checked again after expansion, and it wins over a result
					// that was built.
					if (cancelRequested || ((playlistExpander != null) &&
					    playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							
							final Intent bcastIntent = new Intent();
							
							bcastIntent.setAction(
							    BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(
							    Intent.CATEGORY_DEFAULT);
							
							setPlaylist(newPlaylist);
							bcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID,
							    newPlaylist.id);
							
							sendBroadcast(bcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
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
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(
				    PLAYLIST_EXTRA_FILENAME);
				// A null `currentPlaylist`, for example when nothing was loaded, ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * This runs on the main thread before the intent is queued, which lets a cancel reach work the
	 * worker thread is already doing. `stopSelf()` then ends the service.
	 */
	@Override
	public int onStartCommand(final Intent intent,
	    final int flags,
	    final int startID) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The superclass queues every intent, CANCEL included, which later reaches the empty
		// CANCEL branch in `onHandleIntent`.
		return super.onStartCommand(intent, flags, startID);
	}
}
