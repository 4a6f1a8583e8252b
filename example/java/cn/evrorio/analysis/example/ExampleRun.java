package cn.evrorio.analysis.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.evrorio.analysis.StandIn;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example host app under Robolectric against the stand-in, keeps its activity up for a
 * few seconds and prints the SDK's log. Run: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    private static StandIn server;

    @BeforeClass
    public static void start() throws Exception {
        ShadowLog.stream = System.out;
        server = new StandIn(ExampleApp.APP_KEY);
        System.setProperty("example.server", server.url);
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int i = 0; i < 16; i++) {
            if (i == 1) {
                activity.checkBox.setChecked(true);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
        }
    }
}
