/*
 * Background service that loads, expands and saves the shared current playlist, one intent at a
 * time on the IntentService worker thread, and reports each outcome by broadcast. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers. Results go out as PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR broadcasts with filename,
 * playlist id or status extras. CANCEL is handled in onStartCommand on the main thread, so it can
 * stop a loader or expander while onHandleIntent is still busy.
 */
package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio249415_PlaylistManager extends IntentService {
   
   // status of PlaylistManager's work
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   // playlist file loader and saver
   private volatile Playlist.PlaylistFile playlistFile;
   
   // playlist expansion builder
   private volatile Playlist.PlaylistExpander playlistBuilder;
   
   // flag for cancelling operations
   private volatile boolean cancelled;
   
   // currently loaded playlist
   private static Playlist currentPlaylist;
   
   public Audio249415_PlaylistManager() {
      // The name labels the IntentService worker thread.
      super("Audio249415_PlaylistManager");
   }
   
   /**
    * Static, so it is shared across service instances and readers; it is written when a load or
    * expand succeeds and by setCurrentPlaylist.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Returns the most recently-set status for the specified context.
    * 
    * @param context The context for getting the status
    * 
    * @return The most recently-set status for the context
    */
   static PlaylistStatus getStatus(final ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // Same preference file and key that setStatus writes, so UNKNOWN is returned until a status
      // has been stored, and valueOf parses back the enum name setStatus saved.
      final SharedPreferences sp = context.getSharedPreferences("com.Obdator.Obdator.Audio249415.PlaylistManager", Context.MODE_PRIVATE);
      if (sp != null && sp.contains("STATUS")) {
         result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }
   
   /**
    * Sets the currently loaded playlist.
    * 
    * @param playlist The playlist to set as current
    */
   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   /**
    * Returns true if playlist is currently expanding.
    * 
    * @param context Context for getting the status
    * 
    * @return true if playlist is currently expanding
    */
   static boolean isExpanding(final ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Returns true if playlist either is loading or currently expanding.
    * 
    * @param context Context for getting the status
    * 
    * @return true if it either is loading or currently expanding
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      // Reads the stored status once so both comparisons see the same value.
      final PlaylistStatus s = getStatus(context);
      return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Returns true if playlist either is saving or currently expanding.
    * 
    * @param context Context for getting the status
    * 
    * @return true if it either is saving or currently expanding
    */
   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus s = getStatus(context);
      return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // Runs on the main thread before the intent is queued, so a cancel reaches an operation
      // onHandleIntent is already running instead of waiting behind it.
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.Obdator.Obdator.Audio249415.PlaylistManager.action.CANCEL".equals(action)) {
            // The flag covers the gap before a loader or expander exists, while the loader state
            // and expander cancel stop work under way; the CANCEL intent still reaches
            // onHandleIntent, which ignores it.
            this.cancelled = true;
            if (this.playlistFile != null) {
               this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
               this.playlistBuilder.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // An unfinished loader is marked cancelled on shutdown unless the status is SAVING, so a
      // save in progress is not flagged; an unfinished expander is cancelled either way.
      if ((this.status != PlaylistStatus.SAVING) && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
         this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
         this.playlistBuilder.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.Obdator.Obdator.Audio249415.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
            // The default limit is 24 hours, 86,400,000 ms; loadPlaylist treats zero or less as no
            // limit.
            final long maxAge = intent.getLongExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);  // max age of 24 hours by default
            if (filename != null && !"".equals(filename)) {
               final Playlist loadedList = loadPlaylist(filename, maxAge);
               // A load counts only if none of the three cancel sources fired: the service flag,
               // the loader state or the expander.
               if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                  if (loadedList != null) {
                     final Playlist playlist = loadedList;
                     if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new list; the status stays FRESH from
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                     }
                  }
                  else {
                     // No playlist and no cancel: the STATUS extra carries what loadPlaylist
                     // recorded, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                     // loader reported failure.
                     final Intent broadcast = new Intent();
                     broadcast.setAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast);
                  }
               }
               else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else {
               // A null or empty filename is reported at once without touching the file system.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.Obdator.Obdator.Audio249415.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shared playlist is read once so the expansion works from one snapshot, and its
            // id goes with any error broadcast.
            final Playlist currentList = Audio249415_PlaylistManager.currentPlaylist;
            String oldId = null;
            Playlist expandingList = null;
            if (currentList != null) {
               oldId = currentList.id;
               // Each extra names a string-array resource; the default 0 is not a valid resource
               // id, so callers need to supply all four.
               final int fileArrayId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titleArrayId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descArrayId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackArrayId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
               // A null filename passes this test, but savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean saveFileAfter = (!"".equals(filename) && intent.getBooleanExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
               if (this.cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               }
               else if (currentList != null) {
                  final Resources r = getResources();
                  if (r != null) {
                     // The expander starts with only id and name, so the other playlist fields are
                     // copied over before expanding.
                     this.playlistBuilder = new Playlist.PlaylistExpander(currentList.id, currentList.name);
                     if (this.playlistBuilder != null) {
                        final String[] filenames = r.getStringArray(fileArrayId);
                        final String[] titles = r.getStringArray(titleArrayId);
                        final String[] descs = r.getStringArray(descArrayId);
                        final String[] trackTypes = r.getStringArray(trackArrayId);
                        // copy additional params from current list
                        this.playlistBuilder.description = currentList.description;
                        this.playlistBuilder.info = currentList.info;
                        this.playlistBuilder.creator = currentList.creator;
                        this.playlistBuilder.artwork = currentList.artwork;
                        expandingList = this.playlistBuilder.expand(filenames, titles, descs, trackTypes).build();
                     }
                  }
               }
               // check for cancelled, and cleanup
               if (this.cancelled || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldId);
               }
               else if (expandingList != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (expandingList != null) {
                     final Intent broadcast = new Intent();
                     broadcast.setAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     // As with loading, the shared playlist is replaced before PLAYLIST_EXPANDED
                     // goes out, and the optional save runs only after that broadcast.
                     currentPlaylist = expandingList;
                     broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", expandingList.id);
                     sendBroadcast(broadcast);
                  }
                  if (saveFileAfter) {
                     savePlaylist(expandingList, filename);
                  }
               }
               else {
                  // Nothing was produced without a cancel, for example when getResources returned
                  // null.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, oldId);
               }
            }
            else {
               // No current playlist exists, so there is no id to report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.Obdator.Obdator.Audio249415.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current; a null playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if ("com.Obdator.Obdator.Audio249415.PlaylistManager.action.CANCEL".equals(action)) {
            // this should be handled in onStartCommand
         }
      }
   }

   private Playlist loadPlaylist(final String filename, final long maxAge) {
      Playlist result = null;
      this.playlistFile = new Playlist.PlaylistFile();
      if (this.playlistFile != null) {
         try {
            // The time is taken before loading, so a slow read does not add to the file's age.
            final long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // only use the file if loading was neither cancelled nor failed
            if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
               // Example: with the 24-hour default, a file stamped 2 hours before the request has
               // age 7,200,000 ms and is FRESH; one 25 hours old, or stamped in the future, is
               // STALE and yields null.
               final long fileAge = now - this.playlistFile.timestamp;
               // a max age of zero or less accepts a file of any age
               if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                  result = this.playlistFile.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else {
                  // file is too old, whether in the future or in the past
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e) {
            // A missing file is recorded as NOT_FOUND rather than ERROR_LOADING; both exception
            // paths return null.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   private void savePlaylist(final Playlist p, final String filename) {
      if (p != null && filename != null && !"".equals(filename)) {
         // Set again here because the EXPAND path calls this method directly after EXPANDED.
         setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistFile(p);
         if (this.playlistFile != null) {
            try {
               // On success SAVED is recorded and broadcast and the method returns; an IOException
               // falls through to ERROR_SAVING below.
               this.playlistFile.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               final Intent broadcast = new Intent();
               broadcast.setAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_SAVED");
               broadcast.addCategory("android.intent.category.DEFAULT");
               broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(broadcast);
               return;
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }
         else {
            return;
         }
      }
      // Reached for a null playlist, a null or empty filename, or a failed write.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void setStatus(final PlaylistStatus newStatus) {
      this.status = newStatus;
      final SharedPreferences sp = getSharedPreferences("com.Obdator.Obdator.Audio249415.PlaylistManager", Context.MODE_PRIVATE);
      if (sp != null) {
         final SharedPreferences.Editor spe = sp.edit();
         if (spe != null) {
            spe.putString("STATUS", newStatus.name());
            // commit writes synchronously, so getStatus already sees the new value when the
            // following broadcast is sent.
            spe.commit();
         }
      }
   }

   /**
    * Reads this.status, so callers set the status first; filename and playlist id are added only
    * when non-null.
    */
   private void broadcastError(final String filename, final String playlistId) {
      final Intent broadcast = new Intent();
      broadcast.setAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         broadcast.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(broadcast);
   }
}
