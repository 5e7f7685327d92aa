package com.mivorio.dev706653.app1030015;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one Playlist with MediaPlayer. The sections bind to it with the START action
 * and hand it their playlist, then drive it with the play, pause, stop, previous and next actions.
 * Every change goes out as a local broadcast (STATE_CHANGED with the State name,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, POSITION_CHANGED, ERROR), which a section acts on only
 * when the service holds its playlist. While a track is loaded the service stays in the
 * foreground; its notification opens the section whose playlist is playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Sent by name in the STATE extra; the sections parse it with valueOf.
	 */
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev706653.app1030015.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev706653.app1030015.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev706653.app1030015.extra.";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

	/**
	 * Read by the sections in onCreate: a launch from the notification does not auto-play.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String CHANNEL_ID = "audio_service";
	private static final int NOTIFICATION_ID = 263210;

	/**
	 * The running service, for the playlist managers' static calls on their worker threads.
	 */
	private static volatile AudioService instance;

	/**
	 * Set by the sections (always 3) and sent back in every STATE_CHANGED broadcast.
	 */
	int playerType;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private String nowPlayingText = "";

	/**
	 * True while a play request waits for its playlist to be reloaded (PLAYLIST_LOAD_INTENT).
	 * The sections clear it when they take over the playback.
	 */
	private boolean pendingStart;
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	/**
	 * Called by a playlist manager when it has read a playlist from its file.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		takePlaylist(playlist);
	}

	/**
	 * Called by a playlist manager when it has expanded a playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		takePlaylist(playlist);
	}

	/**
	 * The managers call from their worker thread, so the playlist is handed over on the main
	 * thread. Nothing happens when no service is running.
	 */
	private static void takePlaylist(final Playlist newList) {
		final AudioService service = instance;
		if (service != null && newList != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistArrived(newList);
				}
			});
		}
	}

	/**
	 * A list awaited by a pending play request is played from the requested track. Otherwise a
	 * list with the id of the one held replaces it, keeping the current track selected.
	 */
	private void playlistArrived(Playlist newList) {
		if (pendingStart && newList.id != null && newList.id.equals(pendingPlaylistId)) {
			pendingStart = false;
			playlist = newList;
			play(pendingTrackIndex);
		} else if (playlist != null && playlist.id != null && playlist.id.equals(newList.id)) {
			int index = currentItem != null ? newList.indexOf(currentItem) : -1;
			if (newList.isValidIndex(index)) {
				newList.setCurrentIndex(index);
			}
			newList.playerState = state;
			playlist = newList;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
						playlist != null ? playlist.getCurrentIndex() : 0);
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					reloadAndPlay(loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_ID), index);
				} else {
					play(index);
				}
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREV.equals(action)) {
				if (playlist != null) {
					playlist.rewind();
					play(playlist.getCurrentIndex());
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					play(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * The download-then-play path: the playlist file has changed, so the manager is asked to
	 * reload it, and the track is played from the reloaded list when onPlaylistLoaded delivers it.
	 */
	private void reloadAndPlay(PendingIntent loadIntent, String playlistId, int index) {
		pendingStart = true;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			pendingStart = false;
			sendError(getString(R.string.audio_service_error_reload));
		}
	}

	/**
	 * A paused track asked for again resumes; any other request starts the track from the
	 * beginning. An index outside the list only sends an ERROR broadcast.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			sendError(getString(R.string.audio_service_error_no_track));
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (state == State.Paused && player != null && currentItem != null && item.isSameAs(currentItem)) {
			player.start();
			setState(State.Playing);
			return;
		}

		playlist.setCurrentIndex(index);
		releasePlayer();
		currentItem = item;
		setNowPlayingText(item.title);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Assets lie in the playlist's folder, as folder/uri.
				String path = item.uri;
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	private void pause() {
		if (state == State.Playing && player != null) {
			player.pause();
			setState(State.Paused);
		}
	}

	/**
	 * Leaves the foreground; the service ends once no section is bound.
	 */
	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Stops, then reports the track that could not be played; the ERROR broadcast comes after
	 * STATE_CHANGED so the sections keep showing the message.
	 */
	private void fail() {
		String title = currentItem != null ? currentItem.title : "";
		stop();
		sendError(getString(R.string.audio_service_error_playback, title));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.Playing);
	}

	/**
	 * ONE_TRACK plays the track again; otherwise the playlist moves on by its order and repeat
	 * mode. A sequential list that does not repeat stays on its last track, and the service stops
	 * there; a shuffled one always moves on.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist.getCurrentIndex();
		if (playlist.repeat == Playlist.RepeatMode.ONE_TRACK) {
			play(index);
			return;
		}
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		if (playlist.repeat == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == index) {
			stop();
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);

		if (newState != State.Stopped) {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/**
	 * The tap opens the section whose playlist is playing: a playlist's id is its section's class
	 * name.
	 */
	private Notification buildNotification() {
		Intent intent = new Intent();
		intent.setClassName(this, playlist.id);
		intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name))
				.setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause
						: android.R.drawable.ic_media_play)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list without starting it; the play action that follows picks the track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPendingStart(boolean pendingStart) {
		this.pendingStart = pendingStart;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True when the current track comes over the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/**
	 * False once stopped, so sharing and the controls fall back to the section's own list.
	 */
	public boolean hasCurrentTrack() {
		return currentItem != null && state != State.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * The position in milliseconds of a playing or paused track, otherwise -1.
	 */
	public int getPosition() {
		if (player != null && (state == State.Playing || state == State.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/**
	 * Moves a playing or paused track back to its start and reports position 0.
	 */
	public void clearPosition() {
		if (player != null && (state == State.Playing || state == State.Paused)) {
			player.seekTo(0);
		}
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, 0);
		broadcast(intent);
	}

	public Playlist.PlaylistOrder getOrder() {
		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeat = mode;
		}
	}
}
