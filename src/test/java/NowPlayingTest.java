/*
 * Checks that the main screen, launched against the station server's standard data, does three
 * things: it cycles a channel's messages in the message box, it shows cover and schedule slides
 * with their track lines, and it turns stream titles into a channel's cover and cover track. Each
 * test starts a fresh server and main screen. It waits for main.s to be set before it runs. It
 * reads the channel list back from the launch intent so it can watch one channel's fields change.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import wseemann.media.sensacion961.MainActivity;
import wseemann.media.sensacion961.Models.Cliente;
import wseemann.media.sensacion961.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The message box, the slideshow, and the now playing track and cover. Timers tick in real time. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    private StationServer server;
    private MainActivity main;
    private ArrayList<Cliente> clientes;

    @Before
    public void launch() throws Exception {
        server = Host.start(StationServer.DATA);
        ActivityController<MainActivity> controller = Host.launch();
        main = controller.get();
        // The third test follows the second entry of this list to see its cover fields change.
        clientes = (ArrayList<Cliente>) controller.getIntent().getSerializableExtra("clientes");
        // Every test starts only after main.s is set, with up to 5 s allowed.
        Host.waitFor(5000, () -> main.s);
    }

    @After
    public void stop() throws Exception {
        // main is still null if launch failed, and then only the server is stopped.
        if (main != null) Host.end(main);
        server.stop();
    }

    private String text(int id) {
        return Host.text(main.getWindow().getDecorView(), id);
    }

    private boolean asked(String uri) {
        return server.requests.contains(uri);
    }

    @Test
    public void theMessageBoxRotatesTheChannelsMessagesDecodedAndWithoutBlanks() {
        Set<String> seen = new HashSet<>();
        // The && false keeps the condition from ever holding, so the full 13 s is spent adding
        // every text the message box shows.
        Host.waitFor(13000, () -> seen.add(text(R.id.msj)) && false);
        // The blank text between messages is dropped, so the set must hold exactly the first
        // channel's two messages, accents and ñ included.
        seen.remove("");
        assertEquals(new HashSet<>(Arrays.asList("Buenos días, España", "Escuchá la programación")), seen);

        // After switching channel, one of the next channel's messages must appear within 7 s.
        main.findViewById(R.id.arrow_right).performClick();
        assertNotNull(Host.waitFor(7000, () -> Arrays.asList("Música clásica", "Mandá tu audio").contains(text(R.id.msj))));
    }

    @Test
    public void theSlideshowShowsTheCoverAndTheScheduleWithTheirTrackLines() {
        // A request for the cover image marks the cover slide, and the track line must already
        // read the cover track.
        assertNotNull(Host.waitFor(20000, () -> asked("http://radio-api.example/art/cielo/1024x1024bb.png")));
        assertEquals("Los Andes - Cielo", text(R.id.track_name));
        assertNotNull(Host.waitFor(20000, () -> asked("http://radio-api.example/img/prog-manana.png")));
        assertEquals("Mañanas - Ana", text(R.id.track_name));
    }

    @Test
    public void streamTitlesBecomeTheTrackAndItsCoverUnlessIgnoredOrUnknown() {
        main.findViewById(R.id.arrow_right).performClick();
        // Index 1 is the channel the right arrow just selected.
        Cliente dos = clientes.get(1);
        assertNotNull(Host.waitFor(5000, () -> dos.cover.equals("http://radio-api.example/art/viento/1024x1024bb.png")));
        assertEquals("La Costa - Viento", dos.cover_track);

        // The cover slide comes 14 s after the switch, while the stream plays "Uno - Dos - Tres".
        assertNotNull(Host.waitFor(20000, () -> asked("http://radio-api.example/art/viento/1024x1024bb.png")));
        assertEquals("La Costa - Viento", text(R.id.track_name));
        assertEquals("La Costa - Viento", dos.cover_track);

        // Once the stream plays a title with no known cover, cover becomes empty but cover_track
        // still takes that title.
        assertNotNull(Host.waitFor(12000, () -> dos.cover.isEmpty()));
        assertEquals("Nadie Conocido - Perdido", dos.cover_track);
        // This channel's schedule slot is empty, so the logo slide carries the cover track.
        assertNotNull(Host.waitFor(15000, () -> text(R.id.track_name).equals("Nadie Conocido - Perdido")));
    }
}
