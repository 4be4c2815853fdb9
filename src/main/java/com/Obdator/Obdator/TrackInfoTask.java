/*
 * A common base that lets a screen hold asset, file and stream lookups in one field; Params and
 * Result pass straight to AsyncTask, and progress is Void.
 */
package com.Obdator.Obdator;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen runs behind its "getting track info" progress dialog. The
 * screens keep the running lookup under this type and stop it with cancel( true ); a cancelled
 * lookup calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * Gets a live stream's Shoutcast status from HtmlFetchTask, on the main thread.
	 */
	public interface Listener
	{
		void onTrackInfoReady( ShoutcastMetadata metadata );
	}
}
