/*
 * Drives playback through the activity's controls and checks both what the screen shows and the
 * AudioService's state. setUp calls AppHost.knowAllMedia with a 10-second duration before the host
 * is made. Each test then calls start, which launches the activity, takes the service from the
 * host and registers a local receiver that appends state names and error messages to two lists.
 * Every action helper performs a tap, click or menu choice and then calls host.drain, so effects
 * settle before the assertions. Time-based behaviour is reached by idling the main looper's clock.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback driven through the screen: rows, transport buttons, menu, seek bar, track ends. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for the broadcast actions and extras the receiver listens for; if it differs from
     * what the service sends, both lists stay empty and the state assertions fail.
     */
    private static final String PKG = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone";
    /**
     * Track length in milliseconds: 10000 is shown as "0:10", and finishTrack idles exactly this
     * long to reach a track's end.
     */
    private static final int DURATION = 10000;

    /**
     * Filled in arrival order; tests clear it before an action so that only the states that action
     * causes are compared.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AppHost host;
    private Audio440432 activity;
    private AudioService service;

    @Before
    public void setUp() {
        AppHost.knowAllMedia(DURATION);
        host = new AppHost();
    }

    /**
     * Must run before any helper below, since they all use activity and service; the receiver is
     * registered only after launch, so broadcasts sent during start-up are not recorded.
     */
    private void start() {
        activity = host.start();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(PKG + ".broadcast.STATE_CHANGED");
        filter.addAction(PKG + ".broadcast.ERROR");
        // An intent filter matches only if it contains every category of the intent, so broadcasts
        // carrying CATEGORY_DEFAULT need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver serves both actions; the action's ending picks which list gets the
                // extra.
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(PKG + ".extra.STATE"));
                }
            }
        }, filter);
    }

    private View row(int index) {
        // Rows are taken as children of the recycler view's first child, by child position.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getChildAt(index);
    }

    private boolean bold(int index) {
        TextView title = (TextView) row(index).findViewById(R.id.track_row_title);
        // The title's typeface carries the BOLD bit only on the row the tests expect to be
        // current, e.g. row 1 after tapping row 1.
        return (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.drain();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.drain();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.drain();
    }

    private void finishTrack() {
        // Moving the main looper's clock forward by DURATION passes the whole track, so the
        // player's completion fires before drain lets the service react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        host.drain();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int current() {
        // An index into the playlist's items, not a position in the shuffled order.
        return service.getCurrentPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysIt() {
        start();
        tapRow(1);
        // One tap yields exactly two state broadcasts in this order; the total 10000 ms is
        // formatted as m:ss, "0:10".
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Bells", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(bold(1));
        assertFalse(bold(0));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesTheSameTrack() {
        start();
        tapRow(1);
        // Plays 3000 ms before pausing, so the resume check below can expect the position to start
        // at 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        List<Integer> seen = new ArrayList<>();
        // Samples at 500, 1000 and 1500 ms after the pause; the expected INVISIBLE, VISIBLE,
        // INVISIBLE means the current time toggles every 500 ms while paused.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), seen);

        states.clear();
        click(R.id.play);
        assertEquals(Arrays.asList("Playing"), states);
        // A position of at least 3000 shows that play resumed from the paused point instead of
        // restarting. The upper bound shows that the 1500 ms spent blinking did not count as play
        // time.
        assertTrue(service.getPosition() >= 3000 && service.getPosition() < 3500);
        assertEquals("Bells", service.getCurrentTitle());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPrevPlayTheNeighbouringTracks() {
        start();
        tapRow(1);
        // From track 1, next reaches 2 ("Voice"); the two prev clicks then step back to 0
        // ("Chime").
        click(R.id.next);
        assertEquals(2, current());
        assertEquals("Voice", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, current());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheControls() {
        start();
        tapRow(1);
        // Stopping from the options menu also drops the track, so the time resets to "0:00" and
        // the title is emptied.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        start();
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 4000 ms would; the position
        // must land in 4000 to 4500 and the label reads "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.drain();
        assertTrue(service.getPosition() >= 4000 && service.getPosition() < 4500);
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void aTracksEndFollowsTheRepeatAndShuffleModes() {
        start();
        // OFF: the last track's end stops
        tapRow(2);
        // Index 2 is the last of the three tracks, so with repeat OFF its end stops playback and
        // clears the title.
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));

        // ONE_TRACK: the track plays again
        menu(R.id.repeat_mode_single);
        tapRow(0);
        // Cleared after the tap, so only the restart caused by the track's end is compared.
        states.clear();
        finishTrack();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(0, current());

        // ALL_TRACKS: the last track wraps to the first
        menu(R.id.repeat_mode_all);
        tapRow(2);
        finishTrack();
        assertEquals(0, current());
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentTitle());

        // SHUFFLE: the next track is the next one in the shuffled order
        menu(R.id.shuffle_mode_on);
        // Read after choosing shuffle so it is the order the service is using; finishing the track
        // at order[0] must land on order[1].
        List<Integer> order = service.getCurrentPlaylist().shuffledItems;
        tapRow(order.get(0));
        finishTrack();
        assertEquals((int) order.get(1), current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFailingSourceSendsAnErrorShownAsTheTitle() {
        // Replaces the media info set in setUp, so every source reports MEDIA_ERROR_UNKNOWN 500 ms
        // into playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        start();
        tapRow(1);
        // Advancing 500 ms reaches the scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.drain();
        // The expected text is the error resource formatted with the track's title; exactly one
        // error broadcast is expected.
        String message = activity.getString(R.string.error_playing_track, "Bells");
        assertEquals(Arrays.asList(message), errors);
        assertTrue(service.isStopped());
        assertEquals(message, text(R.id.track_title));
    }
}
