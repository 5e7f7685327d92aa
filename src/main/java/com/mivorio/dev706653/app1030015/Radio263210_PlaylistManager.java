/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step records its status in a volatile field and in
 * private shared preferences, so the static helpers can report progress to other components. A
 * loaded or expanded playlist goes into a static field that outlives each service instance; EXPAND
 * and SAVE read that field, so a LOAD or setCurrentPlaylist must come first. Cancelling happens in
 * onStartCommand, on the main thread, by flagging and stopping whatever loader or expander is in
 * flight.
 */
package com.mivorio.dev706653.app1030015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio263210_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = 
		"com.mivorio.dev706653.app1030015.Radio263210.PlaylistManager.";

	private static final String SHARED_PREFS_NAME = 
		"com.mivorio.dev706653.app1030015.Radio263210.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	private static final String EXTRA_PREFIX = 
		"com.mivorio.dev706653.app1030015.PlaylistManager.extra.";

	private static final String BC_ACTION_PREFIX = 
		"com.mivorio.dev706653.app1030015.Radio263210.PlaylistManager.broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BC_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BC_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BC_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BC_ACTION_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;	
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * LOAD and EXPAND replace this playlist, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent, and nothing here clears it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	public Radio263210_PlaylistManager() {
		super("Radio263210_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check; an intent without this extra gets one day
	 * (86400000 ms) in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio263210_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, with the status recording which.
	 * A cancelled open leaves the status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) { return playlist; }

    	try {
    		// Read before open, so the age is measured against the time the request started, not
    		// the time the file was read.
    		long now = System.currentTimeMillis();
			loader.open(this, fileName);
    		if (loader.isCancelled() ||
    			loader.hasFailed()) {
    			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    			return playlist;
    		}
			
			// a max age of zero or less accepts a playlist of any age
			long age = now - loader.timestamp;
    		// With maxAgeMillis 86400000, a file stamped 90000000 ms ago gives age > max and is
    		// STALE; a timestamp in the future gives a negative age and is STALE too.
    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		} 

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN until setStatus has written a value; the stored string is always an enum name,
	 * because setStatus writes status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
		    	return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		    }
		}
	    return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise it writes
     * through a loader wrapped around the playlist and broadcasts the file name on success.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null ||
    		fileName == null ||
    		"".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);
    	// Stored in the shared field so onDestroy sees it; onDestroy leaves the loader alone while
    	// the status is SAVING, so a write is never cancelled.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) { return; }

    	try {
			loader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent bci = new Intent();
			bci.setAction(BROADCAST_PLAYLIST_SAVED);
			bci.addCategory(Intent.CATEGORY_DEFAULT);
			bci.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(bci);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
		}

    }

	/**
	 * Commits synchronously, so once this returns, readStatus in any component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
			getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * The broadcast carries the current status, so callers must call setStatus before this.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent bci = new Intent();
		bci.setAction(BROADCAST_ERROR);
		bci.addCategory(Intent.CATEGORY_DEFAULT);
		bci.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			bci.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			bci.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bci);	
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only loads are cancelled here, never saves; an expander that is pending or running is
		// always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
	 	final String action = intent.getAction();
	 	if (ACTION_LOAD.equals(action)) {
	 		// Set before validating the intent, so isLoadingOrExpanding reports busy as soon as
	 		// the request is taken.
	 		setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis =
			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Any cancel flag turns the outcome into CANCELLED_LOADING, even if the file was read,
			// and replaces the status that loadPlaylist set.
			if (cancelled || 
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;				
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent bci = new Intent();
					bci.setAction(BROADCAST_PLAYLIST_LOADED);
					bci.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting, so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					bci.putExtra(EXTRA_FILENAME, fileName);
					bci.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bci);
				}	
				return;
			}

			Intent bci = new Intent();
			bci.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			bci.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is STALE, NOT_FOUND or ERROR_LOADING.
			bci.putExtra(EXTRA_STATUS, status.name());
			bci.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(bci);
		} else if (ACTION_EXPAND.equals(action)) {
			// Expands the playlist held in the shared field, not one named in the intent.
			setStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist = currentPlaylist;
    		if (playlist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
			// Kept so the cancel and error broadcasts below can name the playlist.
			String userPlaylistId = playlist.id;
			// The four extras name string-array resources; addTracks receives them as parallel
			// arrays of files, titles, descriptions and types.
			final int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty name turns saving off; a null name keeps the flag, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
				"".equals(fileName) ? false :
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					// The expander starts from the old id and title; the other metadata is copied
					// field by field before the tracks are appended and built.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						 String[] files = r.getStringArray(filesResId);
						 String[] titles = r.getStringArray(titlesResId);
						 String[] descriptions = r.getStringArray(descriptionsResId);
						 String[] types = r.getStringArray(typesResId);
						 expander.description = playlist.description;
						 expander.artwork = playlist.artwork;
						 expander.author = playlist.author;
						 expander.link = playlist.link;
						 expander.folder = playlist.folder;

						 result = 
							expander.addTracks(files, titles, descriptions, types)
								.build();
					}
				}
			}

			// A cancel that arrives while the tracks are being built yields CANCELLED_EXPANDING,
			// and no result is published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, userPlaylistId);
				return;				
			}

			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The order is: notify AudioService, replace the shared playlist, broadcast
				// EXPANDED, then save the expanded playlist if asked.
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					Intent bci = new Intent();
					bci.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bci.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					bci.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(bci);
				}	
				if (saveAfterExpanding) {
					savePlaylist(result, fileName);					
				}
			} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, userPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
    		Playlist playlist = currentPlaylist;
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);	
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel acts on the request
		// already running instead of waiting in the worker queue.
		if (intent != null &&
		 	ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which cancels any loader or expander that is still
			// pending or running.
			stopSelf();
		 }

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
