/*
 * Saving runs on the IntentService worker thread, one request at a time. It writes whatever
 * AudioCacheService holds for the name at that moment, and the result goes out only as a local
 * broadcast.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the map AudioCacheService has registered under extra FILENAME to the app's file of that
 * name and answers with a SAVED, CANCELLED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone";
    /**
     * Id of the foreground notification; AudioCacheUpdater uses 2, so the two services do not
     * share one.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra(PREFIX + ".extra.FILENAME");
        String result;
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // With no map registered under the name, ERROR is reported without opening the file, so an
        // existing file keeps its contents.
        if (map == null) {
            result = "ERROR";
        } else {
            // MODE_PRIVATE replaces the file's old contents. AudioCacheMap.write is synchronized,
            // so entries cannot change while they are written, and try-with-resources closes the
            // stream on every path.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                map.write(out);
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + ".AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + ".extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
