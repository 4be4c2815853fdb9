/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. The steps pass results to each other through the static
 * currentPlaylist, so a LOAD (or an earlier EXPAND) must succeed before EXPAND or SAVE has a
 * playlist to work on. LOAD, EXPAND and SAVE each record their progress in the volatile status
 * field and in shared preferences, and report their outcome as a broadcast. The static readStatus
 * and is... helpers read that stored status from other components. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Audio249458_PlaylistManager extends IntentService {
    /**
     * Preference file and key under which setStatus stores the status name that readStatus later
     * parses back into a PlaylistStatus.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.Obdator.Obdator.Audio249458.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    private static final String ACTION_LOAD = "com.Obdator.Obdator.Audio249458.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Obdator.Obdator.Audio249458.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Obdator.Obdator.Audio249458.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Obdator.Obdator.Audio249458.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.Obdator.Obdator.Audio249458.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.Obdator.Obdator.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.Obdator.Obdator.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are shared between the worker thread (onHandleIntent) and the main thread
     * (onStartCommand, onDestroy), hence volatile; pl holds whichever loader or saver is current
     * and ple the latest expander, so a cancel can reach them mid-run.
     */
    private volatile Playlist.PlaylistFile pl;
    private volatile Playlist.PlaylistExpander ple;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance; it is set only after a
     * successful load or expand and is read by EXPAND, SAVE and package callers of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio249458_PlaylistManager () {
        super(Audio249458_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Leave a running save alone; cancel loading and expanding.
        if (status != PlaylistStatus.SAVING && this.pl != null) {
            if (this.pl.isPending() || this.pl.isRunning()) {
                this.pl.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the status is.
        if (this.ple != null) {
            if (this.ple.isRunning() || this.ple.isPending()) {
                this.ple.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so a LOAD, EXPAND and SAVE queued in that
     * order each see the previous step's result through currentPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; a value of 0 or less turns the staleness
                // check in loadPlaylist off.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    // Returns null for a stale, missing, unreadable, cancelled or failed file;
                    // STALE, NOT_FOUND or ERROR_LOADING is already set by then, while a cancelled
                    // or failed loader leaves the status at LOADING.
                    Playlist pl = loadPlaylist(filename, max_age_millisecs);

                    // The loading may have been cancelled.
                    boolean _cancelled = cancelled;
                    // A cancelled loader is reported as CANCELLED_LOADING, not as a load error.
                    if (!_cancelled && this.pl != null) {
                        // onDestroy cancels the loader and expander without setting the cancelled
                        // flag, so their own state must be checked as well.
                        _cancelled = this.pl.isCancelled();
                    }
                    if (!_cancelled && ple != null) {
                        _cancelled = ple.isCancelled();
                    }
                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {

                        // Send a broadcast from here
                        if (pl != null) {
                            // The status is already FRESH here, set inside loadPlaylist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast goes out, so a receiver can fetch the
                            // new playlist with getCurrentPlaylist straight away.
                            setCurrentPlaylist(pl);

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The playlist could not be loaded.
                        Intent broadcast = new Intent();
                        // The status extra carries the reason, letting receivers tell STALE from
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is rejected without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Null when nothing has been loaded or expanded yet, which leads to
                    // ERROR_EXPANDING with neither filename nor id in the broadcast.
                    Playlist pl = getCurrentPlaylist();
                    Playlist expandedPl = null;
                    boolean _cancelled = cancelled;
                    if (pl != null) {
                        String playlistid = pl.id;
                        // Each id falls back to 0 when its extra is absent, so callers must supply
                        // all four array resources.
                        int arrayfiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int arraytitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int arraydescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int arraytracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename or a false extra disables saving; a null filename
                        // passes this check, and savePlaylist then reports ERROR_SAVING.
                        boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        if (_cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        }
                        else {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so onStartCommand or onDestroy can cancel it
                                // while expand runs.
                                ple = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (ple != null) {
                                    String files[] = res.getStringArray(arrayfiles);
                                    String titles[] = res.getStringArray(arraytitles);
                                    String descriptions[] = res.getStringArray(arraydescriptions);
                                    String track_types[] = res.getStringArray(arraytracktypes);

                                    // Copies the metadata so the expanded playlist keeps the source's
                                    // description, creator, info and artwork.
                                    ple.description = pl.description;
                                    ple.creator = pl.creator;
                                    ple.info = pl.info;
                                    ple.artwork = pl.artwork;

                                    // Builds the expanded playlist from the four resource arrays
                                    // under the source playlist's id and name.
                                    expandedPl = ple.expand(files, titles, descriptions, track_types).build();
                                }
                            }
                        }

                        // A cancel that reaches the expander during expand wins over its result:
                        // the built playlist is dropped and currentPlaylist keeps the source.
                        if (_cancelled || (ple != null && ple.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistid);
                        }
                        else
                            if (expandedPl != null) {
                                setStatus(PlaylistStatus.EXPANDED);

                                if (expandedPl != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Replaces the loaded playlist, so a later SAVE writes the
                                    // expanded one.
                                    setCurrentPlaylist(expandedPl);

                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                                    sendBroadcast(broadcast);
                                }

                                // Save
                                if (savePlaylist) {
                                    // Runs after the EXPANDED broadcast, moving the status on
                                    // through SAVING to SAVED or ERROR_SAVING.
                                    savePlaylist(expandedPl, filename);
                                }
                            }
                            else {
                                // We seem to have a problem with expanding a playlist.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistid);
                            }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                    if (ACTION_SAVE.equals(action)) {
                        // Set first, so onDestroy sees SAVING and leaves the save running.
                        setStatus(PlaylistStatus.SAVING);

                        Playlist pl = getCurrentPlaylist();
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null playlist or filename is turned into ERROR_SAVING inside
                        // savePlaylist.
                        savePlaylist(pl, filename);
                    }
                    else
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancelling is handled in onStartCommand().
                        }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Loads filename into a fresh PlaylistFile held in the field for cancellation and converts it
     * to a Playlist only when it is young enough; it sets the matching status on every path except
     * a cancelled or failed load.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist pl = null;

        this.pl = new Playlist.PlaylistFile();
        if (this.pl != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();

                this.pl.load(this, filename);
                if (!this.pl.isCancelled() && !this.pl.hasFailed()) {
                    long age = now - this.pl.timestamp;
                    // A max age of 0 or less turns the check off. A negative age, meaning
                    // timestamp is in the future, counts as stale. Example: max 86400000 with
                    // the file modified 25 h ago gives age 90000000, so the result is STALE.
                    if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                        // The file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = this.pl.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // Caught before IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Wraps pl in a PlaylistFile held in the field and writes it to filename, broadcasting SAVED
     * or an error; null or empty input only produces ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            this.pl = new Playlist.PlaylistFile(pl);
            if (this.pl != null) {
                try {
                    this.pl.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver calling readStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);

                    // Send a broadcast from here
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, otherwise the last value written by
     * setStatus from any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = c.getSharedPreferences(Audio249458_PlaylistManager.PREFS_PLAYLIST_MANAGER, 0);
        if (sp != null && sp.contains(Audio249458_PlaylistManager.STATUS_PREF)) {
            status = PlaylistStatus.valueOf(sp.getString(Audio249458_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    /**
     * Uses commit(), which writes synchronously, so the stored status is current before the caller
     * broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(STATUS_PREF, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Puts the status field in the extra, so callers must call setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These helpers only read the stored status, so they reflect the last setStatus call, even
     * from a service that has since stopped.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = Audio249458_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = Audio249458_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = Audio249458_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
     * busy; cancelling here avoids waiting behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Seen by onHandleIntent at its next check of the flag; EXPAND reads it once
                // before building.
                cancelled = true;

                if (pl != null) {
                    pl.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (ple != null) {
                    ple.cancel();
                }

                // Stopping leads to onDestroy, which cancels the loader and expander again unless
                // a save is in progress.
                stopSelf();
            }
        }

        // The intent is still queued by super, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
