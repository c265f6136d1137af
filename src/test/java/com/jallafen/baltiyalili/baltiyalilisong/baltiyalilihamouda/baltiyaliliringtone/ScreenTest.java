/*
 * Drives the Audio440432 screen through AppHost as a user would, and checks both what it shows and
 * what the playlist manager broadcasts. Before each test a local receiver appends every playlist
 * broadcast to events as a short string, and tests read and clear that list with takeEvents, so
 * each assertion sees only what happened since the previous read. restart tears the screen down
 * through pause, stop and destroy, then starts a new AppHost, so only what the app keeps between
 * runs survives: the saved playlist file, the shuffle and repeat modes. Other checks cover the
 * toggle buttons, sharing, refresh progress and recreation.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The screen driven as a user would, through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each watched action is this prefix plus a name such as PLAYLIST_LOADED; the receiver strips
     * exactly this many characters to get the name back. The status extra's key is spelled out
     * separately in onReceive and is not built from this prefix.
     */
    private static final String BROADCAST = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda"
            + ".baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.";
    /**
     * Filled by the receiver and emptied by takeEvents; it only holds broadcasts delivered since
     * the last takeEvents call.
     */
    private final List<String> events = new ArrayList<>();

    /** Records what the playlist manager reports: the broadcast's last name part, and the status if any. */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent that carries no categories still matches, because only the intent's own
        // categories must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only host.app is used here, to reach the LocalBroadcastManager; this host is never
        // started.
        AppHost host = new AppHost();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda"
                        + ".baltiyaliliringtone.PlaylistManager.extra.STATUS");
                // For example, action prefix + "PLAYLIST_NOT_LOADED" with status "NOT_FOUND" is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND", while one without a status is
                // recorded as the bare name.
                events.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private List<String> takeEvents() {
        // Returns a copy before clearing, so the list handed back is not emptied under the caller.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private static ViewGroup rows(Audio440432 activity) {
        // The track rows are the children of the recycler's first child; the tests index rows by
        // position from here.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static TextView text(View row) {
        return (TextView) row.findViewById(R.id.track_row_title);
    }

    /**
     * Unlike the one-argument overload, this one reads any TextView by id and gives its text as a
     * String.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Menu menu(Audio440432 activity) {
        return shadowOf(activity).getOptionsMenu();
    }

    private static String sharedText(Audio440432 activity) {
        // Takes the next started activity off Robolectric's queue, so each call consumes one share
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void close(AppHost host) {
        // Goes through the lifecycle in order before draining, so whatever the screen reports
        // while closing shows up in events.
        host.controller.pause().stop().destroy();
        host.drain();
    }

    /** Closes the screen as leaving the app does, and starts it afresh. */
    private static AppHost restart(AppHost host) {
        close(host);
        AppHost next = new AppHost();
        next.start();
        return next;
    }

    @Test
    public void startsShowTracksAndLoadExpandOrReexpandTheSavedPlaylist() throws Exception {
        AppHost host = new AppHost();
        Audio440432 activity = host.start();
        assertEquals("Baltiyalili Ringtones", activity.getActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio440432_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio440432_track_descriptions);
        ViewGroup rows = rows(activity);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), R.id.track_row_title));
            assertEquals(descriptions[i], text(rows.getChildAt(i), R.id.track_row_description));
        }
        // The controls take the toolbar's colour, and each row's art keeps its 3:2 shape.
        assertEquals(0xFF3F51B5, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        View art = rows.getChildAt(0).findViewById(R.id.track_row_art);
        // Integer arithmetic: a measured height of 100 must give a width of 150.
        assertEquals(art.getMeasuredHeight() * 3 / 2, art.getMeasuredWidth());
        // The first start finds no saved file, so it expands the playlist and then saves it.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeEvents());
        File file = activity.getFileStreamPath("Audio440432_playlist.json");
        assertTrue(file.exists());

        host = restart(host);
        // The saved file exists now, so the restarted screen loads it instead of expanding.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), takeEvents());
        close(host);
        // Throws away what closing reported, so the next check starts from an empty list.
        takeEvents();

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back two days (2 × 86,400,000 ms), which the next start must
        // report as STALE and answer by expanding afresh.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        activity = new AppHost().start();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeEvents());
        assertEquals(titles.length, rows(activity).getChildCount());
    }

    @Test
    public void shuffleAndRepeatButtonsToggleAndTheMenuShowsTheModesAfterARestart() {
        AppHost host = new AppHost();
        Audio440432 activity = host.start();
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The colour filter of the button when off, kept to compare every later state against.
        Object inactive = ((ImageView) shuffle).getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, ((ImageView) shuffle).getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, ((ImageView) shuffle).getColorFilter());

        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // A tap steps repeat through single track, all tracks, then off; off keeps the repeat-all
        // image and only loses the active filter, which the i == 2 check covers.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] images = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(images[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i == 2, inactive.equals(repeat.getColorFilter()));
        }

        // After the loop repeat is off, so these taps turn shuffle on and repeat to single track;
        // the restart then shows whether both modes were kept.
        shuffle.performClick();
        repeat.performClick();
        host = restart(host);
        activity = host.controller.get();
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
        assertNotEquals(inactive, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Changing the mode through the menu must persist across a restart just as the button
        // does.
        menu(activity).performIdentifierAction(R.id.repeat_mode_all, 0);
        activity = restart(host).controller.get();
        assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheTrackOrTheAppNameAndGoToCurrentTrackToasts() {
        Audio440432 activity = new AppHost().start();
        menu(activity).performIdentifierAction(R.id.share, 0);
        // With nothing playing, the shared text names the app instead of a track.
        assertEquals("Listening to Baltiyalili Ringtones", sharedText(activity));

        menu(activity).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Long-pressing the second row opens its context menu as a list dialog.
        assertTrue(rows(activity).getChildAt(1).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        int share = -1;
        // Looks the Share entry up by its title instead of a fixed position; if several matched,
        // the last would win.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if ("Share".equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                share = i;
            }
        }
        shadowOf(dialog).clickOnItem(share);
        // The second row's track is Bells, so the share names it.
        assertEquals("Listening to Bells", sharedText(activity));
    }

    @Test
    public void refreshShowsProgressUntilExpandedAndRotationKeepsThePlayingTitle() {
        AppHost host = new AppHost();
        Audio440432 activity = host.start();
        takeEvents();
        // The refresh item has no action view until a refresh starts; while one runs it shows the
        // progress view, and it loses it again after expanding.
        assertNull(menu(activity).findItem(R.id.refresh).getActionView());
        menu(activity).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu(activity).findItem(R.id.refresh).getActionView());
        host.drain();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeEvents());
        assertNull(menu(activity).findItem(R.id.refresh).getActionView());

        // Must come before the row click so that playing the first track can proceed when the work
        // is drained.
        AppHost.knowAllMedia(60000);
        rows(activity).getChildAt(0).performClick();
        host.drain();
        // The playing row's title turns bold.
        assertEquals(Typeface.BOLD, text(rows(activity).getChildAt(0)).getTypeface().getStyle());
        assertEquals("Chime", text(activity.getWindow().getDecorView(), R.id.track_title));
        // Recreating the screen, as a rotation does, must keep the playing track's title in the
        // controls.
        host.controller.recreate();
        host.drain();
        assertEquals("Chime", text(host.controller.get().getWindow().getDecorView(), R.id.track_title));
    }
}
