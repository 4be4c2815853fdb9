/*
 * Turns a server status page into an immutable value: parse finds the text between the body tags,
 * splits it into seven fields and converts the first six to ints. Any page that does not fit gives
 * null, while empty() gives the one shared instance that stands for no status.
 */
package com.Obdator.Obdator;

import java.util.Locale;

/**
 * The status of a Shoutcast (v1) stream as its server's /7.html page gives it. The page holds one
 * line inside its body: currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (the song title may itself hold commas). A status of 0 means no source is on the air.
 */
public class ShoutcastMetadata
{
	/**
	 * All counts are zero, and a status of 0 reads as off the air.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata( 0, 0, 0, 0, 0, 0, "" );

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	private ShoutcastMetadata( final int currentListeners, final int status, final int peakListeners, final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle )
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for "no stream status"; callers compare with it by identity.
	 */
	public static ShoutcastMetadata empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads a /7.html status page, or gives null when the page is not one.
	 */
	public static ShoutcastMetadata parse( final String html )
	{
		// The tags are searched case-insensitively, but fields are cut from the original html, so
		// the title keeps its case; Locale.US keeps the lower-casing independent of the device
		// language.
		final String lowerCase = html.toLowerCase( Locale.US );
		final int start = lowerCase.indexOf( "<body>" );
		// Searching from start finds the closing tag after the opening one; when start is -1 the
		// search begins at 0, but the check below still rejects the page.
		final int end = lowerCase.indexOf( "</body>", start );

		if ( start < 0 || end < 0 )
		{
			return null;
		}

		// A limit of 7 keeps commas in the title: "3,1,10,100,5,128,A, B" gives six numbers and
		// the title "A, B".
		final String[] fields = html.substring( start + "<body>".length(), end ).split( ",", 7 );

		if ( fields.length < 7 )
		{
			return null;
		}

		try
		{
			// parseInt accepts no spaces or empty fields, so "3, 1,..." or a blank count makes the
			// page unreadable and returns null.
			return new ShoutcastMetadata( Integer.parseInt( fields[ 0 ] ), Integer.parseInt( fields[ 1 ] ), Integer.parseInt( fields[ 2 ] ), Integer.parseInt( fields[ 3 ] ), Integer.parseInt( fields[ 4 ] ), Integer.parseInt( fields[ 5 ] ), fields[ 6 ] );
		}
		catch ( final NumberFormatException e )
		{
			return null;
		}
	}
}
