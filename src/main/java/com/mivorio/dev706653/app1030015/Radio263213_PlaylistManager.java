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

// Service that implements Playlist loading, expansion and saving on a background thread
public class Radio263213_PlaylistManager extends IntentService {
	// Predefined action prefix
	private static final String ACTION_PREFIX = "com.mivorio.dev706653.app1030015.Radio263213.PlaylistManager.";
	// Predefined ACTIONs
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * The action names are built from ACTION_PREFIX, which getActionPrefix() exposes to callers
	 * that match on these strings.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Predefined BROADCASTs
	private static final String BROADCAST_PLAYLIST_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =  ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =  ACTION_PREFIX + "broadcast.ERROR";

	// Predefined EXTRAs
	private static final String EXTRA_FILENAME = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME";
	/**
	 * Value is in milliseconds. Zero or a negative value turns the freshness check in load() off.
	 * If the extra is absent, onHandleIntent uses 24 hours (86,400,000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.STATUS";

	// Status of intent processing, persisted
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev706653.app1030015.Radio263213.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	/**
	 * The worker thread writes this field and onDestroy reads it on the main thread. Other
	 * components read the persisted copy through readStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Flag for cancelling
	private volatile boolean cancelled;

	// LocalBroadcastManager used for sending broadcasts
	private LocalBroadcastManager broadcastManager;

	// PlaylistLoader and PlaylistExpander used in asynchronous methods
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These are replaced per request on the worker thread and cancelled from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Most recently loaded or expanded Playlist
	private static Playlist currentPlaylist;

	// No-arg constructor to keep Android happy...
	public Radio263213_PlaylistManager() {
		// The name is given to the single worker thread that runs onHandleIntent.
		super("Radio263213_PlaylistManager");
	}

	// Static method to generate an Intent that will load a playlist serialized to a file 
	static Intent createLoadIntent(Context packageContext, String filename) {
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Radio263213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age: the stored Playlist is never treated as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Load a serialized Playlist from file
	private Playlist load(String filename, long maxAgeMillisec) {
		// Retrieve a PlaylistLoader instance
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load serialized Playlist from file
				long started = System.currentTimeMillis();
				// started is taken before reading, so the age check below measures from the start
				// of this request.
				loader.open(this, filename);
				// Check if loading was cancelled or failed...
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// A positive maximum age rejects a Playlist that is older (or dated in the future)
				long age = started - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before started,
				// age exceeds maxAge and the status becomes STALE. A negative age means the
				// timestamp lies after started.
				if (maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec)) {
					setStatus(PlaylistStatus.STALE);
					// Playlist is NOT fresh (we set status to STALE)
					return null;
				}
				Playlist playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from ERROR_LOADING.
				// onHandleIntent reports it in the PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return null;
	}
	
	/**
	 * Reads the persisted status, so it needs only a Context and no running service instance. The
	 * stored text must be a PlaylistStatus constant name, because valueOf throws
	 * IllegalArgumentException for any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default when no status has been stored
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREFS_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	// Static helper method for getting ACTIONs
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Sets currentPlaylist instance
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Serializes a Playlist to file
	private void save(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write so that onDestroy leaves the loader running until the
		// write finishes.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Set, persist status
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reports this.status.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
				// commit() writes synchronously, so readStatus() sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	// Consolidated broadcasting of error (encountered during loading, expanding, saving)
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so receivers get the reason for the failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	// Getter for currentPlaylist instance
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
			
	// Both LOADING and EXPANDING states count as loading
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as both loading and saving, because an expansion can end with a save.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Both SAVING and EXPANDING states count as saving
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is never cancelled here. Only loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING) {
			// Not saving
			// If a PlaylistLoader is still active, cancel it
			if (loader!= null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		// If a PlaylistExpander has been initialised and is still running, cancel it...
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent. createLoadIntent always
				// passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				// Attempt synchronous loading of serialized Playlist from file
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					// No filename specified on intent extra
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = load(filename, maxAge);
				}
				// The cancel flag is checked after load() returns. The flag or the loader/expander
				// state may have been set by onStartCommand or onDestroy on the main thread.
				if (!cancelled &&  (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// We successfully loaded serialized Playlist from filename
						if (playlist != null) {
							// We broadcast event PLAYLIST_LOADED, and store reference to the loaded Playlist
							Intent playlistLoadedBroadcast = new Intent();
							playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, so receivers can fetch
							// it with getCurrentPlaylist().
							currentPlaylist = playlist;
							playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedBroadcast);
						}
						// Exiting in the successful case (PLAYLIST_LOADED broadcast sent)
						return;
					}
					// Synchronous loading of serialized Playlist from filename failed...
					Intent playlistNotLoadedBroadcast = new Intent();
					playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
				} else {
					// Loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not affect this expansion.
				Playlist existing = currentPlaylist;
				if (existing == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				String playlistId = existing.id;
				// Extras specifying desired track arrays
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. In that case save() reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existing.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(existing.id, existing.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = existing.author;
							expander.artwork = existing.artwork;
							expander.album = existing.album;
							expander.genre = existing.genre;
							expander.folder = existing.folder;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build(), so a cancel during addTracks is reported as
				// CANCELLED_EXPANDING rather than success.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// A new expanded Playlist has been generated successfully
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						// We broadcast event PLAYLIST_EXPANDED, and store reference to the expanded Playlist
						Intent playlistExpandedBroadcast = new Intent();
						playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers see the expanded playlist.
						currentPlaylist = expanded;
						playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(playlistExpandedBroadcast);
					}
					// Update the serialized counterpart of the Playlist
					if (saveAfterExpanding) {
						// Runs on the same worker thread. The SAVED or ERROR_SAVING status
						// replaces EXPANDED.
						save(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent processes intents
			// one at a time. A cancel queued behind a long load would otherwise arrive only after
			// that load finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		} 
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
