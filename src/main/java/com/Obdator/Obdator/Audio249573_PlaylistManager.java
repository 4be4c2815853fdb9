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
 * Audio249573_PlaylistManager loads, expands and saves Playlists in a background thread
 * and broadcasts the results.
 */
public class Audio249573_PlaylistManager extends IntentService {
	
	public static final String PACKAGE_NAME = "com.Obdator.Obdator.Audio249573";
	public static final String BROADCAST_ERROR_ACTION = PACKAGE_NAME+".PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION = PACKAGE_NAME+".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = PACKAGE_NAME+".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = PACKAGE_NAME+".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = PACKAGE_NAME+".PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Name of the Intent extra holding the filesystem filename of the playlist
	 * being used. 
	 */
	public static final String EXTRA_FILENAME="com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
	/**
	 * Name of the Intent extra holding a String which PlaylistManager uses as the
	 * unique ID for loaded or constructed Playlist objects.  It's not the filename.
	 */
	public static final String EXTRA_PLAYLIST_ID="com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the Intent extra holding the status of the current or most recent Playlist-related
	 * action. 
	 * @see PlaylistStatus
	 */
	public static final String EXTRA_STATUS="com.Obdator.Obdator.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID="com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL = PACKAGE_NAME+".PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = PACKAGE_NAME+".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME+".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME+".PlaylistManager.action.SAVE";
	private static final String SHARED_PREFS = PACKAGE_NAME+".PlaylistManager";
	private static final String SHARED_PREF_STATUS="STATUS";
	/**
	 * Static, so the Playlist outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistFile playlistFile = null; // for loading and saving Playlists
	private volatile Playlist.PlaylistExpander expander = null; // for expanding Playlists
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN; // only modify using setStatus(PlaylistStatus)
	private volatile boolean cancelled = false;
	/*
	 * Static methods.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * Reads the persisted status, so other components can query it without a running service.
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; // by default
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(sp!=null&&sp.contains(SHARED_PREF_STATUS)) {
			String statusName = sp.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw)==PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}
	/**
	 * Constructor
	 */
	public Audio249573_PlaylistManager() {
		super(Audio249573_PlaylistManager.class.getSimpleName());
	}	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * Cancel is handled here, not in onHandleIntent, because this runs at once on the main thread.
	 * A CANCEL queued behind a long load would otherwise only be handled after the load ends.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action) ) {
				// cancel ongoing operations
				cancelled=true;
				if( playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // tell the playlist file to cancel
				}
				if( expander != null ) {
					expander.cancel(); // tell the expander to cancel
				}
				stopSelf(); // stop this service now; don't wait
			}
		}
		// The CANCEL intent is still queued here too, and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	/**
	 * Cancels a running load or expansion; a running save is left to finish.
	 */
	public void onDestroy() {
		// Skipped while status is SAVING, so a save in progress is left to finish.
		if(status!=PlaylistStatus.SAVING&&playlistFile!=null&&(playlistFile.isPending()||playlistFile.isRunning())) { // can cancel the playlist file load or save
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		// if the expander is busy doing anything, cancel
		if( expander != null && (expander.isPending()||expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 * 60 * 60 * 1000, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day by default
				Playlist result = null;
				if( filename == null || "".equals(filename)) { // bogus filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					result = loadPlaylist(filename, maxAge);
				}
				// Checked after loadPlaylist returns, because a cancel can arrive from
				// onStartCommand while the load runs.
				if( cancelled || (playlistFile!=null&&playlistFile.isCancelled())||(expander!=null&&expander.isCancelled())) { // was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if( result == null) { // was not cancelled; load failed
					Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(EXTRA_STATUS, status.name());
					reply.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(reply);
				} else if(result!=null) { // was not cancelled; load succeeded
					// broadcast playlist loaded
					if( result != null) {
						Intent reply = new Intent();
						reply.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers calling getCurrentPlaylist() see
						// the new Playlist.
						currentPlaylist = result;
						reply.putExtra(EXTRA_FILENAME, filename); // which was loaded, so we'll know later
						sendBroadcast(reply);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist refreshed = null;
				// Snapshot of the static field, so a setCurrentPlaylist() during expansion does
				// not change the base being expanded.
				Playlist base = currentPlaylist;
				String pid = null;
				if( base != null ) {
					pid = base.id;
					// All four resource IDs must be supplied. The default 0 is not a valid
					// resource, and getStringArray(0) throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						refreshed = null;
					} else if( base != null ) {
						Resources rez = getResources();
						if( rez != null ) {
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if( expander != null ) {
								String[] files = rez.getStringArray(filesResID);
								String[] titles = rez.getStringArray(titlesResID);
								String[] descriptions = rez.getStringArray(descriptionsResID);
								String[] trackTypes = rez.getStringArray(trackTypesResID);
								// Fields not rebuilt from the resource arrays are copied from the
								// base, so the expanded Playlist keeps them.
								expander.info = base.info;
								expander.description = base.description;
								expander.creator = base.creator;
								expander.artwork = base.artwork;
								refreshed = expander.expand(files,titles,descriptions,trackTypes).build();
							}	
						}
					}
					// Checked after expand(), since the expander may have been cancelled from
					// onStartCommand during expansion.
					if( cancelled || (expander != null && expander.isCancelled())) { // has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else if( refreshed != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast playlist expanded
						if( refreshed != null) {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = refreshed;
							reply.putExtra(EXTRA_PLAYLIST_ID, refreshed.id); // which was expanded
							sendBroadcast(reply);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// and then SAVED or ERROR, with status moving to SAVING.
						if(save)
							savePlaylist(refreshed,filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					// Nothing is loaded yet, so there is no base to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// nothing to do; cancelling is handled in onStartCommand()
			}
		} // if intent != null
	}
	/**
	 * Loads a Playlist from disk.
	 * @param filename The full name of the file to be loaded.
	 * @param maxAge The maximum age in milliseconds of a playlist still considered fresh; 0 or less for no limit.
	 * @return The Playlist loaded, or null if it is stale or upon failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile(); // the playlistFile handles loading/saving
		if( playlistFile != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this,filename);
				// Status stays LOADING. The caller's cancel check then reports CANCELLED_LOADING.
				if( playlistFile.isCancelled() || playlistFile.hasFailed() ) { // was cancelled, or failed
					// leave the status as it is
				} else {
					long age = now - playlistFile.timestamp;
					// A negative age (timestamp in the future) also counts as stale. Example:
					// maxAge 86400000 and a file saved 25 h ago gives age 90000000, which is
					// greater than maxAge, so STALE.
					if(maxAge>0L&&(age<0L||age>maxAge)) {
						setStatus(PlaylistStatus.STALE); // playlist is stale
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH); // playlist is fresh
					}
				}
			} catch( FileNotFoundException fnem) {
				// Must be caught before IOException, its superclass, or Java rejects the
				// unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Saves the Playlist to disk.  If successful, sends a PLAYLIST_SAVED broadcast.
	 * This should be called on a background thread, as it is time-consuming.
	 * @param p The Playlist to be saved.
	 * @param filename The filename to save the Playlist as.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if( p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While status is SAVING, onDestroy leaves playlistFile alone, so the save completes.
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile means a later cancel targets this save, not an earlier load.
		playlistFile = new Playlist.PlaylistFile(p);
		if(playlistFile == null) 
			return;
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent msg = new Intent();
			msg.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(msg);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Update the status and save it in shared preferences.
	 * @param aStatus The new status.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		this.status = aStatus;
		// Persisted so readStatus() in other components sees it. commit() writes synchronously, so
		// the value is stored before any broadcast sent after this call.
		SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(sp!=null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor!=null) {
				editor.putString(SHARED_PREF_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistID) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR_ACTION);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, so callers set status before calling this.
		reply.putExtra(EXTRA_STATUS, status.name());
		if( filename != null)
			reply.putExtra(EXTRA_FILENAME, filename); // which could not be loaded/saved
		if(playlistID != null)
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistID); // which could not be expanded
		sendBroadcast(reply);
	}
}
