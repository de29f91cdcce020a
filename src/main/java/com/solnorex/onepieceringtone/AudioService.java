/*
 * One MediaPlayer exists at a time. State moves from STOPPED to PREPARING in play, to PLAYING in
 * onPrepared, between PLAYING and PAUSED through pause and resume, and back to STOPPED through
 * release. Playback state lives on the main thread: the static hand-over callbacks post to the
 * main looper and reach every live instance through the services list. The service stops itself
 * only through stopIfIdle, once no client is bound, nothing plays and no playlist is awaited.
 * onUnbind returns true so a later bind arrives through onRebind.
 */
package com.solnorex.onepieceringtone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of a playlist with a MediaPlayer: an asset item from the playlist's asset
 * folder, any other item from its cached file when it has one, else from its uri. Bound for its
 * state, started with the play, pause, stop, previous and next actions. Each change is sent as a
 * local broadcast.
 * <p>
 * The play action may name a playlist (PLAYLIST_ID) this service does not hold; it then sends
 * PLAYLIST_LOAD_INTENT and plays the track once the playlist manager hands the playlist over
 * through onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * PREPARING lasts from prepareAsync until onPrepared; only PLAYING and PAUSED have a prepared
     * player to query.
     */
    enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /**
     * Extra keys read from start intents and put into broadcasts; senders and receivers must use
     * the same strings.
     */
    private static final String EXTRA_TRACK_INDEX = "com.solnorex.onepieceringtone.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solnorex.onepieceringtone.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.solnorex.onepieceringtone.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solnorex.onepieceringtone.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.solnorex.onepieceringtone.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.solnorex.onepieceringtone.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.solnorex.onepieceringtone.extra.ERROR_MESSAGE";

    /**
     * Local broadcast actions; broadcast adds CATEGORY_DEFAULT to each before sending.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.solnorex.onepieceringtone.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solnorex.onepieceringtone.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.solnorex.onepieceringtone.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.solnorex.onepieceringtone.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.solnorex.onepieceringtone.broadcast.ERROR";
    /** The soundboard's audio cache, registered by AudioCacheService under its file name. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Running instances, touched on the main thread only.
     */
    private static final List<AudioService> services = new ArrayList<>();

    /**
     * Taken from each play intent, kept when the intent has none, and sent with every state
     * broadcast.
     */
    public int playerType;
    /**
     * Handed to every client in onBind.
     */
    private final IBinder binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.STOPPED;
    /**
     * -1 while nothing is loaded; play compares it with a requested index to decide between
     * resuming and starting over.
     */
    private int trackIndex = -1;
    private AudioItem currentItem;
    private boolean bound;
    /**
     * Copied into resumeOnFocusGain on a short focus loss, so it decides whether playback comes
     * back by itself.
     */
    private boolean autoResume;
    private boolean resumeOnFocusGain;
    /**
     * Set while a requested playlist is being loaded; while it is non-null the service does not
     * stop itself.
     */
    private String pendingPlaylistId;
    /**
     * The index to play once that playlist arrives; -1 means its current or first track.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when the data source is the item's uri rather than an asset or a cached file.
     */
    private boolean streaming;

    /**
     * Called by the playlist manager, on its worker thread, with a playlist it loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager, on its worker thread, when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Posting moves the hand-over from the loader's thread to the main thread, where the
        // services list and playback state are touched.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A copy is iterated so the list may change while services react.
                for (AudioService service : new ArrayList<>(services)) {
                    service.takePendingPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Actions for onStartCommand; intents sent to this service must carry the same strings.
     */
    public String getPlayAction() {
        return "com.solnorex.onepieceringtone.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.solnorex.onepieceringtone.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.solnorex.onepieceringtone.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.solnorex.onepieceringtone.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.solnorex.onepieceringtone.audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        services.add(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        // releasePlayer also gives up audio focus, so a destroyed service holds none.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopIfIdle();
        // True asks for onRebind, rather than onBind, when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                onPlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // Plays only when previous() returns true, then plays the index it made current.
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // Not restarted by the system after being killed; playback needs a fresh play intent.
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: holding playlist "a", a play for "b" with a load intent remembers "b" and the
        // index, sends the load intent and returns, and the track plays later in
        // takePendingPlaylist. Without a load intent the request is dropped. A play with no
        // playlist id plays in the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException x) {
                    x.printStackTrace();
                    // Clearing the pending id lets stopIfIdle stop the service again.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    private void takePendingPlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)
                && loaded.size() > 0) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /**
     * Plays the item at the index; -1 means the playlist's current item, or the first. The
     * paused item resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A playlist with current index -1 thus starts at 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Asking for the paused track resumes it from its position; any other index starts fresh.
        if (state == State.PAUSED && index == trackIndex) {
            resume();
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is freed, and focus given up, before any state for the new track is set.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // playingIndex marks the sounding track on the playlist itself; release resets it to -1.
        playlist.playingIndex = index;
        trackIndex = index;
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed right after setDataSource has taken it, and also when setDataSource
                    // throws.
                    afd.close();
                }
            } else {
                // A web item whose cached file exists plays from that file.
                AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
                // Example: with no registered map or an unpinned entry the path is "", so the uri
                // streams; a pinned entry whose file was deleted streams too.
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                streaming = path.length() == 0 || !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
            }
            // Returns at once; onPrepared starts playback, or onError reports failure.
            player.prepareAsync();
        } catch (IOException x) {
            x.printStackTrace();
            // fail releases the player and leaves the state STOPPED, so the PREPARING updates
            // below are skipped.
            fail();
            return;
        }
        state = State.PREPARING;
        // Listeners hear of the new track and text first, then the PREPARING state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        broadcastState();
    }

    private void resume() {
        if (state == State.PAUSED) {
            // Focus is requested before each start, as in onPrepared.
            requestFocus();
            player.start();
            state = State.PLAYING;
            broadcastState();
        }
    }

    private void pause() {
        // An explicit pause cancels any resume waiting for focus to return, even when nothing is
        // playing.
        resumeOnFocusGain = false;
        if (state == State.PLAYING) {
            player.pause();
            state = State.PAUSED;
            broadcastState();
        }
    }

    private void stop() {
        release();
        stopIfIdle();
    }

    /**
     * Frees the player; nothing is playing afterwards.
     */
    public void release() {
        releasePlayer();
        state = State.STOPPED;
        // Resetting trackIndex means a later play of the same index starts over instead of
        // resuming.
        trackIndex = -1;
        currentItem = null;
        if (playlist != null) {
            playlist.playingIndex = -1;
        }
        broadcastState();
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // A position of 0 is broadcast so listeners drop the old track's position.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            audioManager.abandonAudioFocus(this);
        }
    }

    private void stopIfIdle() {
        // Stops only when no client is bound, nothing is loaded and no playlist load is awaited.
        if (!bound && state == State.STOPPED && pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void fail() {
        // The message is built first because release sets currentItem to null.
        String message = getString(R.string.unable_to_open_file, currentItem.uri);
        release();
        // Sent after release, so listeners see STOPPED before the error text.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stopIfIdle();
    }

    private void requestFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        requestFocus();
        mp.start();
        state = State.PLAYING;
        broadcastState();
    }

    /**
     * At a track's end the playlist's repeat mode decides: the next track, the same track again
     * (ONE_TRACK), the first track after the last (ALL_TRACKS), or a stop after the last (OFF).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With AUTO the playlist applies its repeat mode; a false result means playback ends.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTO)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * A short loss pauses, and with auto-resume set playback resumes when the focus returns.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss pauses with resumeOnFocusGain left false, so focus coming back
                // does not resume.
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == State.PLAYING) {
                    pause();
                    // Set after pause, which clears the flag; only a track that was playing is
                    // resumed later.
                    resumeOnFocusGain = autoResume;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    resume();
                }
                break;
            default:
                break;
        }
    }

    private void broadcastState() {
        Intent i = new Intent(BROADCAST_STATE_CHANGED);
        // The state travels as its enum name.
        i.putExtra(EXTRA_STATE, state.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(i);
    }

    private void broadcast(Intent i) {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(i);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A list loaded again keeps no current index: it takes the track the player is on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Example: a reloaded list with current index -1 while track 3 plays takes 3 as its
        // current index, if 3 is valid for it.
        if (playlist != null && playlist.getCurrentIndex() < 0 && playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * The play position in milliseconds, or -1 when no track is loaded.
     */
    public int getPosition() {
        // Only PLAYING and PAUSED touch the player, which exists and is prepared in both.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the loaded track in milliseconds, or 0 when none is loaded.
     */
    public int getDuration() {
        return state == State.PLAYING || state == State.PAUSED ? player.getDuration() : 0;
    }

    /**
     * True while a track is being prepared too, so leaving the screen stops it before it sounds.
     */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        return state != State.STOPPED;
    }

    /**
     * Playing from an address rather than from the app's assets or the audio cache.
     */
    public boolean isStreaming() {
        // The flag keeps its last value after release, so isActive guards it.
        return isActive() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The index of the track loaded in the player, or -1.
     */
    public int getTrackIndex() {
        return trackIndex;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A missing or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }
}
