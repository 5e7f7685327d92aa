/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * both as a status kept in private SharedPreferences and as a local broadcast. LOAD reads a file,
 * checks its age and hands the result to AudioService. EXPAND builds a larger playlist from
 * string-array resources and can optionally save it. SAVE writes out the static current playlist.
 * A LOAD (or setCurrentPlaylist) must therefore come before EXPAND or SAVE, because both read
 * currentPlaylist, which only broadcastLoaded, broadcastExpanded and setCurrentPlaylist assign.
 * CANCEL is handled on the main thread in onStartCommand, which flags the running loader or
 * expander so that onHandleIntent ends with a cancelled status.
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

public class Radio263211_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile. Nothing in this class resets it to false once a CANCEL arrives.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read it from the main thread while
	 * loadPlaylist or savePlaylist replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives this service instance and is visible to the static getters
	 * used by other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last persisted status, used as the STATUS extra in broadcasts and by
	 * onDestroy to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio263211_PlaylistManager() {
		super("Radio263211_PlaylistManager");
	}
	
	// Prefix shared by the actions and broadcasts of this service
	public static String getActionPrefix() {
		// The trailing dot lets action and broadcast names be appended directly; the preferences
		// file name is this string with the dot cut off.
		return "com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.";
	}

    /**
     * Builds an intent that makes this service load the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio263211_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 makes loadPlaylist skip the freshness check; an intent without this extra
    	// gets a one-day default in onHandleIntent.
    	intent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
 	/**
 	 * Returns the playlist only when the file opened without failure or cancellation and is fresh
 	 * enough; every other path returns null and leaves a status that explains why. With
 	 * maxAgeMillisecs 86400000 and a file stamped 1000 ms before the call, age is 1000 and the
 	 * playlist is read. A stamp in the future gives a negative age, which counts as STALE unless
 	 * maxAgeMillisecs is 0 or less.
 	 */
 	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
 		Playlist playlist = null;
 		
		playlistLoader = new Playlist.PlaylistLoader(); // onDestroy() reads this from another thread to check isPending()/isRunning()
 		if (playlistLoader != null){
 			try {
 				// Taken before open() so the time spent opening is not counted in the age.
 				long beforeMillisecs = System.currentTimeMillis();
 				playlistLoader.open(this, filename);
 				if ((playlistLoader.isCancelled() == false) && (playlistLoader.hasFailed() == false)){
 					long ageMillisecs = beforeMillisecs - playlistLoader.timestamp;
 					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))){
 						playlist = playlistLoader.readPlaylist(this);
 						setStatus(PlaylistStatus.FRESH);
 						
 			    		// AudioService gets the playlist here, before onHandleIntent checks for
 			    		// cancellation or broadcasts.
 			    		AudioService.onPlaylistLoaded(playlist);
 					} else {
 						setStatus(PlaylistStatus.STALE);
 					}
 				} else if (playlistLoader.hasFailed()) {
 					setStatus(PlaylistStatus.ERROR_LOADING);
 				}
 			} catch (java.io.FileNotFoundException e){
 				setStatus(PlaylistStatus.NOT_FOUND);
 			} catch (java.io.IOException e){
 				e.printStackTrace();
 				setStatus(PlaylistStatus.ERROR_LOADING);
 			}
 		}

		return playlist;
 	}
 	
	/**
	 * Lets other components ask for the state without holding the service. It reads the value that
	 * setStatus persisted, so it works while no instance is running. A stored string that is not
	 * an enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null){
			if (preferences.contains("STATUS")){
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Success records SAVED, broadcasts
	 * PLAYLIST_SAVED with the filename and returns early. Bad arguments or an IOException fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		
			// Swapping in the writing loader means onDestroy now sees this loader, but the SAVING
			// status set just above keeps onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist); // onDestroy() reads this from another thread to check isPending()/isRunning()
			if (playlistLoader == null){
				return;
			}
			try {
				playlistLoader.write(this, filename);
 				setStatus(PlaylistStatus.SAVED);
				// inform the main thread that we saved successfully
				Intent savedIntent = new Intent();
				savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// if we get here then the save was not successful
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit(), which writes synchronously, so readStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field as the STATUS extra, so every caller sets the error status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.STATUS", status.name());
		if (filename != null){
			errorIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null){
			errorIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, so callers waiting on a load also wait through an
		// expansion.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can end in a save when
		// SAVE_AFTER_EXPANDING is set.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    @Override
    public void onCreate(){
        super.onCreate();
        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy(){
    	// Don't interrupt a save in progress
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)){
        	// Sets the state field directly instead of calling a cancel method; loadPlaylist and
        	// onHandleIntent see this through isCancelled().
        	if ((playlistLoader.isPending() == true) || (playlistLoader.isRunning() == true)){
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
 	    	}
    	}
    	// The expander is cancelled whatever the status is, unlike the loader above.
    	if ((playlistExpander != null) && ((playlistExpander.isPending() == true) || (playlistExpander.isRunning() == true))){
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null){
        	final String action = intent.getAction();
        	if ((getActionPrefix() + "action.LOAD").equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME");
        		// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day, and applies only
        		// when the extra is absent; createLoadIntent always passes 0.
        		final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        		if ((filename == null) || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		} else {
        			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        			// A cancel from any of the three sources turns the result into
        			// CANCELLED_LOADING plus an error broadcast, even when loadPlaylist returned a
        			// playlist.
        			if ((cancelled == false) && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())){
	         			if (playlist != null){
		        			broadcastLoaded(playlist, filename);
        				} else {
        					// tell the main thread that nothing was loaded and why
        					Intent notLoadedIntent = new Intent();
        					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
        					// ERROR_LOADING, so the receiver can tell why nothing was loaded.
        					notLoadedIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.STATUS", status.name());
        					notLoadedIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME", filename);
        					broadcastManager.sendBroadcast(notLoadedIntent);
        				}
        			} else {
	         			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
        			}
        		}
        	} else if ((getActionPrefix() + "action.EXPAND").equals(action)){
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist inputPlaylist = getCurrentPlaylist();
        		if (inputPlaylist != null){
	        		final String playlistId = inputPlaylist.id;
		       		// Each of the four ids names a string-array resource holding one field per
		       		// track. The default 0 is not a valid resource id, so senders supply all four.
		       		final int filesResId = intent.getIntExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILES_RES_ID", 0);
		       		final int titlesResId = intent.getIntExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.TITLES_RES_ID", 0);
		       		final int descriptionsResId = intent.getIntExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		final int trackTypesResId = intent.getIntExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		final String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME");
	        		// A null filename passes this test because "".equals(null) is false; with the
	        		// flag set, savePlaylist then rejects it and reports ERROR_SAVING.
	        		final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

	        		Playlist expandedPlaylist = null;
	      			if (cancelled){
		         		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, inputPlaylist.id);
	        			return;
	        		} else if (inputPlaylist != null){
	        			Resources resources = getResources();
		        		if (resources != null){
			    			playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
			    			if (playlistExpander != null){
			    				String[] expandedFiles = resources.getStringArray(filesResId);
				    			String[] expandedTitles = resources.getStringArray(titlesResId);
				    			String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
				    			String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
				    			
				    			// Copying the input's metadata, plus the id and title passed to
				    			// the constructor, lets the expanded playlist keep the identity of
				    			// the one it replaces.
				    			playlistExpander.author = inputPlaylist.author;
				    			playlistExpander.artwork = inputPlaylist.artwork;
				    			playlistExpander.description = inputPlaylist.description;
				    			playlistExpander.extras = inputPlaylist.extras;
				    			playlistExpander.folder = inputPlaylist.folder;
			    				
				    			expandedPlaylist = playlistExpander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
			    			}
		    			}
	    			}
	    			// A cancel that arrives during addTracks or build discards any expanded result
	    			// and reports CANCELLED_EXPANDING with the original id.
	    			if ((playlistExpander != null) && playlistExpander.isCancelled()){
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else {
		    			if (expandedPlaylist != null){
		    				setStatus(PlaylistStatus.EXPANDED);
		    				
	 	        	        if (inputPlaylist != null){
	 	    	        		// AudioService is told first, then broadcastExpanded replaces
	 	    	        		// currentPlaylist, and only then is the expanded playlist saved.
	 	    	        		AudioService.onPlaylistExpanded(expandedPlaylist);
	 	        	        }
							if (expandedPlaylist != null){
					        	// inform the main thread that we are done so that it can update the UI
					        	broadcastExpanded(expandedPlaylist);
							}
							if (saveAfterExpanding){
		        				// savePlaylist moves the status from EXPANDED to SAVING and then
		        				// to SAVED or ERROR_SAVING, so the final persisted status reflects
		        				// the save.
		        				savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// inform the main thread that we are done so that it can update the UI
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
	    			}
        		} else {
        			// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
        		}
        	} else if ((getActionPrefix() + "action.SAVE").equals(action)){
        		setStatus(PlaylistStatus.SAVING);
   				final String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME");
   				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
   				// ERROR_SAVING with this filename.
   				savePlaylist(currentPlaylist, filename);
        	} else if ((getActionPrefix() + "action.CANCEL").equals(action)){
        		// handled in onStartCommand()
        	}
        }
    }

	private void broadcastLoaded(Playlist playlist, String filename) {
    	// inform the main thread that we are done so that it can update the UI
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null){
			// This assignment is what later EXPAND and SAVE intents, and getCurrentPlaylist
			// callers, read.
			currentPlaylist = playlist; // copy the playlist to our static scope
			loadedIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME", filename);
			loadedIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		}
		broadcastManager.sendBroadcast(loadedIntent);
	}
 	
	private void broadcastExpanded(Playlist expandedPlaylist) {
		// inform the main thread that we are done so that it can update the UI
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (expandedPlaylist != null){
			currentPlaylist = expandedPlaylist; // copy the playlist to our static scope
			expandedIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		}
		broadcastManager.sendBroadcast(expandedIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect while an earlier intent is still being handled. The CANCEL intent is still passed
		// on to super, and onHandleIntent ignores it.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))){
			cancelled = true;
			if (playlistLoader != null){
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
			if (playlistExpander != null){
				playlistExpander.cancel();
	    	}
	    	// stopSelf leads to onDestroy, which repeats the cancel checks; the worker only stops
	    	// once the flagged loader or expander, or the cancelled flag, is noticed.
	    	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
