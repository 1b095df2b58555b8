/*
 * Tests the track-info dialog and the share actions of the Audio114841 screen, driven through the
 * long-press context menu of its playlist. A local HttpServer answers the statistics page that a
 * live stream's info fetch requests on the stream's own host and port. The fields below let each
 * test choose the status code, count the requests and hold the answer back. setUp waits for the
 * screen's three loaded rows; addTrack appends more rows, contextMenu long-presses a row, and
 * trackInfoDialog waits past the progress dialog to the finished info dialog.
 */
package com.alvario.Pac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private ActivityController<Audio114841> controller;
    private Audio114841 screen;
    private HttpServer server;
    /**
     * Requests answered on /7.html, read to prove that a failed fetch is not made a second time.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Status code the server sends; a test sets it before the fetch, and volatile lets the
     * server's own thread see the change.
     */
    private volatile int status = 200;
    /**
     * While hold is true the handler waits on this latch for at most 5 seconds, so a fetch stays
     * in flight while a test cancels it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // reaching the next test's screen.
        Audio114841_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port, which streamUri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            try {
                if (hold)
                    release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The fields come back in liveStreamAddsItsServersStatistics as 5 listeners, 9 peak,
            // 100 maximum, 4 unique and 128 kbps. Everything after the sixth comma, "Song, Title",
            // is kept whole as the current song despite its own comma.
            byte[] body = "<html><body>5,1,9,100,4,128,Song, Title</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            // The body is sent whatever the status is, so with 500 only the status code can make
            // the fetch count as failed.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new Host();
        controller = Robolectric.buildActivity(Audio114841.class).setup();
        screen = controller.get();
        // These three rows are the screen's own playlist: row 0 is "Track One", and rows 1 and 2
        // are "Track Two" and "Track Three".
        host.until("the list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
    }

    @After
    public void tearDown() {
        // Counting down here frees any handler that is still held, so that handler does not sit
        // out its 5-second wait while the server stops.
        release.countDown();
        server.stop(0);
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) rows().getAdapter()).playlist;
    }

    private int addTrack(AudioItem.Type type, String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Live";
        builder.description = "";
        builder.type = type;
        playlist().items.add(builder.build());
        // The notify makes the RecyclerView bind a holder for the new row before a test
        // long-presses it.
        rows().getAdapter().notifyDataSetChanged();
        // After the three loaded rows, the first added track is at position 3.
        return playlist().size() - 1;
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** A long press on the row, then the context menu's item with this title. */
    private void contextMenu(int position, String item) {
        // Without a measure and a layout the RecyclerView attaches no children, and
        // findViewHolderForAdapterPosition would return null.
        rows().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 1080, 1600);
        assertTrue(rows().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        // The context menu shows as the latest AlertDialog, and its items are matched by their
        // text.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        fail("no " + item + " in the context menu");
    }

    private Dialog trackInfoDialog() {
        // The progress dialog comes first; only a showing dialog that holds title_text is the
        // finished track info.
        host.until("the track info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void assetTrackShowsItsTitleAndDescription() {
        contextMenu(0, "Track info");
        Dialog dialog = trackInfoDialog();
        assertEquals("Track One", text(dialog, R.id.title_text));
        assertEquals("A tone in A", text(dialog, R.id.description_text));
        assertTrue(shown(dialog, R.id.description_heading));
        assertFalse(shown(dialog, R.id.artist_heading));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetTrackInfoStillComesWhenTheScreenIsRecreatedMidFetch() {
        contextMenu(0, "Track info");
        // The recreate comes while the asset's fetch runs, so the answer must reach the new screen
        // and not the destroyed one.
        screen = controller.recreate().get();
        // Robolectric keeps no managed dialogs, so this is the system restoring the progress
        // dialog (DIALOG_GETTING_TRACK_INFO), before the playlist has loaded again.
        screen.showDialog(3);
        assertEquals("Track One", text(trackInfoDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamAddsItsServersStatistics() {
        int row = addTrack(AudioItem.Type.LIVE_STREAM, streamUri());
        contextMenu(row, "Track info");
        Dialog dialog = trackInfoDialog();
        // A live stream's title gets the server's current song added after a blank line.
        assertEquals("Live\n\nSong, Title", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void failedStatisticsAreNotFetchedAgain() {
        status = 500;
        int row = addTrack(AudioItem.Type.LIVE_STREAM, streamUri());
        contextMenu(row, "Track info");
        Dialog dialog = trackInfoDialog();
        assertEquals("Live", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        contextMenu(row, "Track info");
        assertFalse(shown(trackInfoDialog(), R.id.shoutcast_text));
        // Two openings make one request: the failure is kept for this track, and the second dialog
        // comes without statistics.
        assertEquals(1, fetches.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        hold = true;
        int row = addTrack(AudioItem.Type.LIVE_STREAM, streamUri());
        contextMenu(row, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf((android.app.ProgressDialog) progress).getMessage());
        // The cancel waits until the server holds the request, so it stops a fetch that is really
        // running.
        host.until("the fetch", () -> fetches.get() == 1);
        progress.cancel();
        release.countDown();
        host.settle();
        // After the held answer is released and handled, no dialog has replaced the progress
        // dialog and it stays dismissed, so the cancelled fetch opened no track info.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheContextMenuAndFromTheActionBar() {
        int row = addTrack(AudioItem.Type.FILE_URL, "http://127.0.0.1/song.mp3");
        AudioItem song = playlist().getItem(row);
        song.remixInfo = "Club";
        song.altInfo = "Live";
        contextMenu(row, "Share");
        // The share text is "Listening to", then the title with the remix and alt info in
        // parentheses, then the URI; the asset track in row 0 gives only its title.
        assertEquals("Listening to Live (Club, Live) http://127.0.0.1/song.mp3", sharedText());
        contextMenu(0, "Share");
        assertEquals("Listening to Track One", sharedText());

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("nothing current: the app", "Listening to Pac", sharedText());
        playlist().setCurrentIndex(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track Two", sharedText());
        // The click starts row 2 playing through the service, and step lets that run. The action
        // bar's share then follows the service's track instead of the playlist's current index 1.
        rows().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.step();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("the service's track", "Listening to Track Three", sharedText());
    }
}
