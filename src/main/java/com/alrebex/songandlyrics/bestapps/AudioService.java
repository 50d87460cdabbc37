/*
 * Plays one playlist at a time with a single MediaPlayer, and all state changes happen on the main
 * thread. onStartCommand turns play, pause, stop, previous and next intents into calls on play,
 * playTrack and stop. A play for a different playlist is parked in the wanted fields and that
 * playlist's load intent is sent; the playlist managers' static callbacks then complete it on the
 * main looper. Each track change builds a fresh player, prepares it asynchronously and moves
 * through setState, which mirrors the state into the playlist, broadcasts it and keeps the
 * notification in step.
 */
package com.alrebex.songandlyrics.bestapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
 * Plays the tracks of a playlist with MediaPlayer: bundled assets from the asset folder, remote
 * files and live streams by URL. Started with the audio actions and bound by the player screen;
 * reports its state, track and position with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.alrebex.songandlyrics.bestapps.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * These go out through LocalBroadcastManager with the default category, so only receivers in
     * this process hear them.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    /**
     * Ids 2 and 3 are used by the cache updater's and saver's foreground notifications.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /**
     * Set by the player screen after each setPlaylist. The track position lives in the playlist
     * (getCurrentIndex), so playback does not read this.
     */
    public int currentIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Mirrored into playlist.state by setState, and read to choose between resuming, pausing and
     * stopping.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    /**
     * Kept across intents: a PLAY without EXTRA_PLAYER_TYPE reuses the last type, and every state
     * broadcast carries it.
     */
    private int playerType;
    /** A PLAY for another playlist waits for that playlist to be loaded. */
    private String wantedPlaylistId;
    /**
     * -1 means the wanted playlist's current track once that playlist arrives.
     */
    private int wantedTrackIndex;
    /**
     * Kept after the first send so onPlaylistExpanded can send it once more; cleared when the
     * playlist arrives or is asked for again.
     */
    private PendingIntent wantedLoadIntent;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static playlist callbacks can reach this service as soon as it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START action only starts the service or binds to it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1, the default, means the playlist's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no playlist id, or the id of the playlist already held, the play is for the
            // current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have it loaded, and play it when it arrives.
                wantedPlaylistId = playlistId;
                wantedTrackIndex = index;
                wantedLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                sendLoadIntent(wantedLoadIntent);
            } else {
                // A PLAY of this playlist also drops a wait for another one.
                wantedPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                // Playing implies a live player, because every path that releases the player sets
                // Preparing or Stopped next.
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // Before playback begins a pause stops the track.
                stop();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // The track is restarted from its beginning only when previous or advance reports a
            // move.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // A service killed by the system is not recreated to redeliver intents.
        return START_NOT_STICKY;
    }

    private void sendLoadIntent(PendingIntent loadIntent) {
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A load intent that can no longer be sent ends the wait, so a later load of that
                // playlist is ignored.
                wantedPlaylistId = null;
            }
        }
    }

    /**
     * Called by a playlist manager's worker when it has loaded a playlist.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps the wanted fields and the player on the main thread,
        // where onStartCommand also runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the awaited playlist is taken; a load of any other playlist, or one that
                // arrives after the wait ended, is ignored.
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.wantedPlaylistId)) {
                    service.wantedPlaylistId = null;
                    service.wantedLoadIntent = null;
                    // setPlaylist may itself start the current track when auto start is on; play
                    // then either finds that track under way and leaves it, or starts the wanted
                    // index instead.
                    service.setPlaylist(loaded);
                    service.play(service.wantedTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker with the playlist it has expanded; that one is saved
     * next, so a wanted playlist is asked for again and loaded after the save.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.id != null
                        && expanded.id.equals(service.wantedPlaylistId)) {
                    // Asked again once only, so a playlist that is never saved is not asked for
                    // over and over.
                    PendingIntent loadIntent = service.wantedLoadIntent;
                    service.wantedLoadIntent = null;
                    service.sendLoadIntent(loadIntent);
                }
            }
        });
    }

    /**
     * Plays the track at index, or the playlist's current track for -1. A paused track is resumed
     * and a playing one goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // With -1 the playlist's current track plays, and a negative current index falls back
            // to 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // For the same track while not stopped, a Paused track resumes, and a Preparing or Playing
        // one is left as is with only the index updated, so a repeated PLAY does not restart the
        // track.
        if (item != null && item.isSameTrack(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * Starts the track at index from its beginning.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // At most one player exists at a time; the identity test in onPrepared ignores any
        // callback from a replaced one.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder when it has one: folder music and uri
                // a.mp3 open music/a.mp3, while a null or empty folder opens a.mp3.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // openFd gives a slice of the packed asset file, so the start offset and
                    // length must go with the descriptor; the player keeps its own reference,
                    // which lets the descriptor close right after.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Track and title are broadcast before preparing, so the screen shows the new track
            // while it loads.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        // The message is built before stop, which clears currentItem and would leave getTitle
        // empty.
        String message = getString(R.string.audio_error_playing, getTitle());
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but one that is still bound lives on until its
        // clients unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A prepare from a player that has since been replaced is ignored.
        if (mediaPlayer == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track that ends moves on by the playlist's TRACK_ENDED rule; when advance reports no
        // next track, playback stops and the service stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist carries the state too, so holders of the playlist can see it without
            // the service.
            playlist.state = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (state == PlaybackState.Stopped) {
            // Stopped removes the notification. Paused leaves the foreground but keeps a
            // notification, with the pause icon, that can be swiped away. Preparing and Playing
            // hold the service in the foreground with an ongoing notification.
            stopForeground(true);
        } else if (state == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.owner != null) {
            // A tap opens the screen that owns the playlist.
            Intent intent = new Intent().setClassName(this, playlist.owner)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent whose extras are
            // replaced each time; FLAG_IMMUTABLE exists only from Android M.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is preparing or playing. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /** True when the current track is a remote file or a live stream, played by its URL. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track's title, its URI when untitled, or "" without a track. */
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    private boolean isPrepared() {
        // Only a prepared player is asked for a position or duration; in Preparing or Stopped the
        // player is not ready or is null.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The position in the current track in milliseconds, -1 when unknown. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not where the player lands after the
            // seek.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a playlist; the track that plays goes on. With auto start on, a playlist handed over
     * while nothing plays starts at its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a stopped service auto-starts; a track already preparing, playing or paused goes on
        // even if it is not in the new playlist.
        if (autoStart && state == PlaybackState.Stopped) {
            play(-1);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the modes read as SEQUENTIAL and OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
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
}
