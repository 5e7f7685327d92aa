/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, with a
 * control bar, track info dialogs, and ringtone, share and cache actions. The playlist is either
 * built straight from resource arrays in onCreate or loaded, expanded and saved by
 * Radio263212_PlaylistManager. The manager hands the result over through its setCurrentPlaylist
 * and getCurrentPlaylist methods and a local broadcast, which PlaylistManagerReceiver turns into
 * the playlist field. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them; both key on the same flags and fields, so they must stay paired.
 * The playlist field, audioService and the pending-action, autoplay and track-info fields are
 * shared state that callbacks, receivers and dialogs read and reset.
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
import android.media.MediaMetadataRetriever;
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
 * Also listens to its own control buttons and to the list adapter's row clicks and context menus,
 * so onClick, onItemClick and onCreateItemContextMenu all arrive here with a view id or a row
 * position.
 */
public class Radio263212 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioItemContextListener {
    /**
     * Static, so every instance shares it; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Holds the app name's resource once AppNameHelper resolves it in onCreate; both share actions
     * use it for their fallback text when no track label can be built.
     */
    int appNameResId = -1;
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheInfoLoader cacheInfoLoader;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * On connect the service is taken from the ServiceBinder's reference and cacheBound is set.
     * The service then switches to "audio_cache.dat" and after that merges
     * "Radio263212_cache.dat", in that order. Context actions use audioCacheService directly when
     * it is set, and otherwise send start intents to AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio263212_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInfoLoader = null;
        }
    };

    /**
     * Root of the inflated track info layout. onCreateDialog makes a new one each time the info
     * dialog is built, and onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be on screen. It is set just before
     * showDialog(DIALOG_INFO), cleared by the dialog's OK and cancel handlers, and kept across
     * recreation; onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved on recreation and reapplied by onPrepareDialog;
     * new track info resets it to 0 so the dialog opens at the top.
     */
    int infoScrollY;
    /**
     * Texts for the info dialog. A null or empty value other than the title hides its heading,
     * divider and text views; a missing title shows track_has_no_title instead.
     */
    String infoTrackTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, whose prepare step reads it. It is cleared when the result is shown, the asset
     * cannot be opened, the progress dialog is cancelled or the activity is destroyed, and it
     * survives recreation under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for pendingTrackItem, kept so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * The page a stream's server last returned in place of a status page (TrackInfoCallback.onError
     * keeps it for codes -3 and -1). isNewBadHtml compares a stream's uri against it.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.needsExpansion says the track arrays must be expanded by the playlist
     * manager. In that case the playlist is saved in onStop, reloaded or re-expanded in onRestart,
     * and the refresh menu action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. refreshPlaylistAdapter or
     * the service connection may start track 0 from it, and clears it once both playlist and
     * service are present.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Managed dialog ids: DIALOG_INFO shows the gathered track info, and DIALOG_PROGRESS shows an
     * indeterminate wait while it is gathered.
     */
    protected static final int DIALOG_INFO = 2;
    protected static final int DIALOG_PROGRESS = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the last menu inflation. It is null when needRefreshAction removed the
     * item or the menu is not built yet; showRefreshAction then falls back to progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem was null.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set in onCreate when the playlist needs
     * expansion and saved across recreation.
     */
    private boolean needRefreshAction;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The playlist behind the list, built in onCreate or replaced by the playlist manager's
     * broadcasts. When the service already holds the same playlist, onServiceConnected swaps in
     * the service's own instance, so both share one current index and order.
     */
    private Playlist playlist;
    /**
     * Looked up lazily in the Stopped state handler and dropped in onStop; while it is null,
     * progress updates only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioService audioService;

    /**
     * Request code (ACTION_RINGTONE, ACTION_NOTIFICATION_SOUND or ACTION_ALARM_SOUND) and track
     * index of a sound action waiting for a permission, or -1 when none waits. They outlast the
     * trip to the settings screen and are reset to -1 after a grant, denial or cancel.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * One toast that showToast reuses, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Tint for the control bar's icons and texts, and the accent colour; applyToolbarTheme
     * replaces both from the toolbar theme or the swatch colour.
     */
    private int defaultIconColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * bindRequested turns true as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStop unbinds when either is set, so a bind still in flight is undone
     * too, and onStart skips binding while a request is outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Gates for the sound and share entries; each flag is checked when the context menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Whether the share item is pinned to the action bar with an icon; when false, the item is
     * removed from the menu.
     */
    private boolean shareVisible = false;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It takes
     * precedence over autoPlayPending and is cleared after one use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Maximum age passed to the playlist manager when loading a saved playlist: 86,400,000 ms /
     * 1,000 / 3,600 = 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * Request code for the system write settings screen, matched in onActivityResult. It stays
     * apart from the ACTION_ codes 1 to 3, which serve as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Name of the analytics event for playback
    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only expandable playlists react to the activity coming back, and the manager's saved status
     * decides what happens. EXPANDED starts a fresh expansion, and SAVED starts a load no older
     * than 24 hours; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio263212_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263212_activity_title);

        // The control bar comes from a view stub. With NO_ID as the inflated id, the inflated root
        // keeps the id set in radio_controls, and if inflation yields no view the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }

        // Each button is wired to this activity's onClick, which dispatches on the view id; the
        // null checks keep a button that was already found.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Rows keep a fixed layout size and are stacked vertically. The adapter itself is attached
        // later, by refreshPlaylistAdapter, once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name's resource as not yet resolved.
        if (appNameResId == -1) appNameResId = AppNameHelper.getAppNameResId(this);
        boolean fromNotification = false;
        boolean trackInfoPending;
        // Restores the keys written by onSaveInstanceState. trackInfoPending becomes true when the
        // info dialog was showing or a fetch was still pending, and below that makes the playlist
        // load with a maximum age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            Bundle icicle = savedInstanceState;
            trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) trackInfoPending = true;
            infoTrackTitle = icicle.getString("TrackInfoTitle");
            infoAlbum = icicle.getString("TrackInfoAlbum");
            infoArtist = icicle.getString("TrackInfoArtist");
            infoYear = icicle.getString("TrackInfoYear");
            infoShoutcast = icicle.getString("TrackInfoShoutcast");
            infoDescription = icicle.getString("TrackInfoDescription");
            infoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only for a first creation that did not come from a notification. A
        // launch from the home screen arms it, while a rotation (saved state present) or a
        // notification tap does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not mid-expansion, an expandable playlist is requested from it and
        // arrives later by broadcast. A plain playlist is built here at once from the four
        // resource arrays.
        if (!Radio263212_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio263212_track_types, R.array.Radio263212_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start passes 86,400,000 ms; with the info dialog showing or its fetch
                // pending, the age passed is 0.
                long maxAgeMs = !showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAgeMs);
            } else {
                // Built with the same folder, id, order and repeat mode that startPlaylistExpand
                // uses. On a new instance, playlist and audioService are both still null, so
                // getPlaylistMode returns SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio263212/radio_playlist_1030015_706653_263212";
                Playlist.PlaylistExpander gen = expander.addTracks(this, R.array.Radio263212_track_files, R.array.Radio263212_track_titles, R.array.Radio263212_track_descriptions, R.array.Radio263212_track_types);
                gen.expandMode = Playlist.ExpandMode.AUTOMATIC;
                gen.order = getPlaylistMode();
                gen.repeat = Playlist.RepeatMode.OFF;
                gen.id = getClass().getName();

                playlist = gen.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is already expanding, the flags are recomputed only on a fresh
            // creation; otherwise the saved values stand. A load already in progress shows the
            // refresh progress at once.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio263212_track_types, R.array.Radio263212_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio263212_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take the icon colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate, including "LastBad7Html" as spelled. The
        // scroll offset is read from the live dialog only while it is showing; otherwise no offset
        // is written and onCreate falls back to 0.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTrackTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_INFO builds a new dialog around a freshly inflated view. Both OK and cancel clear
        // showingTrackInfo, so the dialog is not reopened after recreation.
        switch (id) {
            case DIALOG_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_PROGRESS:
            {
                // Cancelling stops the running fetch, forgets the item and removes the dialog, so
                // the next request builds a new one. With no task running, cancelling does nothing
                // more.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_INFO:
            {
                // onPrepareDialog runs on every showDialog, so the fields are read afresh each
                // time, but only when showingTrackInfo was set beforehand and the view exists.
                if (!showingTrackInfo || trackInfoView == null) return;

                int visibility;

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(infoTrackTitle != null && infoTrackTitle.length() > 0 ? infoTrackTitle : getString(R.string.track_has_no_title));
                }

                // Each optional row (artist, album, year, shoutcast status, description) follows
                // one rule. A non-empty value sets the text and shows heading, divider and text,
                // while a null or empty value hides all three with GONE, so no gap remains.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if (artistHeadingView != null) artistHeadingView.setVisibility(visibility);
                    if (artistLineView != null) artistLineView.setVisibility(visibility);
                    if (artistTextView != null) {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (artistHeadingView != null) artistHeadingView.setVisibility(visibility);
                    if (artistLineView != null) artistLineView.setVisibility(visibility);
                    if (artistTextView != null) artistTextView.setVisibility(visibility);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if (albumHeadingView != null) albumHeadingView.setVisibility(visibility);
                    if (albumLineView != null) albumLineView.setVisibility(visibility);
                    if (albumTextView != null) {
                        albumTextView.setText(infoAlbum);
                        albumTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (albumHeadingView != null) albumHeadingView.setVisibility(visibility);
                    if (albumLineView != null) albumLineView.setVisibility(visibility);
                    if (albumTextView != null) albumTextView.setVisibility(visibility);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if (yearHeadingView != null) yearHeadingView.setVisibility(visibility);
                    if (yearLineView != null) yearLineView.setVisibility(visibility);
                    if (yearTextView != null) {
                        yearTextView.setText(infoYear);
                        yearTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (yearHeadingView != null) yearHeadingView.setVisibility(visibility);
                    if (yearLineView != null) yearLineView.setVisibility(visibility);
                    if (yearTextView != null) yearTextView.setVisibility(visibility);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(visibility);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(visibility);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(infoShoutcast);
                        shoutcastTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(visibility);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(visibility);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(visibility);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(visibility);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(visibility);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(infoDescription);
                        descriptionTextView.setVisibility(visibility);
                        // The scroll is posted because during prepare the new description is not
                        // laid out yet; ScrollView.scrollTo clamps to the content's current size,
                        // so scrolling earlier would be cut short.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(visibility);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(visibility);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(visibility);
                }

                break;
            }
            case DIALOG_PROGRESS:
            {
                // Picks how info is gathered: a live stream asks its server for a status page, an
                // asset is read through its file descriptor, and anything else is fetched from its
                // uri.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    // Removal is posted rather than done inline because this code runs inside
                    // showDialog. The empty progress dialog goes away right after it is shown, and
                    // a toast says the track info could not be got.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                String uri = item.uri;

                // A live stream is queried for a status page only when its uri differs from
                // lastBadHtml, which holds the last unreadable page's html rather than a uri.
                if (item.source.isLive()) {
                    if (isNewBadHtml(uri)) {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoLoadTask = fetchTask;
                        fetchTask.execute(new String[]{uri});
                        break;
                    }
                    // With no fetch, the dialog still opens, with empty server info, so only the
                    // title and description show.
                    showTrackInfoAsync(item, ShoutcastInfo.empty());
                    break;
                }
                pendingTrackItem = item;
                TrackInfoDialogListener listener = new TrackInfoDialogListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoLoadTask = assetTask;
                    try {
                        // For example, folder "Radio263212/radio_playlist_1030015_706653_263212"
                        // and uri "a.mp3" open
                        // "Radio263212/radio_playlist_1030015_706653_263212/a.mp3"; a null or
                        // empty folder opens the uri alone.
                        String folder = playlist != null ? playlist.folder : null;
                        String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        break;
                    }
                }
                // Items that are neither live nor assets are fetched from their uri by
                // HttpInfoTask.
                HttpInfoTask httpTask = new HttpInfoTask(listener);
                infoLoadTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                break;
            }
        }
    }

    /**
     * Carries MetadataFetchTask results back to the activity through an explicit owner field,
     * since it is a static nested class. A status page goes to showTrackInfoAsync, which posts the
     * dialog work to the main thread.
     */
    static final class TrackInfoCallback implements MetadataFetchTask.ItemCallback {
        final Radio263212 owner;
        final AudioItem item;

        TrackInfoCallback(Radio263212 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void showShoutcastInfo(ShoutcastInfo info){
            owner.showTrackInfoAsync(item, info);
        }

        @Override
        public final void onError(String html, int httpError){
            // Only error codes -3 and -1 record the page; other codes change nothing here.
            if ((httpError == -3) || (httpError == -1)) {
                owner.lastBadHtml = html;
            }
        }
    }

    /**
     * Shows the info dialog with only the item's title and description, for when no extra info
     * could be gathered. The progress dialog goes first, then the old info dialog is removed so a
     * new one is built. showingTrackInfo must be true before showDialog, or onPrepareDialog fills
     * nothing.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Radio263212 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio263212 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run(){
            owner.removeDialog(DIALOG_PROGRESS);
            owner.clearTrackInfo();
            owner.prepareTrackInfoDialog();
            owner.infoTrackTitle = item.title;
            // Empty strings hide the artist, album, year and shoutcast rows.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoShoutcast = "";
            owner.infoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Forgets the finished or abandoned fetch, so a later cancel or onDestroy has nothing to stop.
     */
    void clearTrackInfo() {
        infoLoadTask = null;
        pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        // The info dialog is built anew for the new fields: onCreateDialog inflates a fresh view
        // and onPrepareDialog fills it when the dialog is shown.
        removeDialog(DIALOG_INFO);
    }

    void prepareTrackInfoDialog() {
        // New track info opens at the top of the dialog.
        infoScrollY = 0;
    }

    /**
     * Clears the fetch state at once and does all dialog work in a runnable posted to the main
     * handler, so task callbacks may call it. The existing info dialog is not removed here;
     * onPrepareDialog refills its view from the fields.
     */
    void showTrackInfoAsync(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, shoutcastInfo);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Server info counts as present unless it is null or the very object that
        // ShoutcastInfo.empty() returns; the check compares references.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, title "Jazz", song "Tune" and a "\n" separator give "Jazz\n\nTune"; an
            // empty song title leaves just "Jazz".
            infoTrackTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
            // Five lines follow: online or offline (any nonzero serverStatus reads as online),
            // current and unique listeners, peak listeners, the listener limit, and the bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            infoTrackTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        // Artist, album and year are always blanked, so their rows stay hidden for items shown
        // this way.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    // True unless the uri equals lastBadHtml
    private boolean isNewBadHtml(String uri) {
        // A null uri gives false, so a live item without a uri opens the dialog with empty server
        // info and no fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareVisible is set, the share item is forced onto the action bar with an icon;
        // otherwise it is removed.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only when needRefreshAction is set, and a progress request
        // that arrived before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Attaches an adapter on the first call and afterwards just swaps in the new playlist. It then
     * scrolls to the row saved by savePlaylistState and handles autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263212));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null) audioListAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved index defaults to 0, the top of the list.
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over plain autoplay and is used
            // only once. Either one plays only while the service is stopped, or paused on a
            // different playlist.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example, autoPlayTrackIndex 3 with the service stopped plays track 3. With
                // the service paused on this same playlist nothing plays, yet the index is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) return;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached after either branch once playlist and service exist, so a later reload does
            // not autoplay again. The early return above skips this only when autoPlayPending is
            // already false.
            autoPlayPending = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start: bindRequested blocks a second bindService while the first
        // connection is pending. The PLAYER_TYPE extra is 3, the same value written to playerType
        // elsewhere in this class.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent nextIntent = new Intent("com.mivorio.dev706653.app1030015.audio.action.START", null, this, AudioService.class);
                nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYER_TYPE", 3);
                bindService(nextIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers them anew.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706653.app1030015.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706653.app1030015.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Updates the controls at once if a service reference is already set and holds this
        // playlist; otherwise the connection callback does it.
        refreshPlaybackUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that do their work set handled. Unhandled ids, and the shuffle cases, which leave
        // handled false, also go to super, and true is returned when super returns true.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Refreshing saves the list position and starts a new expansion; its progress shows
            // until the manager reports back.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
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
            case R.id.share: {
                String text = "";
                // For example, with the service playing a stream whose now-playing text is "Song",
                // the text is listening_to("Song"), then a space and the stream's uri. A no_track
                // text adds nothing before the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else {
                    // Without a current service track, the label of this playlist's current item
                    // is used; the app name fills in when both give nothing.
                    Playlist list = playlist;
                    if (list != null && list.getCurrentIndex() != -1) {
                        text = buildTrackLabel(list.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                // The stop item sends the service its stop action as a start command rather than
                // calling it directly.
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled && super.onOptionsItemSelected(item)) return true;
        return handled;
    }

    /**
     * -1 means the default colour is read from the toolbar theme attribute; any other value is
     * used as given. iconColor gets the theme's accent colour, which falls back to that default,
     * while the play, pause and stop icons and both texts are tinted with the default colour
     * itself.
     */
    private void applyToolbarTheme(int iconColorOverride) {
        if (iconColorOverride == -1) {
            int toolbarIdx = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarIdx != 0) {
                defaultIconColor = ScreenUtils.getTitleColor(ScreenUtils.resolveTheme(this, toolbarIdx));
            }
        } else {
            defaultIconColor = iconColorOverride;
        }
        iconColor = defaultIconColor;
        int toolbarIdx = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarIdx != 0) {
            iconColor = ScreenUtils.getAccentColor(ScreenUtils.resolveTheme(this, toolbarIdx), defaultIconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(defaultIconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(defaultIconColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the bar colour unchanged. The text colour goes on to
        // applyToolbarTheme, where -1 again means a theme lookup.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarLayout != null) toolbarLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    /**
     * With a refresh item present, its action view is expanded and any deferred request is
     * cleared. Without one, the request is stored in progressWhenReady for the next
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and always drops a deferred request, so a rebuilt
     * menu does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio263212_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A cancelled task stops at its next isCancelled check inside the loop, and AsyncTask then
        // calls onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was at least requested, then resets both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later code looks them up again; a null trackTitleView also
        // lets refreshPlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean blinkVisible = false;
    /**
     * Created on the main thread along with the activity, so runnables posted to it run there;
     * task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the time text between visible and invisible. Starting from false, the first
     * tick hides it, the next shows it, and so on; nothing happens until setCurrentTimeText has
     * found the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself once playback stops. A position of -1 means none is known, and the time shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Without a seek bar, the loop reposts on currentTimeView instead.
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and the playlist's state and index are written on every pause, so
        // refreshPlaylistAdapter can restore the row later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * These codes are the context menu group ids. The first three also serve as permission request
     * codes, matched in onRequestPermissionsResult and onPermissionNeeded.
     */
    private static final int ACTION_RINGTONE = 1;
    private static final int ACTION_NOTIFICATION_SOUND = 2;
    private static final int ACTION_ALARM_SOUND = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_SAVE_FILE = 11;
    private static final int ACTION_DOWNLOAD_FILE = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_TRACK = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET_FILE_PROGRESS = 18;
    private static final int ACTION_DELETE_FILE = 19;

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the action as its group id and the row position as its item id, and
        // onContextItemSelected reads both back. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ACTION_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ACTION_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 means the entry is not
        // one of these.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        Intent intent = null;
        switch (item.getGroupId()) {
            // Only marks the item and shows the progress dialog; onPrepareDialog starts the fetch.
            case ACTION_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedTrackItem = playlist.getItem(trackIndex);
                    if (selectedTrackItem != null) {
                        selectedTrackItem.source.isLive();
                        pendingTrackItem = selectedTrackItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case ACTION_RINGTONE:
                if (ringtoneAllowed) {
                    // With write-settings access already granted, the flow goes straight on to the
                    // storage permission. Otherwise the user is sent to the settings screen first,
                    // and the pending action resumes in onActivityResult.
                    if (canWriteSettings()) {
                        onPermissionNeeded(ACTION_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(ACTION_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case ACTION_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        onPermissionNeeded(ACTION_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(ACTION_NOTIFICATION_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case ACTION_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        onPermissionNeeded(ACTION_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(ACTION_ALARM_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case ACTION_SHARE: {
                if (shareAllowed) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem selectedTrackItem = playlist.getItem(trackIndex);
                        if (selectedTrackItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String text = buildTrackLabel(selectedTrackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case ACTION_SAVE_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-live items are saved.
                    if (!(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())) break;

                    int requestCode = IdGenerator.nextId();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;

                    // The play intent carries the track index, the player type, the playlist id,
                    // the manager's action prefix and, when present, the title. It also carries a
                    // pending intent that reloads the saved playlist.
                    Intent playIntent = new Intent("com.mivorio.dev706653.app1030015.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYLIST_MANAGER_PREFIX", Radio263212_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TITLE", title);
                    }
                    Intent loadPlaylistIntent = Radio263212_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                    playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                    // The play intent rides along with the download, so the track starts once the
                    // cache service has fetched it. requestCode keeps this intent apart from those
                    // of other tracks.
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    } else if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev706653.app1030015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case ACTION_DOWNLOAD_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Queued without autoplay, either directly or by start intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev706653.app1030015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case ACTION_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the case breaks out and the
                // method still returns true.
                AudioCacheService service = audioCacheService;
                if (playlist != null && service != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        service.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case ACTION_PLAY:
            case ACTION_PLAY_TRACK: {
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case ACTION_PAUSE: {
                AudioService service = audioService;
                if (service != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(service.getPlaylist());
                    // Pause and stop act only when the service holds this playlist and the track
                    // can be played.
                    if (isCurrentTrack && playlist.canPlay(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setPendingStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            case ACTION_STOP: {
                AudioService service = audioService;
                if (service == null || playlist == null) {
                    break;
                }
                boolean isCurrentTrack = playlist.isSameAs(service.getPlaylist());
                if (isCurrentTrack && playlist.canPlay(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setPendingStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            case ACTION_RESET_FILE_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the track the service holds, the service's own position is cleared as
                    // well. Any track's saved cache position is set to 0 when the cache service is
                    // bound, and rows are redrawn only when something changed.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.canPlay(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setPendingStart(false);
                        audioService.clearPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ACTION_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The file is deleted through the bound cache service or, without it, by a
                        // DELETE start intent.
                        AudioCacheService service = audioCacheService;
                        if (service != null) {
                            service.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev706653.app1030015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Recognised group ids that did not return earlier still count as handled.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops any running fetch and drops references before the activity goes away.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist.
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev706653.app1030015.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev706653.app1030015.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
            {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                    // Previous and next go through the service when it holds this playlist.
                    // Otherwise only this playlist's current index moves, and the rows are redrawn
                    // to show it.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.rewind();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between sequential and shuffle order, with a toast.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            case R.id.indicator_repeat:
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeat : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        int ringtoneType;
        // The request code is the ACTION_ code used by onPermissionNeeded; a granted first result
        // sets that sound for pendingIndex.
        switch (requestCode) {
            case ACTION_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromTrack(pendingIndex, ringtoneType);
                }
                break;
            }
            case ACTION_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromTrack(pendingIndex, ringtoneType);
                }
                break;
            }
            case ACTION_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromTrack(pendingIndex, ringtoneType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared after every result, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, the controls are updated and the blink stops if the service is paused on
            // this playlist; then the two playlists are reconciled.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) blinkTimer.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as ours, its
                // instance replaces ours in the field and in the adapter. If it holds none or an
                // empty one, ours is handed over.
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSameAs(currentList)) {
                        playlist = currentList;
                        audioService.playerType = 3;
                        audioService.setPendingStart(false);
                        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPendingStart(false);
                }

                // Autoplay here does not check the service's state: an explicit index plays first,
                // otherwise a pending autoplay plays track 0, and both are consumed.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Play and pause are shown alternately: pause only when playing is true and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Hide play button if the current playlist is already playing
        boolean isCurrentList = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares playlist identity only; the service may be paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system screen for this
     * package's write settings access; the negative button or a dismissal clears the pending
     * action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev706653.app1030015"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK go to this activity's
     * getPreferences file. The repeat and playlist modes go to the shared file from
     * getPlaylistPreferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * File name that the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_NAME = "Radio263212_playlist.json";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; access is checked again directly. If granted and an
        // action is pending, the flow continues to the storage permission step; otherwise the
        // pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    onPermissionNeeded(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 the access needs no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks run in order, and each failure shows a toast and stops: mounted external storage,
        // a playlist, a valid index, a non-live item, and telephony when a ringtone is asked for.
        // Only then does SetRingtoneService get the item, the folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message;

            message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        Playlist list = null;
        AudioItem item = null;
        if (playlist != null) {
            list = playlist;
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (list.isValidIndex(trackIndex)) {
            item = list.getItem(trackIndex);
        }
        if (item != null) {
            boolean isStream = item.source.isLive();
            String message;

            if (isStream) {
                message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                message = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                Intent saveIntent = new Intent(this, SetRingtoneService.class);
                saveIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                saveIntent.putExtra(EXTRA_AUDIO_FOLDER, list.folder);
                saveIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                startService(saveIntent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony; only PHONE_TYPE_NONE reports none.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;
        return false;
    }

    private void onPermissionNeeded(int requestCode, int trackIndex) {
        this.pendingType = requestCode;
        this.pendingIndex = trackIndex;
        // Without storage permission, a confirmation dialog comes first when a rationale is due,
        // and OK then sends the request with pendingType as its code. Otherwise the request goes
        // out at once. Either way, onRequestPermissionsResult continues with the stored index.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg;

                msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio263212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With the permission already granted, the sound is set now and the pending action
        // cleared; an unknown code only clears it.
        switch (requestCode) {
            case ACTION_RINGTONE:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case ACTION_NOTIFICATION_SOUND:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ACTION_ALARM_SOUND:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev706653.app1030015.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns this playlist's order, otherwise the service's current order, otherwise SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;
        if (mode == null) {
            if (playlist != null) return playlist.order;
            if (audioService != null) return audioService.getOrder();
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The order goes to this playlist, to the service's playlist (which may be the same object),
     * and to preferences under PREF_PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) playlist.order = order;
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) list.order = order;
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Radio263212.PREF_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern for repeat, set through the service's setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeat = repeatMode;
        }
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Radio263212.PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Last text given to the track title view. It is kept even while the view cannot be found,
     * saved across recreation, and compared with no_track to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // For example, if row 4 is the first fully shown row, 4 is stored; with no fully
            // visible row (NO_POSITION), 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(Radio263212.PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(Radio263212.PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(Radio263212.PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.action.SAVE", null, this, Radio263212_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // The playlist is placed with the manager before its service starts, since the save intent
        // carries only the file name.
        Radio263212_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both the OK and cancel buttons, so callers switch on which button
        // was pressed.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263212_PlaylistManager.class);

        // The manager gets a playlist shell with the same folder, id, order and repeat mode as the
        // direct build in onCreate, plus the resource arrays to expand. SAVE_AFTER_EXPANDING asks
        // it to write the result to PLAYLIST_NAME. The progress shown last is hidden on
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio263212/radio_playlist_1030015_706653_263212";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio263212_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263212_track_files);
        expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263212_track_titles);
        expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263212_track_descriptions);
        // Resource ids must match those used in onCreate for needsExpansion and for the direct build.
        expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263212_track_types);
        expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver start an expansion.
        Intent loadIntent = new Intent("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.action.LOAD", null, this, Radio263212_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private void playTrackAt(int position) {
        // The item is taken from the adapter at that position, and nothing is sent unless it
        // exists and a service reference is set.
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selectedTrackItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (selectedTrackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPendingStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
            // service. When not yet bound, the play intent itself is used to bind, and the
            // connection callback refreshes the controls.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private String buildTrackLabel(AudioItem track) {
        String label = null;
        if (track != null) {
            String trackName = track.title;
            if (trackName != null && trackName.length() > 0) {

                String albumName = track.album;
                String artistName = track.artist;
                String year = track.year;
                // For example, title "S", album "A", artist "B" and year "E" give "S (A, B, E)",
                // and a stream's uri is appended after a space.
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album, artist and year follow in that order, joined by ", " inside brackets.
                // Artist "B" and year "E" alone give "S (B, E)", and year "E" alone gives "S (E)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += albumName;
                        if (hasArtist) {
                            trackName += ", " + artistName;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artistName;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (track.isStream()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += track.uri;
                }

                label = trackName;
            } else {
                // Without a title the label is the uri, or empty when there is none. A label is
                // wrapped in the listening_to string; an empty one stays empty for the fallback.
                String itemUri = track.uri;
                label = itemUri != null && itemUri.length() > 0 ? track.uri : "";
            }
        } else {
            label = "";
        }
        // Any non-empty label is wrapped in listening_to, so callers test for an empty result to
        // apply their own fallback.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private String ringtoneTypeName(int ringtoneType) {
        int resId;

        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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
     * Extra keys for the intent sent to SetRingtoneService.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev706653.app1030015.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev706653.app1030015.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev706653.app1030015.SetRingtoneService.AUDIO_ITEM";

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev706653.app1030015.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev706653.app1030015.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // If the service holds no playlist, the new one is simply handed over.
            Playlist restoredList = audioService.getPlaylist();
            if (restoredList != null) {
                Playlist.normalize();
                // When the service's playlist differs from ours but is the same playlist, the
                // current track carries over. The service list's index is kept if its item is the
                // one playing; otherwise the playing item is looked up in the new list, first by
                // item and then by uri. For example, a playing item at index 2 that is found at 5
                // in the new list makes 5 current. A different playlist leaves the service
                // untouched.
                if (!restoredList.isEqualTo(playlist)) {
                    if (!restoredList.isSameAs(newList)) {
                        return;
                    }
                    int index = restoredList.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(restoredList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) index = newList.indexOfUrl(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not the lists were equal.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentList is computed before the field is replaced, so it compares against
                // the previous playlist; a service with no playlist also counts.
                boolean isCurrentList = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentList = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist list = Radio263212_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    // Each loaded list starts with repeat OFF and the current order.
                    playlist.repeat = repeat;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is written back to the manager at once.
                    savePlaylist();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
            } else if ("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentList = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist list = Radio263212_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeat = repeat;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev706653.app1030015.Radio263212.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev706653.app1030015.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant; only
                    // an expansion error hides the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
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

    private void refreshPlaybackUi() {
        // Acts only while the service holds this playlist. The title is written only when
        // trackTitleView is null, which playTrackAt and onStop arrange, and the progress loop
        // starts only while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) setTrackTitleText(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev706653.app1030015.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev706653.app1030015.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Stopped resets progress, shows play, starts blinking the time, and blanks
                    // the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and stops the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    }
                }
                // Update now playing if visible
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev706653.app1030015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int progress = intent.getIntExtra("com.mivorio.dev706653.app1030015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev706653.app1030015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev706653.app1030015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title;
                title = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitleText(title);
            } else if ("com.mivorio.dev706653.app1030015.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev706653.app1030015.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String s = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.ERROR_MESSAGE");
                if (s != null) setTrackTitleText(s);
            }
        }
    }

    /**
     * Off the main thread, reconciles each playlist item's cache record with its file on disk and
     * with the player, and reports whether any row changed. activity must be set before execute,
     * since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio263212 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean uiUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueued = CacheSettings.autoDownload();
                AudioItem currentTrack;
                AudioService service = activity.audioService;

                int size;
                if (service != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service holds another playlist, the current track is
                    // AudioItem.empty().
                    currentTrack = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    int i = 0;

                    while (i < size) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean isCurrentTrack;
                            String uri = audioItem.uri;
                            isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked available whose file is gone, or with caching
                                // off, becomes unavailable. A DOWNLOADED record not yet available
                                // becomes available if its file exists, and is reset to NONE if it
                                // does not.
                                if (cacheItem.available) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        uiUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    uiUpdate = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued items that are downloadable and
                                // not live are enqueued. A record still PLAYING or STREAMING for a
                                // track that is no longer current becomes STOPPED.
                                if (autoDownloadQueued && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    uiUpdate = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThis && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    uiUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    uiUpdate = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without a service, only the file checks run.
                    size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean isTracked;
                            String uri = audioItem.uri;
                            isTracked = activity.audioCacheService.isTracked(uri);

                            if (isTracked) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        uiUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    uiUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(uiUpdate);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean uiUpdate = (Boolean)object;
            // Rows are redrawn, on the main thread, only when something changed and the task was
            // not cancelled.
            if (!isCancelled() && uiUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

}
