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

import java.util.ArrayList;
import java.util.Arrays;

import wseemann.media.sensacion961.MainActivity;
import wseemann.media.sensacion961.Models.Cliente;
import wseemann.media.sensacion961.R;
import wseemann.media.sensacion961.SplashScreenActivity;
import wseemann.media.sensacion961.libs.StreamRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private StationServer server;

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void loadsTheChannelsAndOpensTheMainScreenWithTheFirstPlaying() throws Exception {
        server = Host.start(StationServer.DATA);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals("Cargando", ((TextView) splash.get().findViewById(R.id.Cargandotxt)).getText().toString());

        Intent dexter = Host.waitFor(5000, Host::nextStarted);
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        Activity permissions = Host.open(dexter).get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        Host.grantPermissions(permissions);

        Intent main = Host.started(MainActivity.class, 20000);
        ArrayList<Cliente> clientes = (ArrayList<Cliente>) main.getSerializableExtra("clientes");
        assertEquals(3, clientes.size());
        assertEquals("Radio Mar&iacute;a 96.1", clientes.get(0).nombre_radio);
        assertEquals("https://t.me/radiouno", clientes.get(0).telegram_link);
        assertTrue(server.requests.contains("http://stream-uno.radio-api.example:8001/"));
        assertEquals(StreamRadio.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(100, ((ProgressBar) splash.get().findViewById(R.id.progressBar)).getProgress());
        // The splash's timer thread finishes it just after starting the main screen.
        assertEquals(Boolean.TRUE, Host.waitFor(1000, () -> splash.get().isFinishing()));
    }

    @Test
    public void anAccountWithoutChannelsStaysOnTheSplash() throws Exception {
        server = Host.start(Host.channels(0));
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        Host.pump(6000);
        assertEquals("Conectando Medios", ((TextView) splash.get().findViewById(R.id.Cargandotxt)).getText().toString());
        Host.grantPermissions(Host.open(Host.nextStarted()).get());
        assertNull(Host.started(MainActivity.class, 0));
        assertFalse(splash.get().isFinishing());
        Host.end(splash.get());
    }
}
