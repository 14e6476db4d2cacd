/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file, with
 * the intent action choosing which. Each request ends in a LocalBroadcastManager broadcast and a
 * PlaylistStatus, kept both in a field and in private SharedPreferences so that the static
 * readStatus helpers can query it from any Context. A loaded or expanded playlist is stored in a
 * static field, and the expand and save actions read from it, so they only have a playlist after
 * an earlier load, expand or setCurrentPlaylist. Cancel intents are caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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

public class Audio359285_PlaylistManager extends IntentService {
	
	/**
	 * Request actions sent to the service; each action string begins with the getActionPrefix
	 * value.
	 */
	static final String ACTION_LOAD_PLAYLIST = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions; every broadcast is sent locally with CATEGORY_DEFAULT.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not match
	 * them.
	 */
	static final String EXTRA_FILENAME = "com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MS = "com.zenvinia.quranpage30.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.zenvinia.quranpage30.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RESOURCE_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESOURCE_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.zenvinia.quranpage30.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenvinia.quranpage30.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.zenvinia.quranpage30.Audio359285.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Reused by both load and save, and read from the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance; load and expand requests replace it and
	 * expand and save requests read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Only set to true in this class, by a cancel intent, and never cleared here.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirror of the persisted status; broadcastError reads this field, so setStatus must run
	 * before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio359285_PlaylistManager() {
		super("Audio359285_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike a missing extra, which
	 * onHandleIntent reads as 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {	
		
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio359285_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		
		return intent; 
		
	}
	
	/**
	 * Returns null when the load is cancelled, fails, or the file is stale. For cancel the status
	 * is left as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				
				// Taken before the load, so the age is measured from the moment the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				final long ageMs = now - loader.timestamp;
				
				// Example: with maxAgeMs 86400000 and a file timestamp 90000000 ms before now,
				// ageMs exceeds the limit and the result is STALE; a timestamp in the future gives
				// a negative age and is also STALE.
				if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
					setStatus(PlaylistStatus.STALE);
					return (null);
				}
				
				playlist = loader.getPlaylist(this);										
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only after the status is FRESH.
				AudioService.onPlaylistLoaded(playlist);
								
			}
			catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();			
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return (playlist);		
		
	}
		
    public static String getActionPrefix() {
    	
    	return ("com.zenvinia.quranpage30.Audio359285.PlaylistManager.");
    	
    }
    
    /**
     * A stored string that matches no PlaylistStatus name makes valueOf throw
     * IllegalArgumentException; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(Context contextWrapper) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
			
		SharedPreferences preferences =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
	
			result = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	        
		}
		
		return (result);
		
	}
    
    static Playlist getCurrentPlaylist() {
		
		return (currentPlaylist);
		
	}
    
    static boolean isExpanding(final Context contextWrapper) {
    	
    	// EXPANDING also counts as loading and as saving in the two helpers below, because an
    	// expand can end with a save.
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    	
    }
    
    static boolean isLoading(final Context contextWrapper) {
    	
    	final PlaylistStatus status = readStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    	
    }

    static boolean isSaving(final Context contextWrapper) {
    	
    	final PlaylistStatus status = readStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    	
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
		
    	currentPlaylist = playlist;
    	
	}
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	
    	// An empty or null filename or no playlist fails at once, with ERROR_SAVING set before the
    	// error broadcast so the broadcast carries that status.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}    	
    	
		setStatus(PlaylistStatus.SAVING);
			
		// Replaces any loader left from a load, so onDestroy and onStartCommand then see the
		// saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try {						
			
			loader.save(this, filename);								
			setStatus(PlaylistStatus.SAVED);
			
			// The SAVED broadcast carries only the filename, not the playlist id.
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);			
			broadcastManager.sendBroadcast(intent);
			
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    	
    }
    
    /**
	 * Сохраняет состояние в преференцию. Метод сохраняет как переменную класса состояние, так и во внешнее сохранение
	 */
	private void setStatus(final PlaylistStatus status) {
    	
		this.status = status;
		
    	final SharedPreferences preferences =
		        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
        if (preferences != null) {
        	
        	final SharedPreferences.Editor editor = preferences.edit();
        	
            if (editor != null) {
            	
            	editor.putString(PREF_KEY_STATUS, status.name());
            	// commit writes synchronously, so a readStatus call that follows sees the new
            	// value.
            	editor.commit();
            	
            }
        }
		
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		
	}
    
    @Override
	public void onCreate() {
    	
		super.onCreate();
		
		// Must be set before any request is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);   
    	
	}
    
    @Override
	public void onDestroy() {    	
    	
    	// While saving, the loader is left running; the expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
		super.onDestroy();		
		
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			
			// LOADING is persisted first so isLoading reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMs);
			
			// The expander keeps its value from any earlier expand request handled by this
			// instance, so its cancelled state also counts here, as does a cancel flag set before
			// this request started.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
			) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
				
			}
			
			if (playlist != null) {
		    	
		    	if (playlist != null) {
		    		
		    		final Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Stored before the broadcast, so receivers calling getCurrentPlaylist get the
		    		// new playlist.
		    		currentPlaylist = playlist;
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		    		
		    	}
				
			}
			else {
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was
				// cancelled.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
				broadcastManager.sendBroadcast(broadcastIntent);
				
			}
			
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			
			// The local currentPlaylist below shadows the static field of the same name.
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist currentPlaylist = getCurrentPlaylist();
			
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = currentPlaylist.id;
			
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// "".equals(null) is false, so a null filename with the save flag set still gives
			// true, and savePlaylist then ends with ERROR_SAVING.
			final boolean saveAfterExpanding = 
				!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			
			// Checked before any resources are read, so a cancel that arrives earlier skips the
			// expansion entirely.
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				
				final Resources resources = getResources();
				
				if (resources != null) {
					
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					
					if (expander != null) {
						
						// All four resource extras must be given: the default id 0 is not a valid
						// resource, so getStringArray would throw Resources.NotFoundException.
						final String[] fileNames = resources.getStringArray(filesResourceId);
						final String[] titles = resources.getStringArray(titlesResourceId);
						final String[] descriptions = resources.getStringArray(descriptionsResourceId);
						final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						
						// Metadata is copied from the current playlist so the expanded playlist
						// keeps its description, category, author and image.
						expander.description = currentPlaylist.description;
						expander.category = currentPlaylist.category;
						expander.author = currentPlaylist.author;
						expander.imageUrl = currentPlaylist.imageUrl;
						
						playlist = expander
							.addTracks(fileNames, titles, descriptions, trackTypes)							
							.build();
						
					}
				}
			}
			
			// Cancellation wins over a built playlist, so a cancelled expand is never stored or
			// saved.
			if (expander != null && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			}
			else if (playlist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the local pre-expansion playlist; the qualified assignment
				// below puts the expanded one in the static field.
				AudioService.onPlaylistExpanded(currentPlaylist);
				
				if (playlist != null) {
		    		
		    		final Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		Audio359285_PlaylistManager.currentPlaylist = playlist;
		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		    		
				}
				
				// Saving runs on this worker thread after the EXPANDED broadcast, so the status
				// moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist,	filename);					
				}
				
			}
			else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			
			// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
			// missing.
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);		
			
			savePlaylist(currentPlaylist, filename);
			
		}
		else if (ACTION_CANCEL.equals(action)) {			
			// cancellation is handled in onStartCommand
		}
		
	}
	
	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
		
		// Runs on the main thread when the intent arrives, before it is queued for the worker, so
		// it can reach a request that is still running; the queued cancel intent itself does
		// nothing later.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			// Stopping leads to onDestroy, which cancels any pending loader or expander again.
			stopSelf();
			
		}
		
		return (super.onStartCommand(intent, flags, startId));
		
   }

}
