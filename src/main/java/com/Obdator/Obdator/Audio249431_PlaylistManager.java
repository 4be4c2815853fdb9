/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts sent with the default category. A load reads a
 * playlist file, rejects it when it is older than a maximum age, and on success stores it in the
 * static current playlist. An expand builds a new playlist from the current one plus four
 * string-array resources and may then save it, while a save writes the current playlist to a named
 * file. Every status change goes to both a field and shared preferences, so static helpers can
 * query progress from any Context. A cancel request is caught in onStartCommand on the main thread
 * and flags the running work, which the load and expand handlers check after their step.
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
 * <p>An <code>IntentService</code> that manages playlists.</p>
 */
public class Audio249431_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent dispatches on; only ACTION_EXPAND is public, the others
     * are visible only inside this class.
     */
    private static final String ACTION_LOAD =
        "com.Obdator.Obdator.Audio249431.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager.action.CANCEL";

    /**
     * Extra keys; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are also put on outgoing broadcasts, and
     * EXTRA_STATUS carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_FILENAME = 
        "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = 
        "com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = 
        "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = 
        "com.Obdator.Obdator.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Receivers tell the different failures apart by the EXTRA_STATUS name carried on
     * BROADCAST_ERROR.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key under which setStatus persists the status as the enum's name(),
     * which readStatus reads back.
     */
    private static final String SHARED_PREFS_NAME = 
        "com.Obdator.Obdator.Audio249431.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static so the loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue drains; other classes reach it through the getter and
     * setter.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a cancel intent arrives and not cleared within this instance, so any later load or
     * expand handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelRequested;
    
    /** 
     * <p>Creates a new instance, naming this service "Audio249431_PlaylistManager".</p>
     */
    public Audio249431_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio249431_PlaylistManager");
    }

    /**
     * <p>Returns the <code>Playlist</code> currently loaded by this service.</p>
     * 
     * @return null if no <code>Playlist</code> is currently loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * <p>Sets the current <code>Playlist</code> to the specified value 
     * (<code>newPlaylist</code>).</p>
     * 
     * <p>If <code>newPlaylist</code> is <code>null</code>, no <code>Playlist</code> will 
     * be current.</p>
     * 
     * @param newPlaylist
     *            The <code>Playlist</code> to make current.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * @param filename
     *            The filename from which to load the playlist.
     * @param maxAgeMillisecs
     *            If the elapsed time between the latest modification date and the time the 
     *            method is called exceed this value, the playlist is not loaded and 
     *            <code>null</code> is returned, because it's considered "stale."
     * @return The loaded <code>Playlist</code>, or <code>null</code> if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // The new loader is kept in the field before loading so that onStartCommand and onDestroy
        // can mark it cancelled while the read runs.
        this.storage = new Playlist.PlaylistFile();
        if (this.storage != null) {
            try {
                // now is sampled before the read, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                // load may throw FileNotFoundException, which is caught before its superclass and
                // maps to NOT_FOUND; any other IOException maps to ERROR_LOADING.
                this.storage.load(this, filename);
                // A cancelled or failed load returns null and leaves the status as the caller set
                // it.
                if (storage.isCancelled() || storage.hasFailed()) {
                    // nothing to load
                }
                else {
                    // Example: with the default 86,400,000 ms, a file stamped two hours ago has
                    // age 7,200,000 and loads as FRESH, while one stamped 25 hours ago
                    // (90,000,000) is STALE; a timestamp in the future gives a negative age, which
                    // is also STALE.
                    long fileAge = now - this.storage.timestamp;
                    // A max age of zero or below skips the age check and loads any file.
                    boolean doLoad = (maxAgeMillisecs <= 0L);
                    if (! doLoad) {
                        doLoad =
                            (fileAge >= 0L && fileAge <= maxAgeMillisecs);
                    }
                    if (doLoad) {
                        result = this.storage.toPlaylist(this);
                        // FRESH is set even if toPlaylist returns null.
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // no existe
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null unless the file was read, was fresh and toPlaylist returned a playlist; the status
        // then tells the caller which case occurred.
        return result;
    }

    /**
     * @return The <code>Playlist</code> manager status stored in shared prefs.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultResult = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            // A missing key yields UNKNOWN; a stored value is an enum name, so it round-trips
            // through valueOf.
            if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
                String enumValName = prefs.getString(SHARED_PREFS_KEY_STATUS, 
                    defaultResult.name());
                result = PlaylistStatus.valueOf(enumValName);
            }
        }
        return result;
    }

    /**
     * @param newPlaylist
     *            The <code>Playlist</code> to save.
     * @param newFilename
     *            The filename to which to save the new playlist file.
     */
    private void savePlaylist(Playlist newPlaylist, String newFilename) {
        // success becomes true only after storage.save returns; a null playlist, a null or empty
        // filename and an IOException all fall through to ERROR_SAVING and an error broadcast.
        boolean success = false;
        if (newPlaylist == null) {
            // nothing to do
        }
        else {
            if (newFilename == null || "".equals(newFilename)) {
                // missing filename
            }
            else {
                // SAVING is set before writing, so isSavingOrExpanding reports true during the
                // write and onDestroy does not mark this loader cancelled.
                setStatus(PlaylistStatus.SAVING);
                // The PlaylistFile built from the playlist replaces, in the field, any loader left
                // over from an earlier load.
                storage = new Playlist.PlaylistFile(newPlaylist);
                if (storage != null) {
                    try {
                        storage.save(this, newFilename);
                        success = true;
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio249431_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
                        // The saved broadcast carries the filename but not the playlist ID.
                        sendBroadcast(broadcastIntent);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);                
            // The error broadcast reports ERROR_SAVING and the filename, which may be null or
            // empty.
            broadcastError(newFilename, null);
        }
    }

    /**
     * @param newStatus
     *            The new value for this manager's state variable <code>status</code>.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first and then persisted; commit writes synchronously on the worker
        // thread, so a readStatus call right afterwards sees the new value.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * @param newFilename
     *            The name of the relevant playlist file.
     * @param newPlaylistId
     *            The ID of the relevant <code>Playlist</code>.
     */
    private void broadcastError(String newFilename, String newPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports whatever status is current, so callers set the failure status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (newFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
        }
        if (newPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

	/**
     * @return True if an <code>ACTION_EXPAND</code> intent has been received but the expansion 
     *         operation hasn't completed yet; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted preferences rather than the instance field, so they
		// work from any component without a reference to the running service.
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	/**
     * @return True if a load or expand operation is currently in progress; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
     * @return True if a save or expand operation is currently in progress; false otherwise.
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread, possibly while the worker is mid-load; the loader is marked
        // CANCELLED unless the status is SAVING, so a save in progress is not flagged.
        if (this.status != PlaylistStatus.SAVING && this.storage != null &&
                (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && 
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
            // nothing to do
		}
		else {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // turns true as soon as the intent is handled.
                this.setStatus(PlaylistStatus.LOADING);
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
			            DEFAULT_MAX_AGE_MILLISECS);
			    Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over a loaded result: even if the file was
                    // read, CANCELLED_LOADING is broadcast as an error and currentPlaylist keeps
                    // its old value.
                    if (this.cancelRequested || 
                            (this.storage != null && this.storage.isCancelled()) || 
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces the static current
                                // playlist, and it does so before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here can be STALE, NOT_FOUND, ERROR_LOADING, FRESH when
                            // toPlaylist returned null, or LOADING when the load failed.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                sendBroadcast(broadcastIntent);
                        }
                    }
                }
			}
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the static current playlist, so a load or
                // setCurrentPlaylist must have supplied one; otherwise ERROR_EXPANDING is
                // broadcast with no filename or ID.
                Playlist playlist = Audio249431_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four array resource IDs default to 0 when absent and are passed straight
                    // to getStringArray, so callers must supply all of them.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterLoading = false;
                    // Saving happens only when the filename is not empty; a null filename still
                    // reads the flag, and savePlaylist then ends in ERROR_SAVING.
                    if (! ("".equals(newFilename))) {
                        saveAfterLoading = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    }
                    else {
                        if (playlist != null) {
                            Resources res = Audio249431_PlaylistManager.this.getResources();
                            if (res != null) {
                                // The expander starts from the current playlist's ID and name and
                                // copies its description, info, creator and artwork, so the
                                // expanded playlist keeps those fields and gains tracks built from
                                // the four arrays.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    String[] files = res.getStringArray(filesArrayId);
                                    String[] titles = res.getStringArray(titlesArrayId);
                                    String[] descriptions = res.getStringArray(descrsArrayId);
                                    String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                    expander.description = playlist.description;
                                    expander.info = playlist.info;
                                    expander.creator = playlist.creator;
                                    expander.artwork = playlist.artwork;
                                    expandedPlaylist = 
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked again after expansion, because onStartCommand can
                    // cancel the expander while expand runs.
                    if (this.cancelRequested || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and
                        // BROADCAST_PLAYLIST_EXPANDED is sent before BROADCAST_PLAYLIST_SAVED.
                        if (saveAfterLoading) {
                            this.savePlaylist(expandedPlaylist, newFilename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // the message is received through onStartCommand, not here
            }
		}
	}

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercept the cancel action
        if (intent != null) {
            // Runs on the main thread before IntentService queues the intent, so a cancel reaches
            // the worker at once instead of waiting behind the job it is meant to stop.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                if (this.storage != null) {
                    // The loader and expander are flagged cancelled; loadPlaylist and the expand
                    // branch check these flags once their step returns.
                    this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels whatever loader or
                // expander is still pending or running.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent ignores it
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
