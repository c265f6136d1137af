/*
 * Small replacement of the support library's LocalBroadcastManager, written for this app (the
 * support library is not served here). Only the members the app calls: in-process broadcasts to
 * the receivers whose IntentFilter matches, delivered on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LocalBroadcastManager {

    private static final Map<Context, LocalBroadcastManager> instances = new HashMap<>();

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Record> records = new ArrayList<>();

    private static final class Record {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Record(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One manager per application context. */
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (instances) {
            LocalBroadcastManager manager = instances.get(appContext);
            if (manager == null) {
                manager = new LocalBroadcastManager(appContext);
                instances.put(appContext, manager);
            }
            return manager;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (records) {
            records.add(new Record(receiver, filter));
        }
    }

    /** A broadcast already queued for the receiver is not delivered after this. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                Record record = records.get(i);
                if (record.receiver == receiver) {
                    record.dead = true;
                    records.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver whose filter matches; they get it on the main thread.
     * Returns true when at least one receiver matched.
     */
    public boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        ArrayList<Record> matching = new ArrayList<>();
        synchronized (records) {
            for (Record record : records) {
                if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(record);
                }
            }
        }
        for (final Record record : matching) {
            final Intent delivered = intent;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!record.dead) {
                        record.receiver.onReceive(appContext, delivered);
                    }
                }
            });
        }
        return !matching.isEmpty();
    }
}
