/*
 * Plays a playlist for the bound screens through one MediaPlayer per track, driven by intent
 * actions in onStartCommand and by the player's callbacks, all on the main thread. A PLAY for
 * another list fires that list's load intent and waits. The loaded list then arrives through the
 * static onPlaylistLoaded, via the instance field and the main handler, and adopt plays
 * startIndex. playTrack prepares asynchronously: onPrepared starts playback, and onCompletion
 * advances by the list's modes. Every state change goes through setState, which mirrors it into
 * the playlist for the rows, manages the foreground notification and broadcasts it.
 */
package com.zenvinia.quranpage30;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service the five screens bind (action ...audio.action.START), command by intent
 * action and follow through local broadcasts. It plays its playlist's tracks with MediaPlayer and
 * shows a foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.zenvinia.quranpage30.";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String CHANNEL_ID = "playback";

	/** The running service, for the hooks the playlist managers call on their worker thread. */
	private static volatile AudioService instance;

	/** The track a PLAY for a list still being loaded plays once the list arrives. */
	public int startIndex;
	/** Whether the awaited list starts playing when it arrives; the screens clear it when they hand over a list. */
	private boolean autoPlay;
	/**
	 * The id that the last PLAY for another list asked for; adopt ignores any loaded list with
	 * another id.
	 */
	private String awaitedPlaylistId;

	/**
	 * Posts on the main looper, so adopt and the position ticker run on the same thread as
	 * onStartCommand and the MediaPlayer callbacks, and need no locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer. It guards position, duration and
	 * seek, which the player rejects before it is prepared.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// The ticker ends itself once the state leaves Playing, so pause and stop need not
			// remove it, and the next Playing posts it again. While playing it broadcasts the
			// position once a second.
			if (isPlaying()) {
				broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
						.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** A manager loaded a list: a service waiting for the list with its id adopts it and plays startIndex. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// Copied to a local, so that an onDestroy clearing the field between the check and the
		// post cannot turn it null.
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.adopt(playlist);
				}
			});
		}
	}

	/** A manager expanded the list base; the service keeps playing the list it has, so nothing is to do. */
	public static void onPlaylistExpanded(Playlist base) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches no action, so nothing happens.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action) && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) && playlist != null) {
			// NEXT and PREVIOUS only move the list's index, and playCurrent then plays the new
			// track or stops when there is none.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			playCurrent();
		} else if (getPrevAction().equals(action) && playlist != null) {
			playlist.moveToPrevious();
			playCurrent();
		}
		// The system does not restart the service after killing it; playback resumes only by a new
		// command.
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX (default: the list's current track), or resumes it when it is the paused
	 * track. A PLAYLIST_ID other than the list's fires PLAYLIST_LOAD_INTENT and waits for that list.
	 */
	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		// The list is switched whenever no list is held yet or the ids differ. The requested index
		// waits in startIndex, defaulting to 0.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			awaitedPlaylistId = playlistId;
			startIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			autoPlay = true;
			// The sender of this PendingIntent loads the list and hands it back through
			// onPlaylistLoaded; until then the PLAY does nothing else.
			try {
				((PendingIntent) intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT")).send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// Without TRACK_INDEX the list's current track plays. An out-of-range index falls back to
		// 0: TRACK_INDEX 7 on a five-track list plays track 0.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// A paused player resumes where it stopped only for the same uri and title. Any other
		// track restarts from its beginning in a new player.
		if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playTrack(index);
		}
	}

	private void adopt(Playlist loaded) {
		// A screen that has handed over its own list has cleared autoPlay, so a load arriving late
		// cannot replace that list.
		if (autoPlay && TextUtils.equals(loaded.id, awaitedPlaylistId)) {
			autoPlay = false;
			awaitedPlaylistId = null;
			setPlaylist(loaded);
			playTrack(startIndex);
		}
	}

	/** Plays the list's current track, or stops when it has none (the end of the list under RepeatMode.OFF). */
	private void playCurrent() {
		if (playlist.isValidIndex(playlist.getCurrentIndex())) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/** An asset item is opened from the playlist folder in the assets, any other item from its URL. */
	private void playTrack(int index) {
		// The old player is released first, so at most one MediaPlayer exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = currentItem.title != null ? currentItem.title : "";
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		// Preparing leaves the foreground state as it was; only onPrepared's Playing brings the
		// notification up.
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// The asset path is the playlist folder plus "/" plus the item's uri. The
				// descriptor can be closed once setDataSource has taken it.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// a downloaded track plays from its cached file
				String downloaded = AudioCacheService.getDownloadedFile(currentItem.uri);
				player.setDataSource(downloaded != null ? downloaded : currentItem.uri);
			}
			// This returns at once, and the player reports later through onPrepared or onError.
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			failTrack();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// prepared is set before start, so a position broadcast triggered by Playing already reads
		// real values.
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on by the list's repeat and shuffle modes. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failTrack();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and skip on to the next track.
		return true;
	}

	/** Stopped is sent first: the screens blank the title on Stopped, and then show the error in it. */
	private void failTrack() {
		// The title is read before stop, because stop clears currentItem.
		String title = currentItem.title;
		stop();
		sendError(getString(R.string.unable_to_play_track, title));
	}

	private void sendError(String message) {
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// An unbound service ends here; while screens are bound it lives on with no player.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when no player existed, so every path through here leaves position and
		// duration at -1.
		prepared = false;
	}

	/** Broadcasts the state; Playing puts the service in the foreground and starts the position broadcasts. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The rows read the state from the playlist, so it is mirrored there.
			playlist.playbackState = newState;
		}
		if (newState == PlaybackState.Playing) {
			// The notification is rebuilt on each Playing, so it shows the title of the track now
			// playing.
			startForeground(R.id.audio_playback_notification, buildNotification());
			handler.removeCallbacks(positionTicker);
			// The pending tick is removed before posting, so a second Playing never starts a
			// second one-second chain.
			handler.post(positionTicker);
		} else if (newState != PlaybackState.Preparing) {
			// Stopped removes the notification, Paused keeps it but leaves the foreground, and
			// Preparing changes nothing.
			stopForeground(newState == PlaybackState.Stopped);
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	/** Its tap opens the playlist's screen (the playlist id is the screen's class name). */
	private android.app.Notification buildNotification() {
		// Creating a channel whose id already exists is allowed and makes no second channel, so
		// this can run on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		// The tap intent names playlist.id as an activity class, so a list's id must be the full
		// class name of its screen.
		Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(nowPlayingText)
				.setContentText(playlist.title)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
	}

	private void broadcast(Intent intent) {
		// Each intent category must be listed in a receiver's filter, so receivers of these
		// broadcasts must list the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** In ms, -1 when no track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms, -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** The current track is played from its URL, not from the assets. */
	public boolean isStreaming() {
		// A track played from a downloaded file still counts as streaming, because only the item's
		// type is checked.
		return currentItem != null && !currentItem.isAsset();
	}

	/** The screens' auto-play gate: true only when no track is preparing, playing or paused. */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The track in the player, null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public void seekTo(int ms) {
		// A seek before onPrepared is dropped, not queued.
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// With no list yet, the mode is not kept anywhere, and getRepeatMode keeps answering
			// OFF.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
