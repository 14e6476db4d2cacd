/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. It reports each
 * outcome as a local broadcast and stores a status name in shared preferences, which the static
 * helpers read back for other components. LOAD reads a file through PlaylistLoader, checks its age
 * and stores the result in the static lastPlaylist. EXPAND builds a new playlist from lastPlaylist
 * plus four string-array resources, replaces lastPlaylist and can save it afterwards. SAVE writes
 * lastPlaylist to a file. CANCEL is handled on the main thread through volatile fields that the
 * worker checks after each step.
 */
package com.zenvinia.quranpage30;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvinia.quranpage30.Playlist.PlaylistExpander;
import com.zenvinia.quranpage30.Playlist.PlaylistLoader;
import com.zenvinia.quranpage30.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio359265_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.zenvinia.quranpage30.Audio359265.PlaylistManager."; //$NON-NLS-1$
	/**
	 * Extra keys use this prefix; action and broadcast names use PACKAGE_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.zenvinia.quranpage30.PlaylistManager."; //$NON-NLS-1$
	private static final String SHARED_PREFERENCES_NAME = "com.zenvinia.quranpage30.Audio359265.PlaylistManager"; //$NON-NLS-1$
	/**
	 * Key in the preferences file under which setStatus stores the PlaylistStatus constant's name.
	 */
	private static final String STATUS_PREFERENCE_NAME = "STATUS"; //$NON-NLS-1$

	private static final String ACTION_CANCEL =  PACKAGE_PREFIX + "action.CANCEL"; //$NON-NLS-1$
	private static final String ACTION_LOAD =    PACKAGE_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND =  PACKAGE_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE =    PACKAGE_PREFIX + "action.SAVE"; //$NON-NLS-1$

	/**
	 * Sends a max age of 0, which loadPlaylist treats as "no staleness check"; if the extra were
	 * left out, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio359265_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String EXTRA_FILENAME =          EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_STATUS =            EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID =       EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID =      EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID =     EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID =EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR carries the
	 * status name plus the filename and playlist id when they are non-null.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =       PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =   PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED =     PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED =        PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String BROADCAST_ERROR =                 PACKAGE_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

	/** to store state between instances */
	private static Playlist lastPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker; nothing in this class
	 * clears it, so once set it affects every later intent handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy cancel it by writing its
	 * state directly.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Extra data for ACTION_EXPAND should be the string array resource ids in
	 * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio359265_PlaylistManager() {
		super("Audio359265_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach work already
	 * running on the worker; the intent is still passed to super and later reaches onHandleIntent,
	 * which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader!=null) {
					loader.state = LoaderState.CANCELLED;
				}
				if(expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * To indicate what the state of the manager is
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because during a save this field holds the
		// PlaylistLoader doing the write.
		if(status != PlaylistStatus.SAVING &&
				loader!=null && (loader.isPending()||loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if(expander!=null && (expander.isPending()||expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24*60*60*1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if(filename==null||"".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// loadPlaylist returns null on cancel without setting a status, so this branch
					// supplies CANCELLED_LOADING.
					if(cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if(playlist!=null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver calling getLastPlaylist sees
						// the new playlist.
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						if(playlist!=null) {
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, as the
						// reason.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field; this source, not the expanded result, is what
				// AudioService.onPlaylistExpanded receives.
				final Playlist sourcePlaylist = lastPlaylist;
				Playlist playlist = sourcePlaylist;
				if(playlist!=null) {
					final String playlistId = playlist.id;
					// Callers must supply all four ids as string-array resources; a missing extra
					// yields 0, which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs both the flag and a filename that is not empty; a null filename
					// passes this test, but savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterwards = !"".equals(filename)
							&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist!=null) {
						Resources resources = getResources();
						if(resources!=null) {
							// Kept in the field so a CANCEL arriving during addTracks or build can
							// reach it.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if(expander!=null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.baseUrl = playlist.baseUrl;
								// addTracks returns the expander, so build runs on the same
								// instance and produces a new Playlist.
								playlist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Covers a cancel that arrived while the tracks were being built.
					if(expander!=null&&expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						if(playlist!=null) {
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs in the same intent after the EXPANDED broadcast, so the status
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterwards) {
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
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds at this point; if it is null or the filename
				// is missing, the result is ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand method
			}
		}
	}

	/**
	 * Returns null on cancel, loader failure, staleness or IO error. Cancel leaves the status
	 * unchanged; loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader!=null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled()||loader.isFailed()) {
					if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// a max age of zero or less disables the staleness check
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
				// maxAge and the result is STALE; a timestamp in the future gives a negative age
				// and is stale too.
				if(maxAge>0&&(age<0||age>maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with a loader wrapping the playlist; status is SAVING during the
	 * write, so onDestroy leaves this loader alone.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist==null||filename==null||"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if(loader!=null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Uses commit rather than apply, so the value is written before the method returns and an
	 * immediate readStatus call sees it; the value also outlives this service instance.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences savedState = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if(savedState!=null) {
			SharedPreferences.Editor editor = savedState.edit();
			if(editor!=null) {
				editor.putString(STATUS_PREFERENCE_NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedState = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if(savedState!=null) {
			if(savedState.contains(STATUS_PREFERENCE_NAME)) {
				status = PlaylistStatus.valueOf(savedState.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the status field, so callers set the status first and the broadcast reports it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE work on.
	 */
	static void setLastPlaylist(Playlist playlist) {
		Audio359265_PlaylistManager.lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the most recent setStatus call from any instance.
	 */
	static boolean isExpanding(Context context) {
		final PlaylistStatus readStatus = readStatus(context);
		return readStatus==PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether either playlist loading or expansion is currently active
	 */
	static boolean isLoading(Context context) {
		final PlaylistStatus readStatus = readStatus(context);
		// EXPANDING counts as loading as well.
		return readStatus==PlaylistStatus.LOADING||readStatus==PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether either playlist saving or expansion is currently active
	 */
	static boolean isSaving(Context context) {
		final PlaylistStatus readStatus = readStatus(context);
		// EXPANDING also counts here, since an expansion may end with a save.
		return readStatus==PlaylistStatus.SAVING||readStatus==PlaylistStatus.EXPANDING;
	}

}
