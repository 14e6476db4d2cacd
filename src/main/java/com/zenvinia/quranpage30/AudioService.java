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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
