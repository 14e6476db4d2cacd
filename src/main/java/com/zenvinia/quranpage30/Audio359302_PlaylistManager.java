/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. A LOAD reads a playlist from a file and rejects it if its
 * timestamp is too old. The loaded playlist is kept in a process-wide static, so a later EXPAND
 * can add tracks to it from string-array resources and a SAVE can write it out. Each status change
 * is stored both in a volatile field and in private shared preferences, so the static query
 * helpers can read the current status without a service instance. A CANCEL intent is handled on
 * the main thread before it is queued, and it flags the running loader or expander.
 */
package com.zenvinia.quranpage30;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio359302_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.";
	private static final String PREFS_NAME = "com.zenvinia.quranpage30.Audio359302.PlaylistManager";
	
	/**
	 * Written by the worker thread and read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile; it holds the most recent loader, whether that loader was used
	 * to load or to save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand; nothing in this class resets it, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single service instance: it holds the playlist from the last
	 * successful LOAD or EXPAND, which EXPAND and SAVE use as their input.
	 */
	private static Playlist lastPlaylist;
	
	public Audio359302_PlaylistManager() {
		super("Audio359302_PlaylistManager");
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio359302_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
		// extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	/**
	 * Returns null on failure, cancellation or staleness, and sets the matching status, except on
	 * a cancel reported by the loader.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();

		if (null == loader) {
			return null;
		}

		try {
			// Sampled before the load, so the age is measured against the moment the read started.
			long modifyTime = System.currentTimeMillis();
			loader.load(this, fileName);

			// A cancel reported by the loader leaves the status at LOADING here; onHandleIntent
			// then sees loader.isCancelled() and sets CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Example: with the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms
			// before modifyTime, the age exceeds the limit and the file is treated as stale; a
			// timestamp later than modifyTime gives a negative age, which is also rejected.
			long ageMilliSecs = modifyTime - loader.timestamp;
			
			// maxAgeMilliSecs == 0 means don't care
			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
			{
				// It's too old, so ignore it
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service is told about the playlist after the status is already FRESH and
			// before the caller broadcasts.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * Reads the stored status rather than the instance field, so callers without the service
	 * instance can query it; it returns UNKNOWN if nothing was stored, and a stored string must
	 * name a PlaylistStatus constant or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(Context context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String statusStr;
		
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				statusStr = prefs.getString(STATUS, status.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty name, fails at once with ERROR_SAVING; the error
		// broadcast then leaves out the file name when it is null.
		if (null == playlist || null == fileName || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the shared loader, so onDestroy and a CANCEL act on this save loader; onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (null == loader) {
			return;
		}
		
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
		}
	}
	
	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so a readStatus
	 * call made after this returns sees the new value. Callers must call this before
	 * broadcastError, which copies the field into the broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString(STATUS, status.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name; the file name and playlist id extras are
	 * added only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (null != fileName)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist newValue) {
		lastPlaylist = newValue;
	}
	
	/**
	 * These checks read shared preferences, so they reflect the last committed status, which
	 * persists after the service stops.
	 */
	static boolean isLoadingOrExpanding(Context context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(Context context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(Context context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, because every outcome is reported through it.
		broadcaster =  android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when no save is under way, so stopping the service
		// does not flag a save started by SAVE or by EXPAND with saving.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order; each branch
	 * sets a starting status, then ends with a final status and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the max age defaults to one day; createLoadIntent
				// always sets 0, which turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				
				// Checked after loading, so a cancel that arrived mid-load turns any result, even
				// a loaded playlist, into CANCELLED_LOADING; the expander is checked as well,
				// since a CANCEL may have flagged it.
				if (cancelled == true || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName,null);
					return;					
				}
				
				if (null != playlist) {
					
					if (null != playlist) {
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getLastPlaylist when
						// the loaded broadcast arrives get this playlist.
						lastPlaylist = playlist;
						returnIntent.putExtra(EXTRA_FILENAME,fileName);
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(returnIntent);
					}
				} else {
					Intent returnIntent = new Intent();
					returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is STALE, NOT_FOUND or ERROR_LOADING as set by
					// loadPlaylist, which lets receivers tell the reasons apart.
					returnIntent.putExtra(EXTRA_STATUS,status.name());
					returnIntent.putExtra(EXTRA_FILENAME,fileName);
					broadcaster.sendBroadcast(returnIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND has no playlist input of its own and builds on whatever lastPlaylist
				// holds, so a LOAD or setLastPlaylist must come first, or it fails with
				// ERROR_EXPANDING.
				Playlist sourcePlaylist = lastPlaylist; 
				String sourcePlaylistId = null;
				Playlist destinationPlaylist = null;
				boolean saveAfterExpanding = false;
				
				if (null == sourcePlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				
				sourcePlaylistId = sourcePlaylist.id;
				
				// Resource ids default to 0 when absent; getStringArray throws
				// Resources.NotFoundException for an id that names no string array, so all four
				// ids must be supplied.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Only an empty name turns saving off here; a null name keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if ("".equals(fileName))
				{
					saveAfterExpanding = false;
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,sourcePlaylistId);
					return;
				}
				else if (null != sourcePlaylist)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{
						// Copies the id, name and the fields set below from the source, so the
						// expanded playlist keeps the source's identity, with tracks added from
						// the four arrays.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.name);
						
						if (null != expander) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);

							expander.title = sourcePlaylist.title;
							expander.category = sourcePlaylist.category;
							
							expander.trackFormat = sourcePlaylist.trackFormat;
							expander.baseUrl = sourcePlaylist.baseUrl;
							
							destinationPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				
				if (null != expander && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,sourcePlaylistId);
					return;					
				}	
				
				if (null != destinationPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					if (null != destinationPlaylist) {
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the source, so a following SAVE writes the expanded playlist.
						lastPlaylist = destinationPlaylist;
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, destinationPlaylist.id);
						broadcaster.sendBroadcast(returnIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so receivers see the expansion
					// even if the save then fails with its own error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(destinationPlaylist, fileName);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,sourcePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last LOAD or EXPAND left; a null playlist here ends in
				// ERROR_SAVING.
				Playlist playlist = lastPlaylist; 
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// No action here
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != expander) {
					expander.cancel();
				}
				
				// Asks the service to stop; onDestroy then repeats the cancel checks on the loader
				// and expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Actions that onHandleIntent dispatches on; of these, only ACTION_LOAD has an intent builder
	 * in this class.
	 */
	private static final String ACTION_LOAD = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by request intents and result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenvinia.quranpage30.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zenvinia.quranpage30.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenvinia.quranpage30.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Key under which setStatus stores the status name in the PREFS_NAME preferences.
	 */
	private static final String STATUS = "STATUS";
}
