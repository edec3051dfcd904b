package au.com.lanvidex.posterminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The back-office server stand-in (stubs/server) started as its own process for a test class, on a free port,
 * with a copy of the data file it ships; tests read and replace that data and point the app's settings at it.
 */
public class ServerStandIn {
    static final String LOGIN = "pos", PASSWORD = "pos-stand-in";
    final File file;
    final Process process;
    final int port;

    ServerStandIn() throws Exception {
        file = File.createTempFile("backoffice", ".json", new File("target"));
        File log = new File(file + ".log");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/BackOfficeServer.java",
                "0", file.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy)); // also when the test JVM exits early
        Matcher started = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher("");
        for (long end = System.currentTimeMillis() + 60000; !started.find(); Thread.sleep(100)) {
            assertTrue("server stand-in did not start", process.isAlive() && System.currentTimeMillis() < end);
            started.reset(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        port = Integer.parseInt(started.group(1));
    }

    void stop() {
        process.destroy();
    }

    JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    void data(JSONObject data) throws Exception {
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives the server the data file it ships, and points the app at it as the README says (Settings → server
     * address, login, password); the device's network reaches it.
     */
    void pointApp(String password) throws Exception {
        Files.copy(Paths.get("stubs/server/data.json"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_1c", true)
                .putString("server_1c_addr", "https://127.0.0.1:" + port).putString("1c_addr_login", LOGIN)
                .putString("1c_password", password).commit();
        UserData.getInstance().reloadData();
    }

    /** Stops the activity's 3 s background sync and waits for a running round, so a test runs without it. */
    static <T extends MyActivity> T quiet(T activity) throws InterruptedException {
        ExecutorService sync = ReflectionHelpers.getField(activity, "db_check_scheduler");
        sync.shutdown();
        assertTrue(sync.awaitTermination(30, TimeUnit.SECONDS));
        return activity;
    }

    /** Taps the view showing text. */
    static void tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), text);
    }

    /** Runs the main looper (background work posts to it) until done holds, at most 60 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
