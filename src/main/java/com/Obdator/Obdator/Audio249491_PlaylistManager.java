/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * handling a CANCEL request separately on the main thread in onStartCommand. Each step records its
 * progress through writeStatus, which stores the value both in the status field and in
 * SharedPreferences, so other components can query it through readStatus and the is...() helpers
 * without a service instance. Results go out as broadcasts. The static currentPlaylist links the
 * steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and SAVE need
 * an earlier LOAD or setCurrentPlaylist call.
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

public class Audio249491_PlaylistManager extends IntentService {
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
   * reassigns it on the worker; both loadPlaylist and savePlaylist replace it, so it refers to
   * whichever of them ran last.
   */
  private volatile Playlist.PlaylistFile fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by CANCEL and never reset here, so every later LOAD or EXPAND handled by the same
   * service instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Last value passed to writeStatus; broadcasts send its name as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static Playlist currentPlaylist;
  
  public Audio249491_PlaylistManager() {
    super("Audio249491_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns a playlist only when the load is neither cancelled nor failed and the file is young
   * enough; otherwise it returns null. A silent cancel or failure leaves the status at the LOADING
   * value written by the caller.
   */
  private Playlist loadPlaylist(String loadFilename, long maxCacheAge) {
    Playlist result = null;

    fileLoader = new Playlist.PlaylistFile();
    if (fileLoader == null) {
      return result;
    }
    
    try {
      // Taken before load() so that the time spent loading is not counted in the file's age.
      long now = System.currentTimeMillis();
      fileLoader.load(this, loadFilename);
      if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
        long age = now - fileLoader.timestamp;
        // A maxCacheAge of zero or less turns the age check off. With one day (86,400,000 ms) and
        // a file timestamped two days ago, age is 172,800,000 ms, which is over the limit, so the
        // file is STALE and null is returned; a timestamp in the future (negative age) is also
        // stale.
        if (maxCacheAge > 0 && (age < 0 || age > maxCacheAge)) {
          writeStatus(PlaylistStatus.STALE);
        } else {
          result = fileLoader.toPlaylist(this);
          writeStatus(PlaylistStatus.FRESH);
        }
      }
    } catch (FileNotFoundException e) {
      writeStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      writeStatus(PlaylistStatus.ERROR_LOADING);
    }

    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    boolean stopService = false;
    
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is caught here on the main thread because onHandleIntent would only reach it after
      // the running request finishes.
      if ("com.Obdator.Obdator.Audio249491.PlaylistManager.action.CANCEL".equals(action)) {
        stopService = true;
      }
    }
    
    if (stopService) {
      cancelled = true;
      if (fileLoader != null) {
        fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    
    // The CANCEL intent is still queued; onHandleIntent later ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Reads the stored status, so it works from any context, even when the service is not running.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.Obdator.Obdator.Audio249491.PlaylistManager.action.LOAD".equals(action)) {
        writeStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
        // default maximum age is one day
        final long maxAgeMillis = intent.getLongExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked before the result, so a playlist that finished loading just
          // before a cancel is thrown away.
          if (cancelled
              || (fileLoader != null && fileLoader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent notify = new Intent();
            notify.setAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so that receivers can fetch it at once through
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            notify.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notify);
          } else {
            Intent notify = new Intent();
            notify.setAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason recorded by loadPlaylist, such as STALE or NOT_FOUND.
            notify.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
            notify.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notify);
          }
        } else {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.Obdator.Obdator.Audio249491.PlaylistManager.action.EXPAND".equals(action)) {
        writeStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // A local copy, so that a concurrent setCurrentPlaylist cannot swap the source partway
        // through the expansion.
        final Playlist deflated = currentPlaylist;
        if (deflated != null) {
          final String playlistId = deflated.id;
          
          // The caller must supply all four array ids; a missing one stays 0, which getStringArray
          // rejects with Resources.NotFoundException.
          final int filesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String expandedFilename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean save = !"".equals(expandedFilename)
              && intent.getBooleanExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          if (cancelled) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expand runs, so that CANCEL or onDestroy can reach it
              // while the expansion is in progress.
              expander = new Playlist.PlaylistExpander(deflated.id, deflated.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                
                expander.info = deflated.info;
                expander.creator = deflated.creator;
                expander.description = deflated.description;
                expander.artwork = deflated.artwork;

                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // The expander can be cancelled from the main thread while expand or build runs.
          if (cancelled || (expander != null && expander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            writeStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent notify = new Intent();
              notify.setAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              notify.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the one it was built from.
              currentPlaylist = playlist;
              notify.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(notify);
            }
            
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(playlist, expandedFilename);
            }
          } else {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.Obdator.Obdator.Audio249491.PlaylistManager.action.SAVE".equals(action)) {
        writeStatus(PlaylistStatus.SAVING);
        // savePlaylist checks for a null current playlist or filename and reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME"));
      } else if ("com.Obdator.Obdator.Audio249491.PlaylistManager.action.CANCEL".equals(action)) {
        // this is handled in onStartCommand(). Listed here only as a reminder.
      }
    }
  }

  @Override
  public void onDestroy() {
    // Stop a running load unless a save is in progress, and stop a running expansion.
    if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
      // savePlaylist reuses fileLoader for writing, which is why the SAVING check above keeps a
      // save from being cancelled.
      fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences preferences =
        context.getSharedPreferences("com.Obdator.Obdator.Audio249491.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));        
    }
    
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Any failure, whether null input, an empty name or an IOException, ends in ERROR_SAVING and an
   * error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    boolean saved = false;
    
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      writeStatus(PlaylistStatus.SAVING);
      fileLoader = new Playlist.PlaylistFile(playlist);
      if (fileLoader == null) {
        return;
      }
      try {
        fileLoader.save(this, fileName);
        saved = true;
        writeStatus(PlaylistStatus.SAVED);
        Intent notify = new Intent();
        notify.setAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.PLAYLIST_SAVED");
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        notify.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(notify);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (!saved) {
      writeStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  private void writeStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences =
        getSharedPreferences("com.Obdator.Obdator.Audio249491.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit() writes synchronously, so a readStatus call right after this one sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  /**
   * The filename and playlist id extras are added only when they are non-null; the STATUS extra
   * always holds the current status.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent notify = new Intent();
    notify.setAction("com.Obdator.Obdator.Audio249491.PlaylistManager.broadcast.ERROR");
    notify.addCategory(Intent.CATEGORY_DEFAULT);
    notify.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      notify.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      notify.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(notify);
  }
}
