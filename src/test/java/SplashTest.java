/*
 * Drives the splash screen against the station server. It shows Cargando and starts the permission
 * activity, which asks for RECORD_AUDIO. After the grant it loads the channels, starts the stream
 * service and opens the main screen with the channel list. The other tests check two other
 * endings: an account with zero channels ends in a toast with no main screen, and a splash
 * destroyed before the grant still plays its stream but opens nothing. In each test the permission
 * is granted through Host on the activity opened from the first started intent.
 */
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import wseemann.media.sensacion961.MainActivity;
import wseemann.media.sensacion961.Models.Cliente;
import wseemann.media.sensacion961.R;
import wseemann.media.sensacion961.SplashScreenActivity;
import wseemann.media.sensacion961.libs.StreamRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private StationServer server;

    /**
     * Each test starts its own server with its own data, so only the stop is shared.
     */
    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void loadsTheChannelsAndOpensTheMainScreenWithTheFirstPlaying() throws Exception {
        server = Host.start(StationServer.DATA);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals("Cargando", ((TextView) splash.get().findViewById(R.id.Cargandotxt)).getText().toString());

        // The first intent the splash starts is the permission activity, and loading goes on only
        // after it is opened and granted.
        Intent dexter = Host.waitFor(5000, Host::nextStarted);
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        Activity permissions = Host.open(dexter).get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        Host.grantPermissions(permissions);

        // Loading and starting the stream may take up to 20 s, and the intent's extra carries the
        // parsed channel list.
        Intent main = Host.started(MainActivity.class, 20000);
        ArrayList<Cliente> clientes = (ArrayList<Cliente>) main.getSerializableExtra("clientes");
        assertEquals(3, clientes.size());
        // The name is compared exactly as served, with the HTML entity left in place.
        assertEquals("Radio Mar&iacute;a 96.1", clientes.get(0).nombre_radio);
        assertEquals("https://t.me/radiouno", clientes.get(0).telegram_link);
        // The first channel's stream address must have been fetched by the time the main screen
        // opens.
        assertTrue(server.requests.contains("http://stream-uno.radio-api.example:8001/"));
        assertEquals(StreamRadio.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(100, ((ProgressBar) splash.get().findViewById(R.id.progressBar)).getProgress());
        // The splash's timer thread finishes it just after starting the main screen.
        assertEquals(Boolean.TRUE, Host.waitFor(1000, () -> splash.get().isFinishing()));
    }

    @Test
    public void anAccountWithoutChannelsEndsTheSplashSayingSo() throws Exception {
        // Host.channels(0) serves an account that has no channels.
        server = Host.start(Host.channels(0));
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        Host.grantPermissions(Host.open(Host.waitFor(5000, Host::nextStarted)).get());
        assertNotNull(Host.waitFor(5000, () -> splash.get().isFinishing()));
        assertEquals("No se pudo conectar con la radio.", ShadowToast.getTextOfLatestToast());
        // A wait of 0 checks straight away that no main screen was started.
        assertNull(Host.started(MainActivity.class, 0));
    }

    @Test
    public void leftBeforeTheStreamPlaysTheSplashOpensNothingLater() throws Exception {
        server = Host.start(StationServer.DATA);
        // create().destroy() ends the splash before the permission grant, so the grant and the
        // stream it triggers reach an activity that is already destroyed.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().destroy().get();
        Host.grantPermissions(Host.open(Host.waitFor(5000, Host::nextStarted)).get());

        // The splash still binds the stream it asked for; it plays, and no main screen opens.
        Field service = SplashScreenActivity.class.getDeclaredField("streamService");
        // streamService is private, so reflection reads it from the destroyed splash.
        service.setAccessible(true);
        assertNotNull(Host.waitFor(10000, () -> {
            // While the field is still null the call throws, and the exception becomes null so the
            // wait goes on polling.
            try {
                return ((StreamRadio) service.get(splash)).isPlaying();
            } catch (Exception notYet) {
                return null;
            }
        }));
        // A whole second with no MainActivity started shows that the destroyed splash opens
        // nothing.
        assertNull(Host.started(MainActivity.class, 1000));
    }
}
