/*
 * A started service: each command intent acts on the playlist set through setPlaylist, and PLAY,
 * PREV and NEXT do nothing until one has been set. play() builds a fresh MediaPlayer per track and
 * prepares it asynchronously; onPrepared starts it, onCompletion asks the playlist for the next
 * track and onError stops. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it. A bound client reaches the instance through ServiceBinder, while the
 * static notify methods reach it through the instance field.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with MediaPlayer: assets through their file
 * descriptors, URLs directly. It reports its state to the screen through local broadcasts and, at
 * a track's end, moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped is the start state and is restored by stop(); Preparing lasts from prepareAsync
     * until onPrepared.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone";
    private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + ".audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /** The running instance, which the playlist manager's notifications reach. */
    private static volatile AudioService instance;

    /** The index PLAY starts at when it names no track of the playlist. */
    public int startTrackIndex;

    private boolean autoResume;
    /**
     * A type code taken from EXTRA_PLAYER_TYPE, kept across commands and sent with each state
     * broadcast.
     */
    private int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. The duration, position and seek calls
     * check it before touching the player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A command without the extra keeps the type from earlier ones.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // An index missing from the intent, or one the playlist rejects as invalid, is
                // replaced by startTrackIndex.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startTrackIndex);
                if (!playlist.isValidIndex(index)) {
                    index = startTrackIndex;
                }
                // Resuming: when paused on the same track (matched by normalized URL), the
                // existing player continues where it stopped instead of reloading the track.
                if ((state == PlayerState.Paused)
                        && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // Nothing is played when previous() finds no track to move to; the current player is
            // left as it is.
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // The reason tells the playlist this is a user's skip; onCompletion passes
            // TRACK_COMPLETED instead.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The START action (".audio.action.START") only brings the service up: nothing to play.
        return START_NOT_STICKY;
    }

    /**
     * Loads the track at the index into a new player and prepares it; it starts once prepared.
     */
    private void play(int index) {
        // The old player is released, and prepared reset, before the new track is loaded, so no
        // call reaches a player for a track that is no longer current.
        releasePlayer();
        // The index is stored before the item is read, so a null item stops playback but leaves
        // the index set.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            setState(PlayerState.Stopped);
            return;
        }
        // The track change is announced before preparation starts, and before any error from
        // opening the source.
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset URLs are relative to the playlist folder: folder "music" and url "a.mp3"
                // open "music/a.mp3". A null or empty folder uses the url as it is.
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once handed over, and also when setDataSource
                    // throws.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
        } catch (IOException e) {
            // A source that cannot be opened stops the service and is reported the same way as a
            // playback error.
            failed();
            return;
        }
        // Preparing is announced before prepareAsync; the track starts only in onPrepared.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    /**
     * Stops and reports the track that could not be played; its message ends up as the title.
     */
    private void failed() {
        // The title is read before stop() clears currentItem; with no item it is empty.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        sendLocalBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // Asks the system to end the started service once playback has stopped.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared drops even when no player existed, so the getters report -1.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist carries the state too, so it can be read from the playlist without the
        // service.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before start, so a listener reacting to the Playing broadcast already
        // gets a real duration and position.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
        sendLocalBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At a track's natural end the playlist decides whether another track follows; if none
        // does, the service stops.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would try to advance.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        sendLocalBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /** Whether playback may resume by itself after an interruption. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public int getDuration() {
        // -1 stands for no prepared track, either before onPrepared or after any release.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.playerType.isStream();
    }

    public void seekTo(int position) {
        // A seek before the track is prepared is dropped, not queued.
        if (prepared) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is not kept, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    /** Called by the playlist manager when it has read the saved playlist. */
    public static void notifyPlaylistLoaded(Playlist loaded) {
        takeOverItems(loaded);
    }

    /** Called by the playlist manager when it has filled a playlist from the resource arrays. */
    public static void notifyPlaylistExpanded(Playlist expanded) {
        takeOverItems(expanded);
    }

    /**
     * The running service keeps playing and keeps its current index; only the items of its
     * playlist are replaced by those of the same playlist just loaded or expanded. The manager
     * announces an expansion with the playlist as it was before, still without items: then the
     * service keeps its own until the screen hands it the expanded one.
     */
    private static void takeOverItems(Playlist other) {
        // The volatile field is read once, so the checks and the swap act on the same instance
        // even if onDestroy clears it meanwhile.
        AudioService service = instance;
        // Only a playlist that matches the service's own and has items replaces them; an empty
        // one, such as the pre-expansion announcement, is ignored.
        if ((service != null) && (service.playlist != null) && service.playlist.matches(other)
                && (other.size() > 0)) {
            // Only the items change: the current index, the modes and the playing track stay, so
            // playback goes on.
            service.playlist.items = other.items;
        }
    }
}
