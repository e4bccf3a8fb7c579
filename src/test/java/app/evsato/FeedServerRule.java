package app.evsato;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sm3.MDNew.ygn.sm3MDNew;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the feed server's stand-in (java stubs/server/FeedServer.java) on the port the app's links name, serving a
 * copy of its data files that a test may change.
 */
public class FeedServerRule extends ExternalResource {
    private static final String PORT = "8765";
    private Path data;
    private Process server;

    @Override
    protected void before() throws IOException {
        data = Files.createTempDirectory("feed");
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(source.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        start();
    }

    private void start() throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/FeedServer.java", PORT, data.toString())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("Feed server")) {
            stop();
            throw new IllegalStateException("the feed server did not start (is port " + PORT + " in use?): " + line);
        }
    }

    /** Stops the server and forgets the app's controller, as a new start of the app would. */
    @Override
    protected void after() {
        sm3MDNew.core = sm3MDNew.appUtils = sm3MDNew.helper = sm3MDNew.dfc = sm3MDNew.mainHelper = sm3MDNew.controller = sm3MDNew.appHelper = null;
        stop();
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // a temporary folder
        }
    }

    public void stop() {
        server.destroy();
        try {
            server.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the server and starts it again: it forgets what it kept, e.g. the tokens it gave. */
    public void restart() throws IOException {
        stop();
        start();
    }

    /** Replaces a data file of the served copy, e.g. ("currency.tsv", header + rows). */
    public void write(String file, String... lines) throws IOException {
        Files.write(data.resolve(file), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The texts a view shows, one a line. */
    public static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** The view that shows the text, null when none does. */
    public static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the threads the screen's class started (its anonymous Thread classes) to end. */
    public static void joinThreadsOf(Class<?> screen) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(screen.getName() + "$")) t.join(10000);
    }

    /** The view of the screen that shows the text, once it does. */
    public static View shown(android.app.Activity screen, String text) throws InterruptedException {
        waitFor(() -> find(screen.getWindow().getDecorView(), text) != null);
        return find(screen.getWindow().getDecorView(), text);
    }

    /** A tap on the view: on it or on the row or button it is part of. */
    public static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** An online device (Robolectric's network has no internet). */
    public static void online() {
        android.net.ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
    }

    /** An online device whose network places it at the latitude and longitude, its location allowed. */
    public static void onlineAt(double latitude, double longitude) {
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class));
        locations.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
        online();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Lets the app's background threads run (real time) and its main looper, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("waited 15 s in vain");
    }
}
