/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The intent action picks the request, and each outcome goes out as a broadcast in the default
 * category. A loaded or expanded playlist is kept in the static currentPlaylist, and later expand
 * and save requests read it, so they need a successful load or setCurrentPlaylist first. Every
 * step writes its status both to a volatile field and to shared preferences, so other components
 * can poll it through readStatus and the is… helpers. Cancel requests skip the queue through
 * onStartCommand and flag the running loader or expander.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through broadcasts.
 */
public class Audio249475_PlaylistManager extends IntentService {
    // Extras
    public static final String EXTRA_PLAYLIST_ID = "com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Names the file to load or save, and for an expand request the file the expanded playlist is
     * written to when saving after expanding is asked for.
     */
    public static final String EXTRA_FILENAME = "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays that feed the expander; an expand request reads each of them
     * with 0 as its default.
     */
    public static final String EXTRA_FILES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit in milliseconds for a loaded file; a value of 0 or less turns the age check in
     * loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the name of a PlaylistStatus constant, so receivers can tell why a load or other
     * step did not succeed.
     */
    public static final String EXTRA_STATUS = "com.Obdator.Obdator.PlaylistManager.extra.STATUS";
    // Shared prefs
    private static final String SHAREDPREFS_NAME = "com.Obdator.Obdator.Audio249475.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    // Actions
    private static final String ACTION_SAVE = "com.Obdator.Obdator.Audio249475.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.Obdator.Obdator.Audio249475.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.Obdator.Obdator.Audio249475.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.Obdator.Obdator.Audio249475.PlaylistManager.action.EXPAND";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.Obdator.Obdator.Audio249475.PlaylistManager.broadcast.ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and they read or write the same fields.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, and only to true; while it is set, load and expand requests
     * on this instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFileStore;
    /**
     * Static, so the playlist outlives a single service instance and is shared by later intents
     * and by callers of the getter and setter.
     */
    private static Playlist currentPlaylist;


    public Audio249475_PlaylistManager() {
        super("Audio249475_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the file loaded and is fresh; in every other case it
     * returns null and leaves the outcome in status for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFileStore = new Playlist.PlaylistFile();
        if (playlistFileStore != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long currentSystemTime = System.currentTimeMillis();
                playlistFileStore.load(this, filename);
                // A loader that was cancelled or failed without throwing sets no status here, so
                // status stays LOADING and null is returned.
                if (!playlistFileStore.isCancelled() && !playlistFileStore.hasFailed()) {
                    // See if file is too old
                    long fileAge = currentSystemTime - playlistFileStore.timestamp;
                    // A negative age means the stored timestamp is ahead of the clock. For
                    // example, with the default limit of 86,400,000 ms, a file aged 90,000,000 ms
                    // is marked STALE and not parsed.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted; it gives UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException instead ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFileStore = new Playlist.PlaylistFile(playlist);
            if (playlistFileStore != null) {
                try {
                    playlistFileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Notify that saving is done
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_SAVED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(reply);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step. commit writes synchronously, so a
     * readStatus that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with the error, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify that the operation did not succeed
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(reply);
    }

    /**
     * These helpers go by the persisted status alone, so they answer from any context even when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file store that is saving is left alone, so a save in progress is not marked cancelled
        // by the service going away; loading and expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFileStore != null
                    && (playlistFileStore.isPending()
                    || playlistFileStore.isRunning())) {
                playlistFileStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag, a cancelled loader or a cancelled expander all turn the
                    // outcome into CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && (playlistFileStore == null || !playlistFileStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Notify that loading is done
                                Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_LOADED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                reply.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(reply);
                            }
                        } else {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                            // loader failed without an exception.
                            reply.putExtra(EXTRA_STATUS, status.name());
                            reply.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(reply);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both the flag and a filename other than the
                    // empty string.
                    boolean saveAfterExpanding = (!"".equals(expandedPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Carry the playlist's own properties over to the expanded one
                                expander.info = playlist.info;
                                expander.creator = playlist.creator;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        // The check below sees the same flag, so this path still sends exactly one
                        // error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    }
                    // Expansion may have been cancelled while it was running
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Notify that expanding is done
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a following save request writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(reply);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null currentPlaylist or a missing
                // filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Regardless of status
                cancelled = true;
                if (playlistFileStore != null) {
                    playlistFileStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, a cancel included, and onHandleIntent ignores
        // the cancel when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
