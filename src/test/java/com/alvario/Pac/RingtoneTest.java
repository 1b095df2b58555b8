/*
 * Tests that SetRingtoneService turns a playlist track into the device's default ringtone,
 * notification or alarm sound, and that it refuses tracks it cannot use. setSound starts the
 * service with the track, the screen name Audio114841 and the sound type as extras. It then waits
 * for a new broadcast and returns that broadcast's action as the service's answer. Each result is
 * then checked through RingtoneManager's stored defaults and the content resolver.
 */
package com.alvario.Pac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();

    /** Starts the service as the audio screen does, and returns its answer. */
    private String setSound(AudioItem item, int type) {
        // Broadcasts sent before the start are counted, so the first broadcast after them, at
        // index before, is taken as this call's answer.
        int before = shadowOf(host.app).getBroadcastIntents().size();
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.alvario.Pac.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.alvario.Pac.SetRingtoneService.AUDIO_FOLDER", "Audio114841")
                .putExtra("com.alvario.Pac.SetRingtoneService.RINGTONE_TYPE", type));
        host.until("the answer", () -> shadowOf(host.app).getBroadcastIntents().size() > before);
        return shadowOf(host.app).getBroadcastIntents().get(before).getAction();
    }

    private static AudioItem item(AudioItem.Type type, String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Track";
        builder.type = type;
        return builder.build();
    }

    @Test
    public void anAssetTrackBecomesEachDefaultSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Each type gets its own asset, track1.wav to track3.wav, so the three defaults come
            // from three separate tracks.
            assertEquals("com.alvario.Pac.SetRingtoneService.RINGTONE_SET", setSound(item(AudioItem.Type.ASSET, "track" + (i + 1) + ".wav"), types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            assertNotNull(sound);
            // The default points into the media store rather than at the asset, and opening it
            // must give back every byte of the track.
            assertTrue(sound.toString().startsWith("content://media/"));
            try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
                assertEquals("the track's sound", 4044, in.readAllBytes().length);
            }
        }
        // The ringtone and alarm defaults differ, so setting a later type did not reuse or
        // overwrite the entry made for an earlier one.
        assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrAMissingAssetIsRefused() {
        // A live stream and an asset name with no file behind it both answer ERROR, and neither
        // sets a default, so both defaults stay null.
        assertEquals("com.alvario.Pac.SetRingtoneService.ERROR", setSound(item(AudioItem.Type.LIVE_STREAM, "http://127.0.0.1/live"), RingtoneManager.TYPE_RINGTONE));
        assertEquals("com.alvario.Pac.SetRingtoneService.ERROR", setSound(item(AudioItem.Type.ASSET, "absent.wav"), RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
