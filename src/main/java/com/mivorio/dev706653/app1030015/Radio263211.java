/*
 * Runs a radio playlist screen: it builds or loads a playlist of tracks, lists it in a
 * RecyclerView, and drives playback through a bound AudioService by sending it action intents.
 * onCreate either builds the playlist from resource arrays or asks Radio263211_PlaylistManager to
 * load it. PlaylistManagerReceiver then adopts the result, passes it to the service through
 * syncServicePlaylist and redraws the list. onStart binds the service and registers three local
 * receivers, and onStop undoes both, so the two must stay matched. AudioServiceReceiver keeps
 * buttons, seek bar, time and title in step, but only while the service plays this activity's
 * playlist.
 */
package com.mivorio.dev706653.app1030015;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's row and
 * context-menu listener, so each row callback arrives with a position into the same playlist field
 * the adapter was given.
 */
public class Radio263211 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemContextListener {
    /**
     * Values 1 to 3 serve three roles at once: context-menu group ids added in
     * onCreateItemContextMenu, permission request codes passed to requestPermissions, and the
     * request types held in permissionRequestType. Changing one value changes all three paths, so
     * onContextItemSelected and onRequestPermissionsResult must keep matching.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs on every show, which is where the metadata lookup starts.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int METADATA_FETCH_DIALOG = 3;
    /**
     * Maximum age handed to loadPlaylist: 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, which is
     * one day.
     */
    private static final long LOAD_PLAYLIST_INTERVAL = 1000L * 60 * 60 * 24;
    /**
     * Request code for the system write-settings screen. Its result comes back through
     * onActivityResult, which then continues with the storage permission step.
     */
    private static final int SET_SYSTEM_SETTINGS_REQUEST = 50;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the app name resource id has not been looked up yet. onCreate fills it from
     * AppNameHelper, and the share actions pass it to getAppName.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request kept across the asynchronous permission and settings dialogs: the
     * request type (1 to 3) and the playlist position. -1 in either means nothing is pending, and
     * every path that finishes or abandons a request resets both.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * serviceBound turns true only when onServiceConnected runs, while serviceStarted turns true
     * as soon as bindService is called. onStart binds only when both are false and onStop unbinds
     * when either is true, so a bind whose connection has not arrived yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Next visibility the blink runnable will apply to the time view. It flips on every tick, so
     * the text alternates between shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * activity; dialog removal and track-info display are posted through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track position requested by the launching intent's AutoPlayTrack extra, or -1 when none. It
     * is used once, by onServiceConnected or refreshPlaylistView, whichever first has both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /** The current playlist */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected leaves it in place and only clears serviceBound, so every use checks
     * it for null.
     */
    private AudioService audioService;
    /**
     * Connection for the playback service. Its callback runs some time after bindService returns,
     * so work that needs the service, such as auto-play, is done here as well as in
     * refreshPlaylistView.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // The binder hands out the service through serviceRef.get(), which may give null; each
            // branch below tests audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service restarts the time blink, so the paused display matches what
            // AudioServiceReceiver shows for a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // adopt the service's playlist if it matches ours
            if (playlist != null && audioService != null) {
                // If the service has no playlist yet, this activity's playlist is handed over. If
                // it already holds an equivalent one, the activity adopts the service's instance
                // instead, so the current index and player state seen by the list are the ones the
                // service advances. A different playlist is left untouched.
                Playlist serverPlaylist = audioService.getPlaylist();
                if (serverPlaylist == null || serverPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPendingStart(false);
                } else {
                    if (playlist.isSameAs(serverPlaylist)) {
                        playlist = serverPlaylist;
                        audioService.playerType = 3;
                        audioService.setPendingStart(false);
                        // set playlist in existing adapter
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit AutoPlayTrack index wins over the plain auto-start, which plays
                // position 0. Both flags are cleared so neither fires again from
                // refreshPlaylistView.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private boolean playlistExpandable;
    private boolean autoStartPending;
    private LocalBroadcastManager broadcastManager;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /** Start the refresh progress once the refresh action is available */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * Connection for the cache service. switchFile("audio_cache.dat") runs before
     * loadAndMerge("Radio263211_cache.dat"); swapping the two calls would change which file is
     * active when the second file is loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio263211_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // Dropping the pending cache request on disconnect means a later connection starts
            // with no request left over from the old service.
            pendingCacheRequest = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache check. onStop cancels it and sets it to null, and the task itself stops
     * looping over rows once cancelled.
     */
    private CacheSyncTask cacheTask;
    private CacheInfoLoader pendingCacheRequest;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * listeners clear it, refreshTrackInfoViews does nothing while it is false, and it survives
     * recreation through the saved state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * Contents of the track info dialog. showTrackInfo fills them on the handler's thread,
     * refreshTrackInfoViews copies them into the views, and onSaveInstanceState and onCreate carry
     * them across recreation; trackInfoScrollY is the description's scroll offset to restore.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before METADATA_FETCH_DIALOG is shown, read
     * in onPrepareDialog, cleared when the lookup ends or is cancelled, and parcelled into the
     * saved state so onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, if any. Cancelling the progress dialog and onDestroy both cancel it
     * with interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared in isNewBadHtml: a live stream whose uri equals it skips the metadata fetch. It
     * is volatile and is saved and restored with the instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Tick action for the blink timer: it toggles the current-time view between visible and
     * invisible. Callers that stop the timer also force the view back to VISIBLE, since a stop can
     * land on the hidden phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling position poll. Each run reads the service position, writes it to the seek
     * bar when present and to the time text, and posts itself again after 1000 ms only while the
     * service is playing, so the chain ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the event name from a fixed word: "Radio".toLowerCase() + "_event" gives
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263211_activity_title);
    }

    /**
     * Delegates to the shared static checker, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the class-name list from the string-array resource activity_000_classes each time it
     * is called.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Ask the playlist manager to expand the playlist and save it afterwards
	 */
	private void expandPlaylist() {
		// The playlist is built from the expander's settings (current order, repeat OFF, the class
		// name as id) and stored statically with setCurrentPlaylist before the service starts; the
		// intent itself carries only resource array ids, the file name and the save flag. The
		// refresh animation started at the end is stopped by PLAYLIST_EXPANDED or by an
		// ERROR_EXPANDING status in PlaylistManagerReceiver.
		Intent expandIntent = new Intent("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio263211_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio263211/radio_playlist_1030015_706653_263211";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeat = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio263211_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio263211_track_files);
		expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio263211_track_titles);
		expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio263211_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio263211_track_types);
		expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME",
				"Radio263211_playlist.json");
		expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
        startRefreshAnimation();
	}

	/**
	 * Attaches a new adapter on first use and otherwise swaps the playlist into the existing one,
	 * then scrolls to the row saved under listIndex by savePlaybackState (0 when nothing is
	 * saved). It returns at once when the RecyclerView is absent, and when a service is already
	 * connected it runs the same auto-play step as onServiceConnected.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        // if none, add new
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio263211);
            recyclerView.setAdapter(listAdapter);
        } else {
            // otherwise reset data in existing
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // scroll to last track seen
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Java binds && before ||, so this reads stopped OR (paused AND on some other
                // playlist). A service paused on this same playlist is therefore left paused, and
                // returning to the screen during a pause does not restart the track. The
                // AutoPlayTrack index is dropped even when nothing is played.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoStartPending) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaying) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method ends here.
                // When the service is still null, both requests stay set for onServiceConnected.
                return;
            }
            autoStartPending = false;
        }
	}
	
	/**
	 * Shared preferences file named after AudioActivity, separate from the activity-private
	 * getPreferences file used for listIndex; setPlaylistMode and setRepeatMode write
	 * PLAYLIST_MODE and REPEAT_MODE into it.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev706653.app1030015.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Picks the order by priority: this activity's playlist first, then the service's current
	 * order, then SEQUENTIAL when neither object exists. Callers that rebuild the playlist read it
	 * first, so a chosen shuffle carries over to the new instance.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getOrder();
            }
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

		return mode;
	}

    /**
     * Save the list scroll position, the playlist's player state
     * and its current track.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when no row is fully visible
        // (findFirstCompletelyVisibleItemPosition gives -1), together with the playlist's player
        // state name and current index. Nothing is written before the layout manager exists, and
        // commit writes synchronously, so the values are stored before onPause returns.
        SharedPreferences prefs;

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected, a playlist exists and the service's playlist is
     * equivalent by isSameAs. Every UI update driven by the service is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) the write-settings permission is granted at install, so only newer
     * releases need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Negative positions are ignored; any other tap plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        // ignore placeholder rows
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the row position and the group id selects the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected recovers
     * both. Invalid positions add nothing. A null item still gets the sound and share entries
     * under a generic title, but without Track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(position))
            return;
        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone being present. Only an explicit PHONE_TYPE_NONE
     * reports no phone, and then the ringtone entry is hidden and setting a ringtone is refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text. With a title, any non-empty album, artist and year are appended in
     * that order inside parentheses, separated by commas: title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". A stream then gets a space and its uri. With no title
     * the uri alone is used, and when nothing is available the result is an empty string rather
     * than an empty listening_to message.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            trackName = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                trackName += " (";
                if (hasAlbum) {
                    trackName += album;
                    if (hasArtist) {
                        trackName += ", " + artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                } else {
                    if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackName += year;
                        }
                    }
                }
                trackName += ")";
            }
            if (item.isStream()) {
                if (trackName.length() > 0)
                    trackName += " ";
                trackName += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackName = item.uri;
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records the request in the pending fields, then acts at once if storage permission is
     * already granted. Otherwise it asks for it with requestType as the request code, first
     * through an explanation dialog when the system says a rationale is due. The answer arrives in
     * onRequestPermissionsResult, which reads the track from permissionTrackIndex.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, not the
                                        // parameter, so it is whichever request is pending when OK
                                        // is tapped.
                                        ActivityCompat.requestPermissions(Radio263211.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    // showConfirmDialog wires this same listener to both buttons,
                                    // so any button other than OK lands here and abandons the
                                    // pending request.
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Already granted: the sound is set immediately and the pending fields are reset,
            // because no permission callback will follow.
            switch(requestType) {
                case RINGTONE_REQUEST:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen. On
     * OK that screen is launched for this package with SET_SYSTEM_SETTINGS_REQUEST; Cancel, the
     * negative button or back drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent checkIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings screen on this app's own
                        // write-settings switch.
                        checkIntent.setData(Uri.parse("package:" + "com.mivorio.dev706653.app1030015"));
                        startActivityForResult(checkIntent, SET_SYSTEM_SETTINGS_REQUEST);
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClick, dialogCancel);
    }

    /**
     * After the user returns from the write-settings screen, the stored request continues into the
     * storage permission step if the permission is now granted and both pending values are set; if
     * it is still denied the request is dropped. Other request codes only reach the superclass,
     * which is called for this one too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case SET_SYSTEM_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1 to 3 to ringtone, notification and alarm, acting only when the first
     * result is granted; an empty result array, as when the request is interrupted, counts as
     * denied. The pending fields are reset afterwards for every code, including those handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, then refusal for
     * live streams and for ringtones on a device without phone service. Each failure shows a long
     * toast, naming the sound type where relevant. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and answers with the broadcasts SetRingtoneReceiver is
     * registered for.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        Intent intent;
        AudioItem item = null;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.source.isLive() || (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        if (item.source.isLive()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev706653.app1030015.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev706653.app1030015.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev706653.app1030015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Actions 1 to 3 check the write-settings permission first and go through the settings
        // screen when it is missing, then on to storage permission. A case that ends with break
        // returns menuHandled, which starts true and stays true outside the default branch, so
        // only unknown groups consult the superclass.
        boolean menuHandled = true;

        // The item id carries the track position set in onCreateItemContextMenu, and the group id
        // carries the action. An id of -1 is not a track row and goes to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case RINGTONE_REQUEST:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(RINGTONE_REQUEST, position);
                    else
                        requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                    return true;
                }
                break;
            case NOTIFICATION_REQUEST:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(NOTIFICATION_REQUEST, position);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, position);
                    return true;
                }
                break;
            case ALARM_REQUEST:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(ALARM_REQUEST, position);
                    else
                        requestWriteSettingsPermission(ALARM_REQUEST, position);
                    return true;
                }
                break;
            // Shares the row's text from buildNowPlayingText, falling back to the app name inside
            // listening_to when that text is empty.
            case 4:	// share track
                if (shareMenuEnabled) {
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String trackName = buildNowPlayingText(selectedItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            startActivity(shareIntent);
                            menuHandled = true;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The fetch itself starts in onPrepareDialog, which reads pendingItem, so it has to be
            // set before showDialog.
            case 6:	// Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        pendingItem = selectedItem;
                        showDialog(METADATA_FETCH_DIALOG);
                    }
                }
                break;
            // Download then play. The play intent names the track position, the playlist id, the
            // manager's action prefix and the title, and carries a PendingIntent that loads the
            // saved playlist file, so playback can start after this activity is gone. With a bound
            // cache service the download is requested directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY true is sent.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // PendingIntents that differ only in extras match an existing one, so each
                        // one here gets its own request code from IdGenerator.nextId().
                        final int notifyId = IdGenerator.nextId();
                        final Playlist playlistRef = playlist;
                        final String title = audioItem.title;
                        // Create an intent that plays the audio item after it is downloaded
                        Intent playIntent = new Intent("com.mivorio.dev706653.app1030015.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYER_TYPE", 3);
                        if (playlistRef != null) {
                            playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio263211_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TITLE", title);
                        // pending intent that loads the playlist before playback
                        Intent loadIntent = Radio263211_PlaylistManager.createLoadIntent(this,
                            "Radio263211_playlist.json");
                        PendingIntent pLoadIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);
                        PendingIntent pi = PendingIntent.getService(this, notifyId, playIntent, 0);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev706653.app1030015.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, either on the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY false; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent queueIntent = new Intent("com.mivorio.dev706653.app1030015.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without one this does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen row through playTrack.
            case 14:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this playlist is the one playing and the chosen row is
            // playable. Other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    boolean itemMatches = playing && playlist.canPlay(position);
                    if (playing && itemMatches) {
                        audioService.playerType = 3;
                        audioService.setPendingStart(false);
                        // pause playback
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    boolean itemMatches = playing && playlist.canPlay(position);
                    if (playing && itemMatches) {
                        audioService.playerType = 3;
                        audioService.setPendingStart(false);
                        // stop playback
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinds a track's saved position to 0. If this playlist is the one playing, the
            // player's position is cleared first. Without a cache service, nothing changes
            // for other tracks and the list is not redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    boolean itemMatches = playing && playlist.canPlay(position);
                    if (playing && itemMatches) {
                        audioService.playerType = 3;
                        audioService.setPendingStart(false);
                        audioService.clearPosition();
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row's audio, directly on the bound cache service or
            // through a DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev706653.app1030015.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                menuHandled = super.onContextItemSelected(item);
                break;
        }

        return menuHandled;
    }

    /**
     * One click listener serves both OK and Cancel, so listeners tell them apart by the which
     * argument (BUTTON_POSITIVE for OK). The cancel listener covers back and outside touches,
     * which trigger neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        Dialog dg = builder.create();
        dg.show();
    }

    /**
     * play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. prev and next go to the service only while it plays this playlist;
     * otherwise they move this playlist's own position and redraw the list. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        switch(v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // start playback
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.rewind();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // A null playlist counts as OFF, so the first tap selects ONE_TRACK; setRepeatMode
                // still updates the service and the preferences in that case.
                switch(playlist != null ? playlist.repeat : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }

    }

    /**
     * Reuses one Toast, so quick repeated taps on shuffle or repeat replace the text instead of
     * queueing several toasts. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receiver for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onStart registers it
     * with the local broadcast manager and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev706653.app1030015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev706653.app1030015.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Hand the loaded playlist to the audio service, keeping the current track
     * when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over as is. Otherwise the
        // service's position is carried into the new playlist: its own index if that still points
        // at the service's current item, else the current item's position found by item and then
        // by uri. If the service plays a playlist not equivalent to the new one, the method
        // returns and the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.normalize();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 4 but its item there no longer matches
                    // getCurrentItem(). If that item sits at 2 in the new playlist, index becomes
                    // 2; a -1 from both lookups leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the service's player state, so the list draws the right
                // play or pause marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's static
	 * playlist, NOT_LOADED starts an expansion, and ERROR reads a status name and stops the
	 * refresh animation for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist serverPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.PlaylistOrder shuffleMode;
                boolean matchesPlaying;

                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old instance; a service with no playlist counts as a match.
                matchesPlaying = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before it is replaced, so the user's shuffle choice
                // carries over; repeat is always reset to OFF on load.
                shuffleMode = getPlaylistMode();
				serverPlaylist = Radio263211_PlaylistManager.getCurrentPlaylist();
                if (serverPlaylist != null) {
                    playlist = serverPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;
                    // Unless the service is busy with a different playlist, syncServicePlaylist
                    // has already given it this playlist by the time refreshPlaylistView checks
                    // for auto-play, so a service paused here stays paused. Only the LOADED path
                    // saves the playlist afterwards.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (matchesPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
				}
			} else if ("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			} else if ("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesPlaying;
                Playlist.RepeatMode repeatMode;
                Playlist.PlaylistOrder shuffleMode;

                matchesPlaying = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
				Playlist serverPlaylist;
				serverPlaylist = Radio263211_PlaylistManager.getCurrentPlaylist();
                if (serverPlaylist != null) {
                    playlist = serverPlaylist;
                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (matchesPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation is stopped even when the manager's playlist is null, so a finished
                // expansion never leaves the refresh spinner running.
                stopRefreshAnimation();
			} else if ("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
			} else if ("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusFlag = intent.getStringExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.STATUS");
				if (statusFlag != null) {
					// Enum.valueOf needs the extra to be an exact PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect, ending the refresh animation.
					switch(PlaylistStatus.valueOf(statusFlag)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
                        default:
                            break;
					}
				}
			}
		}

	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist, not through the
	 * intent, so it must be set before startService; the intent carries only the file name.
	 * Completion is announced by PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		// request the playlist be saved to its file
		Intent saveIntent = new Intent("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.action.SAVE", null,
				this, Radio263211_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME",
				"Radio263211_playlist.json");
		Radio263211_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

    /**
     * When the menu has not been created yet there is no refresh item, so startProgressPending
     * stays true and onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshAnimation() {
        startProgressPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * start an animation that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Only expandable playlists are refreshed on restart: a manager status of EXPANDED triggers a
     * new expansion, SAVED reloads the file with the one-day age limit, and any other status
     * leaves the playlist alone.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio263211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_PLAYLIST_INTERVAL);
            }
        }
	}

    /**
     * Ask the playlist manager to load the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The age limit travels as an extra; onCreate passes 0 when recreating with a track info
        // dialog open or a lookup in progress. The manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.action.LOAD", null,
            this, Radio263211_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME",
            "Radio263211_playlist.json");
        loadIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Checks the playlist for items that are marked as downloaded
     *  but are actually missing from the cache.
     * This amends the cache data if any downloads are not found.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on a background thread and returns a Boolean telling whether any cache entry
         * changed. Nothing happens without a playlist and a bound cache service. With a playback
         * service connected it also corrects play-state statuses; without one only file
         * availability is reconciled. The cancel flag is checked before each row.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // we need to get the cache item for each item in order to see if we have it
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.autoDownload();
                boolean isPlaying = false;
                AudioItem currentItem = null;
                if (audioService != null) {
                    isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean itemMatches = audioItem.isSameAs(currentItem);
                        // Availability is reconciled with the file on disk. An entry marked
                        // available whose file is missing becomes unavailable; with caching
                        // disabled or no file name, exists stays false, so such entries are marked
                        // unavailable too. An unavailable entry with status DOWNLOADED becomes
                        // available if its file exists and is reset to NONE if not.
                        if (cacheService.isTracked(fromUri)) {
                            CacheItem info = cacheService.getItem(fromUri);
                            if (info.available) {
                                boolean exists = false;
                                if (cacheEnabled && cacheService != null && info.fileName != null && info.fileName.length() > 0) {
                                    File cachedFile = new File(cacheService.getFilePath(info.fileName));
                                    exists = cachedFile.exists();
                                }
                                if (!exists) {
                                    cacheService.setAvailable(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                if (info.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheService != null && info.fileName != null && info.fileName.length() > 0) {
                                        File cachedFile = new File(cacheService.getFilePath(info.fileName));
                                        exists = cachedFile.exists();
                                    }
                                    if (exists) {
                                        cacheService.setAvailable(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.Status currentStatus = info.status;
                            // Unless the entry is QUEUED while auto-download is on, a PLAYING or
                            // STREAMING status on any row other than the item the service is
                            // playing from this playlist is reset to STOPPED. QUEUED entries with
                            // auto-download on are queued again if downloadable and not live.
                            if (!queueEnabled || currentStatus != CacheItem.Status.QUEUED) {
                                // clear a stale playing state
                                if ((currentStatus == CacheItem.Status.PLAYING ||
                                     currentStatus == CacheItem.Status.STREAMING) &&
                                        !(isPlaying && itemMatches)) {
                                    cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            } else {
                                // resume queued downloads when the queue is enabled
                                if (audioItem.isDownloadable()) {
                                    if (currentStatus == CacheItem.Status.QUEUED &&
                                            !audioItem.source.isLive()) {
                                        cacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                            }
                        }
                        // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                        // service state; for a stopped service the row is skipped and does not
                        // count as a change.
                        if (isPlaying && itemMatches) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String fromUri = audioItem.uri;
                        if (cacheService.isTracked(fromUri)) {
                            CacheItem info = cacheService.getItem(fromUri);
                            if (info.available) {
                                boolean exists = false;
                                if (cacheEnabled && cacheService != null && info.fileName != null && info.fileName.length() > 0) {
                                    File cachedFile = new File(cacheService.getFilePath(info.fileName));
                                    exists = cachedFile.exists();
                                }
                                if (!exists) {
                                    cacheService.setAvailable(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                if (info.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheService != null && info.fileName != null && info.fileName.length() > 0) {
                                        File cachedFile = new File(cacheService.getFilePath(info.fileName));
                                        exists = cachedFile.exists();
                                    }
                                    if (exists) {
                                        cacheService.setAvailable(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean changed = ((Boolean) o).booleanValue();
            // The list is redrawn only for a reported change and only if the task was not
            // cancelled, as onStop does.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

	/**
	 * Every broadcast is dropped unless the service is playing this activity's playlist, so
	 * playback started from another screen never changes these controls. A null audioService also
	 * fails that test.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev706653.app1030015.broadcast.STATE_CHANGED".equals(action)) {
				String stateFlag = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.STATE");
				intent.getIntExtra("com.mivorio.dev706653.app1030015.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name an AudioService.State constant exactly.
				AudioService.State state = AudioService.State.valueOf(stateFlag);
				switch(state) {
                    // Stopped resets seek bar and time, shows Play, stops the blink with the time
                    // left visible, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the Pause button, and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes everything through updatePlaybackUi, which also restarts
                    // the progress poll, and stops the blink with the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // switch Play button to enabled
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
				// Every state change redraws the list so the row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev706653.app1030015.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION counts as 0, and the time text updates even when no seek
				// bar was found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev706653.app1030015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev706653.app1030015.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev706653.app1030015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local statusText shadows the field; Radio263211.this.statusText is the last
				// title shown. An empty text becomes no_track, and while the service is stopped a
				// new text is blanked if the title on screen is anything other than no_track.
				String statusText = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (Radio263211.this.statusText != null &&
                                !Radio263211.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
			} else if ("com.mivorio.dev706653.app1030015.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update on a track change
			} else if ("com.mivorio.dev706653.app1030015.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the title; a missing message leaves the
				// title as it was.
				String message = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

    /**
     * Finds the time view on first use and caches it; with no such view in the layout the call
     * does nothing.
     */
    private void setCurrentTime(String positionText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(positionText);
        }
    }

    /**
     * Saving the list position and player state here lets refreshPlaylistView scroll back to the
     * same row when the screen returns.
     */
    @Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
        configRetained = false;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets configRetained as the activity hands over its non-configuration instance; onPause sets
     * it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * The share item is kept only when shareEnabled is set. The refresh item is kept only when
	 * needRefreshAction is set, and since this is the first point where the item exists, a refresh
	 * requested earlier through startProgressPending starts its animation here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu; this adds items to the action bar if it is present. */
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Once the superclass handles the delayed ad load, the banner is placed into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Refresh stores the list position and rebuilds the playlist through expandPlaylist. The
	 * shuffle items change the mode but leave handled false, so the item is then also offered to
	 * the superclass. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh :
            savePlaybackState();
            expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;    
		case R.id.stop :
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
        case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Respond to the action bar's share button
        case R.id.share:
            // Prefers the service's now-playing text whenever the service has a current track,
            // whatever playlist it is on, adding the uri for streams. Otherwise the playlist's
            // current item is described through buildNowPlayingText, and an empty result falls
            // back to the app name.
            String shareNowText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                // describe the current track
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 &&
                        !track.equals(getString(R.string.no_track))) {
                    shareNowText = getString(R.string.listening_to, track);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isStream()) {
                    if (shareNowText.length() > 0)
                        shareNowText += " ";
                    shareNowText += audioItem.uri;
                }
            } else {
                // look up current track in list
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareNowText = buildNowPlayingText(audioItem);
                    }
                }
            }
            if (shareNowText.length() == 0) {
                shareNowText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareNowText);
            startActivity(shareIntent);
            handled = true;
            break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * -1 means no toolbar color was found, and the control bar keeps its background. The
	 * foreground color is still passed on, and -1 there makes applyToolbarTheme read the toolbar
	 * theme instead.
	 */
	@Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reads the player type preference, binds the playback service once per start with the START
	 * action and BIND_AUTO_CREATE, and registers each local receiver only if onStop has nulled it.
	 * The binding completes later in onServiceConnected, so the closing updatePlaybackUi acts only
	 * when audioService is already set from an earlier connection.
	 */
	@Override
	protected void onStart() {
		super.onStart();	

		playerMode = PodcastPreferences.getPlayerType(this);
		
		// bind to the audio service
		if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
			// connect to media playback service
			Intent intent = new Intent("com.mivorio.dev706653.app1030015.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

		// broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706653.app1030015.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev706653.app1030015.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev706653.app1030015.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev706653.app1030015.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev706653.app1030015.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706653.app1030015.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev706653.app1030015.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev706653.app1030015.Radio263211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	
		updatePlaybackUi();
	}

    /**
     * Update the playback UI components:
     *  play/pause buttons
     *  position indicator
     *  title
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is fetched only when
        // trackTitleView is null, which playTrack forces, so a new track's text replaces the old
        // one. A playing service starts the once-per-second progress poll after 1000 ms; a
        // position of -1, or no current track, shows 0:00.
        int position;

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Show the current state of playing or paused
     * @param isPlaying whether playback is running
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Shows Pause only when playback runs on this playlist and Play otherwise, so exactly one
        // of the two is visible when both exist. Button lookups are cached on first use.
        boolean playing = isPlaying;
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Change playlist mode - sequential, shuffle
     * @param mode the new mode
     * @param message message to show to user
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String message) {
        // Applies the order to both this activity's playlist and the service's playlist, which may
        // be a different object, then stores it as PLAYLIST_MODE. The message may be null, as from
        // the options menu, and then no toast is shown.
        if (playlist != null)
            playlist.order = mode;
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.order = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Change repeat mode - off, single, all
     * @param mode the new mode
     * @param message message to show to user
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through setRepeatMode while this playlist's field is set
        // directly; REPEAT_MODE is then stored and an optional toast shown.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeat = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Start playing the specified track
     * @param position index of the track in the playlist
     */
    private void playTrack(int position) {

        // The playlist's current index is set before the item is checked, so an invalid position
        // or a missing service still moves the selection. With a service, the playlist is handed
        // over and a play intent with the position is sent. trackTitleView is nulled so the next
        // updatePlaybackUi reads the new title, and if the service is not bound yet the same
        // intent is used to bind it.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if (selectedItem == null)
            return;
        if (audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setPendingStart(false);
        // start playback
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TRACK_INDEX", position);
        startService(playIntent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceStarted = true;
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the last title shown; it is saved with the instance state and compared with
     * no_track by the service receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView, which refreshTrackInfoViews and
     * onSaveInstanceState read. Cancelling the progress dialog cancels the lookup and removes the
     * dialog, so the next showDialog builds a fresh one and onPrepareDialog starts a new lookup.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dg;
		
		switch(id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dg = builder.create();
                break;
            case METADATA_FETCH_DIALOG:
                // The onPrepareDialog method starts fetching the track info.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(METADATA_FETCH_DIALOG);
                        }
                    }
                });
                dg = dialog;
                break;
            default:
                dg = super.onCreateDialog(id);
                break;
		}
		return dg;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void refreshTrackInfoViews() {
                // Each of artist, album, year, stream status and description shows its heading,
                // divider line and text when the field is non-empty, and hides all three
                // otherwise; a missing title shows track_has_no_title. The description scroll is
                // restored in a posted step so it applies after the new text is laid out.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
	}

    /**
     * Runs on every showDialog. For METADATA_FETCH_DIALOG it starts the lookup for pendingItem: a
     * live stream is fetched only when isNewBadHtml passes and is otherwise shown with empty
     * metadata, an asset is read from the playlist folder, and anything else is fetched over HTTP.
     * Each task reports through a callback holding this activity and the item.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		switch(id) {
            case TRACK_INFO_DIALOG:
                refreshTrackInfoViews();
                break;
            case METADATA_FETCH_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataCallback streamCallback = new MetadataCallback(this, item);
                            MetadataFetchTask streamInfoTask = new MetadataFetchTask(streamCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback c = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(c);
                            this.infoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "f" and
                                // uri "a.mp3" open "f/a.mp3", while a null or empty folder uses
                                // the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ioe) {
                                // An asset that cannot be opened still produces a dialog: the
                                // lookup state is cleared and a posted runnable shows the item's
                                // own info.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HttpInfoTask httpInfoTask = new HttpInfoTask(c);
                            this.infoTask = httpInfoTask;
                            httpInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // No item is pending, so the progress dialog is removed in a posted step that
                    // runs after it has been prepared, and a toast says the lookup failed.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
		}
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
	 * fills the trackInfo fields and shows TRACK_INFO_DIALOG, with showingTrackInfo set first so
	 * the refresh in onPrepareDialog fills the views. For real metadata the song title follows two
	 * line separators and the stream section lists status, listeners, peak, maximum and bitrate on
	 * separate lines; artist, album and year are always emptied so their sections hide.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(METADATA_FETCH_DIALOG);
                    String shoutcastInfo = "";
                    // Stream fields are filled only for real metadata. The empty() value and null
                    // both show just the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        // Any non-zero serverStatus selects the online text; 0 selects offline.
                        shoutcastInfo = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup has finished, so its task and pending item are dropped.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null uri different from lastBadHtml. A null uri gives false, so a live
     * item without a uri goes straight to showTrackInfo with empty metadata.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is not written and onCreate restores 0. pendingItem is stored only while a lookup is
     * running, and its presence on restore tells onCreate the lookup was interrupted.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * All saved values are read back in onCreate, so nothing beyond the superclass is restored
     * here.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving it, cancels the cache
	 * check, unbinds if a bind was requested or completed, and unregisters and nulls each receiver
	 * so onStart can register them again. Cached title and seek bar views are dropped so they are
	 * found afresh, and any refresh animation is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable) {
            if (!Radio263211_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
            serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}	
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

	/**
	 * Inflates the controls into the stub, wires the three buttons, sets up the list, restores
	 * dialog and refresh state, reads the launch extras, and then gets a playlist by one of three
	 * routes: wait for a load already running in the manager, ask the manager to load the saved
	 * file when the track types call for expansion, or build the playlist directly from the
	 * resource arrays and show it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio263211_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared by the inflated layout's root instead of replacing it
            // with another id.
            stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
		}
		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        if (pauseButton == null) {
		    pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        if (stopButton == null) {
		    stopButton = (ImageButton) findViewById(R.id.stop);
        }
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

        boolean configChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem marks a lookup interrupted by recreation; configChanged then
            // makes the playlist load below use an age limit of 0.
            if (pendingItem != null)
                configChanged = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Auto-start applies only to a fresh launch that did not come from the notification: a
        // first open sets it, while a recreation or a notification tap leaves it false.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // While the manager is still loading, expandability is recomputed only on a fresh start,
        // because a recreation has already restored it; an expansion in progress restarts the
        // refresh animation.
        if (Radio263211_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Radio263211_track_types,
                        R.array.Radio263211_track_files);
            }
            if (Radio263211_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio263211_track_types,
                    R.array.Radio263211_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit: LOAD_PLAYLIST_INTERVAL, one day, on a plain start, and 0 when a track
                // info dialog was showing or a lookup was interrupted.
                loadPlaylist(!showingTrackInfo && !configChanged ? LOAD_PLAYLIST_INTERVAL : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four track resource
                // arrays with the current order and repeat OFF, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio263211/radio_playlist_1030015_706653_263211";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio263211_track_files,
                        R.array.Radio263211_track_titles,
                        R.array.Radio263211_track_descriptions,
                        R.array.Radio263211_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.order = getPlaylistMode();
                tracks.repeat = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}

		// -1 makes applyToolbarTheme take its color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}
	
	/**
	 * -1 selects the toolbar theme's title color; when the theme attribute does not resolve,
	 * themeColor keeps its previous value. The accent color is derived from the theme with
	 * themeColor as fallback. The play, pause and stop icons are tinted with SRC_IN, and the title
	 * and time text take themeColor.
	 */
	private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            // use the title color of the toolbar theme
            int themeResourceId = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                android.content.res.Resources.Theme toolbarTheme = ScreenUtils.resolveTheme(this, themeResourceId);
                foregroundColor = ScreenUtils.getTitleColor(toolbarTheme);
                themeColor = foregroundColor;
            }
        } else {
            themeColor = foregroundColor;
        }
		themeAccentColor = themeColor;
		int themeResourceId = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			android.content.res.Resources.Theme toolbarTheme = ScreenUtils.resolveTheme(this, themeResourceId);
			themeAccentColor = ScreenUtils.getAccentColor(toolbarTheme, themeColor);
		}
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * Supplies audio_main as the content layout for the superclass.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

}
