/*
 * Checks that SplashActivity starts nothing at once, then after 100 ms of main-looper time starts
 * DocomoShopAppActivity and finishes itself.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void j1_splashShowsThenStartsMainAfter100msAndFinishes() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        // Nothing is started until the looper clock moves forward.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // idleFor advances the paused main looper's clock by 100 ms and runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DocomoShopAppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
