/*
 * A Playlist never reorders its items; only currentIndex moves. Under SHUFFLE a separate array
 * maps play positions to item indexes, and advance and previous step through positions by way of
 * indexAt and positionOf. PlaylistExpander builds a Playlist from resource arrays, fetching
 * podcast RSS feeds when asked, and PlaylistFile writes one as JSON to the app's private files and
 * reads it back. Both helpers share LoaderState, a small state machine in which moveTo refuses to
 * leave CANCELLED.
 */
package com.Obdator.Obdator;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with the current track and the shuffle and repeat modes that move
 * through it. Items keep their place; SHUFFLE plays them in a shuffled order instead.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * Why the playlist moves on: MANUAL for the next control, AUTOMATIC when a track has played
	 * to its end.
	 */
	public enum TrackAdvance
	{
		MANUAL,
		AUTOMATIC
	}

	/**
	 * Where a playlist comes from: AUTOMATIC, built from a screen's track arrays.
	 */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	private static final String TAG = "Playlist";
	/**
	 * One generator is shared by every playlist in the process, and shuffle draws every order from
	 * it.
	 */
	private static final Random random = new Random();

	/**
	 * Names the playlist. It is also the assets folder of its asset tracks.
	 */
	public String id;
	public String name;
	public String description;
	public String creator;
	public String info;
	public String artwork;
	/**
	 * The assets folder that asset tracks are opened in: folder + "/" + uri.
	 */
	public String folder;
	public PlaylistSource source;
	/**
	 * The screen that shows this playlist.
	 */
	public String activityClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The playback state last copied from the service.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Stores the list passed in without copying it; build passes a fresh copy, so each built
	 * playlist has its own.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 while there is no current track.
	 */
	private int currentIndex = -1;
	/**
	 * Item indexes in the order SHUFFLE plays them; null until shuffled.
	 */
	private int[] shuffleOrder;

	/**
	 * Within this file, build and fromJson are the callers. folder starts equal to id, so asset
	 * tracks resolve under the playlist's id until folder is changed.
	 */
	Playlist( final String id, final String name, final List<AudioItem> items )
	{
		this.id = id;
		this.name = name;
		this.folder = id;
		this.items = items;
	}

	/**
	 * True when debug logging is on for the tag "Playlist" (setprop log.tag.Playlist DEBUG).
	 * The screens ask before they compare the service's playlist with a new one.
	 */
	public static boolean checkConsistency()
	{
		return Log.isLoggable( TAG, Log.DEBUG );
	}

	/**
	 * True when one of the screen's tracks is expandable: a track of type "podcast" with a feed
	 * URL in the files array. Such a playlist goes through the screen's PlaylistManager, which
	 * fetches the feed, instead of being built straight from the arrays.
	 */
	public static boolean isExpandable( final Context context, final int typesResId, final int filesResId )
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray( typesResId );
		final String[] files = resources.getStringArray( filesResId );

		// Stops at the shorter of the two arrays, so a podcast type that has no files entry is not
		// counted.
		for ( int i = 0; i < types.length && i < files.length; i++ )
		{
			if ( AudioItem.TrackType.fromResourceName( types[i] ) == AudioItem.TrackType.PODCAST && files[i].trim().length() > 0 )
			{
				return true;
			}
		}

		return false;
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * Null for an index outside the playlist.
	 */
	public AudioItem getItem( final int index )
	{
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	public String getUri( final int index )
	{
		final AudioItem item = getItem( index );
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex( final int index )
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Takes a valid index, or -1 for no current track; any other index is ignored.
	 */
	public void setCurrentIndex( final int index )
	{
		// Example with 3 items: 2 and -1 are stored, while 3 and -2 leave the current index as it
		// was.
		if ( index == -1 || isValidIndex( index ) )
		{
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex( final int index )
	{
		// The -1 test keeps isCurrentIndex(-1) false even while there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem( currentIndex );
	}

	/**
	 * The first index of an item that is the same (AudioItem.areSame), or -1.
	 */
	public int indexOf( final AudioItem item )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( AudioItem.areSame( items.get( i ), item ) )
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * The first index of an item with this uri, or -1.
	 */
	public int indexOfUri( final String uri )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			// A null uri matches nothing, not even an item whose uri is null.
			if ( uri != null && uri.equals( items.get( i ).uri ) )
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Moves to the next track in play order and tells whether there is one to play. Without a
	 * current track it moves to the first. A track that ended under ONE_TRACK stays current. At
	 * the end ALL_TRACKS and ONE_TRACK wrap to the first track; OFF stays on the last and returns
	 * false.
	 */
	public boolean advance( final TrackAdvance advance )
	{
		final int count = items.size();

		// An empty playlist has nothing to move to, so currentIndex stays as it was.
		if ( count == 0 )
		{
			return false;
		}

		if ( currentIndex == -1 )
		{
			// indexAt(0) is item 0 when playing in sequence, or the head of the shuffle order
			// under SHUFFLE, which is drawn first if needed.
			currentIndex = indexAt( 0 );
			return true;
		}

		// Only an AUTOMATIC advance repeats the track; a MANUAL advance under ONE_TRACK moves on
		// and wraps like ALL_TRACKS.
		if ( repeatMode == RepeatMode.ONE_TRACK && advance == TrackAdvance.AUTOMATIC )
		{
			return true;
		}

		// Example in sequence with 3 items and current 2: position 3 is past the end, so
		// ALL_TRACKS wraps to item 0 and OFF returns false with 2 still current. Under SHUFFLE
		// with order [2,0,1] and current 0, position 1 + 1 = 2 gives item 1.
		int position = positionOf( currentIndex ) + 1;

		if ( position >= count )
		{
			if ( repeatMode == RepeatMode.OFF )
			{
				return false;
			}

			position = 0;
		}

		currentIndex = indexAt( position );
		return true;
	}

	/**
	 * Moves to the previous track in play order and tells whether there is one. Without a current
	 * track it moves to the first. At the start ALL_TRACKS and ONE_TRACK wrap to the last track;
	 * OFF stays on the first and returns false.
	 */
	public boolean previous()
	{
		final int count = items.size();

		if ( count == 0 )
		{
			return false;
		}

		if ( currentIndex == -1 )
		{
			currentIndex = indexAt( 0 );
			return true;
		}

		// Example under SHUFFLE with order [2,0,1] and current 2: position 0 - 1 is -1, so OFF
		// returns false, and ALL_TRACKS or ONE_TRACK move to position 2, which is item 1.
		int position = positionOf( currentIndex ) - 1;

		if ( position < 0 )
		{
			if ( repeatMode == RepeatMode.OFF )
			{
				return false;
			}

			position = count - 1;
		}

		currentIndex = indexAt( position );
		return true;
	}

	/**
	 * Draws a new play order for SHUFFLE. The current track, if any, comes first, so the others
	 * all play after it.
	 */
	public void shuffle()
	{
		final int count = items.size();
		// An empty playlist gets an empty order, so shuffleOrder becomes non-null but holds
		// nothing.
		final int[] order = new int[count];

		for ( int i = 0; i < count; i++ )
		{
			order[i] = i;
		}

		// Fisher-Yates: each step swaps position i with a random j in 0..i, which makes every
		// order equally likely for a uniform generator.
		for ( int i = count - 1; i > 0; i-- )
		{
			final int j = random.nextInt( i + 1 );
			final int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}

		// Swapping the current index into position 0 keeps the rest random: order [1,2,0] with
		// current 0 becomes [0,2,1]. A current index of -1 leaves the drawn order as it is.
		if ( isValidIndex( currentIndex ) )
		{
			for ( int i = 0; i < count; i++ )
			{
				if ( order[i] == currentIndex )
				{
					order[i] = order[0];
					order[0] = currentIndex;
					break;
				}
			}
		}

		shuffleOrder = order;
	}

	/**
	 * True when the other playlist holds the same items and would play them in the same order.
	 */
	public boolean hasSameOrder( final Playlist other )
	{
		if ( other == this )
		{
			return true;
		}

		// Playlists of different lengths differ at once, and the loop below relies on both having
		// the same count.
		if ( other == null || other.items.size() != items.size() )
		{
			return false;
		}

		for ( int position = 0; position < items.size(); position++ )
		{
			// Compares by play position: both playlists must put the same item index at each
			// position, and their items at that index must be the same. Orders [1,0] and [0,1]
			// differ even when the items are equal. orderedIndex draws nothing, so comparing
			// leaves both playlists unchanged.
			final int index = orderedIndex( position );

			if ( index != other.orderedIndex( position ) || !AudioItem.areSame( items.get( index ), other.items.get( index ) ) )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * True when the other playlist is this screen's playlist: the same id, whatever its tracks.
	 */
	public boolean isSamePlaylist( final Playlist other )
	{
		// A null id never matches another playlist, even one whose id is also null; only the same
		// object does.
		return other == this || ( other != null && id != null && id.equals( other.id ) );
	}

	/**
	 * True only for this very object.
	 */
	public boolean matches( final Object object )
	{
		return object == this;
	}

	/**
	 * The play order's item indexes under SHUFFLE, drawn on first use; null otherwise.
	 */
	private int[] playOrder()
	{
		// SEQUENTIAL gives null, and callers then treat positions as item indexes.
		if ( shuffleMode != ShuffleMode.SHUFFLE )
		{
			return null;
		}

		// An order that is missing, or that has a different length from the items, is drawn again;
		// shuffle also puts the current item first.
		if ( shuffleOrder == null || shuffleOrder.length != items.size() )
		{
			shuffle();
		}

		return shuffleOrder;
	}

	private int indexAt( final int position )
	{
		final int[] order = playOrder();
		// Without an order, position and index are the same; with order [2,0,1], position 0 is
		// item 2.
		return order != null ? order[position] : position;
	}

	private int positionOf( final int index )
	{
		final int[] order = playOrder();

		if ( order != null )
		{
			for ( int position = 0; position < order.length; position++ )
			{
				if ( order[position] == index )
				{
					return position;
				}
			}
		}

		// Falls back to the index itself when there is no order, or when the index does not appear
		// in the order.
		return index;
	}

	/**
	 * Like indexAt, but draws no order: an unshuffled SHUFFLE playlist counts as sequential.
	 */
	private int orderedIndex( final int position )
	{
		// A stored order of the wrong length is ignored here rather than drawn again.
		final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.length == items.size();
		return shuffled ? shuffleOrder[position] : position;
	}

	/**
	 * Builds a playlist from a screen's settings and track arrays. A screen fills in id, source,
	 * the modes and activityClassName; withResources adds the tracks as they are. A
	 * PlaylistManager builds one from the skeleton's id and name and expands the tracks, which
	 * may fetch podcast feeds, on its worker thread; cancel may come from another thread.
	 */
	public static class PlaylistExpander
	{
		/**
		 * Used both for connecting to a feed and for each read, so a silent server fails the
		 * expansion after 15 s.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String name;
		public String description;
		public String creator;
		public String info;
		public String artwork;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		/**
		 * Collects tracks across calls: withResources and expand both append, so calling both
		 * gives both sets.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so the worker sees, at its next check, a cancel written by another thread.
		 */
		private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;
		/**
		 * The feed connection in progress, kept so cancel can disconnect it and break off a
		 * blocked read; null between feeds.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * The context is the screen whose playlist this is; it is the default activityClassName.
		 */
		public PlaylistExpander( final Context context )
		{
			// Only activityClassName is set; id, name and the other fields stay null until the
			// screen fills them in.
			activityClassName = context.getClass().getName();
		}

		/**
		 * Here activityClassName stays null.
		 */
		public PlaylistExpander( final String id, final String name )
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four string arrays as they are, without expanding any.
		 */
		public PlaylistExpander withResources( final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId )
		{
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray( filesResId );
			final String[] titles = resources.getStringArray( titlesResId );
			final String[] descriptions = resources.getStringArray( descriptionsResId );
			final String[] trackTypes = resources.getStringArray( trackTypesResId );

			// files sets the track count; a shorter titles, descriptions or types array gives ""
			// for the missing entries through entry.
			for ( int i = 0; i < files.length; i++ )
			{
				items.add( new AudioItem( files[i], entry( titles, i ), entry( descriptions, i ), AudioItem.TrackType.fromResourceName( entry( trackTypes, i ) ) ) );
			}

			return this;
		}

		/**
		 * Adds the tracks of the four arrays, expanding each podcast entry into the episodes of
		 * its feed. A feed that cannot be read fails the expansion, and build then gives null; a
		 * cancel stops it between tracks or breaks off the feed being read.
		 */
		public PlaylistExpander expand( final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes )
		{
			// A cancel that comes before expand starts makes it add nothing.
			if ( !moveTo( PlaylistFile.LoaderState.RUNNING ) )
			{
				return this;
			}

			try
			{
				// Checked before each track, so a cancel keeps the tracks already added and skips
				// the rest.
				for ( int i = 0; i < files.length && !isCancelled(); i++ )
				{
					final AudioItem.TrackType type = AudioItem.TrackType.fromResourceName( entry( trackTypes, i ) );

					if ( type == AudioItem.TrackType.PODCAST )
					{
						// A podcast entry's file is its feed URL; its title is used only as the
						// album when the feed's channel has no title, and its description is not
						// used.
						items.addAll( readFeed( files[i], entry( titles, i ) ) );
					}
					else
					{
						items.add( new AudioItem( files[i], entry( titles, i ), entry( descriptions, i ), type ) );
					}
				}

				// Has no effect if a cancel came meanwhile, since moveTo keeps CANCELLED.
				moveTo( PlaylistFile.LoaderState.FINISHED );
			}
			catch ( final IOException e )
			{
				// An IOException after a cancel is expected, because cancel disconnects the feed,
				// so it is neither logged nor marked FAILED.
				if ( !isCancelled() )
				{
					Log.w( TAG, "Could not expand " + id, e );
					moveTo( PlaylistFile.LoaderState.FAILED );
				}
			}

			return this;
		}

		/**
		 * The playlist, or null when the expansion failed.
		 */
		public Playlist build()
		{
			// Only FAILED gives null: a cancelled or never-run expander still builds a playlist
			// from whatever items it holds.
			if ( state == PlaylistFile.LoaderState.FAILED )
			{
				return null;
			}

			// Passes a copy of items, so later expand calls cannot change a playlist that is
			// already built.
			final Playlist playlist = new Playlist( id, name, new ArrayList<AudioItem>( items ) );
			playlist.description = description;
			playlist.creator = creator;
			playlist.info = info;
			playlist.artwork = artwork;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			return playlist;
		}

		public void cancel()
		{
			// The state is set before the disconnect, so when the worker's broken read throws, the
			// worker already sees CANCELLED.
			state = PlaylistFile.LoaderState.CANCELLED;
			// Read once into a local because the worker may set connection to null at any moment.
			final HttpURLConnection running = connection;

			if ( running != null )
			{
				running.disconnect();
			}
		}

		public boolean isPending()
		{
			return state == PlaylistFile.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistFile.LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistFile.LoaderState.CANCELLED;
		}

		/**
		 * A cancel is never overwritten.
		 */
		private synchronized boolean moveTo( final PlaylistFile.LoaderState next )
		{
			if ( state == PlaylistFile.LoaderState.CANCELLED )
			{
				return false;
			}

			state = next;
			return true;
		}

		/**
		 * One FILE track per RSS item with an enclosure. The album is the channel's title, or
		 * the entry's title when the channel has none; the year comes from the item's pubDate.
		 */
		private List<AudioItem> readFeed( final String url, final String entryTitle ) throws IOException
		{
			final List<AudioItem> episodes = new ArrayList<AudioItem>();
			final HttpURLConnection feed = ( HttpURLConnection )new URL( url ).openConnection();
			// Published before the request is made, so a cancel from this point on can disconnect
			// it.
			connection = feed;

			try
			{
				feed.setConnectTimeout( TIMEOUT_MILLIS );
				feed.setReadTimeout( TIMEOUT_MILLIS );

				// Any status but 200 fails the whole expansion, not just this feed.
				if ( feed.getResponseCode() != HttpURLConnection.HTTP_OK )
				{
					throw new IOException( "HTTP " + feed.getResponseCode() + " for " + url );
				}

				final InputStream in = feed.getInputStream();

				try
				{
					final XmlPullParser parser = Xml.newPullParser();
					// With namespaces on, a prefixed tag reports its local name, so itunes:author
					// is read like author, and a later tag with the same local name overwrites an
					// earlier one.
					parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, true );
					// A null encoding lets the parser detect the encoding from the document
					// itself.
					parser.setInput( in, null );
					String album = null;
					AudioItem episode = null;
					String episodeUri = null;
					String pubDate = null;

					for ( int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next() )
					{
						// getName is null for text events; only START_TAG and END_TAG are acted on
						// below.
						final String tag = parser.getName();

						if ( event == XmlPullParser.START_TAG )
						{
							// Starting an item resets the per-item values, so nothing from the
							// previous item carries over.
							if ( "item".equals( tag ) )
							{
								episode = new AudioItem( null, null, null, AudioItem.TrackType.FILE );
								episodeUri = null;
								pubDate = null;
							}
							else if ( episode == null )
							{
								// Outside an item only the first title counts, so later titles in
								// the channel, such as one inside an image element, do not replace
								// it.
								if ( "title".equals( tag ) && album == null )
								{
									album = parser.nextText().trim();
								}
							}
							else if ( "title".equals( tag ) )
							{
								episode.title = parser.nextText().trim();
							}
							else if ( "description".equals( tag ) )
							{
								episode.description = parser.nextText().trim();
							}
							else if ( "author".equals( tag ) )
							{
								episode.artist = parser.nextText().trim();
							}
							else if ( "pubDate".equals( tag ) )
							{
								// Kept untrimmed; yearOf only searches it for four digits.
								pubDate = parser.nextText();
							}
							else if ( "enclosure".equals( tag ) )
							{
								// If an item has several enclosures the last url wins; an
								// enclosure without a url attribute gives null.
								episodeUri = parser.getAttributeValue( null, "url" );
							}
						}
						else if ( event == XmlPullParser.END_TAG && "item".equals( tag ) && episode != null )
						{
							// Items with no enclosure URL are dropped, so a feed of text-only
							// posts expands to no tracks.
							if ( episodeUri != null && episodeUri.length() > 0 )
							{
								episode.uri = episodeUri;
								// Example: when the channel title is empty, the album is the
								// entry's title from the titles array.
								episode.album = album != null && album.length() > 0 ? album : entryTitle;
								episode.year = yearOf( pubDate );
								episodes.add( episode );
							}

							episode = null;
						}
					}
				}
				catch ( final XmlPullParserException e )
				{
					// Wrapped so that callers see a single exception type; expand treats it like a
					// network failure.
					throw new IOException( "Bad feed at " + url, e );
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				// Cleared before the disconnect, so a cancel after this point has nothing left to
				// disconnect.
				connection = null;
				feed.disconnect();
			}

			return episodes;
		}

		private static String yearOf( final String date )
		{
			// Word boundaries keep a longer number from matching: "12345" gives nothing, otherwise
			// the first separate run of four digits is returned; a null date is searched as "" and
			// gives null.
			final Matcher matcher = Pattern.compile( "\\b(\\d{4})\\b" ).matcher( date != null ? date : "" );
			return matcher.find() ? matcher.group( 1 ) : null;
		}

		private static String entry( final String[] array, final int index )
		{
			// Gives "" rather than null for a missing array or a short one, so callers get a
			// string for every index.
			return array != null && index < array.length ? array[index] : "";
		}
	}

	/**
	 * Loads and saves a playlist as JSON in the app's files. A load runs on a PlaylistManager's
	 * worker thread and may be cancelled from another by setting state to CANCELLED; a save is
	 * never cancelled, so a file being written is finished.
	 */
	public static class PlaylistFile
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so the read loop, which checks it between buffers, sees a cancel written from
		 * another thread.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the loaded file was last modified, in milliseconds since 1970.
		 */
		public long timestamp;

		/**
		 * Set by the constructor for a save, or by a load that finishes.
		 */
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile( final Playlist playlist )
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for one that cannot be
		 * read or is no playlist; returns early when cancelled.
		 */
		public void load( final Context context, final String filename ) throws IOException
		{
			// A load cancelled before it starts reads nothing and throws nothing.
			if ( !moveTo( LoaderState.RUNNING ) )
			{
				return;
			}

			try
			{
				final File file = context.getFileStreamPath( filename );
				// openFileInput throws FileNotFoundException for a missing file; the IOException
				// handler below marks FAILED and rethrows it.
				final InputStream in = context.openFileInput( filename );
				final String text;

				try
				{
					timestamp = file.lastModified();
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];

					// Cancel is checked between 8 KB buffers, so a large file stops early and its
					// partial text is discarded below.
					for ( int count = in.read( buffer ); count != -1 && !isCancelled(); count = in.read( buffer ) )
					{
						bytes.write( buffer, 0, count );
					}

					text = bytes.toString( "UTF-8" );
				}
				finally
				{
					in.close();
				}

				// A cancel during reading returns with playlist unchanged and the state still
				// CANCELLED, so toPlaylist gives null.
				if ( isCancelled() )
				{
					return;
				}

				// If parsing throws, playlist keeps its earlier value and the handlers below mark
				// FAILED.
				playlist = fromJson( new JSONObject( text ) );
				moveTo( LoaderState.FINISHED );
			}
			catch ( final JSONException | IllegalArgumentException e )
			{
				moveTo( LoaderState.FAILED );
				throw new IOException( "Not a playlist: " + filename, e );
			}
			catch ( final IOException e )
			{
				moveTo( LoaderState.FAILED );
				throw e;
			}
		}

		/**
		 * The playlist read by load, or null unless a load has finished. The context is not
		 * needed; the managers pass theirs.
		 */
		public Playlist toPlaylist( final Context context )
		{
			return state == LoaderState.FINISHED ? playlist : null;
		}

		/**
		 * Throws JSONException, or IllegalArgumentException for a mode that is no constant.
		 */
		private static Playlist fromJson( final JSONObject json ) throws JSONException
		{
			// items, shuffleMode and repeatMode are required, and a missing one throws
			// JSONException; every other key may be absent.
			final JSONArray array = json.getJSONArray( "items" );
			final List<AudioItem> items = new ArrayList<AudioItem>();

			for ( int i = 0; i < array.length(); i++ )
			{
				final JSONObject object = array.getJSONObject( i );
				// The raw optString turns a missing type into "", so fromResourceName always gets
				// a string.
				final AudioItem item = new AudioItem( optString( object, "uri" ), optString( object, "title" ), optString( object, "description" ), AudioItem.TrackType.fromResourceName( object.optString( "type" ) ) );
				item.album = optString( object, "album" );
				item.artist = optString( object, "artist" );
				item.year = optString( object, "year" );
				items.add( item );
			}

			final Playlist loaded = new Playlist( optString( json, "id" ), optString( json, "name" ), items );
			loaded.description = optString( json, "description" );
			loaded.creator = optString( json, "creator" );
			loaded.info = optString( json, "info" );
			loaded.artwork = optString( json, "artwork" );
			loaded.activityClassName = optString( json, "activityClassName" );
			loaded.source = json.isNull( "source" ) ? null : PlaylistSource.valueOf( json.getString( "source" ) );
			loaded.shuffleMode = ShuffleMode.valueOf( json.getString( "shuffleMode" ) );
			loaded.repeatMode = RepeatMode.valueOf( json.getString( "repeatMode" ) );
			// Goes through setCurrentIndex, so a stored index outside the items is ignored and the
			// index stays -1.
			loaded.setCurrentIndex( json.optInt( "currentIndex", -1 ) );
			final JSONArray order = json.optJSONArray( "shuffleOrder" );

			// An order whose length differs from the items is dropped, and SHUFFLE draws a new one
			// on first use.
			if ( order != null && order.length() == items.size() )
			{
				loaded.shuffleOrder = new int[order.length()];

				for ( int i = 0; i < order.length(); i++ )
				{
					loaded.shuffleOrder[i] = order.getInt( i );
				}
			}

			return loaded;
		}

		/**
		 * Writes the playlist given to the constructor to the file, replacing it.
		 */
		public void save( final Context context, final String filename ) throws IOException
		{
			// Written directly rather than through moveTo, so a save overwrites CANCELLED.
			state = LoaderState.RUNNING;

			try
			{
				final JSONObject object = new JSONObject();
				object.put( "id", playlist.id );
				object.put( "name", playlist.name );
				// put with a null value removes the key, so null fields are absent from the file,
				// and optString reads them back as null.
				object.put( "description", playlist.description );
				object.put( "creator", playlist.creator );
				object.put( "info", playlist.info );
				object.put( "artwork", playlist.artwork );
				object.put( "activityClassName", playlist.activityClassName );
				object.put( "source", playlist.source != null ? playlist.source.name() : null );
				object.put( "shuffleMode", playlist.shuffleMode.name() );
				object.put( "repeatMode", playlist.repeatMode.name() );
				// currentIndex and shuffleOrder are saved so that a reload resumes on the same
				// track in the same shuffled order.
				object.put( "currentIndex", playlist.currentIndex );

				if ( playlist.shuffleOrder != null )
				{
					final JSONArray order = new JSONArray();

					for ( int index : playlist.shuffleOrder )
					{
						order.put( index );
					}

					object.put( "shuffleOrder", order );
				}

				final JSONArray array = new JSONArray();

				for ( AudioItem item : playlist.items )
				{
					final JSONObject entry = new JSONObject();
					entry.put( "uri", item.uri );
					entry.put( "title", item.title );
					entry.put( "description", item.description );
					entry.put( "album", item.album );
					entry.put( "artist", item.artist );
					entry.put( "year", item.year );
					entry.put( "type", item.type != null ? item.type.resourceName : null );
					array.put( entry );
				}

				object.put( "items", array );

				// MODE_PRIVATE replaces the file's contents. The JSON is built in full before the
				// file is opened, so a JSON failure leaves the old file as it was.
				final OutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE );

				try
				{
					out.write( object.toString().getBytes( "UTF-8" ) );
				}
				finally
				{
					out.close();
				}

				state = LoaderState.FINISHED;
			}
			catch ( final JSONException e )
			{
				state = LoaderState.FAILED;
				throw new IOException( "Could not write " + filename, e );
			}
			catch ( final IOException e )
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		/**
		 * A cancel is never overwritten.
		 */
		private synchronized boolean moveTo( final LoaderState next )
		{
			if ( state == LoaderState.CANCELLED )
			{
				return false;
			}

			state = next;
			return true;
		}

		/**
		 * JSON null and a missing key give null.
		 */
		private static String optString( final JSONObject object, final String key )
		{
			// isNull is checked first because optString gives "" for a missing key, and a field
			// saved as null must read back as null.
			return object.isNull( key ) ? null : object.optString( key );
		}
	}
}
