import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.function.Supplier;

import wseemann.media.sensacion961.MainActivity;
import wseemann.media.sensacion961.SplashScreenActivity;
import wseemann.media.sensacion961.libs.Database;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it for the app: the stub server for the station, the Picasso
 * provider, a device id; the main looper pumped in real time; started activities opened.
 */
class Host {

    static StationServer start(String data) throws Exception {
        StationServer server = StationServer.start(data);
        // Each test is a new process: no Picasso yet, nor its memory cache, nor an open database.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // Static and kept across tests in one JVM; cleared so open() makes a connection for the
        // new application.
        Database.db = null;
        // Gives Picasso the context it needs to build its instance.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The id that uploads report as device_id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        return server;
    }

    /** Ends the test as the end of its process would: the activity's timers stop. */
    static void end(Activity activity) throws IllegalAccessException {
        // Every Timer field must be set by now, or the cancel call below throws.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() != Timer.class) continue;
            field.setAccessible(true);
            ((Timer) field.get(activity)).cancel();
        }
    }

    /** The stub's data with only the first n channels; returns the file's path. */
    static String channels(int n) throws Exception {
        JsonObject data;
        try (FileReader reader = new FileReader(StationServer.DATA)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        JsonArray channels = new JsonArray();
        // n must not exceed the number of channels in the file, or get(i) throws.
        for (int i = 0; i < n; i++) channels.add(data.getAsJsonArray("channels").get(i));
        data.add("channels", channels);
        // The path goes to Host.start as the server's data.
        File file = File.createTempFile("channels", ".json");
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        return file.getPath();
    }

    /** Runs the main looper for this long in real time. */
    static void pump(long millis) {
        waitFor(millis, () -> null);
    }

    /** Runs the main looper until the condition gives a value (not null or false), at most this long. */
    static <T> T waitFor(long millis, Supplier<T> condition) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each step advances the looper's clock 100 ms, so delayed posts and timers run while
            // real time passes.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.get();
            // A false result counts as not yet, so conditions may simply return booleans.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Starts the app from its splash, as the launcher does, and returns the main screen it opens. */
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash's first started screen is opened and its permission request granted before
        // main starts.
        grantPermissions(open(waitFor(5000, Host::nextStarted)).get());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class, 20000)).setup();
        // The splash is closed only after the main screen is set up.
        splash.pause().stop().destroy();
        return main;
    }

    /** Pumps until the app starts this activity and returns its Intent; other Intents are dropped. */
    static Intent started(Class<? extends Activity> type, long millis) {
        return waitFor(millis, () -> {
            for (Intent next; (next = nextStarted()) != null; ) {
                // Implicit Intents have no component and are skipped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
            }
            return null;
        });
    }

    /** Answers the activity's permission request as a user granting them all. */
    static void grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // An empty int array is all zeros, that is PERMISSION_GRANTED for each permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The next activity the app started, or null; the system's permission dialog is left out. */
    static Intent nextStarted() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /** Opens the activity an Intent names, as Android would. */
    static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        // The Intent must name a component; implicit Intents fail here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }
}
