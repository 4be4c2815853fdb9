/*
 * Describes one playlist track: its uri, display text, optional album, artist and year tags, and a
 * TrackType read from resource names. Scheme tests on the uri decide whether a track is remote or
 * downloadable. areSame and matches give the two notions of identity that the playback code
 * compares with. The Parcelable form writes all seven fields in a fixed order.
 */
package com.Obdator.Obdator;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The screens pass it in intents and bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, named in a screen's track_types array by the resource names below.
	 */
	public enum TrackType
	{
		/** A file in the app's assets, under the playlist's folder. */
		ASSET( "asset" ),
		/** A file at a path or URL; an http or https one can be downloaded. */
		FILE( "file" ),
		/** A live stream, such as a Shoutcast station. */
		LIVE_STREAM( "stream" ),
		/** An RSS feed at a URL, expanded into one FILE track per episode. */
		PODCAST( "podcast" );

		/**
		 * The lowercase resource name, which differs from the constant's own name; the parcel
		 * carries the constant's name.
		 */
		final String resourceName;

		TrackType( final String resourceName )
		{
			this.resourceName = resourceName;
		}

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * An empty or unknown name gives FILE.
		 */
		static TrackType fromResourceName( final String name )
		{
			for ( TrackType type : values() )
			{
				// The name is trimmed and compared ignoring case, so " Stream " gives LIVE_STREAM.
				// A null name is compared as trimmed-empty text.
				if ( type.resourceName.equalsIgnoreCase( name != null ? name.trim() : "" ) )
				{
					return type;
				}
			}

			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem( "", "", "", TrackType.FILE );

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	public AudioItem( final String uri, final String title, final String description, final TrackType type )
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The one shared item with no uri, standing in where no track is meant.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * True when both are null, or both have the same uri, title and type.
	 */
	public static boolean areSame( final AudioItem a, final AudioItem b )
	{
		if ( a == null || b == null )
		{
			// With exactly one null, a == b is false; with both null, it is true.
			return a == b;
		}

		// Description, album, artist and year are ignored, so a track whose tags change still
		// counts as the same. AudioService uses this to decide whether a paused track can simply
		// resume.
		return TextUtils.equals( a.uri, b.uri ) && TextUtils.equals( a.title, b.title ) && a.type == b.type;
	}

	/**
	 * True when the other item plays the same source (the same uri).
	 */
	public boolean matches( final AudioItem other )
	{
		// Unlike areSame, only the uri counts, and a null uri matches nothing, not even another
		// null uri.
		return other != null && uri != null && uri.equals( other.uri );
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/**
	 * True for a uri on the network (http, https, rtsp or mms), such as a stream or a podcast
	 * episode.
	 */
	public boolean isRemote()
	{
		final String scheme = getScheme();
		return "http".equals( scheme ) || "https".equals( scheme ) || "rtsp".equals( scheme ) || "mms".equals( scheme );
	}

	/**
	 * True for an http or https uri that is not an asset, which the cache can download.
	 */
	public boolean isDownloadable()
	{
		final String scheme = getScheme();
		// Assets are excluded even when their uri starts with http.
		return !isAsset() && ( "http".equals( scheme ) || "https".equals( scheme ) );
	}

	private String getScheme()
	{
		final int colon = uri != null ? uri.indexOf( "://" ) : -1;
		return colon > 0 ? uri.substring( 0, colon ).toLowerCase() : null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( final Parcel out, final int flags )
	{
		out.writeString( uri );
		out.writeString( title );
		out.writeString( description );
		out.writeString( album );
		out.writeString( artist );
		out.writeString( year );
		// A null type is written as null and read back as null; otherwise the constant name
		// round-trips through valueOf.
		out.writeString( type != null ? type.name() : null );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel( final Parcel in )
		{
			// The three constructor reads rely on Java's left-to-right argument order to take uri,
			// title and description in the order writeToParcel wrote them.
			final AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(), null );
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			final String type = in.readString();
			item.type = type != null ? TrackType.valueOf( type ) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray( final int size )
		{
			return new AudioItem[size];
		}
	};
}
