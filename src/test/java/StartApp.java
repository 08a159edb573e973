/*
 * Runs the app from its splash for a set time and prints what happens; it asserts nothing. Each
 * pass of the loop does four things: it opens every intent the app started, grants any permissions
 * an opened activity asked for, prints any value an open activity shows that has changed, and
 * takes finishing activities through pause, stop and destroy before Host.pump runs. When the time
 * is up it presses the off button on any main screen still open. It then prints whether that
 * screen is finishing and which service stop was requested.
 */
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wseemann.media.sensacion961.MainActivity;
import wseemann.media.sensacion961.R;
import wseemann.media.sensacion961.SplashScreenActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the host's part (Host), then the splash; opens each activity the app starts
 * and prints what the screen shows whenever it changes. Runs for -Dseconds=N (40 by default),
 * then presses the off button. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StationServer server = Host.start(StationServer.DATA);
        // Sends the app's log output to the console, mixed with the lines printed here.
        ShadowLog.stream = System.out;

        List<ActivityController<? extends Activity>> open = new ArrayList<>();
        open.add(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        Map<String, String> shown = new LinkedHashMap<>();
        // The seconds system property sets the run length; with -Dseconds=10 the loop ends 10 000
        // ms after this line, and without it after 40 000 ms.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 40) * 1000;
        while (System.currentTimeMillis() < end) {
            // As on Android, what an activity starts opens before it is destroyed.
            for (Intent next; (next = Host.nextStarted()) != null; ) {
                System.out.println("started: " + next);
                // Intents with no component are printed but not opened, since there is no class to
                // build.
                if (next.getComponent() == null) continue;
                ActivityController<? extends Activity> opened = Host.open(next);
                open.add(opened);
                // An activity that asked for permissions while opening is granted them at once,
                // and their names are printed.
                if (shadowOf(opened.get()).getLastRequestedPermission() != null) {
                    System.out.println("granted: " + String.join(", ", shadowOf(opened.get()).getLastRequestedPermission().requestedPermissions));
                    Host.grantPermissions(opened.get());
                }
            }
            // The loop goes over a copy because finishing controllers are removed from open inside
            // it.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(open)) {
                show(controller.get(), shown);
                if (controller.get().isFinishing()) {
                    System.out.println("closed: " + controller.get().getClass().getSimpleName());
                    // A finishing activity is taken through pause, stop and destroy in that order
                    // and then forgotten.
                    controller.pause().stop().destroy();
                    open.remove(controller);
                }
            }
            Host.pump(0);
        }
        // Only activities still open here are checked, so a main screen that already closed gets
        // no press.
        for (ActivityController<? extends Activity> controller : open) {
            if (controller.get() instanceof MainActivity) {
                System.out.println("press: off button");
                controller.get().findViewById(R.id.off_button).performClick();
                System.out.println("main screen finishing: " + controller.get().isFinishing()
                        + ", service stopped: " + shadowOf(controller.get()).getNextStoppedService());
            }
        }
        server.stop();
    }

    /**
     * show gathers the current values for one activity under fixed keys, then prints only those
     * that differ from what shown last held.
     */
    private static void show(Activity activity, Map<String, String> shown) {
        Map<String, String> now = new LinkedHashMap<>();
        View screen = activity.getWindow().getDecorView();
        if (activity instanceof SplashScreenActivity) {
            now.put("splash", Host.text(screen, R.id.Cargandotxt));
        }
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            now.put("radio", Host.text(screen, R.id.nombre_radio));
            now.put("track", Host.text(screen, R.id.track_name));
            now.put("mensaje", Host.text(screen, R.id.msj));
            // This reads false while the service field s is still null, as well as when it is not
            // playing.
            now.put("playing", String.valueOf(main.s != null && main.s.isPlaying()));
            View encuesta = screen.findViewById(R.id.encuesta_nombre);
            // The survey counts as on screen only when the title's grandparent is shown; the title
            // alone is not checked.
            if (encuesta != null && ((View) encuesta.getParent().getParent()).isShown()) {
                StringBuilder items = new StringBuilder(Host.text(screen, R.id.encuesta_nombre)).append(":");
                ViewGroup list = (ViewGroup) screen.findViewById(R.id.list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    items.append(" [").append(Host.text(row, R.id.item));
                    // A row's result text is added only while its result view is shown.
                    if (row.findViewById(R.id.result).isShown()) items.append(" ").append(Host.text(row, R.id.result));
                    items.append("]");
                }
                now.put("encuesta", items.toString());
            }
        }
        for (Map.Entry<String, String> line : now.entrySet()) {
            // Map.put returns the previous value, or null for a new key, so a first or changed
            // value is both stored and printed in one step.
            if (!line.getValue().equals(shown.put(line.getKey(), line.getValue()))) {
                System.out.println(line.getKey() + ": " + line.getValue());
            }
        }
    }
}
