package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache file that is not the current one: on SET_DOWNLOADED it
 * reads the file named by AUDIO_CACHE_FILENAME, marks KEY as downloaded and cached at PATH, writes
 * the file back and answers with a SAVED, CANCELLED or ERROR broadcast echoing the request's
 * extras (KEY, PATH and the autoplay extras among them).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone";
    /**
     * Differs from AudioCacheSaver's id, so each service keeps its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this service in the foreground, on the channel it creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions get no answer at all.
        if (!(PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + ".extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + ".extra.KEY");
        String path = intent.getStringExtra(PREFIX + ".extra.PATH");
        String result;
        // Works on its own copy read from the file. A map registered in memory under the same name
        // is not changed.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                map.read(in);
            } catch (FileNotFoundException e) {
                // a cache file not written yet starts empty
            }
            // Only the file's name is stored, e.g. "/x/cache/abc.mp3" gives "abc.mp3".
            // getLocalPath joins it back onto the cache folder. A null PATH throws and ends in
            // ERROR.
            map.setCacheKey(key, new File(path).getName());
            map.setCached(key, true);
            // This map has no status listener, so the state change notifies no one.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                map.write(out);
            }
            result = "SAVED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + ".AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every result, ERROR included, carries all the request's extras.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
