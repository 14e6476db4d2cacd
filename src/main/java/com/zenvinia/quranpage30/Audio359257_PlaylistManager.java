/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each result as a local broadcast. Every step writes a status to private
 * SharedPreferences, so other components can query progress through the static helpers without
 * holding the service. The last loaded or expanded playlist is kept in a static field: expand
 * builds on it and save writes it, so a load or setLoadedPlaylist must come first. A cancel
 * request runs on the main thread while the worker may be busy. It reaches the running loader or
 * expander through volatile fields.
 */
package com.zenvinia.quranpage30;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio359257_PlaylistManager extends IntentService {
	
	/**
	 * Only the action and broadcast names are built from this prefix; the extra keys below are
	 * separate literal strings.
	 */
	private static final String PackagePrefix = "com.zenvinia.quranpage30.Audio359257.PlaylistManager.";
	static final String Action_Load = PackagePrefix + "action.LOAD";
	private static final String Action_Save = PackagePrefix + "action.SAVE";
	private static final String Action_Expand = PackagePrefix + "action.EXPAND";
	private static final String Action_Cancel = PackagePrefix + "action.CANCEL";
	
	static final String ExtraKey_FileName = "com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME";
	static final String ExtraKey_Status = "com.zenvinia.quranpage30.PlaylistManager.extra.STATUS";
	private static final String ExtraKey_PlaylistID = "com.zenvinia.quranpage30.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ExtraKey_FilesResID = "com.zenvinia.quranpage30.PlaylistManager.extra.FILES_RES_ID";
	private static final String ExtraKey_TitlesResID = "com.zenvinia.quranpage30.PlaylistManager.extra.TITLES_RES_ID";
	private static final String ExtraKey_DescriptionsResID = "com.zenvinia.quranpage30.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ExtraKey_TrackTypesResID = "com.zenvinia.quranpage30.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ExtraKey_SaveAfterExpanding = "com.zenvinia.quranpage30.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String ExtraKey_CacheMaxAgeMillisecs = "com.zenvinia.quranpage30.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String Broadcast_PlaylistLoaded = PackagePrefix + "broadcast.PLAYLIST_LOADED";
	static final String Broadcast_PlaylistNotLoaded = PackagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String Broadcast_PlaylistExpanded = PackagePrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String Broadcast_PlaylistSaved = PackagePrefix + "broadcast.PLAYLIST_SAVED";
	private static final String Broadcast_Error = PackagePrefix + "broadcast.ERROR";
	
	/**
	 * setStatus keeps this in-memory copy alongside the persisted one, and the broadcasts read it
	 * when filling their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Both of these are replaced on the worker thread and cancelled from onStartCommand or
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Static, so it outlives this service instance between requests; getLoadedPlaylist, expand and
	 * save all read it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Audio359257_PlaylistManager() {
		super("Audio359257_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(Action_Load, null, context, Audio359257_PlaylistManager.class);
		intent.putExtra(ExtraKey_FileName, playlistFile);
		intent.putExtra(ExtraKey_CacheMaxAgeMillisecs, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. The
	 * status records which (a failed load is ERROR_LOADING), except that a cancel leaves it as the
	 * caller set it. The time is taken before load, so loading time does not add to the age.
	 * Example: a max age of 86400000 and a save 25 hours ago give an age of 90000000, so STALE. A
	 * save time in the future also counts as stale unless the max age is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before load starts so that a cancel or onDestroy can mark the
		// running loader cancelled.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long playlistAgeMillisecs = now - playlistStore.timestamp;
					if (maxAgeMillisecs > 0
							&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context without a service instance; a
	 * missing key yields UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(Context ctxWrap) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrap.getSharedPreferences("com.zenvinia.quranpage30.Audio359257.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(statusName);
		}
		return retVal;
	}
	
	public static String getPackagePrefix() {
		return PackagePrefix;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * and an error broadcast. An IOException from save reaches the same path. Success returns
	 * early with a SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Broadcast_PlaylistSaved);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(ExtraKey_FileName, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus in any component sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.zenvinia.quranpage30.Audio359257.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell failures apart; for example, a cancelled load arrives
	 * as CANCELLED_LOADING and a missing filename as ERROR_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Broadcast_Error);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ExtraKey_Status, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(ExtraKey_FileName, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(ExtraKey_PlaylistID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(Context ctxWrap) {
		return (readStatus(ctxWrap) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(Context ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(Context ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a write in progress is allowed to
		// finish; a loading one and a pending or running expander are stopped.
		if (status != PlaylistStatus.SAVING && playlistStore != null && playlistStore.isRunning()) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action_Load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(ExtraKey_FileName);
				// Without the extra, a saved playlist older than 86400000 ms (24 hours) is
				// reported as STALE rather than returned.
				long maxAgeMillisecs = intent.getLongExtra(ExtraKey_CacheMaxAgeMillisecs, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive through the flag, the loader or the expander; any
					// one of them turns the result into CANCELLED_LOADING, even if a playlist was
					// read.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = null;
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(Broadcast_PlaylistLoaded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so a receiver that
								// calls getLoadedPlaylist gets this playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(ExtraKey_FileName, filename);
								broadcastIntent.putExtra(ExtraKey_PlaylistID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist here means stale, not found or unreadable, and the
							// status extra carries which of these it was.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_PlaylistNotLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(ExtraKey_Status, status.name());
							broadcastIntent.putExtra(ExtraKey_FileName, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Action_Expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist loadedBaseList = loadedPlaylist;
				String playlistId = null;
				if (loadedBaseList != null) {
					playlistId = loadedBaseList.id;
					// A missing resource id extra reads as 0.
					int filesResId = intent.getIntExtra(ExtraKey_FilesResID, 0);
					int titlesResId = intent.getIntExtra(ExtraKey_TitlesResID, 0);
					int descriptionsResId = intent.getIntExtra(ExtraKey_DescriptionsResID, 0);
					int trackTypesResId = intent.getIntExtra(ExtraKey_TrackTypesResID, 0);
					String filename = intent.getStringExtra(ExtraKey_FileName);
					// An empty filename disables saving; a null filename still passes this check,
					// but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(ExtraKey_SaveAfterExpanding, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedBaseList.id);
						return;
					} else if (loadedBaseList != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field while addTracks and build run, so a cancel
							// arriving meanwhile can reach it.
							expander = new Playlist.PlaylistExpander(loadedBaseList.id, loadedBaseList.name);
							if (expander != null) {
								String[] mediaFiles = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander builder = expander;
								// The id and name go through the constructor; these four fields
								// are copied so the expanded playlist keeps the base list's
								// details.
								builder.baseUrl = loadedBaseList.baseUrl;
								builder.description = loadedBaseList.description;
								builder.author = loadedBaseList.author;
								builder.category = loadedBaseList.category;
								
								playlist = builder.addTracks(mediaFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during building discards any built playlist and leaves
					// loadedPlaylist as the base list.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedBaseList);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_PlaylistExpanded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the base list, so a later save or getLoadedPlaylist uses
							// the expanded playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(ExtraKey_PlaylistID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Action_Save.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(ExtraKey_FileName);
				// Saves whatever the static field holds: the last loaded or expanded playlist, or
				// one set through setLoadedPlaylist; null gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (Action_Cancel.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action_Cancel.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
