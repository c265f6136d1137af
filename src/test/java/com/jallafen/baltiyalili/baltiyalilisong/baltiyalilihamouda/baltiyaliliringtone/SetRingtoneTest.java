/*
 * Checks that a bundled track can be made the phone's ringtone, notification or alarm sound from a
 * row's context menu. A small content provider is registered under the media store's authority, so
 * each sound the app adds becomes a row that the tests read back through the default sound's URI.
 * setUp grants storage, allows write-settings through app ops and mounts external storage, and
 * each test then takes one of those away to follow the permission flow, or forces a refusal.
 * TYPES, DIRS and FLAGS are parallel arrays indexed by kind: 0 is ringtone, 1 notification, 2
 * alarm, and the matching menu group is the index plus one.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Index i means the same kind in TYPES, DIRS and FLAGS, and select takes group i + 1 for it.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private AppHost host;
    private Audio440432 activity;
    private MediaStoreProvider media;

    /** The system's media store as far as these jobs use it: rows by id, each row's type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by the id that insert hands out; each stored row is a copy of the caller's values.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        long nextId = 1;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.put(nextId, new ContentValues(values));
            // Ids start at 1 and go up by one on each insert: the first insert on a URI u gives
            // u/1, whose id defaultSoundPath parses back into this map.
            return ContentUris.withAppendedId(uri, nextId++);
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            // Ignores the where clause and removes every row whose file path equals args[0],
            // answering 1 if any row went, even when two did, and 0 otherwise.
            return rows.values().removeIf(r -> args[0].equals(r.getAsString(MediaStore.MediaColumns.DATA))) ? 1 : 0;
        }
        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // An id with no row gives a null type.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Queries return no cursor and updates change nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        // RingtoneManager stores the entry with the user id in its authority.
        info.authority = "media;0@media";
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        host = new AppHost();
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        // Write-settings is allowed, so a selection in the default setup needs no system screen.
        setCanWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started after all grants, so the screen's first checks already see them.
        activity = host.start();
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarm() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Track i becomes sound kind i: track 0 the ringtone, track 1 the notification, track
            // 2 the alarm.
            select(i + 1, i);
        }
        for (int i = 0; i < 3; i++) {
            // Each sound must be a file under the public folder for its kind, holding exactly the
            // bytes of the bundled asset.
            assertTrue(defaultSoundPath(i).startsWith(
                    Environment.getExternalStoragePublicDirectory(DIRS[i]).getPath()));
            assertArrayEquals(trackBytes(i), Files.readAllBytes(Paths.get(defaultSoundPath(i))));
        }
    }

    @Test
    public void writeSettingsGrantedOnTheSystemScreenCompletesTheRequest() throws Exception {
        setCanWrite(false);
        select(1, 0);
        // Cancel forgets the request: a later grant sets nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.drain();
        setCanWrite(true);
        // Request code 50 with RESULT_OK arrives after the cancel; since the request was
        // forgotten, the ringtone must stay unset.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.drain();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[0]));
        setCanWrite(false);
        select(1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        // The dialog only asks; nothing is set before the user answers.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[0]));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.drain();
        // The positive button opens the system's write-settings screen for a result.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
        setCanWrite(true);
        // Answers the same intent the screen started, so the result reaches the request that
        // opened it, which then finishes the job.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        host.drain();
        assertArrayEquals(trackBytes(0), Files.readAllBytes(Paths.get(defaultSoundPath(0))));
    }

    @Test
    public void storagePermissionIsRequestedAndOnlyAGrantCompletesTheRequest() throws Exception {
        shadowOf(host.app).denyPermissions(WRITE_STORAGE);
        // Choosing the alarm kind on track 2 without storage permission must first ask for
        // WRITE_EXTERNAL_STORAGE.
        select(3, 2);
        assertArrayEquals(new String[]{WRITE_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[2]));

        select(2, 1);
        // The notification job's request carries request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant has to be in both places: held by the app and reported in the answer.
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(trackBytes(1), Files.readAllBytes(Paths.get(defaultSoundPath(1))));
    }

    @Test
    public void refusesWithoutStorageWithoutTelephonyAndForStreams() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the refusal toast names the kind of sound that was asked for.
        select(2, 0);
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));

        PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
        // Changes the adapter's own playlist entry, so the screen treats track 1 as a stream.
        adapter.playlist.getItem(1).playerType = PlayerType.STREAM;
        select(3, 1);
        assertToast(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)));

        // None of the three refusals may set a default or add a media entry.
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
        assertTrue(media.rows.isEmpty());
    }

    /** Chooses a context menu entry (group 1 ringtone, 2 notification, 3 alarm) on a row. */
    private void select(int group, int position) {
        // The item's id is the track's position and its group is the kind of sound.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The screen must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
        host.drain();
    }

    /** The system's answer to the pending permission request, as the permission screen returns it. */
    private void answerStorageRequest(int result) {
        // Robolectric records a permission request as an activity started for a result, which is
        // taken here to be answered.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The answer holds the permission names and results under the extras the system's
        // permission screen uses, so the screen receives them as a permission result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        host.drain();
    }

    private void setCanWrite(boolean canWrite) {
        // Setting the write-settings app op to allowed or errored decides whether the screen's
        // write-settings check passes for this app.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The file of the media store entry that is the default sound of TYPES[i], marked as that kind. */
    private String defaultSoundPath(int i) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]);
        // A null URI means no sound of this kind was set.
        assertNotNull(uri);
        ContentValues row = media.rows.get(ContentUris.parseId(uri));
        // The entry must also be flagged as that kind in the media store, not just chosen as the
        // default.
        assertTrue(row.getAsBoolean(FLAGS[i]));
        return row.getAsString(MediaStore.MediaColumns.DATA);
    }

    private byte[] trackBytes(int index) throws Exception {
        // The track_files array lists the asset names in row order, so an index picks the same
        // track as select's position.
        String file = activity.getResources().getStringArray(R.array.Audio440432_track_files)[index];
        try (InputStream in = activity.getAssets().open(file)) {
            return in.readAllBytes();
        }
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
