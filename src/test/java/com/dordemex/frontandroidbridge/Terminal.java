package com.dordemex.frontandroidbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The host: runs the app on Robolectric as a terminal would. It launches MainActivity with the
 * chosen Build.MODEL, creates and starts the services the app starts, launches the activities it
 * starts (denying their permission requests: there is no camera here; another app's activity is
 * left unanswered) and ends those that finish, and runs the main looper.
 *
 * <pre>mvn -B test -Dtest=Terminal [-Dmodel=CM5] [-Dseconds=0] [-Dpref.KEY=VALUE ...]</pre>
 *
 * seconds=0 keeps the bridge listening until stopped; each pref.KEY sets that setting first. The
 * console shows the Android log and, as it changes, the main screen's log.
 * The tests start the app and talk to it as a TPV through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Terminal {
    static ActivityController<MainActivity> main;
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final ExecutorService tpv = Executors.newCachedThreadPool();
    private static int startId;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        List<String> settings = new ArrayList<>();
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("pref."))
                .forEach(k -> settings.addAll(Arrays.asList(k.substring(5), System.getProperty(k))));
        start(System.getProperty("model", Server.DEVICE_CM5), settings.toArray(new String[0]));
        System.out.println(text(R.id.ipAndPort));
        long seconds = Long.getLong("seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        String screen = "";
        while (System.currentTimeMillis() < end) {
            step();
            if (!text(R.id.log).equals(screen)) System.out.println("[screen log]\n" + (screen = text(R.id.log)));
            Thread.sleep(20);
        }
    }

    /** Sets the model and the settings (key, value, ...), launches MainActivity and waits for CONNECTED. */
    static MainActivity start(String model, String... settings) throws InterruptedException {
        launch(model, settings);
        return connected();
    }

    /** Runs the app until the bridge says CONNECTED on the main screen. */
    static MainActivity connected() throws InterruptedException {
        until(() -> !text(R.id.ipAndPort).isEmpty());
        return main.get();
    }

    /** Runs the app until done says so, for 20 s at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in 20 s");
            step();
            Thread.sleep(20);
        }
    }

    /** Sets the model and the settings and launches MainActivity, starting nothing it asks for. */
    static MainActivity launch(String model, String... settings) {
        activities.clear();
        services.clear();
        ShadowBuild.setModel(model);
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < settings.length; i += 2) prefs.putString(settings[i], settings[i + 1]);
        prefs.commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Does once what Android does: delivers what is posted, starts services and activities, ends the finished. */
    @SuppressWarnings("unchecked")
    static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Intent started = intent;
            services.computeIfAbsent(started.getComponent().getClassName(),
                    name -> Robolectric.buildService((Class<? extends Service>) load(name), started).create())
                    .withIntent(started).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) continue;
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) load(intent.getComponent().getClassName()), intent).setup();
            ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
            if (asked != null) {
                int[] denied = new int[asked.requestedPermissions.length];
                Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
            }
            activities.add(controller);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends what a TPV sends, running the app until the answer comes back. */
    static String send(int port, String... parts) throws Exception {
        Future<String> answer = request(port, parts);
        until(answer::isDone);
        return answer.get();
    }

    /** Sends the parts a moment apart, HTTP in UTF-8 and commands in Windows-1252, and answers later. */
    static Future<String> request(int port, String... parts) {
        String charset = parts[0].startsWith("POST") ? "UTF-8" : "Windows-1252";
        return tpv.submit(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) Thread.sleep(300);
                    socket.getOutputStream().write(parts[i].getBytes(charset));
                }
                InputStream in = socket.getInputStream();
                return new String(in.readAllBytes(), charset);
            }
        });
    }

    /** A socket command as the TPV frames it: byte 0, the command padded to 10, byte 1. */
    static String command(int port, String command) throws Exception {
        return send(port, "\0" + String.format("%-10s", command) + "\1");
    }

    static String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    static String freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /** What the log tag has had since the test began, one line each. */
    static List<String> printed(String tag) {
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(log -> lines.add(log.msg));
        return lines;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
