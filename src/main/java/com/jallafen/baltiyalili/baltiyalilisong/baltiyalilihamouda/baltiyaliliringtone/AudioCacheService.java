/*
 * Keeps the current AudioCacheMap of audio items, loads and saves it through the AudioCacheLoader
 * and AudioCacheSaver services, and downloads items through FileDownloader. Requests arrive as
 * onStartCommand actions or as CacheManager calls on the bound instance. Results come back as
 * local broadcasts to four inner receivers, which update the map, the pending-download set and the
 * download count, then re-broadcast AudioCache events. The static cacheMaps registry passes map
 * objects by file name: startSave registers the map before sending only its name to the saver, and
 * a LOADED broadcast is answered by fetching the map from the registry under that name.
 * loadingFile, savingFile and queuedFile suppress duplicate loads and saves, the three timestamps
 * decide whether a save is due, and activeDownloads holds the service in the foreground until it
 * falls back to zero.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Maintains the cached audio items, manages the currently loaded cache map, and
 * triggers download of new content when necessary.
 * </p>
 */
public class AudioCacheService extends Service implements CacheManager {
  /**
   * Static registry of maps by file name, shared by every instance of this service and reachable
   * through getCacheMap. It is created on the first registration, so it stays null until
   * registerCacheMap has run.
   */
  private static Map<String,AudioCacheMap> cacheMaps;
  /**
   * A null or empty id is ignored. A null map removes the entry for id, and a non-null map
   * replaces any earlier entry: registering "a" twice keeps only the second map.
   */
  public static void registerCacheMap (String id, AudioCacheMap aCacheMap) {
    if (id != null && id.length () > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String,AudioCacheMap> ();
      }
      if (cacheMaps != null) {
        if (aCacheMap != null) {
          cacheMaps.put (id, aCacheMap);
        } else {
          cacheMaps.remove (id);
        }
      }
    }
  }
  /**
   * Reads the boolean "notfound_" + id from the private preferences file "AudioCacheService",
   * defaulting to false. An empty id returns false without opening the preferences.
   */
  static boolean isNotFound (Context aContext, String id) {
    boolean result = false;
    if (id.length () > 0) {
      SharedPreferences preferences = aContext.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
      if (preferences != null) {
        result = preferences.getBoolean ("notfound_" + id, false);
      }
    }
    return result;
  }
  /**
   * Stores true under the same "notfound_" + id key that isNotFound reads. apply() writes to disk
   * asynchronously, but later reads through the same preferences object see the value at once.
   * Nothing in this class resets the flag to false.
   */
  private static void markNotFound (Context aContext, String id) {
    if (id != null && id.length () > 0) {
      SharedPreferences preferences = aContext.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit ();
        if (editor != null) {
          editor.putBoolean ("notfound_" + id, true);
          editor.apply ();
        }
      }
    }
  }
  /**
   * Outside listener. internalStatusListener calls it after its own STATUS_CHANGE broadcast, and
   * null means no one is told.
   */
  private StatusListener statusListener;
  /**
   * Name of the map file whose load is in flight, or "" once the loader has answered. loadFile
   * drops a second request for the same name while it is set.
   */
  private String loadingFile;
  /**
   * Name of the map file whose save is in flight, or "". It is cleared only by a saver broadcast
   * or onDestroy, so a repeat save of the same name in the meantime is dropped rather than queued.
   */
  private String savingFile;
  /**
   * File to load once the running save ends. Each saver outcome loads it and then resets it to "",
   * and loadFile resets it when it loads that same name directly.
   */
  private String queuedFile = "";
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of downloads queued by download() that have not yet ended. Each end broadcast subtracts
   * one and clamps the value at zero. Reaching zero triggers saveIfChanged and leaves the
   * foreground.
   */
  private int activeDownloads;
  /**
   * Ids with a download in flight. The set is put back to null whenever it empties, which is why
   * every reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Set in onCreate. Every broadcast helper sends through it, so none of them may run before
   * onCreate.
   */
  LocalBroadcastManager localBroadcast;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Name of the map file that cacheMap belongs to. download() stamps it on each request as
   * AUDIO_CACHE_FILENAME, and the downloader receiver compares the echoed value against it.
   */
  String currentFile = "";
  /**
   * Wall-clock milliseconds. All three start at 0, so hasChanges stays false until the first
   * status change stamps lastChangeTime.
   */
  private long lastSaveTime, lastChangeTime, saveStartTime;
  /**
   * A change in the same millisecond as the start of the last save does not count as unsaved.
   */
  private boolean hasChanges () {
    return this.lastChangeTime > this.lastSaveTime;
  }
  /**
   * Attached to whichever map is current. Each item status change marks the map as unsaved, sends
   * STATUS_CHANGE, and only then tells statusListener.
   */
  private CacheManager.StatusListener internalStatusListener = new CacheManager.StatusListener () {
    @Override
    public void onStatusChanged (String id, CacheItem.CacheState newStatus) {
      // hasChanges compares against this stamp. Without it, status changes alone would never make
      // saveIfChanged write the map.
      lastChangeTime = System.currentTimeMillis ();
      AudioCacheService.this.broadcastStatusChange (id, newStatus);
      if (statusListener != null) {
        statusListener.onStatusChanged (id, newStatus);
      }
    }
  };
  /**
   * Given to every map this service adopts. It turns the map's delete result into a DELETED
   * broadcast, or into an ERROR broadcast carrying the formatted unable_to_delete_file message
   * with the path.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback () {
    @Override
    public void onDelete (String id, String localPath, boolean result) {
      if (result) {
        broadcastDeleted (id, localPath);
      } else {
        broadcastError (id, getString (R.string.unable_to_delete_file, localPath));
      }
    }
  };
  /**
   * Starts without a status listener. onCreate attaches internalStatusListener to it, or replaces
   * it if it is the EMPTY sentinel.
   */
  AudioCacheMap cacheMap = new AudioCacheMap (this.deleteCallback);
  /**
   * Writes cacheMap under currentFile, and only when a status change is newer than the start of
   * the last acknowledged save.
   */
  private void saveIfChanged () {
    if (this.hasChanges ()) {
      this.saveFile (this.currentFile);
    }
  }
  /**
   * The map is registered under id before the saver starts, so the saver gets only the name.
   * savingFile and saveStartTime are set before the start so that a saver broadcast cannot arrive
   * ahead of them.
   */
  private void startSave (String id, AudioCacheMap aCacheMap) {
    // avoid duplicate calls to save _this_ file:
    if (id != null && id.length () > 0 && aCacheMap != null && ! id.equals (this.savingFile)) {
      Intent saveIntent = new Intent (this, AudioCacheSaver.class);
      registerCacheMap (id, aCacheMap);
      saveIntent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME", id);
      this.savingFile = id;
      this.saveStartTime = System.currentTimeMillis ();
      // ContextCompat calls startForegroundService on API 26 and later and plain startService on
      // older versions.
      ContextCompat.startForegroundService (this, saveIntent);
    }
  }
  /**
   * Returns null for a null or empty id, for an id never registered, and while the registry has
   * not been created yet.
   */
  public static AudioCacheMap getCacheMap (String id) {
    AudioCacheMap result = null;
    if (id != null && id.length () > 0 && cacheMaps != null) {
      result = cacheMaps.get (id);
    }
    return result;
  }
  /**
   * True only while id is in pendingDownloads. A null set or a null id gives false.
   */
  final boolean isDownloading (String id) {
    return this.pendingDownloads != null && id != null && this.pendingDownloads.contains (id);
  }
  /**
   * Built once and reused, so each progress update only changes the text and the bar on the same
   * builder. The "audio_cache" channel it names is created in onCreate on API 26 and later.
   */
  private NotificationCompat.Builder getNotificationBuilder () {
    if (this.notificationBuilder == null) {
      this.notificationBuilder
        = new NotificationCompat.Builder (getApplicationContext (), "audio_cache")
            .setContentTitle (getString (R.string.status_downloading))
            .setCategory (NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon (android.R.drawable.stat_sys_download)
            .setTicker ("")
            .setOnlyAlertOnce (true) // don't ring / vibrate on every update
            .setOngoing (true)
            .setShowWhen (false)
            ;
    }
    return this.notificationBuilder;
  }
  private void addDownloading (String id) {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<String> ();
    }
    // A set, so a DOWNLOADING broadcast for an id that download() already added still leaves one
    // entry.
    this.pendingDownloads.add (id);
  }
  /**
   * If the registry has no map for id, a fresh empty map becomes current, is registered under id,
   * and a load starts. When the loader later reports LOADED for this name, the receiver calls back
   * here with checkCache true. It then finds the loaded map, points its callbacks at this service,
   * merges the placeholder's entries into it, and makes it current. currentFile is set to id in
   * both branches.
   */
  final void setCurrentFile (String id, boolean checkCache) {
    AudioCacheMap tryMap = AudioCacheService.getCacheMap (id);
    if (tryMap == null) {
      this.cacheMap = new AudioCacheMap (this.deleteCallback);
      this.cacheMap.statusListener = this.internalStatusListener;
      AudioCacheService.registerCacheMap (id, this.cacheMap);
      this.loadFile (id);
    } else {
      tryMap.deleteCallback = this.deleteCallback;
      tryMap.statusListener = this.internalStatusListener;
      // The identity check keeps a map from being merged into itself when it is already current.
      if (checkCache && this.cacheMap != null && tryMap != this.cacheMap) {
        tryMap.merge (this.cacheMap);
      }
      this.cacheMap = tryMap;
    }
    this.currentFile = id;
  }
  /**
   * Null, empty, or already-loading names are ignored. The loader is started with a plain
   * startService, unlike the saver and the updater, which are started as foreground services.
   */
  final void loadFile (String id) {
    // avoid duplicate calls to load _this_ map:
    if (id != null && id.length () > 0 && ! id.equals (this.loadingFile)) {
      Intent loadIntent = new Intent (this, AudioCacheLoader.class);
      loadIntent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME", id);
      this.loadingFile = id;
      startService (loadIntent);
      if (id.equals (this.queuedFile)) {
        this.queuedFile = "";
      }
    }
  }
  /**
   * Always saves the current cacheMap, whatever name is given. A SAVE_CACHE request with an
   * explicit FILENAME therefore writes the current map under that name.
   */
  final void saveFile (String id) {
    this.startSave (id, this.cacheMap);
  }

//region Load Cache Map Receiver

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Handles the four loader outcomes. MERGE_AND_DELETE marks a load of another file that is to
     * be folded into the current map and then removed, and those loads never touch loadingFile. A
     * plain load only matters if its file is still currentFile.
     */
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction ();
      if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheLoader.broadcast.LOADED".equals (action)) {
        String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
        if (fileName != null && fileName.length () > 0) {
          if (intent.getBooleanExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.MERGE_AND_DELETE", false)) {
            // Merging the current map's own file into itself would delete the file the current map
            // is saved to, so that case is skipped.
            if (! fileName.equals (currentFile)) {
              AudioCacheMap loadedMap = getCacheMap (fileName);
              if (loadedMap != null) {
                loadedMap.deleteCallback = deleteCallback;
                loadedMap.statusListener = internalStatusListener;
                // loadedMap takes over the current map's entries and becomes the current map. Its
                // own callbacks are pointed at this service first, so later status changes and
                // deletes reach this service.
                if (loadedMap != cacheMap && cacheMap != null) {
                  loadedMap.merge (cacheMap);
                }
                cacheMap = loadedMap;
                // Registered again under currentFile, so the registry and the next save point at
                // the merged map and not at the placeholder it replaced.
                registerCacheMap (currentFile, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously and its result is ignored.
                final java.io.File deleteFile = getFileStreamPath (fileName);
                final String deletePath = deleteFile.getAbsolutePath ();
                if (deleteFile.exists ()) {
                  FileDeleteTask deleteTask = new FileDeleteTask (new FileDeleteTask.TaskCallback () {
                    @Override
                    public void onResult(boolean result) {
                    }
                  });
                  deleteTask.execute (deletePath);
                }
                // From now on isNotFound(fileName) returns true, and the merged file's registry
                // entry is dropped just below.
                markNotFound (AudioCacheService.this, fileName);
                if (cacheMaps != null) {
                  cacheMaps.remove (fileName);
                }
                // Stamping the change time makes the next saveIfChanged write the merged entries
                // under currentFile.
                lastChangeTime = System.currentTimeMillis ();
                broadcastLoaded (fileName);
              }
            }
          } else {
            // A load that finishes after currentFile has moved to another name is not adopted and
            // sends no LOADED, but it still clears loadingFile below.
            if (fileName.equals (currentFile)) {
              setCurrentFile (fileName, true);
              if (fileName.equals (queuedFile)) {
                queuedFile = "";
              }
              lastChangeTime = System.currentTimeMillis ();
              broadcastLoaded (fileName);
            }
            if (fileName.equals (loadingFile)) {
              loadingFile = "";
            }
          }
        }
      } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
        String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
        // Only the load in flight is reported. A late cancel for some other name is ignored.
        if (fileName != null && fileName.equals (loadingFile)) {
          broadcastCancelled (fileName);
          loadingFile = "";
        }
      } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
        String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
        // A missing source file for a merge is only recorded, with no broadcast. markNotFound
        // ignores a null name. A missing file for a normal load sends the generic error.
        if (intent.getBooleanExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.MERGE_AND_DELETE", false)) {
          markNotFound (AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals (loadingFile)) {
            broadcastError ();
            loadingFile = "";
          }
        }
      } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheLoader.broadcast.ERROR".equals (action)) {
        String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
        // Errors on merge loads are not reported. Only the load in flight sends the generic error.
        if (! intent.getBooleanExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals (loadingFile)) {
            broadcastError ();
            loadingFile = "";
          }
        }
      }
    }
  }

//endregion

//region Save Cache Map Receiver

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Every outcome that matches savingFile clears it and then starts any queued load, so a queued
     * load always waits until the save has ended. Only SAVED moves lastSaveTime forward.
     */
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction ();
      if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheSaver.broadcast.SAVED".equals (action)) {
        String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
        if (fileName != null && fileName.equals (savingFile)) {
          // The save counts from its start, so changes made while the saver wrote stay unsaved.
          lastSaveTime = saveStartTime;
          broadcastSaved (fileName);
          savingFile = "";
          // savingFile is cleared before the queued load starts, so a save requested during that
          // load is not dropped as a duplicate.
          if (queuedFile != null && queuedFile.length () > 0) {
            loadFile (queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
        String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
        if (fileName != null && fileName.equals (savingFile)) {
          broadcastCancelled (fileName);
          savingFile = "";
          if (queuedFile != null && queuedFile.length () > 0) {
            loadFile (queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheSaver.broadcast.ERROR".equals (action)) {
        String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
        if (fileName != null && fileName.equals (savingFile)) {
          broadcastError ();
          savingFile = "";
          if (queuedFile != null && queuedFile.length () > 0) {
            loadFile (queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

//endregion

//region Cache Updater Receiver

public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
  /**
   * Handles AudioCacheUpdater outcomes, which carry the item in KEY and its file in PATH. These
   * results are for maps other than the current one, so this receiver changes no cacheMap entries.
   * It only fires autoplay, sends DOWNLOADED and settles the count.
   */
  @Override
  public void onReceive (Context context, Intent intent) {
    String action = intent.getAction ();
    if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
      String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.KEY");
      if (id != null && id.length () > 0) {
        String path = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PATH");
        // The PendingIntent from the broadcast is sent as it is. If it has been cancelled, the
        // send throws and playback is skipped without a message.
        if (intent.getBooleanExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY", false)) {
          final android.app.PendingIntent playbackIntent
            = intent.getParcelableExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY_INTENT");
          if (playbackIntent != null) {
            try {
              playbackIntent.send ();
            } catch (android.app.PendingIntent.CanceledException e) {
              // ignored
            }
          }
        }
        // Only an id that is still pending gives back one unit of activeDownloads. DOWNLOADED is
        // sent in both branches.
        if (isDownloading (id)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove (id);
            if (pendingDownloads.isEmpty ()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded (id, path);
          activeDownloads --;
          // Clamped at zero, so extra end broadcasts never push the count negative. Reaching zero
          // saves the map if it changed, then stopForeground(true) leaves the foreground and
          // removes the progress notification.
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged ();
            stopForeground (true);
          }
        } else {
          broadcastDownloaded (id, path);
        }
      }
    } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
      String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.KEY");
      if (id != null && id.length () > 0) {
        // A cancel for an id that is not pending only ends here, with no broadcast and no change
        // to the count.
        if (isDownloading (id)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove (id);
            if (pendingDownloads.isEmpty ()) {
              pendingDownloads = null;
            }
          }
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged ();
            stopForeground (true);
          }
        }
      }
    } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
      String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.KEY");
      if (id != null && id.length () > 0) {
        // Same bookkeeping as CANCELLED. An updater error sends no ERROR broadcast from this
        // service.
        if (isDownloading (id)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove (id);
            if (pendingDownloads.isEmpty ()) {
              pendingDownloads = null;
            }
          }
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged ();
            stopForeground (true);
          }
        }
      }
    }
  }
}

//endregion

//region Download Receiver

  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * caller is the AUDIO_CACHE_FILENAME echoed by FileDownloader. reference is true when the
     * download was started for the map that is current now. For DOWNLOADING, PROGRESS, CANCELLED
     * and ERROR, an event is ignored unless it is a reference or its id is present in the current
     * map.
     */
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction ();
      String caller = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUDIO_CACHE_FILENAME");
      boolean reference = caller != null && caller.equals (currentFile);
      if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
        String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI");
        if (id != null && id.length () > 0) {
          if (reference || cacheMap.isPresent (id)) {
            String localPath = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH");
            // setState goes through the map's status listener, so this also sends STATUS_CHANGE
            // and marks the map as unsaved.
            cacheMap.setState (id, CacheItem.CacheState.DOWNLOADING);
            // Adds the id to the pending set but does not increase activeDownloads, which only
            // download() does.
            addDownloading (id);
            broadcastDownloading (id, localPath);
          }
        }
      }
      if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
        String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI");
        if (id != null && id.length () > 0) {
          if (reference || cacheMap.isPresent (id)) {
            String localPath = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH");
            cacheMap.setCached (id, true);
            cacheMap.setState (id, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY", false)) {
              final android.app.PendingIntent playbackIntent
                = intent.getParcelableExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY_INTENT");
              if (playbackIntent != null) {
                try {
                  playbackIntent.send ();
                } catch (android.app.PendingIntent.CanceledException e) {
                  // ignored
                }
              }
            }
            // Decided before the id is removed from pendingDownloads, because after removal
            // isDownloading would always return false.
            boolean decrement = reference || isDownloading (id);
            if (pendingDownloads != null) {
              pendingDownloads.remove (id);
              if (pendingDownloads.isEmpty ()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded (id, localPath);
            if (decrement) {
              activeDownloads --;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged ();
                stopForeground (true);
              }
            }
          }
          // Runs whether or not the id was also present in the current map. A download requested
          // by another map's file is both recorded here, when present, and handed to
          // AudioCacheUpdater for the caller's map.
          if (! reference) {
            // the download belongs to another cache map: let the updater record it there
            final String cacheLocalPath = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH");
            if (caller != null && ! caller.isEmpty ()
                && id != null && ! id.isEmpty ()
                && cacheLocalPath != null && ! cacheLocalPath.isEmpty ()
            ) {
              Intent updateIntent
                = new Intent (
                    "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext (),
                    AudioCacheUpdater.class
                  );
              if (intent != null) {
                // Copies every extra of the downloader broadcast, then sets the caller, key and
                // path explicitly.
                updateIntent.putExtras (intent.getExtras ());
              }
              updateIntent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUDIO_CACHE_FILENAME", caller);
              updateIntent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.KEY", id);
              updateIntent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PATH", cacheLocalPath);
              ContextCompat.startForegroundService (AudioCacheService.this, updateIntent);
            }
          }
        }
      }
      if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.PROGRESS".equals (action)) {
        String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI");
        if (id != null && id.length () > 0) {
          if (reference || cacheMap.isPresent (id)) {
            // Both values default to 0 when the extra is missing.
            long progress = intent.getLongExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TOTAL_BYTES", 0);

            // Keeps only the file name for the notification text. For example, "/x/audio/abc.mp3"
            // becomes "abc.mp3" and "C:\\a\\b.mp3" becomes "b.mp3". A backslash is searched only
            // when there is no '/'. A path with no separator is shown whole, and a missing path
            // shows "".
            String shortPath = "";
            String toPath = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH");
            if (toPath != null) {
              shortPath = toPath;
              int sepPos = shortPath.lastIndexOf ('/');
              if (sepPos < 0) {
                sepPos = shortPath.lastIndexOf ('\\');
              }
              if (sepPos >= 0) {
                shortPath = shortPath.substring (sepPos + 1);
              }
            }

            // The byte counts are narrowed to int for the progress bar, so values above 2147483647
            // wrap.
            android.app.Notification notification
              = getNotificationBuilder ()
                  .setContentText (shortPath)
                  .setProgress ((int)total, (int)progress, false)
                  .build ()
                  ;
            // Uses the same notification id as startForeground in download(), so each update
            // replaces the foreground notification instead of adding another.
            notificationManager.notify (R.id.audio_download_notification, notification);
          }
        }
      }
      if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.CANCELLED".equals (action)) {
        String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI");
        if (id != null && id.length () > 0) {
          if (reference || cacheMap.isPresent (id)) {
            cacheMap.setState (id, CacheItem.CacheState.CANCELLED);
            // Only a reference or a pending id gives back a unit of the count. A cancel for an
            // item that is present but was not started here only changes its state.
            if (reference || isDownloading (id)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove (id);
                if (pendingDownloads.isEmpty ()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads --;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged ();
                stopForeground (true);
              }
            }
          }
        }
      }
      if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.ERROR".equals (action)) {
        String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI");
        if (id != null && id.length () > 0) {
          if (reference || cacheMap.isPresent (id)) {
            cacheMap.setState (id, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.ERROR_MESSAGE");
            // A message from the downloader goes out in the ERROR_MESSAGE extra of the error
            // broadcast, with the id in FILE. Without one, the generic error with an empty FILE is
            // sent.
            if (message != null && message.length () > 0) {
              broadcastError (id, message);
            } else {
              broadcastError ();
            }
            if (reference || isDownloading (id)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove (id);
                if (pendingDownloads.isEmpty ()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads --;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged ();
                stopForeground (true);
              }
            }
          }
        }
      }
    }
  }

//endregion

//region Broadcast Status

  final void broadcastSaved (String id) {
    // Each helper sends through LocalBroadcastManager, so only receivers in this process get it.
    // Filter matching requires every category of an intent to appear in the filter, so listeners
    // must add CATEGORY_DEFAULT.
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.SAVED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME", id);
    this.localBroadcast.sendBroadcast (intent);
  }

  final void broadcastLoaded (String id) {
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.LOADED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME", id);
    this.localBroadcast.sendBroadcast (intent);
  }

  final void broadcastStatusChange (String id, CacheItem.CacheState newStatus) {
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    // The state goes out as the enum constant's name string, and the item id goes under FILE, not
    // FILENAME.
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.STATUS", newStatus.name ());
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILE", id);
    this.localBroadcast.sendBroadcast (intent);
  }

  final void broadcastDownloading (String id, String localPath) {
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    // DOWNLOADING, DOWNLOADED and DELETED all carry the item id as FROM_URI and its local file as
    // TO_PATH.
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI", id);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH", localPath);
    this.localBroadcast.sendBroadcast (intent);
  }

  final void broadcastDownloaded (String id, String localPath) {
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI", id);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH", localPath);
    this.localBroadcast.sendBroadcast (intent);
  }

  final void broadcastDeleted (String id, String localPath) {
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.DELETED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI", id);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH", localPath);
    this.localBroadcast.sendBroadcast (intent);
  }

  /**
   * Used for both loader and saver cancels. FILENAME holds the map file name, not an item id.
   */
  final void broadcastCancelled (String id) {
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.CANCELLED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME", id);
    this.localBroadcast.sendBroadcast (intent);
  }
  /**
   * The item id goes under FILE and the text under ERROR_MESSAGE.
   */
  final void broadcastError (String id, String message) {
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.ERROR");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.ERROR_MESSAGE", message);
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILE", id);
    this.localBroadcast.sendBroadcast (intent);
  }
  final void broadcastError () {
    Intent intent = new Intent ();
    intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.ERROR");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    // The generic error carries no message and an empty FILE, so listeners cannot tell which item
    // or file failed.
    intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILE", "");
    this.localBroadcast.sendBroadcast (intent);
  }

//endregion

//region CacheManager interface

  @Override
  public final void setProgress (String id, int percentComplete) {
    // Every CacheManager method forwards to cacheMap. After onDestroy sets cacheMap to null,
    // setters do nothing and readers return CacheItem.empty(), false or "".
    if (this.cacheMap != null) {
      this.cacheMap.setProgress (id, percentComplete);
    }
  }

  public final void setPosition (String id, int position) {
    if (this.cacheMap != null) {
      this.cacheMap.setPosition (id, position);
    }
  }

  @Override
  public final void setState (String id, CacheItem.CacheState state) {
    if (this.cacheMap != null) {
      this.cacheMap.setState (id, state);
    }
  }

  @Override
  public final CacheItem getItem (String id) {
    CacheItem result;
    if (this.cacheMap != null) {
      result = this.cacheMap.getItem (id);
    } else {
      result = CacheItem.empty ();
    }
    return result;
  }

  @Override
  public final boolean isPresent (String id) {
    boolean result;
    if (this.cacheMap != null) {
      result = this.cacheMap.isPresent (id);
    } else {
      result = false;
    }
    return result;
  }

  @Override
  public final boolean isCached (String id) {
    boolean result;
    if (this.cacheMap != null) {
      result = this.cacheMap.isCached (id);
    } else {
      result = false;
    }
    return result;
  }

  @Override
  public final String getLocalPath (String id) {
    String result;
    if (this.cacheMap != null) {
      result = this.cacheMap.getLocalPath (id);
    } else {
      result = "";
    }
    return result;
  }

  @Override
  public final void setMarked (String id, boolean isMarked) {
    if (this.cacheMap != null) {
      // "Marked" maps onto the map's cached flag, the same flag that download() and delete() read.
      this.cacheMap.setCached (id, isMarked);
    }
  }

  /**
   * Returns true when the download is already pending, when the item is cached and its file
   * exists, or when a new download has been queued. Returns false for a null map, an empty id, or
   * caching disabled. For example, a second call for a pending id returns true at once, with no
   * new count and no new request.
   */
  @Override
  public final boolean download (String id, boolean overwrite, boolean playOnDownload, PendingIntent autoplayIntent) {
    final boolean DEFER_RESULT = true;
    boolean result = this.isDownloading (id);
    // Everything below runs only when the id is not already pending.
    if (result != DEFER_RESULT) {
      if (this.cacheMap == null || id == null || id.length () <= 0) {
        // fail
      } else {
        if (! overwrite && this.cacheMap.isCached (id)) {
          String path = this.cacheMap.getLocalPath (id);
          // A cached mark whose file no longer exists falls through and is downloaded again.
          if (new java.io.File (path).exists ()) {
            this.cacheMap.setState (id, CacheItem.CacheState.READY);
            Intent intent = new Intent ();
            intent.setAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI", id);
            intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH", path);
            localBroadcast.sendBroadcast (intent);
            // This path reports through ALREADY_IN_CACHE, not DOWNLOADED, and adds no count.
            return DEFER_RESULT;
          }
        }
        // With caching disabled, nothing is queued, nothing is counted and false is returned.
        if (CacheSettings.isEnabled ()) {
          // Only a queued download is counted. The service only leaves the foreground once every
          // count has been undone by a downloader or updater broadcast.
          this.activeDownloads ++;
          android.app.Notification notification = getNotificationBuilder ().setContentText ("").build ();
          // Each queued download rebuilds the notification with empty text and calls
          // startForeground again with the same id. This satisfies the foreground requirement when
          // the service was started with startForegroundService.
          startForeground (R.id.audio_download_notification, notification);
          this.cacheMap.setState (id, CacheItem.CacheState.QUEUED);
          new java.io.File (this.cacheMap.getDirectory ()).mkdirs ();
          String aCacheKey = this.cacheMap.makeCacheKey (id);
          this.cacheMap.setCacheKey (id, aCacheKey);
          Intent intent = new Intent (this, FileDownloader.class);
          intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI", id);
          intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TO_PATH", this.cacheMap.getLocalPath (id));
          intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY", playOnDownload);
          // FileDownloader broadcasts echo this extra back, and the downloader receiver compares
          // it with currentFile to tell whether the download belongs to the current map.
          intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUDIO_CACHE_FILENAME", this.currentFile);
          intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TIMESTAMP", System.currentTimeMillis ());
          if (autoplayIntent != null) {
            intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY_INTENT", autoplayIntent);
          }
          intent.putExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.OVERWRITE", false);
          // Sent to FileDownloader as a list of MIME types, currently only text/html.
          ArrayList<String> UNACCEPTABLE_MIME_TYPES = new ArrayList<String> ();
          UNACCEPTABLE_MIME_TYPES.add ("text/html");
          intent.putStringArrayListExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.UNACCEPTABLE_MIME_TYPES", UNACCEPTABLE_MIME_TYPES);
          startService (intent);
          result = DEFER_RESULT;
          // Added after startService returns. The receivers handle broadcasts on the main thread,
          // so none of them can run between these two steps.
          this.addDownloading (id);
        }
      }
    }
    return result;
  }

  @Override
  public final boolean download (String id) {
    // Same as a download without overwrite and without autoplay.
    return this.download (id, false, false, null);
  }

  /**
   * Returns true whenever the item was marked cached, even while the delete is still running and
   * even when the path is empty, in which case nothing changes. Returns false for invalid input,
   * for caching disabled, or for an item that is not cached.
   */
  @Override
  public final boolean delete (final String id) {
    boolean result;
    if (this.cacheMap == null || id == null || id.length () <= 0 || ! CacheSettings.isEnabled ()) {
      result = false;
    } else {
      if (this.cacheMap.isCached (id)) {
        final String localPath = this.cacheMap.getLocalPath (id);
        // The callback keeps the map it started on: onDestroy may clear cacheMap before it runs.
        final AudioCacheMap deleteMap = this.cacheMap;
        if (localPath != null && localPath.length () > 0) {
          // An existing file is deleted asynchronously, and the result is reported as DELETED or
          // ERROR. A file that is already missing only has its flags cleared, synchronously and
          // with no broadcast.
          if (new java.io.File (localPath).exists ()) {
            FileDeleteTask task
              = new FileDeleteTask (new FileDeleteTask.TaskCallback () {
                  @Override
                  public void onResult (boolean success) {
                    if (success) {
                      deleteMap.setCached (id, false);
                      deleteMap.setState (id, CacheItem.CacheState.READY);
                      broadcastDeleted (id, localPath);
                    } else {
                      broadcastError (id, getString (R.string.unable_to_delete_file, localPath));
                    }
                  }
                });
            task.execute (localPath);
          } else {
            this.cacheMap.setCached (id, false);
            this.cacheMap.setState (id, CacheItem.CacheState.READY);
          }
        }
        result = true;
      } else {
        result = false;
      }
    }
    return result;
  }

//endregion

//region Service Lifecycle

  @Override
  public void onLowMemory () {
    super.onLowMemory ();
  }

  @Override
  public IBinder onBind (Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this service.
    return new ServiceBinder<> (this);
  }

  @Override
  public boolean onUnbind (Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when a client binds again after
    // every client has unbound.
    return true;
  }

  @Override
  public void onTaskRemoved (Intent intent) {
    super.onTaskRemoved (intent);
  }

  @Override
  public void onCreate () {
    super.onCreate ();
    // The broadcast manager and notification manager are set first, because the receivers
    // registered below and download() depend on them.
    this.localBroadcast = LocalBroadcastManager.getInstance (this);
    this.notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
    // directory is a static field of AudioCacheMap, so every map uses this "audio" folder under
    // the app cache directory.
    AudioCacheMap.directory = new File (getCacheDir (), "audio").getAbsolutePath ();

    // On API 26 and later the "audio_cache" channel used by the builder must exist before a
    // notification is posted. IMPORTANCE_LOW keeps it silent, and it is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel
          = new NotificationChannel (
          "audio_cache",
          getString (R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
      channel.setShowBadge (false);
      channel.enableLights (false);
      channel.enableVibration (false);
      this.notificationManager.createNotificationChannel (channel);
    }

    // AudioCacheMap.EMPTY is replaced with a fresh map, so the status listener is never attached
    // to the shared sentinel.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      this.cacheMap = new AudioCacheMap (this.deleteCallback);
    }
    this.cacheMap.statusListener = this.internalStatusListener;

    // Each receiver is registered only if its field is null, and onDestroy clears the fields, so
    // every receiver is registered once per service lifetime.
    if (this.downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter ();
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.PROGRESS");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.CANCELLED");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver ();
      this.localBroadcast.registerReceiver (this.downloaderReceiver, filter);
    }

    if (this.saverReceiver == null) {
      IntentFilter filter = new IntentFilter ();
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheSaver.broadcast.SAVED");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver ();
      this.localBroadcast.registerReceiver (this.saverReceiver, filter);
      this.savingFile = "";
    }

    if (this.loaderReceiver == null) {
      IntentFilter filter = new IntentFilter ();
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheLoader.broadcast.LOADED");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver ();
      this.localBroadcast.registerReceiver (this.loaderReceiver, filter);
      this.loadingFile = "";
    }

    if (this.updaterReceiver == null) {
      IntentFilter filter = new IntentFilter ();
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver ();
      this.localBroadcast.registerReceiver (this.updaterReceiver, filter);
    }
  }
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // START and SET_ITEM only ensure the service is running. START_NOT_STICKY means the system
    // does not recreate the service after killing it unless there are start intents still to
    // deliver.
    String action = intent.getAction ();
    if (action.equals ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.START")) {
    } else {
      if (action.equals ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.LOAD_CACHE")) {
        String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
        // An empty or missing FILENAME falls back to currentFile. If both are empty, loadFile
        // ignores the request.
        if ((fileName == null || fileName.length () == 0)
                && (currentFile != null && currentFile.length () > 0)) {
          fileName = currentFile;
        }
        loadFile (fileName);
      } else {
        if (action.equals ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.SAVE_CACHE")) {
          String fileName = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME");
          if ((fileName == null || fileName.length () == 0)
                  && (currentFile != null && currentFile.length () > 0)) {
            fileName = currentFile;
          }
          boolean onlyIfChanged = intent.getBooleanExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.ONLY_IF_CHANGED", false);
          // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
          // the start of the last acknowledged save.
          if (! onlyIfChanged || hasChanges ()) {
            saveFile (fileName);
          }
        } else {
          if (action.equals ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.SET_ITEM")) {
          } else {
            if (action.equals ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.DOWNLOAD")) {
              String id = intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI");
              // Each request goes through download(), which dedups pending ids and updates the
              // count and foreground state.
              download (
                  id,
                  intent.getBooleanExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.OVERWRITE", false),
                  intent.getBooleanExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY", false),
                  intent.getParcelableExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY_INTENT")
              );
            } else {
              if (action.equals ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.DELETE")) {
                delete (intent.getStringExtra ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI"));
              }
            }
          }
        }
      }
    }
    return START_NOT_STICKY;
  }
  @Override
  public void onDestroy () {
    // The receivers are removed before saveIfChanged. A save started here therefore never reaches
    // the saver receiver, so its SAVED broadcast is not acted on.
    if (this.downloaderReceiver != null) {
      this.localBroadcast.unregisterReceiver (this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      this.localBroadcast.unregisterReceiver (this.saverReceiver);
      this.saverReceiver = null;
      this.savingFile = "";
    }
    if (this.loaderReceiver != null) {
      this.localBroadcast.unregisterReceiver (this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFile = "";
    }
    if (this.updaterReceiver != null) {
      this.localBroadcast.unregisterReceiver (this.updaterReceiver);
      this.updaterReceiver = null;
    }
    this.saveIfChanged ();
    // The map can stay in the static registry after this service ends, so its callbacks are
    // detached so that it no longer calls into this destroyed service.
    if (this.cacheMap != null) {
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteCallback = null;
    }
    this.cacheMap = null;
    super.onDestroy ();
  }

//endregion
}
