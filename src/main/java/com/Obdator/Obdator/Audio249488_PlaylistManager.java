/*
 * Runs playlist work on an IntentService worker thread. A LOAD intent reads a playlist file and
 * keeps it only if it is new enough. An EXPAND intent builds a full playlist from the one already
 * held plus four string-array resources, and can save it afterwards. A SAVE intent writes the held
 * playlist to a file. Results go out as broadcasts, and each status change is written to shared
 * preferences so static helpers can read it without a service instance. The loaded or expanded
 * playlist sits in a static field, so EXPAND and SAVE act on whatever the last successful LOAD or
 * EXPAND stored, while CANCEL is acted on from onStartCommand on the main thread through volatile
 * fields.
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

public class Audio249488_PlaylistManager extends IntentService {
	/**
	 * Mirror of the last status passed to setStatus; volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader or saver of the running operation; onStartCommand and onDestroy can mark it CANCELLED
	 * from the main thread, and onHandleIntent later checks isCancelled() on it.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after loading and both before and
	 * after expanding.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; read and replaced through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio249488_PlaylistManager() {
		super("Audio249488_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because queued intents run one at a time,
            // so a cancel there would wait behind the very work it should stop.
            if (PlaylistManagerAction.ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service also drops any intents still queued behind the current one.
            	stopSelf();
            }
        }
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // While SAVING the loader is left alone, so destroying the service does not mark a save in
        // progress as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {        	
			expander.cancel();
		}
		super.onDestroy();		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Keeps the field and the stored value in step; commit() writes synchronously, and every
	 * caller here runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PlaylistManagerSettings.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PlaylistManagerSettings.PREFS_PLAYLIST_STATUS, status.name());
        		editor.commit();
        	}
        }		
	}

	/**
	 * Works from any context and returns UNKNOWN when no status was ever stored; the stored text
	 * is a PlaylistStatus name as setStatus writes it, which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PlaylistManagerSettings.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(PlaylistManagerSettings.PREFS_PLAYLIST_STATUS)) {
        		status = PlaylistStatus.valueOf(prefs.getString(PlaylistManagerSettings.PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra tells receivers which operation ended badly, for example ERROR_SAVING or
	 * CANCELLED_EXPANDING; filename and playlist id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManagerExtras.EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(PlaylistManagerExtras.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(PlaylistManagerExtras.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see that a save is running and skip cancelling
			// it.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
	        	loader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	            Intent intent = new Intent();
	            intent.setAction("com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(PlaylistManagerExtras.EXTRA_FILENAME, filename);
	            sendBroadcast(intent);
	            return;
			}
		    catch (final IOException e) {
				// handle below
		    	e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is young
	 * enough; otherwise null, with STALE, NOT_FOUND or ERROR_LOADING telling why. If the loader
	 * ends cancelled or failed without throwing, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				final long systemMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		    		final long listFileAge = systemMillis - loader.timestamp;
		    		// A max age of zero or less accepts any age. With the one-day default of
		    		// 86,400,000 ms, a file stamped 3,600,000 ms before now is FRESH and one
		    		// stamped two days back is STALE; a timestamp later than now gives a negative
		    		// age and is STALE too.
		    		if (maxAgeInMillis <= 0 || ((listFileAge >= 0) && (listFileAge <= maxAgeInMillis))) {
						loadedPlaylist = loader.toPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    		}
					else {
		    			setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio249488_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each action except CANCEL ends with one
	 * broadcast of its outcome, and an EXPAND that also saves sends a second one from
	 * savePlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Intent completeIntent;
        if (intent != null) {
            action = intent.getAction();
            if (PlaylistManagerAction.ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(PlaylistManagerExtras.EXTRA_FILENAME);
        		// default maximum age: one day
        		final long maxAgeInMillis = intent.getLongExtra(PlaylistManagerExtras.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        		final Playlist loadedPlaylist;
        		if (filename != null && !"".equals(filename)) {
        			loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);
            		// Cancellation wins over the result, so a fully loaded playlist is dropped and
            		// not made current if a cancel came in meanwhile; expander here is whatever an
            		// earlier EXPAND left in the field.
            		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (loadedPlaylist != null) {
		                if (loadedPlaylist != null) {
		                	completeIntent = new Intent();
		                	completeIntent.setAction("com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                	completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Stored before broadcasting so receivers calling getCurrentPlaylist
		                	// get the new playlist.
		                	Audio249488_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
		                	completeIntent.putExtra(PlaylistManagerExtras.EXTRA_FILENAME, filename);
		                	sendBroadcast(completeIntent);
		                }
            		}
            		else {
            			completeIntent = new Intent();
            			completeIntent.setAction("com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
            			// receivers can tell an old file from a missing one.
            			completeIntent.putExtra(PlaylistManagerExtras.EXTRA_STATUS, status.name());
            			completeIntent.putExtra(PlaylistManagerExtras.EXTRA_FILENAME, filename);
            			sendBroadcast(completeIntent);
            		}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
            }
            else if (PlaylistManagerAction.ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on the playlist already held; with none held it fails at once, with
            	// neither filename nor id in the error broadcast.
            	Playlist metaPlaylist = getCurrentPlaylist();
            	if (metaPlaylist != null) {
	            	final String playlistId = metaPlaylist.id;
	        		// All four array resource ids are expected; the default 0 is not a valid
	        		// resource id, and getStringArray throws Resources.NotFoundException for it.
	        		final int filesResId = intent.getIntExtra(PlaylistManagerExtras.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PlaylistManagerExtras.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PlaylistManagerExtras.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PlaylistManagerExtras.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PlaylistManagerExtras.EXTRA_FILENAME);
					// True only when the boolean extra is true and the filename extra is not the
					// empty string.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManagerExtras.EXTRA_SAVE_AFTER_EXPANDING, false);
	        		final Playlist expandedPlaylist;
	        		// A cancel that arrived before this point skips building the expander
	        		// entirely.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			expandedPlaylist = null;
	        		}
					else if ((metaPlaylist != null) && (getResources() != null)) {
						final Resources resources = getResources();
						// Assigned to the field before the long expand call so a CANCEL on the
						// main thread can reach it through expander.cancel().
						expander = new Playlist.PlaylistExpander(metaPlaylist.id, metaPlaylist.name);
			        	if (expander != null) {
				        	final String[] files = resources.getStringArray(filesResId);
				        	final String[] titles = resources.getStringArray(titlesResId);
				        	final String[] descriptions = resources.getStringArray(descriptionsResId);
				        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
	        				// Playlist metadata is copied from the held playlist; only the track
	        				// entries come from the four resource arrays.
	        				expander.description = metaPlaylist.description;
	        				expander.creator = metaPlaylist.creator;
	        				expander.info = metaPlaylist.info;
	        				expander.artwork = metaPlaylist.artwork;
				        	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			        	}
			        	else { 
			        		expandedPlaylist = null;
			        	}
					}
					else {
	        			expandedPlaylist = null;
		        	}
	        		// Checked again because a cancel can arrive while expand runs; a cancelled
	        		// expansion is neither stored nor saved.
	        		if (cancelled || ((expander != null) && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
	        		else if (expandedPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
		                if (expandedPlaylist != null) {
		                	completeIntent = new Intent();
		                	completeIntent.setAction("com.Obdator.Obdator.Audio249488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                	completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaces the held playlist before the broadcast, so EXPANDED
		                	// receivers and any later SAVE use the expanded one.
		                	Audio249488_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		                	completeIntent.putExtra(PlaylistManagerExtras.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                	sendBroadcast(completeIntent);
		                }
		                // Runs after the EXPANDED broadcast and moves the status on to SAVING,
		                // then SAVED or ERROR_SAVING, with its own broadcast.
		                if (saveAfterExpanding) {
		                	savePlaylist(expandedPlaylist, filename);
		                }
	        		}
	        		else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
            	}
            	else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            }
            else if (PlaylistManagerAction.ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(PlaylistManagerExtras.EXTRA_FILENAME);
        		savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (PlaylistManagerAction.ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
	}

	/**
	 * Extra keys shared by incoming requests and outgoing broadcasts; senders and receivers must
	 * use these exact strings.
	 */
	private static class PlaylistManagerExtras {
	    public static final String EXTRA_FILENAME = "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
	    public static final String EXTRA_FILES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
	    public static final String EXTRA_TITLES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
	    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	    public static final String EXTRA_STATUS = "com.Obdator.Obdator.PlaylistManager.extra.STATUS";
	    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
	    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	    public static final String EXTRA_PLAYLIST_ID = "com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
	}

	/**
	 * Actions this service accepts: CANCEL is acted on in onStartCommand, the others in
	 * onHandleIntent.
	 */
	private static class PlaylistManagerAction {
	    public static final String ACTION_LOAD = "com.Obdator.Obdator.Audio249488.PlaylistManager.action.LOAD";
	    public static final String ACTION_EXPAND = "com.Obdator.Obdator.Audio249488.PlaylistManager.action.EXPAND";
	    public static final String ACTION_SAVE = "com.Obdator.Obdator.Audio249488.PlaylistManager.action.SAVE";
	    public static final String ACTION_CANCEL = "com.Obdator.Obdator.Audio249488.PlaylistManager.action.CANCEL";
	}

	/**
	 * Private preferences file and key holding the status; setStatus and readStatus must both use
	 * them.
	 */
	private static class PlaylistManagerSettings {
	    public static final String PREFS_NAME = "com.Obdator.Obdator.Audio249488.PlaylistManager";
	    public static final String PREFS_PLAYLIST_STATUS = "STATUS";
	}

}
