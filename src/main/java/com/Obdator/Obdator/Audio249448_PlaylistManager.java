package com.Obdator.Obdator;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** <p>A playlist manager loads a playlist from a file, expands the playlist
 * with the files, titles, descriptions and track types taken from string
 * array resources, and saves a playlist to a file.</p>
 */
public class Audio249448_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance for as long as the process lives. EXPAND and
	 * SAVE act on whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written by onStartCommand and onDestroy while onHandleIntent is
	 * running on the worker thread, so a cancel becomes visible there.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * This flag is set only by CANCEL and is never cleared. Every later LOAD or EXPAND handled by
	 * the same instance therefore reports cancellation.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** <p>Load the playlist from the specified file. So long as no error
	 * occurs, the playlist's status will be obtainable from the playlist
	 * manager status stored in shared preferences.</p> <p>The
	 * maxAgeInMillisecs argument specifies the maximum age of the file. If the
	 * file is older than that, null will be returned. The system clock is used
	 * to determine the age of the file.</p> <p>If the maxAgeInMillisecs
	 * argument is less than or equal to zero, the file will not be treated as
	 * stale, no matter how old it is.</p>
	 * @param filename Name of the file to be loaded.
	 * @param maxAgeInMillisecs Maximum age of the file in milliseconds.
	 * @return The playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist loaded = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
			try
			{
				// The clock is read before opening, so time spent opening is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				// A FileNotFoundException from here becomes NOT_FOUND. It is caught before
				// IOException because it is a subclass of it.
				playlistFile.load(this, filename);
				// This return leaves the status untouched, so it stays LOADING, as set by the
				// caller.
				if (playlistFile.isCancelled()
					|| playlistFile.hasFailed())
					return null;
				// A negative age (a timestamp in the future) also counts as stale. With a one-day
				// limit of 86400000 ms, a file written 25 hours ago has an age of 90000000 ms and
				// is STALE.
				long fileAge = now - playlistFile.timestamp;
				if ((maxAgeInMillisecs > 0) && (fileAge < 0 || fileAge > maxAgeInMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after the read returns. An IOException from reading ends as
				// ERROR_LOADING.
				loaded = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e)
				{ setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException e)
				{ e.printStackTrace();
				  setStatus(PlaylistStatus.ERROR_LOADING);
				}

		return loaded;
	}

	/**
	 * Read the playlist manager's status from the preferences, or UNKNOWN if
	 * that information is not available.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.Obdator.Obdator.Audio249448.PlaylistManager", MODE_PRIVATE);
		if (p != null && p.contains("STATUS"))
			result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Save the specified playlist to a file.
	 * <p>If the playlist or the filename is not specified, or an IOException
	 * occurs during the saving, the PlaylistManager will set its state to
	 * ERROR_SAVING and broadcast an error.</p>
	 * @param playlist The playlist to be saved.
	 * @param filename Name of the file to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null
			|| filename == null
			|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing so that onDestroy does not cancel the file while it is
		// being written.
		setStatus(PlaylistStatus.SAVING);
		// This replaces any loader still held from an earlier LOAD.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the information that a playlist has been saved
			Intent i = new Intent();
			i.setAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the status for this playlist manager and write it to the preferences,
	 * so that it can be read by outside objects.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences p = getSharedPreferences("com.Obdator.Obdator.Audio249448.PlaylistManager", MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// status once this returns.
				e.commit();
			}
		}
	}

	/** Broadcast an error from the playlist manager. In most cases, only one of
	 * filename and playlistId should be set, depending on whether an attempt
	 * was made to load or expand the playlist.
	 * @param filename Name of the file which was attempted to be loaded.
	 * @param playlistId Identifier of the playlist before it was expanded.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError.
		i.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			i.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}

	/**
	 * Return true if the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if the playlist manager is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Return true if the playlist manager is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio249448_PlaylistManager()
	{
		super("Audio249448_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is never interrupted. Only opening or reading is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// Stop reading of playlist file
			if (playlistFile != null)
				if (playlistFile.isPending() || playlistFile.isRunning())
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		// Ensure expander is cancelled
		if (expander != null
			&& (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles an Intent which contains a command for the playlist manager.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled one at a time on the IntentService worker thread.
		if (intent == null) return;
		String action = intent.getAction();
		String filename;

		if ("com.Obdator.Obdator.Audio249448.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
			// Defaults to 24 hours. A value of 0 or less turns off the staleness check.
			long maxAge = intent.getLongExtra("com.Obdator.Obdator.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename))
			{
				Playlist loaded = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read. The expander may be left over
				// from an earlier EXPAND in this instance.
				if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loaded != null)
				{
					if (loaded != null)
					{
						// Broadcast event for listeners of playlist manager
						Intent i = new Intent();
						i.setAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when loading succeeded.
						currentPlaylist = loaded;
						i.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
				else
				{
					// Report the failure to load the playlist
					Intent i = new Intent();
					i.setAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING if opening was cancelled or failed.
					i.putExtra("com.Obdator.Obdator.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				}
			}
			else
			{
				// Reached when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.Obdator.Obdator.Audio249448.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null)
			{
				String unexpandedId = playlist.id;
				Playlist expanded = null;
				// All four resource IDs are needed. 0 is not a valid resource ID, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.Obdator.Obdator.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. The later save then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.Obdator.Obdator.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Create expander with ID and title from this playlist
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] playlistFiles = res.getStringArray(filesResId);
							String[] playlistTitles = res.getStringArray(titlesResId);
							String[] playlistDescriptions = res.getStringArray(descriptionsResId);
							String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
							// Use parameters from this playlist
							expander.creator = playlist.creator;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;
							expander.info = playlist.info;
							expanded = expander.expand(playlistFiles, playlistTitles,
									playlistDescriptions, playlistTrackTypes).build();
						}
					}
				}

				// A cancelled expander takes precedence over any expanded result.
				if (cancelled || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null)
					{
						Intent i = new Intent();
						i.setAction("com.Obdator.Obdator.Audio249448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so listeners calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = expanded;
						i.putExtra("com.Obdator.Obdator.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(i);
					}
					// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.Obdator.Obdator.Audio249448.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra("com.Obdator.Obdator.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds. If it is null, ERROR_SAVING is reported.
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.Obdator.Obdator.Audio249448.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.Obdator.Obdator.Audio249448.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs on the main thread before the intent is queued, so the cancel reaches
				// work already running in onHandleIntent. The CANCEL intent itself is still queued
				// and then ignored.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which cancels the loader and the expander in the
				// same way.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
