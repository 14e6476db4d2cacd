package com.zenvinia.quranpage30;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. Only the PlaybackState enum, which Playlist needs, is here so far: the
 * [playback] issue fills in the rest.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Called by the playlist managers on their worker thread when a list is loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/** Called by the playlist managers on their worker thread when a list is expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
