/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a larger playlist from string-array resources named by id in
 * the intent, and SAVE writes the current playlist to a file. Results go out as broadcasts, and a
 * loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Every status change is written to private SharedPreferences, so the static
 * getStatus helpers can report progress from any context, even when no service instance exists.
 * CANCEL is picked up in onStartCommand on the main thread, because a queued intent would only
 * reach onHandleIntent after the running job finishes.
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

public class Audio249489_PlaylistManager extends IntentService
{
    /**
     * Set by CANCEL on the main thread and read by the worker thread after a job, hence volatile.
     * It is never reset, so once set, every later LOAD or EXPAND on this instance reports a
     * cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read this
     * field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The loader or saver of the latest job. loadPlaylist and savePlaylist each replace it, and
     * cancellation marks it through its state field.
     */
    private volatile Playlist.PlaylistFile storage = null;
    /**
     * The expander of the latest EXPAND job, kept so that CANCEL and onDestroy can stop it.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Shared by every instance and by readers in the same process: LOAD and EXPAND replace it on
     * success, and SAVE reads it. As a plain static it lasts only as long as the process.
     */
    static private Playlist currentPlaylist = null;
    
    
    static Playlist getCurrentPlaylist()
    {
        return Audio249489_PlaylistManager.currentPlaylist;
    }
    
    
    /**
     * Reads the status that setStatus persisted, so it works without a running service; when the
     * key is absent the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The preference file name and the STATUS key must match those used in setStatus.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.Obdator.Obdator.Audio249489.PlaylistManager", 0);
        if (null != prefs && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Audio249489_PlaylistManager.getStatus(wrapper);

        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
        
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return PlaylistStatus.EXPANDING == Audio249489_PlaylistManager.getStatus(wrapper);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Audio249489_PlaylistManager.getStatus(wrapper);
        
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio249489_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio249489_PlaylistManager()
    {
        super("Audio249489_PlaylistManager");
    }

    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * On teardown, a pending or running load is marked cancelled and a pending or running
     * expansion is cancelled. While SAVING, the storage is left untouched, so the save is not
     * marked cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (PlaylistStatus.SAVING != this.status)
        {
            if (null != this.storage  && (this.storage.isPending() || this.storage.isRunning()))
                this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        
        if (null != this.expander && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        
        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once: it
     * flags the instance, marks the current storage and expander cancelled and stops the service.
     * The intent is still passed to super, so it also reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            String action = intent.getAction();
            if ("com.Obdator.Obdator.Audio249489.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;
                if (null != this.storage)
                    this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (null != this.expander)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
        
    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action. Each branch
     * sets its status first, so isLoadingOrExpanding and the other helpers see it while the job
     * runs.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            String action = intent.getAction();
            
            if ("com.Obdator.Obdator.Audio249489.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
                // With no extra, a file older than one day counts as stale; a value of zero or
                // less turns off the age check in loadPlaylist.
                long maxAgeInMillis = intent.getLongExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // An absent or empty filename fails at once, before any storage is created; when
                // it was null, the error broadcast carries no filename.
                if (null == filename || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = this.loadPlaylist(filename, maxAgeInMillis);
                
                // Cancellation is checked first, so a playlist that did load is dropped and not
                // published if CANCEL arrived in the meantime.
                if (this.cancelled || (null != this.storage && this.storage.isCancelled()) || (null != this.expander && this.expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (null != playlist)
                {
                    // Freshly loaded from file: Just notify that it's ready
                    if (null != playlist)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The playlist is published before the broadcast goes out, so receivers
                        // can fetch it through getCurrentPlaylist. The status stays FRESH from
                        // loadPlaylist, because no separate loaded status is set.
                        Audio249489_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);                        
                        this.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Not loaded: the status tells why
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the file
                    // was already cancelled or failed after opening.
                    broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
                    
                    this.sendBroadcast(broadcast);
                }
            }
            else if ("com.Obdator.Obdator.Audio249489.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist held from an earlier LOAD or EXPAND. Without
                // one, the job fails with ERROR_EXPANDING and sends an error broadcast with
                // neither a filename nor an id.
                final Playlist currentPlaylist = Audio249489_PlaylistManager.getCurrentPlaylist();
                
                if (null != currentPlaylist)
                {
                    boolean save = false;
                    String filename = "";
                    Playlist playlist = null;

                    // Kept so that error broadcasts can name the playlist even when no expanded
                    // one is built.
                    final String playlistId = currentPlaylist.id;
                    
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    }
                    else if (null != currentPlaylist)
                    {
                        final Resources resources = this.getResources();
                        if (null != resources)
                        {
                            // Each extra names a string-array resource; the four arrays are read
                            // below and handed to the expander together.
                            int filesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", 0);
                            int titlesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", 0);
                            int descriptionsResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                            int trackTypesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
                            filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
                            // Saving happens only when the SAVE_AFTER_EXPANDING flag is set and
                            // the filename is not the empty string.
                            if (!"".equals(filename) && intent.getBooleanExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                                save = true;
                            
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (null != this.expander)
                            {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                this.expander.description = currentPlaylist.description;
                                this.expander.creator = currentPlaylist.creator;
                                this.expander.info = currentPlaylist.info;
                                this.expander.artwork = currentPlaylist.artwork;                        
        
                                // The expanded playlist keeps the id and name of the current one
                                // and copies its description, creator, info and artwork.
                                playlist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancellation during expansion wins over a built playlist, which is then
                    // discarded.
                    if (this.cancelled || (null != this.expander && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (null != playlist)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before
                            // PLAYLIST_EXPANDED is sent.
                            Audio249489_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(broadcast);
                        }

                        // Saving runs after the broadcast, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                            this.savePlaylist(playlist, filename);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.Obdator.Obdator.Audio249489.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whatever playlist is current. With no playlist, or with a missing or
                // empty filename, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Audio249489_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if ("com.Obdator.Obdator.Audio249489.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
     * the age check. Otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis)
    {
        Playlist playlist = null;
        
        this.storage = new Playlist.PlaylistFile();
        if (null != this.storage)
        {
            try
            {
                // The clock is read before loading, so the age is measured from the moment the
                // request began.
                long now = System.currentTimeMillis();
                
                this.storage.load(this, filename);
                if (!this.storage.isCancelled() && !this.storage.hasFailed())
                {
                    // Example: with maxAgeInMillis of one day (86,400,000), a file stamped 25
                    // hours earlier gives an age of 90,000,000 and is STALE, while one stamped 2
                    // hours earlier gives 7,200,000 and is FRESH.
                    long age = now - this.storage.timestamp;
                    
                    // With a positive max age, a file dated in the future or older than allowed is stale
                    if (0 < maxAgeInMillis && (0 > age || age > maxAgeInMillis))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.storage.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfEx)
            {
                // A missing file is reported as NOT_FOUND; any other I/O error falls through to
                // ERROR_LOADING below.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Checks its inputs, then replaces the storage with a file built from the playlist and writes
     * it. It broadcasts PLAYLIST_SAVED on success, or an error broadcast with ERROR_SAVING on
     * failure.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null == playlist || null == filename || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        
        // Storing the saver in the field lets a CANCEL mark this save's storage.
        this.storage = new Playlist.PlaylistFile(playlist);
        if (null == this.storage)
            return;
        
        try
        {
            this.storage.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            
            Intent broadcast = new Intent();
            broadcast.setAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
            
            this.sendBroadcast(broadcast);
        }
        catch (IOException ioEx)
        {
            ioEx.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and persists the status name under STATUS. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = Audio249489_PlaylistManager.this.getSharedPreferences("com.Obdator.Obdator.Audio249489.PlaylistManager", 0);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status, so callers must set the failure status
     * first. The filename and playlist id extras are added only when they are not null, so
     * receivers must allow for them to be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorBroadcast = new Intent();
        
        errorBroadcast.setAction("com.Obdator.Obdator.Audio249489.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", this.status.name());
        if (null != filename)
            errorBroadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            errorBroadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        this.sendBroadcast(errorBroadcast);    
    }



}
