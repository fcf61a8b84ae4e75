/*
 * Checks that a normal Robolectric start brings up KdApplication, initializes the RuStore push
 * client and registers the three plugins with the bridge, then prints a one-line summary.
 */
package ru.calbelix.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.rustore.sdk.pushclient.RuStorePushClient;

/** The app starts as the launcher starts it; the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithPushInitAndPlugins() {
        // Checked before AppHarness.start, because the application object exists before any
        // activity is built.
        assertTrue(RuntimeEnvironment.getApplication() instanceof KdApplication);
        AppHarness app = AppHarness.start();
        assertTrue(RuStorePushClient.INSTANCE.isInitialized());
        StringBuilder plugins = new StringBuilder();
        for (String id : new String[] {"RuStorePush", "KdGeo", "KdNative"}) {
            // Using the plugin id as the assertion message names whichever plugin is missing.
            assertNotNull(id, app.bridge.getPlugin(id));
            plugins.append(' ').append(id);
        }
        assertEquals("ru.calbelix.kd", app.activity.getPackageName());
        // The printed line, including any last init error, is only for reading; the asserts above
        // decide pass or fail.
        System.out.println("KD started: " + app.activity.getClass().getSimpleName()
                + ", push initialized=" + RuStorePushClient.INSTANCE.isInitialized()
                + ", last init error=" + KdApplication.getLastInitError()
                + ", plugins:" + plugins);
    }
}
