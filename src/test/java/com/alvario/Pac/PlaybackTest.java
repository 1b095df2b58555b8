/*
 * Exercises playback end to end: each test opens Audio114841 against the single AudioService that
 * Host creates and binds. It then taps rows, clicks controls and menu items, and advances the main
 * looper's clock so the shadow media player reaches positions and track ends. Assertions read both
 * the service's state and what the screen shows, plus the modes kept in shared preferences.
 * Helpers measure and lay out the list before reaching row views, and each action is followed by
 * waitFor so that intents are delivered and posted work runs.
 */
package com.alvario.Pac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Audio114841> controller;
    private Audio114841 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // Clears the static current playlist so a list left by an earlier test does not reach this
        // test's screen.
        Audio114841_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        // Host already created and bound this instance, so it is the same service the screen talks
        // to.
        service = host.service(AudioService.class);
        open();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio114841.class).setup();
        screen = controller.get();
        // Three rows means the list has been built and handed to the adapter; until delivers the
        // intents the screen starts in the meantime.
        host.until("the list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) rows().getAdapter()).playlist;
    }

    private void tapRow(int position) {
        // Exact specs give the list its full size so the row at this position has a view holder;
        // without a layout, findViewHolderForAdapterPosition can return null.
        rows().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 1080, 1600);
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        // 200 ms covers the 100 ms of preparing, so the track is already playing when the tap
        // returns.
        waitFor(200);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        waitFor(200);
    }

    /** Lets the player's time pass. */
    private void waitFor(long millis) {
        host.step();
        // Advancing the looper's clock runs delayed posts such as the player's completion and the
        // screen's progress updates; the steps around it deliver the intents sent before and
        // because of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.step();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String preference(String key) {
        // Modes are kept as enum names in this preference file, e.g. PLAYLIST_MODE holds SHUFFLE
        // or SEQUENTIAL.
        return host.app.getSharedPreferences("com.alvario.Pac.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsFollow() {
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Track One", service.getNowPlayingText());
        assertEquals("Track One", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The 3000 ms duration shows as 0:03, and the seek bar's range is that same duration in
        // milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        waitFor(1100);
        // With the 200 ms after the tap, less 100 ms of preparing, roughly 1.2 seconds have
        // played, which the clock shows as 0:01.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(playlist().isCurrentIndex(0));
        // Laying out again rebinds the rows so their selected state reflects the current index.
        rows().layout(0, 0, 1080, 1600);
        assertTrue("the current track's row is marked", rows().findViewHolderForAdapterPosition(0).itemView.isSelected());
        assertFalse(rows().findViewHolderForAdapterPosition(1).itemView.isSelected());

        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Track Two", text(R.id.track_title));
        // The service plays the very item object from the screen's playlist, as assertSame
        // requires.
        assertSame(playlist().getItem(1), service.getCurrentItem());
    }

    @Test
    public void pausePlayStopPreviousNextAndSeek() {
        tapRow(1);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("the paused track resumes", "Track Two", service.getNowPlayingText());

        click(R.id.next);
        assertEquals("Track Three", text(R.id.track_title));
        click(R.id.prev);
        // From Track Three, two steps back go from index 2 to 1 to 0, which is Track One.
        click(R.id.prev);
        assertEquals("Track One", service.getNowPlayingText());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, to seek to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        waitFor(10);
        // The check is at least 2000 because playback keeps running during the 10 ms wait.
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        waitFor(100);
        assertTrue(service.isStopped());
        // After stop the service reports -1 for both position and duration, and the title is
        // cleared.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // With another playlist in the service, next and previous move the screen's selection only.
        service.setPlaylist(new Playlist.Expander("other", "Other").expand(new String[0], new String[0], new String[0], new String[0]).build());
        // The screen's own list is put on the first row so that next can be checked as a move from
        // 0 to 1.
        playlist().setCurrentIndex(0);
        click(R.id.next);
        assertEquals(1, playlist().getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleTogglesIsKeptAndOrdersTheServicesNextTrack() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        Playlist playing = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(playlist().shuffleOrder, playing.shuffleOrder);

        // Fixing the service playlist's order makes next predictable: from index 2, the order 2,
        // 0, 1 gives Track One and then Track Two.
        playing.shuffleOrder = Arrays.asList(2, 0, 1);
        tapRow(2);
        click(R.id.next);
        assertEquals("Track One", service.getNowPlayingText());
        click(R.id.next);
        assertEquals("Track Two", service.getNowPlayingText());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    private int repeatIcon() {
        // The shadow records which drawable resource the icon was built from, which tells the
        // repeat icons apart.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void repeatCyclesIsKeptAndDecidesWhatFollowsATracksEnd() {
        // Each click moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each change shows a
        // toast and updates the kept preference.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        tapRow(2);
        // 3100 ms passes 100 ms of preparing plus the 3000 ms track, so the track's end has been
        // handled.
        waitFor(3100);
        assertTrue("the track plays again", service.isPlaying());
        assertEquals("Track Three", service.getNowPlayingText());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Another 3000 ms reaches the end of the restarted Track Three, and ALL_TRACKS wraps to
        // index 0.
        waitFor(3000);
        assertEquals("the list wraps", "Track One", service.getNowPlayingText());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", preference("REPEAT_MODE"));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Starting the last row with repeat off checks that the track's end stops playback instead
        // of advancing.
        tapRow(2);
        waitFor(3100);
        assertTrue("playing stops after the last track", service.isStopped());
    }

    @Test
    public void reopenedScreenReconnectsToThePlayingTrack() {
        tapRow(1);
        // Tears the screen down fully; the service is bound, so Host keeps it and playback
        // continues.
        controller.pause().stop().destroy();
        // Delivers anything the teardown started before a new screen is built.
        host.step();
        open();
        waitFor(100);
        assertTrue(service.isPlaying());
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // The new screen's list marks row 1 from the service's current track.
        assertTrue(playlist().isCurrentIndex(1));
    }
}
