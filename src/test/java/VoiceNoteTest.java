/*
 * Records and uploads voice notes on the second channel, where the audio area is shown. Pressing
 * the area starts a recording file in the cache dir. The test writes the microphone's bytes into
 * that file before release, and the release uploads it, with a toast reporting the result. Each
 * successful upload adds a row for today in Audios. Once Constants.audios_por_dia uploads are
 * stored, a new press only shows a limit toast and starts no new recording.
 */
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import wseemann.media.sensacion961.MainActivity;
import wseemann.media.sensacion961.Models.Audios;
import wseemann.media.sensacion961.R;
import wseemann.media.sensacion961.libs.Constants;

import static org.junit.Assert.assertEquals;

/** Voice notes on a channel without WhatsApp. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    private StationServer server;
    private MainActivity main;

    @Before
    public void launchOnTheChannelWithoutWhatsapp() throws Exception {
        server = Host.start(StationServer.DATA);
        main = Host.launch().get();
        // The right arrow selects the second channel, where imageView must be visible before any
        // test runs.
        main.findViewById(R.id.arrow_right).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView).getVisibility());
    }

    @After
    public void stop() throws Exception {
        Host.end(main);
        server.stop();
    }

    private void touch(int action) {
        long t = SystemClock.uptimeMillis();
        // Down and up use the same event time and touch LL_Audio at (10, 10).
        main.findViewById(R.id.LL_Audio).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    /** The recording being made: the newest file the recorder writes in the cache dir. */
    private File recording() {
        File newest = null;
        for (File file : main.getCacheDir().listFiles()) {
            // With >=, the later of two files that share a timestamp wins, in listFiles order.
            if (file.getName().startsWith("audio") && (newest == null || file.lastModified() >= newest.lastModified())) newest = file;
        }
        return newest;
    }

    /** Holds the audio area while the microphone gives these bytes, then lets go; returns the toast. */
    private String record(byte[] sound) throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // An empty array skips the write, and that upload is expected to fail.
        if (sound.length > 0) Files.write(recording().toPath(), sound);
        touch(MotionEvent.ACTION_UP);
        return Host.waitFor(5000, () -> {
            String toast = ShadowToast.getTextOfLatestToast();
            // Toasts starting with Grabando come from the press itself, so the wait goes on until
            // the upload's own toast arrives.
            return toast.startsWith("Grabando") ? null : toast;
        });
    }

    @Test
    public void pressAndReleaseUploadsTheRecordingAndStoresTodaysRow() throws Exception {
        assertEquals("Audio enviado.", record(new byte[]{1, 2, 3, 4}));
        assertEquals("dos@radio-api.example", server.uploads.get(0).get("email"));
        assertEquals("device-1", server.uploads.get(0).get("device_id"));
        // size is the number of bytes written, 4 here.
        assertEquals("4", server.uploads.get(0).get("size"));
        assertEquals(1, new Audios().GetToday().size());
    }

    @Test
    public void aFailedUploadStoresNothingAndTheDailyLimitStopsRecording() throws Exception {
        assertEquals("No se pudo enviar el audio.", record(new byte[0]));
        assertEquals(0, new Audios().GetToday().size());

        // The daily limit still allows all of its uploads after the failure, which shows the
        // failed one stored nothing.
        for (int i = 0; i < Constants.audios_por_dia; i++) {
            assertEquals("Audio enviado.", record(new byte[]{(byte) i}));
        }
        File last = recording();
        touch(MotionEvent.ACTION_DOWN);
        assertEquals("Ya enviaste los 3 audios de hoy.", ShadowToast.getTextOfLatestToast());
        // The press at the limit creates no new recording file.
        assertEquals(last, recording());
        touch(MotionEvent.ACTION_UP);
        Host.pump(500);
        assertEquals(Constants.audios_por_dia, server.uploads.size());
        assertEquals(Constants.audios_por_dia, new Audios().GetToday().size());
    }
}
