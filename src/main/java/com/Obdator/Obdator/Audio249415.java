/*
 * Runs an audio player screen: a track list with transport controls, a seek bar, and shuffle and
 * repeat toggles that drive a bound AudioService, which does the playback. Tracks come straight
 * from resource arrays or, when Playlist.isExpandable says so, from the
 * Audio249415_PlaylistManager service, which loads, expands and saves them and answers through
 * broadcasts to PlaylistManagerReceiver. Playback state arrives through AudioServiceReceiver
 * broadcasts and a self-reposting progress runnable. Shuffle and repeat choices persist in shared
 * preferences and are reapplied to each new playlist. Per-track context actions set ringtones
 * after a permission chain, share text, show a track info dialog filled by background tasks, and
 * drive the cache service.
 */
package com.Obdator.Obdator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button registered in onCreate. It also
 * receives row clicks and context-menu creation from AudioListAdapter, so one instance is handed
 * to the adapter in three roles in refreshPlaylistView.
 */
public class Audio249415 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   private static boolean defaultEnabled = true;
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable asks
    * it whether the parent screen can be reached for the "material" style.
    */
   private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   /**
    * Filled in by playerConnection once binding completes, and set back to null in onDestroy.
    * Nearly every control checks it for null first, so taps made before binding finishes are
    * ignored rather than queued.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Set from the binder in cacheConnection. While it is null, the download and delete context
    * actions fall back to sending intents to AudioCacheService instead of calling it directly.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * The running cache reconciliation task, if any; onStop cancels it so the background loop stops
    * between items.
    */
   private Audio249415.CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
    * view, and onPrepareDialog scrolls back to it after layout. Each freshly shown dialog starts
    * it at 0.
    */
   int trackInfoScrollY;
   /**
    * The info fields hold the rows of track info dialog 2. onPrepareDialog hides a row's heading,
    * divider and text when its field is null or empty, and they survive recreation through the
    * saved state bundle.
    */
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   /**
    * Item whose info is being fetched while progress dialog 3 is open. It is saved as a parcelable
    * so that, after recreation, onPrepareDialog for dialog 3 can start the fetch again; null means
    * no fetch is wanted.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Background fetch for the pending item. Cancelling progress dialog 3 or destroying the
    * activity cancels it; showTrackInfo and the tag listener clear it when a result arrives.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Compared with a live stream's uri in hasNewHtml: when they are equal no page is fetched and
    * the dialog opens with empty metadata. Declared volatile so a value written on another thread
    * is seen here.
    */
   volatile String lastBadHtml;
   /**
    * True when the track list is managed by the playlist manager service rather than built from
    * resources; it gates saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track is played as soon as both the playlist and the service are
    * present. Whichever of onServiceConnected or refreshPlaylistView acts on it clears it, so it
    * fires at most once.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Menu item whose action view shows refresh progress. It stays null until onCreateOptionsMenu
    * runs, and also when the menu has no refresh item.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a showRefreshAction call made before the menu existed; onCreateOptionsMenu replays
    * it once refreshItem is found. It is saved with the instance state.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh item in the options menu. It is set only for expandable playlists, since
    * only those can be re-expanded from resources.
    */
   private boolean needRefreshAction;
   /**
    * True from the moment dialog 2 is filled until it is dismissed with OK or cancelled.
    * onPrepareDialog fills the views only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * The activity's playlist. When the service already holds the same playlist, this field is
    * replaced by the service's instance, so current index and player state are shared rather than
    * copied.
    */
   private Playlist playlist;
   private CacheRequest cacheInfo;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 until onCreate fills it from AppInfo; it selects the app name used in share text when no
    * track label is available.
    */
   int stationId = -1;
   /**
    * pendingType and pendingIndex carry a requested ringtone action (1 ringtone, 2 notification, 3
    * alarm) and its list index across the asynchronous permission dialogs; -1 means nothing is
    * pending. pendingType also doubles as the permission request code.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   private PlayerType streamType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * themeColor tints the active controls and accentColor the inactive indicators;
    * applyToolbarTheme replaces both before the controls are first tinted.
    */
   private int themeColor = -536870913;
   private int accentColor = -536870913;
   /**
    * serviceBound becomes true on connection, while serviceBindRequested becomes true as soon as
    * bindService is called. Checking both in onStart and playTrack avoids a second bind during the
    * wait for the first connection.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean blinkVisible = false;
   /**
    * Created on the thread that builds the activity, so runnables posted from task callbacks run
    * there and can show or remove dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;
   /**
    * Connection to the playback service. It wires up the seek bar and reconciles playlists on
    * connect, and only clears the bound flag on disconnect.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service object; get() returns it, and the cast
         // assumes the bound service is an AudioService.
         Audio249415.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Audio249415.this.serviceBound = true;
         Audio249415.this.updateSeekBar();
         Audio249415.isSeekBarDebugEnabled();
         // A service found paused on connect starts the time label blinking right away, as a
         // Paused broadcast would.
         if(Audio249415.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio249415.this.startBlinking();
         }

         // If the service already holds a non-empty playlist, it is adopted when it is the same
         // playlist. Otherwise the service receives this activity's playlist, so both sides end up
         // with one shared instance.
         if(Audio249415.this.playlist != null && Audio249415.this.audioService != null) {
            Playlist servicePlaylist = Audio249415.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio249415.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio249415.this.playlist = servicePlaylist;
                  Audio249415.this.audioService.startIndex = 0;
                  // isCacheEnabled always returns false, so any restart the service has pending
                  // is dropped.
                  Audio249415.this.audioService.setAutoStart(Audio249415.isCacheEnabled());
                  Audio249415.isCacheEnabled();
                  // The adapter is pointed at the adopted instance so list rows reflect the
                  // service's current index and state.
                  AudioListAdapter adapter = (AudioListAdapter)Audio249415.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio249415.this.audioService.setPlaylist(Audio249415.this.playlist);
               Audio249415.this.audioService.startIndex = 0;
               Audio249415.this.audioService.setAutoStart(Audio249415.isCacheEnabled());
            }

            Audio249415.isCacheEnabled();
            // Plays the first track only now that both the playlist and the service exist, then
            // clears the flag so reconnects do not restart playback.
            if(Audio249415.this.autoPlayPending) {
               Audio249415.this.playTrack(0);
               Audio249415.this.autoPlayPending = false;
            }
         }

         // Indicators are drawn from the saved preferences, not from the playlist, because the
         // service connection can arrive before any playlist is loaded.
         Audio249415.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
         // calls still reach the old object.
         Audio249415.this.serviceBound = false;
      }
   };
   /**
    * Connection to the cache service. On connect it loads this screen's cache file; on disconnect
    * it drops the cached request info.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio249415.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Audio249415.this.cacheBound = true;
         Audio249415.this.cacheService.loadCache("Audio249415_cache.dat");
         Audio249415.isCacheEnabled();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio249415.this.cacheBound = false;
         Audio249415.this.cacheInfo = null;
         Audio249415.isCacheEnabled();
      }
   };
   // Toggles the current time label to make it blink while playback is paused.
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // The label may not have been looked up yet, so each tick checks for null instead of
         // creating it.
         if(Audio249415.this.currentTimeView != null) {
            if(Audio249415.this.blinkVisible) {
               Audio249415.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio249415.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The flag flips after each tick, so from a false start the label goes invisible, then
            // visible, and so on, producing the blink.
            Audio249415.this.blinkVisible = !Audio249415.this.blinkVisible;
         }
      }
   });
   /**
    * Refreshes the seek bar and time label from the service once a second. It reposts itself only
    * while the service reports playing, so a pause or stop ends the loop; updateSeekBar starts it
    * again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio249415.this.audioService != null) {
            if(Audio249415.this.seekBar != null) {
               int position = Audio249415.this.audioService.getPosition();
               // A position of -1 means the service has none, so the label shows 0:00 instead of a
               // formatted negative time.
               if(position != -1) {
                  Audio249415.this.seekBar.setProgress(position);
                  Audio249415.this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  Audio249415.this.seekBar.setProgress(position);
                  Audio249415.this.setCurrentTimeText("0:00");
               }

               if(Audio249415.this.audioService.isPlaying()) {
                  // Posted on the seek bar view, so the repost goes through that view's message
                  // queue one second later.
                  Audio249415.this.seekBar.postDelayed(Audio249415.this.progressUpdater, 1000L);
               }
            } else {
               Audio249415.isSeekBarDebugEnabled();
            }
         }
      }
   };

   /**
    * These helpers return fixed values. Because isCacheEnabled returns false, every setAutoStart
    * call in this class passes false.
    */
   private static boolean isSeekBarUpdateEnabled() {
      return true;
   }

   private static boolean isSeekBarDebugEnabled() {
      return false;
   }

   private static boolean isNowPlayingUpdateEnabled() {
      return true;
   }

   private static boolean isCacheEnabled() {
      return false;
   }

   /**
    * Builds share text for a track. Title "Song" with artist "A" and year "1999" gives "Song (A,
    * 1999)"; a remote item then gets a space and its uri appended. Without a title the label is
    * the uri, or empty; a null item gives empty. The result is wrapped in the listening_to string.
    */
   private String formatTrackLabel(AudioItem item) {
      String label;
      if(item != null) {
         label = item.title;
         if(label != null && label.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of artist, album or year is
            // non-empty; commas go between the parts that are present, in that order.
            if(hasArtist || hasAlbum || hasYear) {
               String text = label + " (";
               if(hasArtist) {
                  text = text + artist;
                  if(hasAlbum) {
                     text = text + ", " + album;
                  }

                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasAlbum) {
                  text = text + album;
                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasYear) {
                  text = text + year;
               }

               label = text + ")";
            }

            // A remote item's address is appended after the title part so the shared text lets the
            // recipient reach the same source.
            if(item.isRemote()) {
               if(label.length() > 0) {
                  label = label + " ";
               }

               label = label + item.uri;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               label = item.uri;
            } else {
               label = "";
            }
         }
      } else {
         label = "";
      }

      return this.getString(R.string.listening_to, label);
   }

   /**
    * Runs a ringtone action once storage write access is granted. Types 1, 2 and 3 map to ringtone
    * codes 1, 2 and 4. The request is stored in pendingType and pendingIndex first, because when a
    * permission must be asked the result arrives later in onRequestPermissionsResult.
    */
   private void ensureStoragePermission(int type, int index) {
      this.pendingType = type;
      this.pendingIndex = index;
      // A result other than 0 (PERMISSION_GRANTED) means write access is missing, so the user is
      // either shown a rationale first or asked directly.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // -2 is the negative button and -1 the positive one. Any answer but OK discards
                  // the pending request, and OK asks the system with pendingType as the request
                  // code.
                  switch(which) {
                  case -2:
                     Audio249415.this.pendingType = -1;
                     Audio249415.this.pendingIndex = -1;
                     break;
                  case -1:
                     // The request code equals the stored type (1 to 3), which is how
                     // onRequestPermissionsResult maps the answer back to a ringtone code.
                     ActivityCompat.requestPermissions(Audio249415.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio249415.this.pendingType);
                     break;
                  default:
                     Audio249415.this.pendingType = -1;
                     Audio249415.this.pendingIndex = -1;
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio249415.this.pendingType = -1;
                  Audio249415.this.pendingIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // Type 3 (alarm) maps to ringtone code 4, matching getTypeLabel; any other type does
         // nothing and just clears the pending request.
         switch(type) {
         case 1:
            this.setRingtoneFromItem(index, 1);
            break;
         case 2:
            this.setRingtoneFromItem(index, 2);
            break;
         case 3:
            this.setRingtoneFromItem(index, 4);
            break;
         default:
            break;
         }

         this.pendingType = -1;
         this.pendingIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is one day on
    * a normal start and 0 when a track info dialog must be restored. The outcome comes back as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.Obdator.Obdator.Audio249415.PlaylistManager.action.LOAD", (Uri)null, this, Audio249415_PlaylistManager.class);
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249415_playlist.json");
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * For live streams, the song now playing is placed under the station title after a blank line.
    * Artist, album and year are cleared here; only the tags of an asset or a file fill them. The
    * description comes from the item.
    */
   private void fillStreamTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
      // Null and ShoutcastMetadata.empty() both mean no metadata: only the item title is shown and the
      // stream section stays empty.
      if(metadata != null && metadata != ShoutcastMetadata.empty()) {
         // The platform line separator is used for the blank line between the station title and
         // the song, so "Radio" and song "X" give "Radio", an empty line, then "X".
         String separator = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0) {
            this.infoTitle = item.title + separator + separator + metadata.getSongTitle();
         } else {
            this.infoTitle = item.title;
         }

         // Builds a five-line block: online or offline depending on whether status is non-zero,
         // then current and unique listeners, peak listeners, maximum listeners and bitrate.
         this.infoShoutcast = new StringBuilder()
               .append(metadata.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
               .append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
               .append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
               .append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
               .append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
               .toString();
      } else {
         this.infoTitle = item.title;
         this.infoShoutcast = "";
      }

      this.infoArtist = "";
      this.infoAlbum = "";
      this.infoYear = "";
      this.infoDescription = item.description;
   }

   /**
    * Clears the task and the pending item at once, so a cancel or a state save made meanwhile sees
    * no fetch in progress. The dialog work is then posted to the handler, whatever thread the
    * caller runs on.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed before dialog 2 is shown; showDialog then runs
               // onPrepareDialog, which copies the info fields filled just before into the views.
               Audio249415.this.removeDialog(3);
               Audio249415.this.fillStreamTrackInfo(item, metadata);
               Audio249415.this.trackInfoScrollY = 0;
               Audio249415.this.showingTrackInfo = true;
               Audio249415.this.showDialog(2);
               Audio249415.this.hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sequential mode tints the shuffle button with the inactive accent and shuffle mode with the
    * theme color; any other value is drawn as sequential.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Sets the mode on both the local and the service playlist. The service playlist is reshuffled
    * only when its order differs from the local one, or no local playlist exists. When both are
    * one shared instance, it is not shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      // Modes are stored in a preferences file with a fixed name, read back by loadShuffleMode and
      // loadRepeatMode. The list position uses getPreferences, which is private to this activity.
      SharedPreferences preferences = this.getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so a load that follows in the same call already sees
            // the new mode.
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Off uses the plain repeat icon with the inactive accent, one-track uses the repeat-one icon,
    * and all-tracks uses the plain icon; both active modes get the theme color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * The service receives the mode through its setter, while the local playlist field is set
    * directly; the choice is then persisted under REPEAT_MODE and the indicator redrawn.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument; back or
    * outside taps go to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button is shown only while playing and while the service plays this screen's
    * playlist; exactly one of the two buttons is visible. Buttons are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingThisPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A uri counts as cached only when the cache service is bound and a file exists at the path it
    * maps the uri to; an empty or null uri is never cached.
    */
   private boolean isCached(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * A null uri gives false, so a live stream without a uri opens the dialog with empty metadata
    * instead of fetching.
    */
   private boolean hasNewHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * On OK, opens the system screen for this package's write-settings access with request code 50.
    * onActivityResult then checks the access again and resumes the stored request through
    * ensureStoragePermission.
    */
   private void requestWriteSettingsPermission(int type, int index) {
      this.pendingType = type;
      this.pendingIndex = index;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio249415.this.pendingType = -1;
               Audio249415.this.pendingIndex = -1;
               break;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.Obdator.Obdator"));
               Audio249415.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio249415.this.pendingType = -1;
               Audio249415.this.pendingIndex = -1;
               break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio249415.this.pendingType = -1;
            Audio249415.this.pendingIndex = -1;
         }
      });
   }

   // Hands the freshly loaded playlist to the audio service, keeping the currently playing track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // If the service plays some other playlist, distinct from both the old local one and the new
      // one, the method returns early and the service keeps it. Otherwise the service's current
      // track is located in the new list, by position first, then by item, then by uri.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.checkConsistency();
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // Example: the service is at index 3 on item X. If the new list also holds X at 3,
               // index 3 is kept; if X moved to 5, indexOf returns 5; if X is gone, the index
               // stays -1 and is not applied.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if(current != null) {
                     index = newPlaylist.indexOf(current);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes the service's playback state, so list rows show the right
            // playing or paused marker.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * One Toast is reused, so a quick series of messages replaces the text on screen instead of
    * queuing several toasts.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * A color of -1 means none was supplied, so the theme color comes from the toolbar theme
    * attribute. The accent is an inactive variant derived from the toolbar and theme colors, or
    * the theme color itself when no toolbar theme exists. Buttons and time labels get the theme
    * color, and the shuffle and repeat indicators the accent.
    */
   private void applyToolbarTheme(int color) {
      if(color == -1) {
         int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(theme != 0) {
            this.themeColor = ThemeUtils.getToolbarColor(this, theme);
         }
      } else {
         this.themeColor = color;
      }

      this.accentColor = this.themeColor;
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(theme != 0) {
         this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, theme), this.themeColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.themeColor);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.themeColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.themeColor);
      }
   }

   /**
    * Checks in order: external storage must be mounted, a playlist must exist, the index must hold
    * an item, live streams are refused, and ringtone code 1 needs telephony. Only then is
    * SetRingtoneService started with the item, the playlist folder and the code; each failure
    * shows its own toast.
    */
   private void setRingtoneFromItem(int index, int type) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  // getTypeLabel accepts only 1, 2 and 4, which are the only codes passed in here.
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.Obdator.Obdator.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.Obdator.Obdator.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Selects the index locally, then starts only if the adapter has an item there and the service
    * exists. The whole playlist is handed over with a play command for that index.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoStart(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing the cached title view makes updateSeekBar fetch the service's now-playing text
         // again, since it sets the title only when this view is null.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceBindRequested = true;
            // Flag value 1 is BIND_AUTO_CREATE. Binding happens here only if onStart's bind has
            // not connected, and serviceBindRequested prevents a second bind from onStart.
            this.bindService(intent, this.playerConnection, 1);
         } else {
            this.updateSeekBar();
         }
      }
   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Gives "audio_event".
    */
   private static String getEventKey() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the ringtone codes used by setRingtoneFromItem (1, 2, 4) to readable labels; any other
    * value throws IllegalArgumentException.
    */
   private String getTypeLabel(int type) {
      String label;
      switch(type) {
      case 1:
         label = this.getString(R.string.ringtone);
         break;
      case 2:
         label = this.getString(R.string.notification_sound);
         break;
      case 4:
         label = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return label;
   }

   /**
    * The text is also kept in statusText, which is saved with the instance state and compared
    * against the no_track string when playback stops.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Stores a playlist built only from id, modes and activity name as the manager's current
    * playlist before starting it, so the service finds it when it runs. The intent passes the
    * resource array ids to fill it from and asks for a save afterwards. Refresh progress shows
    * until PLAYLIST_EXPANDED or an error arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.Obdator.Obdator.Audio249415.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio249415_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio249415/playlist_729219_591227_249415";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.loadShuffleMode();
      builder.repeatMode = this.loadRepeatMode();
      builder.activityClassName = this.getClass().getName();
      Audio249415_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", R.array.Audio249415_track_files);
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio249415_track_titles);
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio249415_track_descriptions);
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio249415_track_types);
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249415_playlist.json");
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Creates the adapter the first time and afterwards only swaps its playlist, so the list is not
    * rebuilt. The scroll position saved by savePlaylistState under listIndex is then restored.
    */
   private void refreshPlaylistView() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio249415));
         } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.autoPlayPending && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Reads as stopped, or paused on a different playlist: a paused track of this same
            // playlist is left to resume instead of being replaced by track 0.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }

            this.autoPlayPending = false;
         }
      }
   }

   /**
    * The saved name defaults to OFF; valueOf throws on a name that is not a RepeatMode. The
    * playlist, service and OFF fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.Obdator.Obdator.AudioActivity", 0);
      if(preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Saves the first fully visible row, using 0 when none is fully visible (-1, as with an empty
    * list), along with the playlist's player state and current index.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True only when both sides exist and the service holds the same playlist as this screen; it
    * gates seeking, the play/pause buttons and every AudioServiceReceiver update.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 there is no runtime grant for system settings, so writing is assumed allowed.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * The label is made visible after stopping the timer, so it does not stay hidden if the blink
    * stopped on an invisible tick.
    */
   private void stopBlinking() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A phone type of 0 (PHONE_TYPE_NONE) means no telephony; a missing manager counts as having
    * telephony, so the ringtone option stays available.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Expands the refresh action view now if the menu exists; otherwise the request is remembered
    * and onCreateOptionsMenu shows it.
    */
   private void showRefreshAction() {
      if(this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction() {
      if(this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Leaves the bar at 0 and the label at 0:00, the display used after a stop.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * The seek bar is looked up fresh each call because onStop drops it. It is enabled only while
    * the service plays this playlist; then max, position, total time and the once-a-second updater
    * are set up. Otherwise it is disabled.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is filled from the service only when no title view is cached, which is
               // why playTrack clears it.
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTimeText(TimeFormatter.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek the service, and only while it still plays this playlist;
                  // the time label follows the thumb either way.
                  if(fromUser && Audio249415.this.audioService != null) {
                     if(Audio249415.this.isPlayingThisPlaylist()) {
                        Audio249415.this.audioService.seekTo(progress);
                     }

                     Audio249415.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }
   }

   /**
    * The playlist is published to the manager before the SAVE command starts, so the service finds
    * it when it runs.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.Obdator.Obdator.Audio249415.PlaylistManager.action.SAVE", (Uri)null, this, Audio249415_PlaylistManager.class);
      intent.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", "Audio249415_playlist.json");
      Audio249415_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlinking() {
      if(this.blinker != null) {
         this.blinker.start();
      }
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.loadShuffleMode());
      this.updateRepeatIndicator(this.loadRepeatMode());
   }

   /**
    * Negative indexes, such as a click on a row no longer bound, are ignored.
    */
   @Override
   public final void onItemClick(int index) {
      if(index >= 0) {
         this.playTrack(index);
         getEventKey();
         this.getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio249415_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentNavigation.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 comes from requestWriteSettingsPermission. The result code is ignored and
      // the access checked again, because the settings screen does not report the grant; a pending
      // request resumes, otherwise it is discarded.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingType != -1 && this.pendingIndex != -1) {
               this.ensureStoragePermission(this.pendingType, this.pendingIndex);
            }
         } else {
            this.pendingType = -1;
            this.pendingIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         // Play sends the playlist's current index, or 0 without a playlist. Like the other
         // transport buttons it does nothing until the service is bound.
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               intent.putExtra("com.Obdator.Obdator.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventKey();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // When the service is not playing this playlist, previous and next only move the local
            // selection and redraw the list, without starting playback.
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.TrackAdvance.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode rather than the playlist's, so it stays correct
            // before any playlist is loaded.
            if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.loadRepeatMode();
            // Repeat cycles off, then one track, then all tracks, then off, with a toast naming
            // the new mode.
            switch(mode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // An item id of -1 carries no list index and goes to the superclass. Known groups return
      // true; unknown groups go to the superclass as well.
      int itemId = menuItem.getItemId();
      boolean handled;
      if(itemId != -1) {
         switch(menuItem.getGroupId()) {
         case 1:
            if(this.ringtoneEnabled) {
               // Ringtone actions first need write-settings access, then storage access, then
               // start the ringtone service; each missing step asks the user and resumes from its
               // callback.
               if(this.canWriteSettings()) {
                  this.ensureStoragePermission(1, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(1, itemId);
            }
            break;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.ensureStoragePermission(2, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(2, itemId);
            }
            break;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.ensureStoragePermission(3, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(3, itemId);
            }
            break;
         case 4:
            if(this.shareEnabled) {
               Intent intent;
               if(this.playlist != null) {
                  AudioItem item = this.playlist.getItem(itemId);
                  if(item != null) {
                     String label = this.formatTrackLabel(item);
                     // The app-name text is used only when the track label is empty.
                     String text = label.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId)) : label;
                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  intent = null;
               }

               if(intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  item.type.isLiveStream();
                  // Only stores the item and opens progress dialog 3; onPrepareDialog starts the
                  // fetch, so it is repeated if the activity is recreated while the dialog is
                  // open.
                  this.pendingTrackInfoItem = item;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               // Downloads apply only to downloadable, non-live items. With the cache service
               // bound it is called directly; otherwise a DOWNLOAD intent starts it, with autoplay
               // true here and false in group 12.
               if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.startDownload(item.uri, false, true);
                  } else {
                     Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                     intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  getEventKey();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.startDownload(item.uri, false, false);
                     break;
                  }

                  Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                  intent.putExtra("com.Obdator.Obdator.extra.AUTOPLAY", false);
                  this.startService(intent);
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  this.cacheService.cancelDownload(item.uri);
               }
            }
            break;
         case 14:
            this.playTrack(itemId);
            getEventKey();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrack(itemId);
            getEventKey();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; for any other row they are no-ops.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed;
               // Restart seeks to 0 for the current track and resets its stored progress; for
               // other rows it resets only the cache's stored progress. The list is redrawn only
               // when something changed.
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoStart(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  if(this.cacheService != null) {
                     // Deleting goes through the bound cache service when available, otherwise
                     // through a DELETE intent that starts it.
                     this.cacheService.deleteItem(item.uri);
                     break;
                  }

                  Intent intent = new Intent("com.Obdator.Obdator.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.Obdator.Obdator.extra.FROM_URI", item.uri);
                  this.startService(intent);
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio249415_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         // The control bar is inflated from its stub; an id of -1 (NO_ID) keeps the id from the
         // inflated layout, which the later lookups by R.id.play and others rely on.
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // Fixed size lets the list skip re-measuring itself when its adapter contents change.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.stationId == -1) {
         this.stationId = AppInfo.getAppNameId(this);
      }

      boolean trackInfoRequested;
      // Restores what onSaveInstanceState stored. A pending fetch or an open info dialog marks
      // track info as requested, which makes the playlist load below pass 0 instead of one day as
      // the maximum age.
      if(savedInstanceState != null) {
         boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         trackInfoRequested = this.pendingTrackInfoItem != null ? true : showing;
         this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.infoYear = savedInstanceState.getString("TrackInfoYear");
         this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoRequested = false;
      }

      this.autoPlayPending = false;
      // When the manager is idle, an expandable playlist is loaded through it (the result arrives
      // by broadcast), and any other playlist is built from the resource arrays right away. When
      // it is already busy, its broadcasts will deliver the result, and only the refresh progress
      // is restored.
      if(!Audio249415_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249415_track_types, R.array.Audio249415_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio249415/playlist_729219_591227_249415";
            Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Audio249415_track_files, R.array.Audio249415_track_titles, R.array.Audio249415_track_descriptions, R.array.Audio249415_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = this.loadShuffleMode();
            tracks.repeatMode = this.loadRepeatMode();
            tracks.activityClassName = this.getClass().getName();
            this.playlist = tracks.build();
            this.refreshPlaylistView();
         }
      } else {
         if(savedInstanceState == null) {
            // Only a fresh start recomputes expandability; after recreation the saved value is
            // kept.
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio249415_track_types, R.array.Audio249415_track_files);
         }

         if(Audio249415_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Volume keys on this screen adjust the music stream rather than the ringer.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // Passing -1 tints the controls from the theme until onToolbarSwatchReady supplies real
      // colors.
      this.applyToolbarTheme(-1);
   }

   /**
    * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and for saving its
    * scroll; dismissing it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
    * whose cancel stops the running fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
               Audio249415.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
               Audio249415.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
               if(Audio249415.this.trackInfoTask != null) {
                  Audio249415.this.trackInfoTask.cancel(true);
                  Audio249415.this.trackInfoTask = null;
                  Audio249415.this.pendingTrackInfoItem = null;
                  Audio249415.this.removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            // The value 2 is SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar instead of in the
            // overflow.
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when a refresh can happen, and a progress request made
      // before the menu existed is replayed now.
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   protected void onDestroy() {
      // The fetch task is cancelled, the blinker stopped and the service reference dropped;
      // unbinding and receiver removal already happened in onStop.
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      if (this.blinker != null) {
         this.blinker.stop();
      }
      this.audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.share:
         String text = "";
         // Share text prefers the service's now-playing text, unless it is the no_track string,
         // plus the uri of a remote item. Without a track it falls back to the playlist's current
         // item, and finally to the app name.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if(current != null && current.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + current.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.formatTrackLabel(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId)) : text;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         handled = true;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      case R.id.refresh:
         this.savePlaylistState();
         this.expandPlaylist();
         getEventKey();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // Shuffle items report false and fall through to the superclass; repeat items report true
      // only when a playlist exists.
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving on pause keeps the list position and player state even if the process is killed
      // later.
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   /**
    * Dialog 2 copies the info fields into its views, each row hidden when empty. Dialog 3 starts
    * the fetch for the pending item according to its type; a live stream whose uri matches
    * lastBadHtml skips the fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.infoTitle != null && this.infoTitle.length() > 0) {
                  titleText.setText(this.infoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.infoArtist != null && this.infoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.infoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.infoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.infoYear != null && this.infoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.infoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.infoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.infoDescription != null && this.infoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.infoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Scrolling is posted so it runs after the new text is laid out; before
                     // layout the view has no height to scroll.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio249415.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingTrackInfoItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(this.hasNewHtml(item.uri)) {
                  this.pendingTrackInfoItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfoReady(ShoutcastMetadata metadata) {
                        Audio249415.this.showTrackInfo(item, metadata);
                     }
                  };
                  // The page fetch for a live stream reports through showTrackInfo, which removes
                  // the progress dialog and opens the info dialog.
                  HtmlFetchTask task = new HtmlFetchTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, ShoutcastMetadata.empty());
               }
            } else {
               this.pendingTrackInfoItem = item;
               // The tags of an asset or a file fill the artist, album and year rows.
               TrackInfoListener listener = new TrackInfoListener() {
                  @Override
                  public void onTrackInfo(TrackInfo trackInfo) {
                     Audio249415.this.trackInfoTask = null;
                     Audio249415.this.pendingTrackInfoItem = null;
                     Audio249415.this.removeDialog(3);
                     // The title and description are set and the stream rows cleared first; the
                     // tags then overwrite artist, album and year when a result exists.
                     Audio249415.this.fillStreamTrackInfo(item, null);
                     if(trackInfo != null) {
                        Audio249415.this.infoArtist = trackInfo.artist;
                        Audio249415.this.infoAlbum = trackInfo.album;
                        Audio249415.this.infoYear = trackInfo.year;
                     }

                     Audio249415.this.trackInfoScrollY = 0;
                     Audio249415.this.showingTrackInfo = true;
                     Audio249415.this.showDialog(2);
                  }
               };
               // Assets are opened from folder/uri, or from uri alone when the folder is null
               // or empty.
               if(item.isAsset()) {
                  AssetMetadataTask task = new AssetMetadataTask(listener);
                  this.trackInfoTask = task;

                  try {
                     String uri = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     // openFd throws IOException when the asset cannot be opened this way; the
                     // catch then posts the info dialog without tags instead of leaving the
                     // progress dialog open.
                     task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public void run() {
                              Audio249415.this.showTrackInfo(item, ShoutcastMetadata.empty());
                           }
                        });
                     }
                  }
               } else {
                  // Any item that is neither a live stream nor an asset is read as a file by its
                  // uri.
                  FileMetadataTask task = new FileMetadataTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public void run() {
                  Audio249415.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the shuffle and repeat entries that match the saved modes each time the menu opens; an
    * unknown repeat mode checks off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.loadRepeatMode();
            int checkedId;
            switch(mode) {
            case OFF:
               checkedId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               checkedId = R.id.repeat_mode_off;
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the pending type set in ensureStoragePermission. Grant result 0
    * (PERMISSION_GRANTED) runs the action for the stored index; a denial or an empty result does
    * nothing. The pending request is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtoneFromItem(this.pendingIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtoneFromItem(this.pendingIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtoneFromItem(this.pendingIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingType = -1;
      this.pendingIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only a manager-driven playlist is refreshed on return: an expanded one is expanded again
      // and a saved one reloaded with a one-day maximum age.
      if(this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio249415_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining this instance; onPause clears the mark.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Keys here must match the ones read in onCreate, including the spelling of "LastBad7Html".
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live dialog view, since trackInfoScrollY is otherwise
      // written only on restore or reset.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.infoTitle);
      outState.putString("TrackInfoAlbum", this.infoAlbum);
      outState.putString("TrackInfoArtist", this.infoArtist);
      outState.putString("TrackInfoYear", this.infoYear);
      outState.putString("TrackInfoShoutcast", this.infoShoutcast);
      outState.putString("TrackInfoDescription", this.infoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.streamType = PodcastPreferences.getPlayerType(this);
      // Binding starts the service if needed with the START action; the bound flags keep it from
      // binding twice.
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         Intent intent = new Intent("com.Obdator.Obdator.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, 1);
      }

      // Each receiver is registered only when none is held. onStop unregisters it and clears the
      // field, so every start registers exactly one of each.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.Obdator.Obdator.broadcast.STATE_CHANGED");
         filter.addAction("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.Obdator.Obdator.broadcast.POSITION_CHANGED");
         filter.addAction("com.Obdator.Obdator.broadcast.TRACK_CHANGED");
         filter.addAction("com.Obdator.Obdator.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.Obdator.Obdator.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // Refreshes the seek bar for the case where the service was already bound; otherwise
      // onServiceConnected does it.
      this.updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Saves the playlist unless the manager is already saving or expanding, which would write it
      // anyway.
      if(this.playlistExpandable && !Audio249415_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding resets both flags so the next onStart binds again.
      if(this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped so that the next start looks them up again.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      // A background of -1 means no color was found, so the control bar keeps its own background;
      // the foreground goes to applyToolbarTheme, where -1 also falls back to the theme.
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTheme(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Receives the RINGTONE_SET and ERROR broadcasts of the ringtone service registered in onStart.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.Obdator.Obdator.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.Obdator.Obdator.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // pushToService is decided before the new playlist replaces the old one: it is false when
         // no service exists, or when the service holds a playlist other than the old local one,
         // so another playlist's playback is left alone.
         boolean pushToService = true;
         String action = intent.getAction();
         // A loaded playlist gets the saved modes, is reconciled with the service, shown, and
         // written back with those modes. Seek bar and blink state are refreshed because this
         // playlist may be the one the service has paused.
         if("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(Audio249415.this.audioService == null || Audio249415.this.audioService.getPlaylist() != null && !Audio249415.this.audioService.getPlaylist().isSamePlaylist(Audio249415.this.playlist)) {
               pushToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio249415.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio249415.this.loadShuffleMode();
            Playlist loaded = Audio249415_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Audio249415.this.playlist = loaded;
               Audio249415.this.playlist.repeatMode = repeatMode;
               Audio249415.this.playlist.shuffleMode = shuffleMode;
               Audio249415.this.syncServicePlaylist(Audio249415.this.playlist);
               Audio249415.this.refreshPlaylistView();
               Audio249415.this.updateModeIndicators();
               Audio249415.this.savePlaylist();
               if(pushToService) {
                  // Reached only with a service, since pushToService is false whenever
                  // audioService is null.
                  Audio249415.this.audioService.setPlaylist(Audio249415.this.playlist);
                  Audio249415.this.audioService.startIndex = 0;
               }

               Audio249415.isSeekBarUpdateEnabled();
               Audio249415.this.updateSeekBar();
               Audio249415.isSeekBarDebugEnabled();
               if(Audio249415.this.audioService != null && Audio249415.this.isPlayingThisPlaylist() && Audio249415.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio249415.this.startBlinking();
               }

               Audio249415.isCacheEnabled();
            }
         } else if("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing saved, or too old, so the playlist is built from resources instead.
            Audio249415.this.expandPlaylist();
         } else if("com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio249415.this.audioService == null || Audio249415.this.audioService.getPlaylist() != null && !Audio249415.this.audioService.getPlaylist().isSamePlaylist(Audio249415.this.playlist)) {
               pushToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio249415.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio249415.this.loadShuffleMode();
            Playlist expanded = Audio249415_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Audio249415.this.playlist = expanded;
               Audio249415.this.playlist.repeatMode = repeatMode;
               Audio249415.this.playlist.shuffleMode = shuffleMode;
               Audio249415.this.syncServicePlaylist(Audio249415.this.playlist);
               Audio249415.this.refreshPlaylistView();
               Audio249415.this.updateModeIndicators();
               if(pushToService) {
                  Audio249415.this.audioService.setPlaylist(Audio249415.this.playlist);
                  Audio249415.this.audioService.startIndex = 0;
               }

               Audio249415.isCacheEnabled();
            }

            Audio249415.this.hideRefreshAction();
         } else if(!"com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.Obdator.Obdator.Audio249415.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS");
            if(status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch(playlistStatus) {
               case ERROR_EXPANDING:
                  Audio249415.this.hideRefreshAction();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         Audio249415.isCacheEnabled();
      }
   }

   /**
    * Every broadcast is ignored unless the service plays this screen's playlist, so another
    * playlist's events never change these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio249415.this.isPlayingThisPlaylist()) {
            if("com.Obdator.Obdator.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.Obdator.Obdator.extra.STATE");
               intent.getIntExtra("com.Obdator.Obdator.extra.PLAYER_TYPE", 0);
               // The STATE extra must hold a PlaybackState name; valueOf throws on null or an
               // unknown name.
               switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing resets the bar and shows pause early; Stopped resets everything and
               // blanks the title unless it shows no_track; Playing restarts the progress loop;
               // Paused starts the blink.
               case Preparing:
                  if(Audio249415.this.audioService != null) {
                     Audio249415.this.setTrackTitle(Audio249415.this.audioService.getNowPlayingText());
                  }

                  Audio249415.this.updatePlayPauseButtons(true);
                  Audio249415.this.stopBlinking();
                  if(Audio249415.this.seekBar != null) {
                     Audio249415.this.seekBar.setProgress(0);
                  }

                  Audio249415.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  Audio249415.this.resetSeekBar();
                  Audio249415.this.updatePlayPauseButtons(false);
                  Audio249415.this.stopBlinking();
                  if(Audio249415.this.statusText != null && !Audio249415.this.statusText.equals(Audio249415.this.getString(R.string.no_track))) {
                     Audio249415.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio249415.isSeekBarUpdateEnabled();
                  Audio249415.this.updateSeekBar();
                  Audio249415.this.updatePlayPauseButtons(true);
                  Audio249415.this.stopBlinking();
                  break;
               case Paused:
                  Audio249415.this.updatePlayPauseButtons(false);
                  Audio249415.this.startBlinking();
                  break;
               default:
                  break;
               }

               // The list is redrawn after each state change so row markers follow the player.
               RecyclerView.Adapter adapter = Audio249415.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.Obdator.Obdator.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio249415.this.seekBar != null) {
                  int position = intent.getIntExtra("com.Obdator.Obdator.extra.SEEK_POSITION", 0);
                  Audio249415.this.seekBar.setProgress(position);
                  Audio249415.this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  Audio249415.isSeekBarDebugEnabled();
               }
            } else if("com.Obdator.Obdator.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               Audio249415.isNowPlayingUpdateEnabled();
               String text = intent.getStringExtra("com.Obdator.Obdator.extra.NOW_PLAYING_TEXT");
               if(text != null && text.length() != 0) {
                  // While the service is stopped, a non-empty title is blanked unless the current
                  // title is the no_track string; an empty or missing text shows no_track.
                  if(Audio249415.this.audioService != null && Audio249415.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio249415.this.statusText != null && !Audio249415.this.statusText.equals(Audio249415.this.getString(R.string.no_track))) {
                     text = "";
                  }
               } else {
                  text = Audio249415.this.getString(R.string.no_track);
               }

               Audio249415.this.setTrackTitle(text);
            } else if(!"com.Obdator.Obdator.broadcast.TRACK_CHANGED".equals(action) && "com.Obdator.Obdator.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.Obdator.Obdator.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio249415.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   // Reconciles the cache entries with the playlist and the player's current state.
   final class CacheSyncTask extends AsyncTask {
      /**
       * The activity whose playlist and services are read; it must be set before the task runs,
       * since doInBackground reads it on a worker thread.
       */
      Audio249415 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if(activity.playlist != null && activity.cacheService != null) {
            boolean cachingEnabled = CachePrefs.isCachingEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            if(activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // For another playlist, an empty item is used as the current one, and isCurrent is
               // also gated on isCurrentPlaylist below, so no item is marked current.
               AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               // The loop checks isCancelled before each item, so cancelling from onStop stops it
               // between items.
               for(int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.matches(currentItem);
                     if(activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A saved flag is cleared when caching is off or the file is gone.
                        if(cacheItem.saved && !(cachingEnabled && activity.isCached(uri))) {
                           activity.cacheService.setItemSaved(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, queued entries start downloading; otherwise an
                        // entry marked playing or streaming that is not the service's current item
                        // is reset to stopped.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.startDownload(item.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item gets streaming or playing from the service's state, or
                     // paused; a stopped service leaves its status as it is.
                     if(isCurrentPlaylist && isCurrent) {
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service, only the saved flags are checked.
               int count = activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).saved && !(cachingEnabled && activity.isCached(uri))) {
                        activity.cacheService.setItemSaved(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            if(activity.playlist != null) {
               AudioCacheService service = activity.cacheService;
            }

            changed = false;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // Redraws the list only when an entry changed and the task was not cancelled.
         if(!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
