/*
 * Exercises the survey and contest panel on the main screen against the station server's data.
 * Voting shows bars by percentage. Opting out or closing blocks a survey for this device. A
 * contest asks for an email before a vote and marks the correct answer. Rebinding a row clears
 * what an earlier bind drew, and a server that answers only 503 leaves the panel as it was with no
 * crash. Each test launches a fresh main screen. survey yields rows only while the expected title
 * shows, so the tests poll it through Host.waitFor, and they read what the app sent from the
 * server's votes and blocks.
 */
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import wseemann.media.sensacion961.MainActivity;
import wseemann.media.sensacion961.Models.EncuestaItem;
import wseemann.media.sensacion961.MyEncuestaItemRecyclerViewAdapter;
import wseemann.media.sensacion961.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Surveys and contests on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    private StationServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void launch() throws Exception {
        server = Host.start(StationServer.DATA);
        main = Host.launch();
    }

    @After
    public void stop() throws Exception {
        Host.end(main.get());
        server.stop();
    }

    /** The survey on screen once it shows this name: its rows, or null while it is hidden. */
    private List<View> survey(String name) {
        View title = main.get().findViewById(R.id.encuesta_nombre);
        // Three cases give null: there is no title view, the title is hidden, or another survey is
        // named.
        if (title == null || !title.isShown() || !Host.text(title.getRootView(), R.id.encuesta_nombre).equals(name)) return null;
        ViewGroup list = (ViewGroup) main.get().findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // An empty list is also treated as not loaded yet, so callers keep waiting.
        return rows.isEmpty() ? null : rows;
    }

    private List<String> items(List<View> rows) {
        List<String> items = new ArrayList<>();
        for (View row : rows) items.add(Host.text(row, R.id.item));
        return items;
    }

    private boolean hidden() {
        // Unlike survey, this assumes the title view exists.
        return !main.get().findViewById(R.id.encuesta_nombre).isShown();
    }

    @Test
    public void aVoteShowsTheResultsAsBarsByPercentage() {
        List<View> rows = Host.waitFor(5000, () -> survey("¿Qué música preferís?"));
        assertEquals(Arrays.asList("Rock", "Cumbia", "Folklore", "No quiero participar"), items(rows));

        // Clicking Rock must open a ProgressDialog at once, while the vote is being sent.
        rows.get(0).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // The first row's result text appears only once the results are back, and by then the
        // dialog must be closed.
        View rock = Host.waitFor(5000, () -> survey("¿Qué música preferís?").get(0).findViewById(R.id.result).isShown() ? survey("¿Qué música preferís?").get(0) : null);
        assertFalse(loading.isShowing());
        // The vote carries the item id of the clicked row and this device's id.
        assertEquals("11", server.votes.get(0).get("item_id"));
        assertEquals("device-1", server.votes.get(0).get("device_id"));

        List<View> results = survey("¿Qué música preferís?");
        // After the vote the list holds three result rows, not the four answers shown before.
        assertEquals(3, results.size());
        int[] percent = {75, 25, 0};
        for (int i = 0; i < 3; i++) {
            View row = results.get(i);
            assertEquals(percent[i] + "%", Host.text(row, R.id.result));
            View bar = row.findViewById(R.id.resultado_fl);
            assertEquals(Color.parseColor("#87ceeb"), ((ColorDrawable) bar.getBackground()).getColor());
            // The bar width is the row width times the share, truncated: a 410 px row at 25% gives
            // (int) 102.5, which is 102.
            assertEquals((int) (row.getWidth() * percent[i] / 100.0), bar.getLayoutParams().width);
        }
    }

    @Test
    public void optingOutOrClosingBlocksItAndAContestAsksForTheEmailAndMarksTheAnswer() {
        // Index 3 is the opt-out answer; clicking it hides the panel at once and must record block
        // 1/device-1 on the server.
        Host.waitFor(5000, () -> survey("¿Qué música preferís?")).get(3).performClick();
        assertTrue(hidden());
        assertNotNull(Host.waitFor(5000, () -> server.blocks.contains("1/device-1")));

        // After a pause and a resume the contest appears in place of the blocked survey.
        main.pause().resume();
        List<View> contest = Host.waitFor(5000, () -> survey("Concurso: la capital de Perú"));
        contest.get(1).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with the email field left blank gives this toast and sends no vote.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump(500);
        assertEquals("Ingresa tu email para poder votar", ShadowToast.getTextOfLatestToast());
        assertTrue(server.votes.isEmpty());

        contest.get(1).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("oyente@correo.example");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Map<String, String> vote = Host.waitFor(5000, () -> server.votes.isEmpty() ? null : server.votes.get(0));
        assertEquals("oyente@correo.example", vote.get("email_concurso"));
        // The email goes with the vote as email_concurso, along with the item id of the second
        // answer.
        assertEquals("22", vote.get("item_id"));
        View lima = Host.waitFor(5000, () -> {
            // The wait holds until the second answer shows its result image, which the test then
            // expects on that row along with the #54D66A bar and the result text.
            View row = survey("Concurso: la capital de Perú").get(1);
            return row.findViewById(R.id.result_image).isShown() ? row : null;
        });
        assertEquals(Color.parseColor("#54D66A"), ((ColorDrawable) lima.findViewById(R.id.resultado_fl).getBackground()).getColor());
        assertTrue(lima.findViewById(R.id.result).isShown());

        // The close button blocks survey 2 for this device, and after a resume and 2 s of pumping
        // it must still be hidden with no contest rows.
        main.get().findViewById(R.id.encuesta_close).performClick();
        assertTrue(hidden());
        assertNotNull(Host.waitFor(5000, () -> server.blocks.contains("2/device-1")));
        main.pause().resume();
        Host.pump(2000);
        assertTrue(hidden());
        assertNull(survey("Concurso: la capital de Perú"));
    }

    /**
     * Builds an answer with a fixed label, a percentage string and the two flags these tests vary;
     * correct_result takes 1, 0 or -1.
     */
    private static EncuestaItem answer(String resultado, int showResult, int correctResult) {
        EncuestaItem item = new EncuestaItem();
        item.item = "Respuesta";
        item.resultado = resultado;
        item.show_result = showResult;
        item.correct_result = correctResult;
        return item;
    }

    @Test
    public void aRowBoundAgainShowsOnlyItsNewResult() {
        Host.waitFor(5000, () -> survey("¿Qué música preferís?")).get(0).performClick();
        // The rows from the first bind are kept, so the same views are checked again after each
        // rebind.
        List<View> rows = Host.waitFor(5000, () -> survey("¿Qué música preferís?").get(0).findViewById(R.id.result).isShown() ? survey("¿Qué música preferís?") : null);
        MyEncuestaItemRecyclerViewAdapter adapter = (MyEncuestaItemRecyclerViewAdapter) ((RecyclerView) main.get().findViewById(R.id.list)).getAdapter();

        // The bars drawn at 75, 25 and 0% now show marked answers: full width, with their percentage.
        adapter.updateItems(Arrays.asList(answer("50", 1, 1), answer("30", 1, 0), answer("20", 1, 1)));
        // notifyDataSetChanged rebinds the existing rows, and the 300 ms pump gives the rebind and
        // layout time before widths are read.
        adapter.notifyDataSetChanged();
        Host.pump(300);
        for (View row : rows) {
            assertEquals(row.getWidth(), row.findViewById(R.id.resultado_fl).getWidth());
            assertTrue(row.findViewById(R.id.result).isShown());
        }

        // Then a wrong, a neutral and an open answer: no check mark, white text or padding stays.
        adapter.updateItems(Arrays.asList(answer("50", 1, 0), answer("30", 1, -1), answer("20", 0, -1)));
        adapter.notifyDataSetChanged();
        Host.pump(300);
        // The first answer is shown but wrong, so its image view holds no drawable.
        assertNull(((ImageView) rows.get(0).findViewById(R.id.result_image)).getDrawable());
        // Rows 1 and 2 have correct_result -1, so the earlier bind's check mark, white text and
        // padding must all be gone.
        for (View row : rows.subList(1, 3)) {
            assertFalse(row.findViewById(R.id.result_image).isShown());
            assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.item)).getCurrentTextColor());
            assertEquals(0, row.findViewById(R.id.item).getPaddingLeft());
        }
    }

    @Test
    public void aFailingServerLeavesTheSurveyAndTheMessagesAsTheyWere() throws Exception {
        List<View> rows = Host.waitFor(5000, () -> survey("¿Qué música preferís?"));
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port; every request is logged and answered 503 with
        // no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        // http.proxyPort now points at the failing server, so requests that go through the proxy
        // setting reach it.
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        // As on Android, an exception no code catches ends the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions are collected instead of ending the run, and the earlier handler is
        // put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The test makes a vote, resumes to reload the survey, and switches channel to load
            // messages; the wait needs exactly two getencuesta or getmensaje requests.
            rows.get(0).performClick();
            main.pause().resume();
            main.get().findViewById(R.id.arrow_right).performClick();
            assertNotNull(Host.waitFor(5000, () -> asked.stream().filter(uri -> uri.contains("action=getencuesta") || uri.contains("action=getmensaje")).count() == 2));
            Host.pump(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
            failing.stop(0);
        }
        // No uncaught exception is allowed, and the survey must still show its four original rows.
        assertEquals(Arrays.asList(), crashes);
        assertEquals(4, survey("¿Qué música preferís?").size());
    }
}
