/*
 * Passes one track's stream metadata result to its screen. Success calls showTrackInfo with that
 * track. Failure only stores the URL, and only for codes -3 and -1.
 */
package com.zenvinia.quranpage30;

// Listener for the results of a stream metadata task.
final class Audio359265_ShoutcastCallback implements StreamMetadataTask.Listener {
	// implements task Success and Failure event handlers
	
	final Audio359265 owner;
	final AudioItem trackItem;

	/**
	 * The track is kept so a late result is shown for the track it was requested for.
	 */
	Audio359265_ShoutcastCallback(Audio359265 owner, AudioItem trackItem) {
		this.owner = owner;
		this.trackItem = trackItem;
	}
	
	// implements the task Success event handler
	@Override
	public final void onSuccess(ShoutcastInfo shoutcastInfo) {
		
		// The result goes to the owner together with the track this listener was made for.
		owner.showTrackInfo(trackItem, shoutcastInfo);
	}
	
	// implements the task Failure event handler; keeps the stream URL for the failure codes -3 and -1
	@Override
	public final void onFailure(String url, int status) {
		
		// For any other status nothing is stored, and lastBadHtml keeps its earlier value.
		if (status == -3 || status == -1) {
			
			// On failure this stored URL is the only effect; no dialog is opened or closed.
			owner.lastBadHtml = url;
		}
	}
}
