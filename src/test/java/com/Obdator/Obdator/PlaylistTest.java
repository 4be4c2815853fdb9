/*
 * Checks the Playlist and AudioItem rules other code relies on: index bounds, navigation under
 * each repeat and shuffle mode, lookups and identity, the saved-file round trip, podcast
 * expansion, track types, and surviving a Bundle through a Parcel. Most playlists come from the
 * playlist() helper, which builds them through PlaylistExpander with id "id" and a type chosen by
 * each URI's ending. The file tests write into the app's files directory and read it back through
 * PlaylistFile.
 */
package com.Obdator.Obdator;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules of Playlist and AudioItem that the screens and the playback service rest on.
 */
@RunWith( RobolectricTestRunner.class )
public class PlaylistTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void currentIndexTakesOnlyValidIndexesOrNone()
	{
		final Playlist playlist = playlist( "a", "b", "c" );

		// A new playlist has no current track, shown as -1, and -1 never counts as a current
		// index.
		assertEquals( -1, playlist.getCurrentIndex() );
		assertNull( playlist.getCurrentItem() );
		assertFalse( playlist.isCurrentIndex( -1 ) );

		playlist.setCurrentIndex( 2 );
		assertTrue( playlist.isCurrentIndex( 2 ) );
		assertEquals( "c", playlist.getCurrentItem().uri );

		// An index past the end is ignored, so index 2 stays current.
		playlist.setCurrentIndex( 3 );
		assertEquals( 2, playlist.getCurrentIndex() );
		assertFalse( playlist.isValidIndex( 3 ) );
		assertNull( playlist.getItem( 3 ) );
		assertNull( playlist.getUri( -1 ) );

		// Setting -1 clears the current track.
		playlist.setCurrentIndex( -1 );
		assertNull( playlist.getCurrentItem() );
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		final Playlist playlist = playlist( "a", "b", "c" );

		// With no current track, a manual advance goes to index 0.
		assertTrue( playlist.advance( Playlist.TrackAdvance.MANUAL ) );
		assertEquals( 0, playlist.getCurrentIndex() );

		// OFF stops at either end.
		assertFalse( playlist.previous() );
		playlist.setCurrentIndex( 2 );
		// In OFF mode, an automatic advance at the last track fails and stays put.
		assertFalse( playlist.advance( Playlist.TrackAdvance.AUTOMATIC ) );
		assertEquals( 2, playlist.getCurrentIndex() );

		// ONE_TRACK repeats a track that ended, but the next control moves on and wraps.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK with AUTOMATIC keeps index 2, but MANUAL goes from 2 on to 0.
		assertTrue( playlist.advance( Playlist.TrackAdvance.AUTOMATIC ) );
		assertEquals( 2, playlist.getCurrentIndex() );
		assertTrue( playlist.advance( Playlist.TrackAdvance.MANUAL ) );
		assertEquals( 0, playlist.getCurrentIndex() );

		// ALL_TRACKS wraps both ways.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS: previous from 0 wraps to 2, and advance from 2 wraps to 0.
		assertTrue( playlist.previous() );
		assertEquals( 2, playlist.getCurrentIndex() );
		assertTrue( playlist.advance( Playlist.TrackAdvance.AUTOMATIC ) );
		assertEquals( 0, playlist.getCurrentIndex() );

		// An empty playlist has nothing to advance to.
		assertFalse( playlist( new String[0] ).advance( Playlist.TrackAdvance.MANUAL ) );
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
	{
		final Playlist playlist = playlist( "a", "b", "c", "d", "e", "f", "g", "h" );
		// Track 5 ("f") is current when the shuffle happens.
		playlist.setCurrentIndex( 5 );
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();

		final Set<Integer> played = new HashSet<Integer>();
		played.add( playlist.getCurrentIndex() );

		while ( playlist.advance( Playlist.TrackAdvance.AUTOMATIC ) )
		{
			// Set.add returns false on a repeat, so any track played twice fails here.
			assertTrue( played.add( playlist.getCurrentIndex() ) );
		}

		// Eight distinct indexes means every track was played once before the advances stopped.
		assertEquals( 8, played.size() );
		// Shuffling changes the play order, not the items: index 5 still holds "f".
		assertEquals( "f", playlist.getItem( 5 ).uri );

		// previous retraces the same order.
		final int last = playlist.getCurrentIndex();
		playlist.previous();
		// One step back and one manual step forward return to the same track, so both follow the
		// same shuffled order.
		playlist.advance( Playlist.TrackAdvance.MANUAL );
		assertEquals( last, playlist.getCurrentIndex() );

		assertTrue( playlist.hasSameOrder( playlist ) );
		// A fresh playlist in its natural order differs from the shuffled one; once this one is
		// SEQUENTIAL, the two orders compare equal.
		assertFalse( playlist.hasSameOrder( playlist( "a", "b", "c", "d", "e", "f", "g", "h" ) ) );
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertTrue( playlist.hasSameOrder( playlist( "a", "b", "c", "d", "e", "f", "g", "h" ) ) );
	}

	@Test
	public void lookupsAndComparisons()
	{
		// "b" appears twice, at indexes 1 and 2, and lookups return the first, 1.
		final Playlist playlist = playlist( "a", "b", "b" );
		final AudioItem copy = new AudioItem( "b", "Track b", "", AudioItem.TrackType.FILE );

		assertEquals( 1, playlist.indexOf( copy ) );
		// indexOf also compares the title, while matches (below) finds a match whatever the title.
		assertEquals( -1, playlist.indexOf( new AudioItem( "b", "Other title", "", AudioItem.TrackType.FILE ) ) );
		assertEquals( 1, playlist.indexOfUri( "b" ) );
		assertEquals( -1, playlist.indexOfUri( "z" ) );

		assertTrue( AudioItem.areSame( null, null ) );
		assertFalse( AudioItem.areSame( copy, null ) );
		assertTrue( copy.matches( new AudioItem( "b", "Other title", "", AudioItem.TrackType.FILE ) ) );
		assertFalse( copy.matches( AudioItem.empty() ) );

		// The same screen's playlist matches whatever its tracks; identity is separate.
		final Playlist reloaded = playlist( "c" );
		// isSamePlaylist compares ids ("id" for both) whatever the tracks are; matches compares
		// the tracks.
		assertTrue( playlist.isSamePlaylist( reloaded ) );
		assertFalse( playlist.matches( reloaded ) );
		assertTrue( playlist.matches( playlist ) );
		reloaded.id = "other";
		assertFalse( playlist.isSamePlaylist( reloaded ) );
		assertFalse( playlist.isSamePlaylist( null ) );
	}

	@Test
	public void fileRoundTripKeepsThePlaylist() throws Exception
	{
		// The middle URI ends in "stream", so playlist() gives it the stream type.
		final Playlist playlist = playlist( "a", "http://localhost:8000/stream", "c" );
		playlist.getItem( 0 ).album = "Album";
		playlist.getItem( 0 ).artist = "Artist";
		playlist.getItem( 0 ).year = "2024";
		playlist.description = "Description";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex( 1 );
		// The current index is set before shuffling, so the file must keep both the index and the
		// shuffled order.
		playlist.shuffle();
		new Playlist.PlaylistFile( playlist ).save( app, "round.json" );

		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load( app, "round.json" );
		final Playlist loaded = file.toPlaylist( app );

		// The loaded timestamp is the file's modification time.
		assertEquals( app.getFileStreamPath( "round.json" ).lastModified(), file.timestamp );
		assertEquals( "id", loaded.id );
		// Loading sets folder to the playlist's id.
		assertEquals( "id", loaded.folder );
		assertEquals( "Description", loaded.description );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode );
		assertEquals( 1, loaded.getCurrentIndex() );
		assertTrue( loaded.hasSameOrder( playlist ) );
		assertTrue( AudioItem.areSame( playlist.getItem( 1 ), loaded.getItem( 1 ) ) );
		assertTrue( loaded.getItem( 1 ).type.isLiveStream() );
		assertEquals( "Album", loaded.getItem( 0 ).album );
		assertEquals( "Artist", loaded.getItem( 0 ).artist );
		assertEquals( "2024", loaded.getItem( 0 ).year );

		final Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
		// With CANCELLED set before load, load leaves the file cancelled and toPlaylist returns
		// null.
		cancelled.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		cancelled.load( app, "round.json" );
		assertTrue( cancelled.isCancelled() );
		assertNull( cancelled.toPlaylist( app ) );

		final Playlist.PlaylistFile missing = new Playlist.PlaylistFile();

		try
		{
			// A missing file throws FileNotFoundException and leaves the loader marked as failed.
			missing.load( app, "missing.json" );
			fail();
		}
		catch ( final FileNotFoundException e )
		{
			assertTrue( missing.hasFailed() );
		}
	}

	@Test
	public void onlyAPodcastTrackIsExpandedAndAFeedThatFailsFailsTheExpansion()
	{
		assertTrue( Playlist.isExpandable( app, R.array.Audio249488_track_types, R.array.Audio249488_track_files ) );
		// Passing the same array as both types and files is reported as not expandable.
		assertFalse( Playlist.isExpandable( app, R.array.activity_000_classes, R.array.activity_000_classes ) );

		// Built straight from the arrays, the podcast stays one unexpanded track.
		final Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander( app );
		screen.id = "Audio249488/playlist_729219_591227_249488";
		// withResources reads the four arrays without fetching anything, so the podcast stays as
		// the third of 3 tracks.
		final Playlist asIs = screen.withResources( app, R.array.Audio249488_track_files, R.array.Audio249488_track_titles, R.array.Audio249488_track_descriptions, R.array.Audio249488_track_types ).build();
		assertEquals( 3, asIs.size() );
		assertEquals( AudioItem.TrackType.PODCAST, asIs.getItem( 2 ).type );
		assertEquals( "Siren", asIs.getItem( 0 ).title );

		final Playlist.PlaylistExpander unreachable = new Playlist.PlaylistExpander( "id", "name" );
		// Nothing answers on localhost port 1, so the feed fetch fails; afterwards build returns
		// null and the expander no longer reports that it is running.
		unreachable.expand( new String[] { "a.ogg", "http://localhost:1/feed.xml" }, new String[] { "A", "Feed" }, new String[0], new String[] { "asset", "podcast" } );
		assertNull( unreachable.build() );
		assertFalse( unreachable.isRunning() );
	}

	@Test
	public void trackTypesDecideWhatAnItemIsAndItSurvivesABundle()
	{
		final AudioItem asset = item( "siren.ogg", "asset" );
		final AudioItem stream = item( "http://localhost:8000/stream", "stream" );
		final AudioItem remote = item( "https://example.org/a.mp3", "file" );
		// A local path: neither remote, downloadable nor an asset.
		final AudioItem local = item( "/sdcard/a.mp3", "" );

		assertTrue( asset.isAsset() );
		assertFalse( asset.isRemote() || asset.isDownloadable() || asset.type.isLiveStream() );
		assertTrue( stream.type.isLiveStream() && stream.isRemote() );
		// A remote file, unlike a live stream, also counts as downloadable.
		assertTrue( remote.isRemote() && remote.isDownloadable() );
		assertFalse( local.isRemote() || local.isDownloadable() || local.isAsset() );

		stream.album = "Album";
		final Bundle bundle = new Bundle();
		bundle.putParcelable( "item", stream );
		final Parcel parcel = Parcel.obtain();
		bundle.writeToParcel( parcel, 0 );
		// Rewinds the parcel so reading starts at the data just written.
		parcel.setDataPosition( 0 );
		final Bundle read = Bundle.CREATOR.createFromParcel( parcel );
		// Without AudioItem's class loader, the Bundle could not find AudioItem's creator to
		// rebuild the item.
		read.setClassLoader( AudioItem.class.getClassLoader() );
		final AudioItem back = read.getParcelable( "item" );
		parcel.recycle();

		assertTrue( AudioItem.areSame( stream, back ) );
		assertEquals( "Album", back.album );
	}

	private static AudioItem item( final String uri, final String type )
	{
		// The title and description are empty; only the URI and type matter to these checks.
		return new AudioItem( uri, "", "", AudioItem.TrackType.fromResourceName( type ) );
	}

	/**
	 * A playlist with id "id" of FILE tracks titled "Track " + uri, built the way a manager does.
	 */
	private static Playlist playlist( final String... uris )
	{
		final String[] titles = new String[uris.length];
		final String[] types = new String[uris.length];

		for ( int i = 0; i < uris.length; i++ )
		{
			titles[i] = "Track " + uris[i];
			// A URI ending in "stream" gets the stream type, and any other gets file.
			types[i] = uris[i].endsWith( "stream" ) ? "stream" : "file";
		}

		// The empty descriptions array is passed as given.
		return new Playlist.PlaylistExpander( "id", "name" ).expand( uris, titles, new String[0], types ).build();
	}
}
