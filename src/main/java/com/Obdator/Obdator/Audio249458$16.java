package com.Obdator.Obdator;

/**
 * Receives the result of fetching metadata.
 */
final class Audio249458$16 implements MetadataFetchTask.ResultListener {

	final Audio249458 owner;
	final AudioItem item;


	Audio249458$16(Audio249458 owner, AudioItem item) {
		this.owner =owner;
		this.item =item;
	}



	/**
	 * Passes the fetched metadata on to the activity.
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Audio249458.access$3100(owner, item, metadata);
	}



	/**
	 * Keeps the error message for the error codes -3 and -1.
	 */
	@Override
	public final void onError(String error, int status) {
		// Any other status is ignored and leaves an earlier metadataError in place.
		switch (status) {
			case -3 :
			case -1 :
				owner.metadataError =error;

				break;
			default :
				break;
		}
	}


}
