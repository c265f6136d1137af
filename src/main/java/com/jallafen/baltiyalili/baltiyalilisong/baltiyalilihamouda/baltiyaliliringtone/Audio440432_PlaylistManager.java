/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports
 * results through local broadcasts and saves the latest status name in shared preferences, which
 * the static helpers read back. Loading reads a named file, rejects it as stale by age and, on
 * success, stores it in the static current playlist. Expanding builds a new playlist from the
 * current one plus four string-array resources, replaces the current playlist with it and can then
 * save it. Saving writes the current playlist to private app storage, while cancel requests arrive
 * on the main thread and set volatile state that the worker checks after each step.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio440432_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file that setStatus writes and readStatus reads, so status can be queried
     * from any component holding a context.
     */
    private static final String PREFS_NAME = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager";
    private static final String ACTION_PREFIX = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.";
    /**
     * Every broadcast action is built from this prefix, so receivers can register for the full
     * names derived from it.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // extras are not prefixed with the Audio440432 part
    private static final String EXTRA_PREFIX = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Static so it outlives each service instance, and shared with setCurrentPlaylist and
     * getCurrentPlaylist; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    public Audio440432_PlaylistManager() {
        super("Audio440432_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this instance, so it must exist before onHandleIntent runs,
        // which the service lifecycle ensures by calling onCreate first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left untouched so the write can finish; only a pending or writing
        // file from another action is marked cancelled.
        if( status != PlaylistStatus.SAVING && playlistFile != null ) {
            if( playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.WRITING ) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if( expander != null ) {
            if( expander.state == Playlist.PlaylistBuilder.State.PENDING || expander.state == Playlist.PlaylistBuilder.State.RUNNING ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String filename, playlistId;
        boolean saveAfterExpanding;
        long maxAge;
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day (24 x 60 x 60 x 1000); createLoadIntent
                // passes 0 instead, which turns the age check off.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if( filename != null && !"".equals(filename) ) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of the three cancel signals wins over a loaded result, so a playlist read
                // just before cancel is dropped rather than made current.
                if( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if( playlist != null ) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the static playlist is replaced once expanded, so work on the one present now
                final Playlist original = currentPlaylist;
                if( original != null ) {
                    playlistId = original.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because the empty-string check is false for
                // null; savePlaylist then rejects it and broadcasts an error instead.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // The cancelled branch broadcasts one error and returns.
                if( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if( original != null ) {
                    final Resources resources = this.getResources();
                    if( resources != null ) {
                        // Kept in a field rather than a local so cancel and onDestroy, on the main
                        // thread, can reach the running builder.
                        expander = new Playlist.PlaylistBuilder(original.id, original.title);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copying these fields keeps the expanded playlist's metadata the same as
                        // the original's; only its tracks come from the resource arrays.
                        expander.basePath = original.basePath;
                        expander.author = original.author;
                        expander.description = original.description;
                        expander.artwork = original.artwork;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                if( expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if( playlist != null ) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The original playlist is passed here, before currentPlaylist is switched to
                    // the expanded one two lines below.
                    AudioService.notifyPlaylistExpanded(original);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Saving happens after the expanded broadcast, so receivers already hold the
                    // new playlist id when the saved or error broadcast follows.
                    if( saveAfterExpanding ) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saving uses whatever playlist is current at this moment, which may be one just
                // made by a load or expand queued earlier.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if( intent != null ) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel();
            }
        }
        // The cancel intent is still queued; when it reaches onHandleIntent it matches no action
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every path ends in exactly one broadcast: playlist-saved on success, or an error carrying
     * ERROR_SAVING for a null playlist, an empty or null filename, or an I/O failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                this.playlistFile.state = Playlist.PlaylistFile.State.WRITING;
                DataOutputStream dos = null;
                try {
                    // MODE_PRIVATE overwrites any existing file of this name in the app's private
                    // storage.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    this.playlistFile.write(dos);
                    this.playlistFile.state = Playlist.PlaylistFile.State.COMPLETE;
                } catch (IOException e) {
                    // The state is marked FAILED before the rethrow so observers see it; the outer
                    // catch then falls through to the ERROR_SAVING tail.
                    this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    throw e;
                } finally {
                    if( dos != null ) {
                        // The nested finally closes the stream even if flush throws, so the file
                        // handle is released on every path.
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the error status and error broadcast below, which only the
                // failure paths reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets every cancel signal the worker checks: the flag, the file state and the builder.
     * stopSelf then ends the service, and onDestroy marks any remaining work cancelled.
     */
    private void cancel() {
        cancelled = true;
        if( playlistFile != null ) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if( expander != null ) {
            expander.cancel();
        }

        stopSelf();
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before reading so cancel can mark it cancelled while read is in
        // progress.
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before the read, so a slow read does not add to the file's
            // measured age.
            long currentTime = System.currentTimeMillis(), ageInMillis;
            playlistFile.read(this, filename);
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                ageInMillis = currentTime - playlistFile.timestamp;
                // a negative age means the clock went back, treat it as stale too
                if ( maxAge > 0 && (ageInMillis < 0 || ageInMillis > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(playlistFile, this, (byte) 0);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            } else {
                // A cancelled or failed read returns null without changing status, so it stays
                // LOADING.
                return playlist;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Sets max age to 0, so a playlist loaded through this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio440432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the next step and a
     * readStatus call from elsewhere sees it at once.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( sharedPreferences != null ) {
            final SharedPreferences.Editor prefs = sharedPreferences.edit();
            if( prefs != null ) {
                prefs.putString("STATUS", status.name());
                prefs.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
     * constant or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( sharedPreferences != null && sharedPreferences.contains("STATUS") ) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any context even when
     * no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio440432_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Carries the current status name, so one error action covers load, expand and save failures
     * and cancellations; absent filename or id extras are simply omitted.
     */
    private void broadcastError( String filename, String playlistId ) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null )
            intent.putExtra(EXTRA_FILENAME, filename);
        if( playlistId != null )
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because cancel and onDestroy write these on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value passed to setStatus and goes into broadcast extras; it starts as
	 * UNKNOWN for each new service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set by cancel and never reset, so once set it applies to every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;
}
