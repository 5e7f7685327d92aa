/*
 * Lists one radio section's stations, plays them through a bound AudioService and shows a details
 * dialog for a chosen row. The list reaches the screen in one of two ways: it is built at once
 * from four string arrays, or it comes through Radio263213_PlaylistManager. The manager is a
 * service started with LOAD, EXPAND and SAVE intents; it answers with local broadcasts and hands
 * the list over through its static current playlist. onStart binds the audio service and listens
 * to its broadcasts until onStop; service and list may arrive in either order, and both
 * onServiceConnected and the manager receiver reconcile them and try the launch's auto-play.
 * Details follow a fixed chain: a context-menu pick sets pendingItem and shows the progress
 * dialog, onPrepareDialog starts a lookup task, and its callback posts work that fills the info
 * fields, sets infoReady and shows the info dialog.
 */
package com.mivorio.dev706653.app1030015;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The fourth radio section: the stations of the Radio263213 arrays, expanded and saved through
 * Radio263213_PlaylistManager, played through AudioService, with the sections' track-info dialog.
 * Its track-info callbacks are its nested classes MetadataCallback (stream status),
 * TrackInfoCallback (file tags) and AssetErrorRunnable (an asset that can't be opened);
 * TrackInfoErrorRunnable reports that there is nothing to look up.
 */
public class Radio263213 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemContextListener {
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it about the
     * key "material".
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    protected static final int DIALOG_INFO = 2;
    /**
     * While this dialog is up, a lookup for pendingItem runs; cancelling it stops the lookup.
     */
    protected static final int DIALOG_PROGRESS = 3;
    /** Context-menu group of the Track info entry; the item id is the row's position. */
    private static final int ACTION_TRACK_INFO = 6;
    /** A saved playlist up to a day old is taken on a fresh start. */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * The LOAD, EXPAND and SAVE intents all carry this name, so they read and write the same saved
     * file.
     */
    private static final String PLAYLIST_NAME = "Radio263213_playlist.json";
    /** The asset folder of the section's files, Playlist.folder of its playlist. */
    private static final String FOLDER = "Radio263213/radio_playlist_1030015_706653_263213";
    /**
     * Prefix of every extra key sent to the manager; the key is built by appending a name, so the
     * file name travels under MANAGER_EXTRA + "FILENAME".
     */
    private static final String MANAGER_EXTRA = "com.mivorio.dev706653.app1030015.PlaylistManager.extra.";
    /**
     * Prefix of the audio service's broadcast actions; onStart builds the receiver's filter from
     * it and the receiver compares actions against the same strings.
     */
    private static final String AUDIO_BROADCAST = "com.mivorio.dev706653.app1030015.broadcast.";
    /**
     * Prefix of the audio service's extra keys, used both for what this screen sends (TRACK_INDEX,
     * PLAYER_TYPE) and for what it reads from broadcasts (STATE, ERROR_MESSAGE).
     */
    private static final String AUDIO_EXTRA = "com.mivorio.dev706653.app1030015.extra.";

    /** Posted dialog work runs on the main thread; onDestroy drops what is still queued. */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate; it carries both receivers, so it must be set before either is
     * registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so manager results still arrive while
     * the screen is stopped.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new instance is registered in each onStart and unregistered in onStop; it only hears
     * broadcasts while the screen is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Binding is asynchronous, so this stays null until onServiceConnected runs; every use checks
     * for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection is delivered; bindRequested is true from the
     * bindService call until onStop. Together they stop onStart from binding twice, and they let
     * onStop unbind a bind whose connection has not yet arrived.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * Its adapter is created by the first refreshPlaylistAdapter call and reused by every later
     * one.
     */
    private RecyclerView recyclerView;
    /**
     * Stays null before the menu exists and when the playlist is not expandable; both
     * refresh-action helpers check it.
     */
    private MenuItem refreshMenuItem;
    /** A spinner asked for before the menu exists; onCreateOptionsMenu starts it. */
    private boolean progressWhenReady;
    /**
     * Set once in onCreate. It chooses between the manager path and building the list locally, and
     * it also decides whether the refresh item is kept and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Stays null until the list is built or the manager delivers one; the playback, mode and menu
     * code all check for null.
     */
    private Playlist playlist;
    /** The track a fresh launch plays once the list and the service are there; -1 for none. */
    private int autoPlayTrack = -1;
    /**
     * Saved under "StatusText" and written back to the title line in onCreate.
     */
    private String statusText;

    // The track-info dialog's contents, filled by showTrackInfo and by TrackInfoCallback /
    // AssetErrorRunnable.
    private View trackInfoView;
    /**
     * True only while the info dialog's contents are valid; the dialog's dismiss listener clears
     * it, and refreshTrackInfoViews fills nothing while it is false.
     */
    boolean infoReady;
    /**
     * The info dialog's scroll offset. onSaveInstanceState reads it from the live view,
     * refreshTrackInfoViews scrolls back to it, and prepareTrackInfoDialog resets it to 0.
     */
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    /** The stream's status lines. */
    String infoComment;
    String infoDescription;
    /** The item whose lookup runs (or is to run when the progress dialog is prepared). */
    AudioItem pendingItem;
    /**
     * Set whenever a lookup starts and cleared by clearTrackInfo; the progress dialog's cancel
     * listener and onDestroy cancel it through this reference.
     */
    TrackInfoTask<?, ?> infoTask;
    /**
     * What the last stream without a readable status page returned (MetadataCallback keeps it for
     * codes -3 and -1).
     */
    volatile String lastErrorMessage;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when the shared checker agrees for this activity
        // under "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the receiver registration below, which uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio263213_activity_title);

        ((ViewStub)findViewById(R.id.music_controls)).inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The keys read here mirror those written in onSaveInstanceState. A non-null pendingItem
        // means a lookup was in flight when the state was saved.
        if (savedInstanceState != null) {
            infoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            if (savedInstanceState.getString("StatusText") != null) {
                setTrackTitleText(savedInstanceState.getString("StatusText"));
            }
        }
        // A fresh launch plays the track the intent names, or the first one, unless it comes from
        // the playback notification.
        Intent intent = getIntent();
        // Worked cases: an intent extra of 2 plays index 2. With no extra, a fresh start plays 0.
        // A notification launch or a recreated screen stays at -1. A recreated screen whose intent
        // still carries the extra keeps that value, because getIntent returns the same intent.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        if (autoPlayTrack < 0 && savedInstanceState == null && !intent.getBooleanExtra("fromNotification", false)) {
            autoPlayTrack = 0;
        }

        // The manager's broadcasts bring the list, including one it is loading or expanding now.
        playlistManagerReceiver = new PlaylistManagerReceiver();
        IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix + "broadcast." + name; PlaylistManagerReceiver
        // strips the prefix again and matches the "broadcast.NAME" remainder.
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(Radio263213_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        // Decides, from the section's track types and files, whether the list has to go through
        // the manager's expansion.
        playlistExpandable = Playlist.needsExpansion(this, R.array.Radio263213_track_types, R.array.Radio263213_track_files);
        // A load already under way will answer by broadcast, so no second request is sent. Only a
        // running expansion shows the spinner; a plain load shows nothing.
        if (Radio263213_PlaylistManager.isLoading(this)) {
            if (Radio263213_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else if (playlistExpandable) {
            // While track info is showing or being looked up, a saved list of any age will do.
            loadPlaylist(infoReady || pendingItem != null ? 0L : PLAYLIST_MAX_AGE_MILLIS);
        } else {
            // Nothing is bound yet in onCreate, so getPlaylistMode (called inside newExpander)
            // returns SEQUENTIAL and the built list starts sequential with repeat off.
            playlist = newExpander().addTracks(this, R.array.Radio263213_track_files, R.array.Radio263213_track_titles, R.array.Radio263213_track_descriptions, R.array.Radio263213_track_types).build();
            refreshPlaylistAdapter();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", infoReady);
        // The scroll offset is read from the dialog's view only while its contents are valid;
        // otherwise the last stored value is saved.
        if (infoReady && trackInfoView != null) {
            infoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A bind already requested or completed is not repeated, so returning to the screen does
        // not stack connections.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev706653.app1030015.audio.action.START", null, this, AudioService.class);
            // The same player type value 3 is also written into audioService.playerType when this
            // screen hands over its list.
            intent.putExtra(AUDIO_EXTRA + "PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A fresh receiver is registered on every start; onStop unregisters it, so each start/stop
        // pair registers one receiver and removes it again.
        audioServiceReceiver = new AudioServiceReceiver();
        IntentFilter filter = new IntentFilter(AUDIO_BROADCAST + "STATE_CHANGED");
        filter.addAction(AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(AUDIO_BROADCAST + "POSITION_CHANGED");
        filter.addAction(AUDIO_BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        // Before the connection arrives this changes nothing, because isPlayingThisPlaylist needs
        // the service.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only if the manager isn't already saving or expanding.
        if (playlistExpandable && !Radio263213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unbinds as well when only the request is pending, so a connection that has not yet
        // arrived does not outlive the stop.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        // Stops the once-a-second position updates while the screen is not visible;
        // refreshPlaybackUi restarts them.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running never reaches a destroyed screen, nor does posted dialog work.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Passing null removes every queued runnable, including the posted dialog work and the
        // progress ticks.
        handler.removeCallbacksAndMessages(null);
        // Matches the registration in onCreate, so manager broadcasts reach the screen for its
        // whole lifetime.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        audioService = null;
        super.onDestroy();
    }

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, which is read once here.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // A service already holding this playlist keeps its copy; one holding none gets ours.
            if (playlist != null) {
                Playlist current = audioService.getPlaylist();
                // Cases: a service holding a non-empty list that isSameAs ours gives its copy to
                // the screen, so its current index and modes show. An empty or missing service
                // list takes ours. A different non-empty list leaves both lists as they are.
                if (current != null && current.size() != 0 && playlist.isSameAs(current)) {
                    playlist = current;
                    refreshPlaylistAdapter();
                } else if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                }
                // These two assignments happen whenever the screen has a list, whichever of the
                // branches above ran.
                audioService.playerType = 3;
                audioService.setPendingStart(false);
            }
            refreshPlaybackUi();
            // autoPlay is tried here and again when the manager delivers a list; whichever of the
            // two arrives second finds both in place and plays.
            autoPlay();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its value.
            serviceBound = false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // This section shares nothing; refresh is there only for a playlist that is expanded.
        menu.removeItem(R.id.share);
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was asked for before the menu was built, for example by
            // onCreate while the manager was expanding.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This call goes to the base class's three-argument onCreateOptionsMenu rather than to the
        // framework's.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Rebuilds the list from the arrays through the manager and shows the spinner
                // until it answers.
                startPlaylistExpand();
                return true;
            case R.id.shuffle_mode_on:
                // Menu choices pass a null message, so they change the mode without a toast.
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                return true;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.stop:
                startAudioAction(audioService != null ? audioService.getStopAction() : null);
                return true;
            case R.id.goto_current_track:
                // The toast appears for every selection of this item; nothing scrolls to a track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows it as a running spinner; a pending
            // request is then satisfied.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Without a menu yet, the request is remembered for onCreateOptionsMenu.
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any pending request, so a spinner asked for before the menu existed does not
        // start later.
        progressWhenReady = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Every press hands the screen's list to the service, so play always plays
                    // this section, starting at the list's current index or at 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                    intent.putExtra(AUDIO_EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AUDIO_EXTRA + "PLAYER_TYPE", 3);
                    startService(intent);
                }
                break;
            case R.id.pause:
                startAudioAction(audioService != null ? audioService.getPauseAction() : null);
                break;
            case R.id.stop:
                startAudioAction(audioService != null ? audioService.getStopAction() : null);
                break;
            case R.id.prev:
            case R.id.next: {
                // The service moves when it plays this list; otherwise only the list's cursor does.
                boolean next = view.getId() == R.id.next;
                // Example: on another section's list, next moves only this list's cursor and sends
                // nothing to the service.
                if (isPlayingThisPlaylist()) {
                    startAudioAction(next ? audioService.getNextAction() : audioService.getPrevAction());
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (next) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                } else {
                    playlist.rewind();
                }
                break;
            }
            case R.id.indicator_shuffle:
                // The toggle reads getPlaylistMode, so before a list exists it follows the
                // service's order.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles off, the current song, all songs.
                switch (playlist != null ? playlist.repeat : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    private void startAudioAction(String action) {
        // With no service bound the getters above were never called and action is null, so nothing
        // is started.
        if (action != null) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    /** The list's order, or the service's when there is no list yet. */
    private Playlist.PlaylistOrder getPlaylistMode() {
        if (playlist != null) {
            return playlist.order;
        }
        return audioService != null ? audioService.getOrder() : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * The mode goes to both the screen's list and the service's list; these can be the same object
     * or two different lists.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.order = order;
        }
        showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service takes the repeat mode through its setter, while the screen's list takes it
        // as a field.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeat = repeat;
        }
        showToast(message);
    }

    private void showToast(String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    private void playTrackAt(int position) {
        // Nothing happens unless there is a list, the index is valid for it and the service is
        // bound.
        if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
            // The current index is set before the list is handed over, and TRACK_INDEX repeats it,
            // so the service starts at the tapped row.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AUDIO_EXTRA + "TRACK_INDEX", position);
            startService(intent);
            refreshPlaybackUi();
        }
    }

    /** Plays the launch's track while the service is stopped, or paused on another list; once. */
    private void autoPlay() {
        // The launch track is consumed only once both the list and the service are present, so the
        // attempt waits for whichever arrives second.
        if (autoPlayTrack >= 0 && playlist != null && audioService != null) {
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                playTrackAt(autoPlayTrack);
            }
            // Cleared even when nothing played. For example, a service paused on this same list
            // keeps its state, and a later call does not retry.
            autoPlayTrack = -1;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Uses isSameAs rather than identity, so an equal copy held by the service counts as this
        // playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        if (isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            // Removing the pending tick before running one keeps at most one update queued,
            // because run reposts itself only while playing.
            handler.removeCallbacks(progressRunnable);
            progressRunnable.run();
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Shows the playing position, every second while playing. */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position = audioService.getPosition();
                // A position of -1 from the service is shown as 0:00.
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    // Reposts itself every 1000 ms while playing; the loop ends once the service
                    // is no longer playing, or when a pause, a stop or onStop removes the
                    // callback.
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this list; if another section's list
        // is playing, play stays visible here.
        boolean pauseShown = playing && isPlayingThisPlaylist();
        findViewById(R.id.play).setVisibility(pauseShown ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(pauseShown ? View.VISIBLE : View.GONE);
    }

    /** The title line; kept in statusText, which survives recreation. */
    private void setTrackTitleText(String text) {
        statusText = text;
        ((TextView)findViewById(R.id.track_title)).setText(text);
    }

    private void setCurrentTimeText(String time) {
        ((TextView)findViewById(R.id.time_current)).setText(time);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another section's playlist are not this screen's.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(action)) {
                // The STATE extra carries an AudioService.State constant's name, which valueOf
                // turns back into the constant.
                switch (AudioService.State.valueOf(intent.getStringExtra(AUDIO_EXTRA + "STATE"))) {
                    case Preparing:
                        setTrackTitleText(audioService.getNowPlayingText());
                        setCurrentTimeText("0:00");
                        // While preparing, pause is already shown and the time is reset to 0:00.
                        updatePlayPauseButtons(true);
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        break;
                    case Paused:
                        handler.removeCallbacks(progressRunnable);
                        updatePlayPauseButtons(false);
                        break;
                    case Stopped:
                        handler.removeCallbacks(progressRunnable);
                        setCurrentTimeText("0:00");
                        // A stop clears both the title and the time and brings back the play
                        // button.
                        setTrackTitleText("");
                        updatePlayPauseButtons(false);
                        break;
                }
            } else if ((AUDIO_BROADCAST + "POSITION_CHANGED").equals(action)) {
                // Uses the SEEK_POSITION extra, or 0 when it is missing.
                setCurrentTimeText(TimeFormatter.format(intent.getIntExtra(AUDIO_EXTRA + "SEEK_POSITION", 0)));
            } else if ((AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String title = intent.getStringExtra(AUDIO_EXTRA + "NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string instead.
                setTrackTitleText(title != null && title.length() > 0 ? title : getString(R.string.no_track));
            } else if ((AUDIO_BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(AUDIO_EXTRA + "ERROR_MESSAGE");
                // A null message leaves the title line as it was.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /** An empty playlist for the manager to expand into, or to fill from the arrays here. */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same folder that onPrepareDialog prefixes to asset paths when it opens a file.
        expander.folder = FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // A new list keeps the screen's current shuffle choice; repeat always starts off.
        expander.order = getPlaylistMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        return expander;
    }

    /** The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion. */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Radio263213_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Radio263213_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_NAME);
        // The age limit is in milliseconds; PLAYLIST_MAX_AGE_MILLIS is 86400000, that is 24 × 60 ×
        // 60 × 1000.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Expands the arrays into the manager's current playlist and saves it; the spinner runs meanwhile. */
    private void startPlaylistExpand() {
        // The manager's current playlist is replaced with an empty one before the EXPAND intent,
        // so the expansion fills that list.
        Radio263213_PlaylistManager.setCurrentPlaylist(newExpander().build());
        Intent intent = new Intent(Radio263213_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Radio263213_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio263213_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio263213_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio263213_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio263213_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_NAME);
        // With SAVE_AFTER_EXPANDING set, the expanded list is also saved under PLAYLIST_NAME,
        // ready for the next LOAD.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or until an ERROR broadcast with status
        // ERROR_EXPANDING.
        showRefreshAction();
    }

    /** The SAVE intent carries only the file name; the playlist goes through the manager's current playlist. */
    private void savePlaylist() {
        Intent intent = new Intent(Radio263213_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio263213_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_NAME);
        // The list is placed before startService, so it is already current when the manager
        // handles the SAVE intent.
        Radio263213_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; each later call swaps in the new list and keeps
            // the same adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263213));
        } else {
            ((AudioListAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: prefix + "broadcast.PLAYLIST_LOADED" becomes "broadcast.PLAYLIST_LOADED",
            // which the checks below compare.
            String action = intent.getAction().substring(Radio263213_PlaylistManager.getActionPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The broadcast carries no list; it is read from the manager's static current
                // playlist.
                Playlist list = Radio263213_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // A new list starts with repeat off, in the screen's order; a service that
                    // plays this playlist, or none, takes it.
                    list.repeat = Playlist.RepeatMode.OFF;
                    list.order = getPlaylistMode();
                    playlist = list;
                    // A service that holds a different section's list keeps it; only an empty
                    // service or one with this same list takes the new list.
                    if (audioService != null && (audioService.getPlaylist() == null || list.isSameAs(audioService.getPlaylist()))) {
                        audioService.setPlaylist(list);
                        audioService.playerType = 3;
                    }
                    refreshPlaylistAdapter();
                    // A loaded list is saved again at once.
                    if ("broadcast.PLAYLIST_LOADED".equals(action)) {
                        savePlaylist();
                    }
                    // Because the list has changed, the playback views are refreshed and the
                    // launch's auto-play is tried again.
                    refreshPlaybackUi();
                    autoPlay();
                }
                // The spinner stops on every load or expansion result, even when no list came with
                // it.
                hideRefreshAction();
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that brings nothing back falls through to a full expansion from the
                // arrays.
                startPlaylistExpand();
            } else if ("broadcast.ERROR".equals(action) && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                hideRefreshAction();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // The item id is the row position, so onContextItemSelected can find the row again
            // from the menu item.
            menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is checked again because the list may have changed while the menu was open.
        if (item.getGroupId() == ACTION_TRACK_INFO && playlist != null && playlist.isValidIndex(item.getItemId())) {
            // The lookup starts when the progress dialog is prepared.
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(DIALOG_PROGRESS);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_INFO: {
                // The view is kept so refreshTrackInfoViews and onSaveInstanceState can reach it
                // after the dialog is built.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                // Closed by its button or cancelled, it is not shown again after recreation.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        infoReady = false;
                    }
                });
                return dialog;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup, and the next request builds a fresh dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled; removeDialog makes the next
                        // showDialog build a new progress dialog and so start a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            clearTrackInfo();
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Results are tied to the AudioItem captured at creation, not to whichever item is current when
     * they arrive.
     */
    static class MetadataCallback implements MetadataFetchTask.ItemCallback {
        final Radio263213 activity;
        final AudioItem item;

        MetadataCallback(Radio263213 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void showShoutcastInfo(ShoutcastInfo info) {
            // The item captured at creation goes along with the info, so the dialog describes the
            // item that was asked about.
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // only error codes -3 and -1 keep their message
            if ((code != -3) && (code != -1)) {
                // Any other code leaves the earlier message in place.
                return;
            }
            // Example: code -1 with message m stores m; code 0 leaves the earlier message.
            activity.lastErrorMessage = message;
        }
    }

    static class TrackInfoCallback implements TrackInfoListener {
        final Radio263213 activity;
        final AudioItem item;

        TrackInfoCallback(Radio263213 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void showMetadata(TrackDetails details) {
            // The progress dialog goes away before the info dialog is shown.
            activity.removeDialog(DIALOG_PROGRESS);
            // Clearing first means a state save from here on records no pending lookup.
            activity.clearTrackInfo();
            activity.infoTitle = item.title;
            // A null details object still opens the info dialog, with artist, album and year set to empty
            // strings rather than null.
            if (details != null) {
                activity.infoArtist = details.artist;
                activity.infoAlbum = details.album;
                activity.infoYear = details.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // Tag lookups have no status lines, so that field is blanked and its lines are hidden.
            activity.infoComment = "";
            activity.infoDescription = item.description;
            // infoReady is still false on a first showing, so this call fills nothing;
            // onPrepareDialog for DIALOG_INFO fills the views once showDialog runs.
            activity.refreshTrackInfoViews();
            // Set only after every info field has been assigned.
            activity.infoReady = true;
            // Resets the scroll offset to 0, so the showDialog that follows opens the text at its
            // top.
            activity.prepareTrackInfoDialog();
            activity.showDialog(DIALOG_INFO);
        }
    }

    static class AssetErrorRunnable implements Runnable {
        final Radio263213 activity;
        final AudioItem item;

        AssetErrorRunnable(Radio263213 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // The same sequence without track details: only title and description are filled, and the
            // other fields are blank.
            activity.removeDialog(DIALOG_PROGRESS);
            activity.clearTrackInfo();
            // Its position before the field assignments does not matter, because it only resets
            // the scroll offset.
            activity.prepareTrackInfoDialog();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.refreshTrackInfoViews();
            activity.infoReady = true;
            activity.showDialog(DIALOG_INFO);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INFO) {
            // The views are filled each time the dialog is shown, including when it is shown again
            // after recreation.
            refreshTrackInfoViews();
        } else if (id == DIALOG_PROGRESS) {
            // Runs inside showDialog, so what ends the progress dialog is posted.
            final AudioItem item = pendingItem;
            // With no item there is nothing to look up, and TrackInfoErrorRunnable is posted.
            if (item == null) {
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.source.isLive()) {
                MetadataFetchTask task = new MetadataFetchTask(new MetadataCallback(this, item));
                // Each branch stores its task in infoTask, so the cancel listener and onDestroy
                // can stop it.
                infoTask = task;
                task.execute(item.uri);
            } else if (item.isAsset()) {
                try {
                    // The asset path is FOLDER + "/" + uri, so an item with uri a.mp3 is opened as
                    // FOLDER + "/a.mp3".
                    AssetFileDescriptor afd = getAssets().openFd(FOLDER + "/" + item.uri);
                    AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
                    infoTask = task;
                    task.execute(afd);
                } catch (IOException e) {
                    // The lookup is cleared before the error runnable is posted, so no task or
                    // pending item remains.
                    clearTrackInfo();
                    handler.post(new AssetErrorRunnable(this, item));
                }
            } else {
                // Items that are neither live nor assets are looked up over HTTP by URI.
                HttpInfoTask task = new HttpInfoTask(new TrackInfoCallback(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * A stream's info: its status lines and song title, or the item alone for null or
     * ShoutcastInfo.empty().
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once on the calling thread; the dialog work is posted to the handler, which
        // runs on the main thread.
        clearTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                String separator = System.getProperty("line.separator");
                infoTitle = item.title;
                infoComment = "";
                // The empty info is checked by identity against ShoutcastInfo.empty(), so any
                // other instance counts as real info.
                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        // Example: item title Station with song Song gives Station, a blank line,
                        // then Song; an empty song title leaves the item title alone.
                        infoTitle += separator + separator + info.getSongTitle();
                    }
                    // Five lines: online or offline (serverStatus not 0 means online), current and
                    // unique listeners, peak, maximum and bitrate, with no separator after the
                    // last.
                    infoComment = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                // No refreshTrackInfoViews call is made here; the showDialog below prepares
                // DIALOG_INFO, and that fills the views.
                prepareTrackInfoDialog();
                infoReady = true;
                showDialog(DIALOG_INFO);
            }
        });
    }

    /** The lookup is over: no task runs and no item waits. */
    void clearTrackInfo() {
        // Only the references are dropped; cancelling a task is the caller's step, as in the
        // progress dialog's cancel listener.
        infoTask = null;
        pendingItem = null;
    }

    /** New track info opens at the top. */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /** Fills the info dialog's views from the info fields; an empty field hides its lines. */
    void refreshTrackInfoViews() {
        // Nothing is filled before the info is ready or before the dialog's view has been
        // inflated.
        if (!infoReady || trackInfoView == null) {
            return;
        }
        ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        showInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        // Scrolled once the dialog has laid out the new text.
        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        // Posted to the scroll view so the scroll happens after layout; a scroll made at once
        // could be clamped against the old content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, infoScrollY);
            }
        });
    }

    private void showInfoLine(int headingId, int lineId, int textId, String value) {
        // Heading, divider line and text share one visibility. For example, an infoYear of ""
        // hides all three year views, though the text is still set.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView)trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }
}
