/*
 * Robolectric tests of MainActivity against the StationServer stub. Each test starts the stub
 * through Host.start and usually launches the app through the splash with Host.launch. It then
 * drives views with clicks and synthetic touches and checks visibility, texts, started Intents,
 * the requests the stub saw and the player's state. Host.waitFor pumps the main looper in real
 * time, so image loads and the stream connection are awaited with a timeout. The @After method
 * cancels the activity's timers and stops the stub, so every test must set server.
 */
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import wseemann.media.sensacion961.MainActivity;
import wseemann.media.sensacion961.R;
import wseemann.media.sensacion961.SplashScreenActivity;
import wseemann.media.sensacion961.TestActivity;
import wseemann.media.sensacion961.libs.StreamRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The channel screen, switching, the controls, social links, TestActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StationServer server;
    private ActivityController<MainActivity> controller;
    /**
     * This stays null in tests that never reach MainActivity, and stop() then skips the timer
     * cleanup.
     */
    private MainActivity main;

    @After
    public void stop() throws Exception {
        if (main != null) Host.end(main);
        server.stop();
    }

    private void launch(String data) throws Exception {
        server = Host.start(data);
        controller = Host.launch();
        main = controller.get();
        // Waits up to five seconds for main.s to become non-null, so later checks can call it.
        Host.waitFor(5000, () -> main.s);
    }

    private int shown(int id) {
        // Returns the visibility constant, which the checks compare with View.VISIBLE or
        // View.GONE.
        return main.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return Host.text(main.getWindow().getDecorView(), id);
    }

    /** The channel the pagination dots mark. */
    private int dot() {
        // Returns the index of the first dot whose drawable came from pagination_check, or -1 when
        // none does; index 0 marks the first channel.
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.LLPagination);
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.pagination_check) return i;
        }
        return -1;
    }

    /**
     * Sends down, move and up at y 300 over 40 ms. A 500 px move gives about 12,500 px/s, far past
     * the 100 px and 100 px/s limits OnSwipeTouchListener uses. swipe(600, 100) moves left and
     * swipe(100, 600) moves right.
     */
    private void swipe(int fromX, int toX) {
        View bg = main.findViewById(R.id.bg);
        long t = SystemClock.uptimeMillis();
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void showsTheChannelWithItsLinksAndWhatsappOrMic() throws Exception {
        launch(StationServer.DATA);
        assertEquals("Radio María 96.1", text(R.id.nombre_radio));
        // waitFor returns null on timeout, so this fails unless the background becomes a
        // BitmapDrawable within five seconds.
        assertNotNull(Host.waitFor(5000, () -> main.findViewById(R.id.backgroundGrid).getBackground() instanceof BitmapDrawable));
        assertTrue(server.requests.contains("http://radio-api.example/img/logo-uno.png"));
        assertTrue(server.requests.contains("http://radio-api.example/img/fondo-uno.png"));
        for (int id : new int[]{R.id.facebook, R.id.twitter, R.id.youtube, R.id.instagram, R.id.telegram, R.id.imageViewWhatsapp}) {
            assertEquals(View.VISIBLE, shown(id));
        }
        // On the first channel, which has WhatsApp, imageView stays hidden.
        assertEquals(View.GONE, shown(R.id.imageView));

        // The second channel has only Facebook and Instagram, and imageView shows where the
        // WhatsApp icon was.
        click(R.id.arrow_right);
        assertEquals("Clásica Dos", text(R.id.nombre_radio));
        for (int id : new int[]{R.id.twitter, R.id.youtube, R.id.telegram, R.id.imageViewWhatsapp}) {
            assertEquals(View.GONE, shown(id));
        }
        for (int id : new int[]{R.id.facebook, R.id.instagram, R.id.imageView}) {
            assertEquals(View.VISIBLE, shown(id));
        }
        // Nothing is asserted here; the wait only pumps until the second background is requested
        // or five seconds pass.
        Host.waitFor(5000, () -> server.requests.contains("http://radio-api.example/img/fondo-dos.png"));
    }

    @Test
    public void switchesChannelsBySwipeAndArrowsAndMovesTheStream() throws Exception {
        launch(StationServer.DATA);
        assertEquals(0, dot());
        assertEquals(View.GONE, shown(R.id.arrow_left));
        // A right swipe on the first channel leaves it selected.
        swipe(100, 600);
        assertEquals(0, dot());

        swipe(600, 100);
        assertEquals(1, dot());
        assertEquals(View.VISIBLE, shown(R.id.arrow_left));
        assertEquals(View.VISIBLE, shown(R.id.arrow_right));
        // The stub sees the stream URL that StreamRadio builds from ip and port, with "/" as its
        // path.
        assertNotNull(Host.waitFor(5000, () -> server.requests.contains("http://stream-dos.radio-api.example:8002/")));

        // The arrow and the swipe each step forward once, so the selection goes from 1 to 2.
        click(R.id.arrow_right);
        swipe(600, 100);
        assertEquals(2, dot());
        assertEquals("Noticias Tres", text(R.id.nombre_radio));
        // On the last channel the right arrow is hidden.
        assertEquals(View.GONE, shown(R.id.arrow_right));
        assertNotNull(Host.waitFor(5000, () -> server.requests.contains("http://stream-tres.radio-api.example:9950/")));
        // isPlaying is true only once the new player is ready and asked to play.
        assertNotNull(Host.waitFor(5000, () -> main.s.isPlaying()));

        // Two left presses step back from 2 to 0.
        click(R.id.arrow_left);
        click(R.id.arrow_left);
        assertEquals(0, dot());
        assertEquals(View.GONE, shown(R.id.arrow_left));
        assertEquals(View.VISIBLE, shown(R.id.arrow_right));
    }

    @Test
    public void withTwoChannelsTheArrowsLeadBothWays() throws Exception {
        // Host.channels(2) writes a copy of the data that keeps only the first two channels.
        launch(Host.channels(2));
        click(R.id.arrow_right);
        assertEquals(View.VISIBLE, shown(R.id.arrow_left));
        assertEquals(View.GONE, shown(R.id.arrow_right));
        click(R.id.arrow_left);
        assertEquals(View.GONE, shown(R.id.arrow_left));
        assertEquals(View.VISIBLE, shown(R.id.arrow_right));
    }

    @Test
    public void withOneChannelThereAreNoArrowsAndAnExemptAppIsNotAsked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Marks the app as exempt from battery optimization, so the launch starts no request
        // Intent, as the final check confirms.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        launch(Host.channels(1));
        // With one channel a swipe changes nothing, and both arrows stay hidden.
        swipe(600, 100);
        assertEquals(View.GONE, shown(R.id.arrow_left));
        assertEquals(View.GONE, shown(R.id.arrow_right));
        assertNull(Host.nextStarted());
    }

    @Test
    public void playPauseVolumeBatteryAndOff() throws Exception {
        launch(StationServer.DATA);
        // After launch, the first Intent the app started is the battery optimization request for
        // its own package.
        Intent battery = Host.nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:wseemann.media.sensacion961", battery.getDataString());

        assertNotNull(Host.waitFor(5000, () -> main.s.isPlaying()));
        click(R.id.play_pause_boton);
        // One press pauses the stream and the next resumes it, and the icon follows: play while
        // paused, pause while playing.
        assertTrue(!main.s.isPlaying());
        ImageView button = (ImageView) main.findViewById(R.id.play_pause_boton);
        assertEquals(R.drawable.ic_av_play_over_video_large_light, shadowOf(button.getDrawable()).getCreatedFromResId());
        click(R.id.play_pause_boton);
        assertTrue(main.s.isPlaying());
        assertEquals(R.drawable.ic_av_pause_over_video_large_light, shadowOf(button.getDrawable()).getCreatedFromResId());

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) main.findViewById(R.id.seekBar);
        // The bar's range equals the music stream's range, and moving the bar sets that volume.
        // With a max of 15, for example, setting 7 gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(volume.getMax() / 2);
        assertEquals(volume.getMax() / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Waits up to six seconds for the message box to get its first text.
        assertNotNull(Host.waitFor(6000, () -> !text(R.id.msj).isEmpty()));
        click(R.id.off_button);
        // The off button stops the StreamRadio service and finishes the activity.
        assertEquals(StreamRadio.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Closed, the screen no longer rotates its messages.
        controller.pause().stop().destroy();
        TextView box = (TextView) main.findViewById(R.id.msj);
        box.setText("");
        // Pumps 5.5 s in real time; the box stays empty because nothing writes to it after
        // destroy.
        Host.pump(5500);
        assertEquals("", box.getText().toString());
    }

    @Test
    public void beforeTheServiceConnectsTheControlsLeaveTheStreamAlone() throws Exception {
        server = Host.start(StationServer.DATA);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Host.grantPermissions(Host.open(Host.waitFor(5000, Host::nextStarted)).get());
        // Only create() runs, so the activity is not started yet, and the controls are pressed
        // before main.s is set.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class, Host.started(MainActivity.class, 20000)).create();
        main = early.get();
        click(R.id.arrow_right);
        assertEquals(1, dot());
        click(R.id.arrow_left);
        assertEquals(0, dot());
        click(R.id.play_pause_boton);

        early.start();
        // Once started, the stream plays, so the play/pause press made before the connection did
        // not pause it.
        assertNotNull(Host.waitFor(5000, () -> main.s));
        assertTrue(main.s.isPlaying());
    }

    @Test
    public void socialLinksOpenTheirAppOrBrowserAndMissingMessengersSaySo() throws Exception {
        launch(StationServer.DATA);
        // Discards the battery request Intent, so the following nextStarted calls return the link
        // Intents.
        Host.nextStarted();
        String[][] links = {{"facebook", "https://www.facebook.com/radiouno"}, {"twitter", "https://twitter.com/radiouno"},
                {"youtube", "https://www.youtube.com/radiouno"}, {"instagram", "https://www.instagram.com/radiouno"}};
        for (String[] link : links) {
            // Looks up each view id by name, so "facebook" resolves to R.id.facebook.
            click(main.getResources().getIdentifier(link[0], "id", main.getPackageName()));
            Intent open = Host.nextStarted();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(link[1], open.getDataString());
            // No app is installed, so the Intent has no package and a browser handles it.
            assertNull(open.getPackage());
        }
        // Telegram needs its app, so without it nothing starts and a toast explains why.
        click(R.id.telegram);
        assertNull(Host.nextStarted());
        assertEquals("No tiene instalada la app Telegram en su celular.", ShadowToast.getTextOfLatestToast());
        // On this channel LL_Audio opens WhatsApp, which follows the same rule as Telegram.
        click(R.id.LL_Audio);
        assertNull(Host.nextStarted());
        assertEquals("No tiene instalada la app Whatsapp en su celular.", ShadowToast.getTextOfLatestToast());

        for (String app : new String[]{"com.facebook.katana", "org.telegram.messenger", "com.whatsapp"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            // Registering the packages lets getPackageInfo find them, so the Intents are now aimed
            // at the apps.
            shadowOf(main.getPackageManager()).installPackage(info);
        }
        click(R.id.facebook);
        assertEquals("com.facebook.katana", Host.nextStarted().getPackage());
        click(R.id.telegram);
        Intent telegram = Host.nextStarted();
        assertEquals("org.telegram.messenger", telegram.getPackage());
        assertEquals("https://t.me/radiouno", telegram.getDataString());
        click(R.id.LL_Audio);
        Intent whatsapp = Host.nextStarted();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("https://wa.me/5491100000001", whatsapp.getDataString());
    }

    @Test
    public void testActivityPlaysItsStream() throws Exception {
        server = Host.start(StationServer.DATA);
        ActivityController<TestActivity> test = Robolectric.buildActivity(TestActivity.class).setup();
        // TestActivity streams from its own fixed address, which the stub records.
        assertNotNull(Host.waitFor(5000, () -> server.requests.contains("http://203.0.113.10:9950/")));

        // The player field is private, so it is read through reflection.
        Field field = TestActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(test.get());
        assertNotNull(Host.waitFor(5000, () -> player.getPlaybackState() == Player.STATE_READY));
        test.pause().stop().destroy();
        // After destroy the player is back in STATE_IDLE, so the stream has stopped.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
