/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast. onHandleIntent picks the work by intent action. A
 * load reads a saved file through a Playlist.PlaylistFile and keeps it only if it is young enough.
 * An expand builds a new playlist from four string-array resources through a
 * Playlist.PlaylistExpander. A save writes currentPlaylist through a Playlist.PlaylistFile. The
 * static currentPlaylist is the shared state: load and expand replace it, and expand and save read
 * it, so an expand needs a prior load or setCurrentPlaylist. Each status change is also written to
 * shared preferences, so the static getters can read it from any context.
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

/**
 * The cancel action is handled in onStartCommand on the calling thread rather than in
 * onHandleIntent. The worker thread only takes the next intent after the current one ends, so a
 * cancel queued there could never stop running work.
 */
public class Audio249437_PlaylistManager extends IntentService
{

    /* ======================================================================
     *                         CLASS VARIABLES
     * ====================================================================== */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the file object for both loads and saves; it is replaced at the start
     * of each. It is volatile because the worker thread writes it and onStartCommand and onDestroy
     * read it on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set only by an expand, and left in place afterwards, so later load checks still see its
     * cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel action; onHandleIntent tests it between steps. Nothing in this class sets it
     * back to false.
     */
    private volatile boolean cancelled;

    //------------------- Static variables -------------------
    //
    // The current playlist is static so that it can be shared
    // with other components through the getter and setter below.
    //-------------------------------------------------------

    /* The playlist that this service works on. */
    private static Playlist currentPlaylist;

    /* ======================================================================
     *                         CLASS INITIALISATION
     * ====================================================================== */

    public Audio249437_PlaylistManager() { super("Audio249437_PlaylistManager"); }

    //---------------------- Static interface ----------------------------
    //
    // Access to the shared playlist and to the persisted status.
    //---------------------------------------------------------------------------

    /* Ordinary setter method for defining the status of this playlist service. */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The in-memory value is set first because broadcastError sends this field, not the
        // persisted one.
        status = newStatus;
        // Persist the status across service restarts.
        SharedPreferences prefs = getSharedPreferences("com.Obdator.Obdator.Audio249437.PlaylistManager", 0);
        // Mode 0 is Context.MODE_PRIVATE; the same preferences name is read back in getStatus.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name so getStatus can turn it back with valueOf; commit writes
                // synchronously, so a getStatus call after this returns sees the new value.
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /* Reads the last persisted status of this playlist service. */
    static PlaylistStatus getStatus(ContextWrapper aContext)
    {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Persisting the status across service restarts.
        SharedPreferences prefs = aContext.getSharedPreferences("com.Obdator.Obdator.Audio249437.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not one of the
            // PlaylistStatus names.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /* Ordinary getter method for retrieving the currently selected playlist. */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /* Ordinary setter method for defining the currently selected playlist. */
    static void setCurrentPlaylist(Playlist aPlaylist) { currentPlaylist = aPlaylist; }

    /* Simple getter methods for easily identifying the expansion status. */
    static boolean isExpanding(ContextWrapper aContext)
    {
        return (getStatus(aContext) == PlaylistStatus.EXPANDING);
    }

    /* Simple getter methods for easily identifying the loading status. */
    static boolean isLoading(ContextWrapper aContext)
    {
        PlaylistStatus status = getStatus(aContext);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks are true
        // during an expand.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /* Simple getter methods for easily identifying the saving status. */
    static boolean isSaving(ContextWrapper aContext)
    {
        PlaylistStatus status = getStatus(aContext);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //------------------------ Service methods -----------------------------
    //
    // Service/resource handling, and communication with clients.
    //------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Because loader is shared, status tells a save from a load: a running save is left to
        // finish, while a pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            // An expander still working is cancelled whatever the status.
            if (expander.isRunning() || expander.isPending()) expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent aCommand, int flags, int startId)
    {
        if (aCommand != null)
        {
            String action = aCommand.getAction();
            if ("com.Obdator.Obdator.Audio249437.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is set before the loader and expander are told, so onHandleIntent sees
                // the cancel even if it is between steps and neither object exists yet.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still queued by super; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(aCommand, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent anIntent)
    {
        if (anIntent != null)
        {
            final String action = anIntent.getAction();

            if ("com.Obdator.Obdator.Audio249437.PlaylistManager.action.LOAD".equals(action))
            {
                // loadPlaylist later replaces LOADING with FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING, except when the loader ends cancelled or failed, which leaves
                // LOADING.
                setStatus(PlaylistStatus.LOADING);
                String toPlaylist = anIntent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE_MILLISECS extra, a saved playlist older than one day counts as
                // stale.
                long maxAgeMillis = anIntent.getLongExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty file name skips loading and ends in ERROR_LOADING.
                if (toPlaylist != null && !"".equals(toPlaylist))
                {
                    Playlist loaded = loadPlaylist(toPlaylist, maxAgeMillis);

                    // Any of the three cancel signals wins over the load result and reports
                    // CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (loaded != null)
                        {
                            if (loaded != null)
                            {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                /* Import the loaded local playlist. */
                                currentPlaylist = loaded;
                                // The file name is sent back so a receiver can match the reply to
                                // its request; the playlist itself is read through
                                // getCurrentPlaylist.
                                playlistLoadedIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", toPlaylist);

                                sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else
                        {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist tells the receiver why nothing was
                            // loaded. For example, a file saved 90,000,000 ms ago with the default
                            // limit of 86,400,000 ms gives STALE, and a missing file gives
                            // NOT_FOUND.
                            playlistNotLoadedIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", toPlaylist);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(toPlaylist, null);
                    }
                }
                else
                {
                    // Reached only for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(toPlaylist, null);
                }
            }
            else if ("com.Obdator.Obdator.Audio249437.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                /* Get the input parameters for the expansion. */
                Playlist toExpand = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (toExpand != null)
                {
                    // The id is taken before any work so every error broadcast of this expand can
                    // name the playlist.
                    playlistId = toExpand.id;
                    // Each id names a string-array resource, and the four arrays are read side by
                    // side as files, titles, descriptions and track types. A missing extra gives
                    // id 0.
                    int filesResId = anIntent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = anIntent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = anIntent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = anIntent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = anIntent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs SAVE_AFTER_EXPANDING true and a non-empty name. A
                    // null name passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean afterSave = ((!"".equals(fileName)) && (anIntent.getBooleanExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    /* Stop just here if the client or user have interrupted us in the meantime with a onStartCommand. */
                    if (!cancelled)
                    {
                        /* Start the expansion if there's a root playlist, and we have string resources for the rest. */
                        if (toExpand != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                /* Before expanding we must initialise a new PlaylistExpander and set this
                                 * as the currently running expander so it can be interrupted in other methods. */
                                expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                                // The new expander is stored in the field before the long expand
                                // call so that onStartCommand and onDestroy can cancel it while it
                                // runs.
                                if (expander != null)
                                {
                                    /* Read the track lists from the string array resources. */
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);

                                    /* Copy the root playlist's properties to the expander and expand the tracks. */
                                    expander.creator = toExpand.creator;
                                    // The root playlist's creator, info, description and artwork
                                    // are copied before expand, so build carries them into the new
                                    // playlist.
                                    expander.info = toExpand.info;
                                    expander.description = toExpand.description;
                                    expander.artwork = toExpand.artwork;
                                    // expand takes the four arrays and build turns the expander's
                                    // state into the new Playlist.
                                    expanded = expander.expand(files, titles, descs, types).build();
                                }
                                else
                                {
                                    expanded = null;
                                }
                            }
                            else
                            {
                                expanded = null;
                            }
                        }
                        else
                        {
                            expanded = null;
                        }
                    }
                    else
                    {
                        expanded = null;
                    }

                    /* Report if expansion failed to complete due to the client or user interrupting us. */
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        // Cancellation is tested before the result, so a cancel reports
                        // CANCELLED_EXPANDING even when expand returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    /* Notify client if expanded, and start saving if required. */
                    else if (expanded != null)
                    {
                        // EXPANDED is stored before the broadcast so a receiver that calls
                        // getStatus or isExpanding sees the finished state.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            /* Import the expanded local playlist. */
                            currentPlaylist = expanded;
                            // Only the id is sent; receivers read the expanded playlist through
                            // getCurrentPlaylist, which already holds it here.
                            playlistExpandedIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);

                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (afterSave) savePlaylist(expanded, fileName);
                    }
                    /* Report if expansion failed for other reasons. */
                    else
                    {
                        // Reached when expanded is null without a cancel, such as when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.Obdator.Obdator.Audio249437.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty file name makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, anIntent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.Obdator.Obdator.Audio249437.PlaylistManager.action.CANCEL".equals(action))
            {
                /* Jump to onStartCommand to see what happens in case of cancellation. */
            }
        }
    }

    /* Writes the given playlist to a local file. */
    private void savePlaylist(Playlist aPlaylist, String toFileName)
    {
        // Each guard failure falls through to the ERROR_SAVING tail below.
        if (aPlaylist != null && toFileName != null && !"".equals(toFileName))
        {
            // Set again here because the expand path calls this method directly, without the SAVE
            // branch setting it first.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader makes it the object a later cancel action flags;
            // onDestroy leaves it alone while the status stays SAVING.
            loader = new Playlist.PlaylistFile(aPlaylist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, toFileName);

                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", toFileName);
                sendBroadcast(playlistSavedIntent);
                // Returning here keeps a successful save from falling into the error tail.
                return;
            }
            catch (IOException eIOE)
            {
                // An IOException falls out of the try and is reported as ERROR_SAVING with the
                // file name.
                eIOE.printStackTrace();

            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(toFileName, null);
    }

    /* Loads a previously saved playlist from the given file, unless it is older than the given age. */
    private Playlist loadPlaylist(String fromFileName, long maxAgeMillis)
    {
        Playlist loaded = null;
        // A new PlaylistFile is made for each load and stored in the shared field so a cancel can
        // reach it during load.
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fromFileName);
                // A cancelled or failed load leaves loaded null; onHandleIntent then reports a
                // cancel or sends PLAYLIST_NOT_LOADED.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // timestamp is taken as a millisecond time like System.currentTimeMillis, so a
                    // file saved 3,600,000 ms before now has age 3,600,000.
                    long currentPlaylistAge = now - loader.timestamp;
                    /* Ignore the date if the $maxAge parameter is invalid. */
                    if ((maxAgeMillis <= 0) || (currentPlaylistAge >= 0) && (currentPlaylistAge <= maxAgeMillis))
                    {
                        /* Loading deserialised playlist. */
                        loaded = loader.toPlaylist(this);
                        // toPlaylist runs only for a fresh file, so a stale one is never
                        // converted.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // A negative age, meaning the timestamp lies after now, is also treated as
                        // stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException eNF)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException eIOE)
            {
                eIOE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /* Signals the calling activity that something went wrong with the above PlaylistManager methods. */
    private void broadcastError(String fileName, String playlistId)
    {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction("com.Obdator.Obdator.Audio249437.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set status before calling this, so the broadcast carries the reason, such as
        // ERROR_SAVING or CANCELLED_EXPANDING.
        playlistErrorIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when known: load and save errors pass a file name, and expand
        // errors pass a playlist id.
        if (fileName != null) playlistErrorIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) playlistErrorIntent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(playlistErrorIntent);
    }
}
