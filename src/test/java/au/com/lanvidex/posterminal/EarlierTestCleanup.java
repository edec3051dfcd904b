package au.com.lanvidex.posterminal;

import android.app.Activity;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Robolectric runs all tests in one process, where a device runs one app. Before each test, what the test before left
 * is ended here: the sync loops of the screens it started, which would go on working on the next test's data, and its
 * database, whose finalizer would trip the StrictMode policy of MyActivity, which ends the process.
 */
public class EarlierTestCleanup implements TestEnvironmentLifecyclePlugin {
    private static final List<Activity> screens = new ArrayList<>();

    /** Each screen a test starts goes through here. */
    static <T extends Activity> T started(T screen) {
        screens.add(screen);
        return screen;
    }

    @Override
    public void onSetupApplicationState() {
        for (Activity screen : screens)
            ((ScheduledExecutorService) ReflectionHelpers.getField(screen, "db_check_scheduler")).shutdownNow();
        screens.clear();
        if (TDataBase.db != null && TDataBase.db.isOpen()) TDataBase.db.close();
    }
}
