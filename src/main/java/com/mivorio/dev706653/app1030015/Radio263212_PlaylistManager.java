/*
 * Runs playlist loading, expansion and saving one intent at a time on the service's worker thread,
 * reporting each outcome by local broadcast and storing a status name in shared preferences. A
 * load reads a file through Playlist.PlaylistLoader, checks its age and stores the result in the
 * static current playlist. An expand builds a fuller playlist from four resource string arrays
 * through Playlist.PlaylistExpander, replaces the current playlist with it and can then save it; a
 * save writes the current playlist. Cancel intents are caught in onStartCommand on the main
 * thread, which marks the active loader or expander cancelled; the worker checks this after each
 * step.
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

public class Radio263212_PlaylistManager extends IntentService {
	/**
	 * Holds the value last written by saveStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, like the expander below, so main-thread code in onStartCommand and
	 * onDestroy can mark the worker's current helper cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true here, so after one cancel every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a destroyed service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	
	public Radio263212_PlaylistManager() {
		super("Radio263212_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing a save is left alone; any other pending or running loader is
		// cancelled, and a pending or running expander always is.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// onStartCommand runs before the intent is queued, so a cancel acts at once even while
			// onHandleIntent is busy; the cancel intent still reaches onHandleIntent, which
			// ignores it.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoading reports true for the whole read.
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 86,400,000 ms; createLoadIntent always
				// sends 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips reading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The result is dropped if the cancel flag is set, the loader reports
					// cancelled, or the expander field still holds an earlier cancelled expander
					// from this instance.
					if(!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// A cancelled load is reported as BROADCAST_ERROR with CANCELLED_LOADING,
						// not as PLAYLIST_NOT_LOADED.
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load, expand or
				// setCurrentPlaylist left; with none it reports ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistID = unexpandedPlaylist.id;
					// The four ids name string arrays whose entries go to addTracks in matching
					// order; a missing extra gives 0.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began ends the request here.
					if(cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						Resources resources;
						if(unexpandedPlaylist != null && (resources = getResources()) != null) {
							// The expander gets the id and title, then the other metadata is
							// copied, so the expanded playlist keeps the id that the broadcasts
							// and errors carry.
							Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							this.expander = exp;
							if(exp != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypeNames = resources.getStringArray(trackTypesResID);
								exp.description = unexpandedPlaylist.description;
								exp.author = unexpandedPlaylist.author;
								exp.category = unexpandedPlaylist.category;
								exp.artwork = unexpandedPlaylist.artwork;
								exp.folder = unexpandedPlaylist.folder;
								expandedPlaylist = exp.addTracks(
										files,
										titles,
										descriptions,
										trackTypeNames
										).build();
							}
						}
					}
					// Checked after build, so a cancel during addTracks or build yields
					// CANCELLED_EXPANDING even when a playlist was produced.
					if(this.expander != null && this.expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if(expandedPlaylist != null) {
							// AudioService is told before receivers get the expanded broadcast.
							saveStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if(expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Runs after the expand broadcast, so listeners see PLAYLIST_EXPANDED
							// before PLAYLIST_SAVED or an error.
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							saveStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				// With no current playlist or an empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Builds an explicit load intent with a max age of 0, so the file is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Radio263212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns a playlist only on the FRESH path; otherwise status says why. Example: now 10,000,
	 * timestamp 9,000, limit 5,000 gives age 1,000, which is accepted; a future timestamp gives a
	 * negative age, which is STALE. If the loader is cancelled without failing, no status is
	 * written here and the caller reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist.PlaylistLoader load = new Playlist.PlaylistLoader();
		this.loader = load;
		Playlist playlist = null;
		if(load != null) {
			try {
				// Reading the clock before open means the time open takes is not counted in the
				// age.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = this.loader.readPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						saveStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist unsavedPlaylist, String filename) {
		if(unsavedPlaylist != null && filename != null && !("".equals(filename))) {
			saveStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so onDestroy's SAVING check is what keeps this
			// write from being cancelled.
			this.loader = new Playlist.PlaylistLoader(unsavedPlaylist);
			if(this.loader == null) return;
			try {
				this.loader.write(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// fall through to the error status below
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString(STATUS_PREFERENCE_KEY, newStatus.name());
				spe.commit();
			}
		} 
	}
	
	/**
	 * Carries the current status name so receivers can tell which operation failed and why;
	 * filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; saveStatus stores enum names, which valueOf
	 * maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(STATUS_PREFERENCE_KEY)) {	
			status = PlaylistStatus.valueOf(sp.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Sets the playlist that the next expand or save acts on.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The action and broadcast names share the prefix returned by getActionPrefix; the extra keys
	 * use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_FILE = "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";
	/**
	 * One day in milliseconds, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Gives the common prefix of the action and broadcast strings, for code matching them by
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.";
	}
	
}
