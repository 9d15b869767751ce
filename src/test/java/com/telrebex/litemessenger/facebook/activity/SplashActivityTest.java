/*
 * Checks the splash activity's timing. With an ad loaded, a countdown toolbar starts at 7 and the
 * main activity opens after about seven seconds. Without an ad, the main activity opens at 7000 ms
 * with the toolbar hidden. Leaving early opens nothing. Time is advanced with idleFor on the main
 * looper, so no test waits in real time.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telrebex.litemessenger.facebook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void loadedAdCountsDownToTheMainScreen() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_tool_bar).getVisibility());
        // The countdown text starts at 7 once the ad has loaded.
        assertEquals("7", ((TextView) activity.findViewById(R.id.count_down_tv)).getText().toString());

        // After 6.5 s the text reads 1, so it drops by one each second (7 at 0 s, 1 from 6 s on),
        // and nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertEquals("1", ((TextView) activity.findViewById(R.id.count_down_tv)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // At 7.5 s the main activity has been started and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // The ad container gets no size, so the ad does not load.
    private static ActivityController<SplashActivity> withoutAnAd() {
        // Only create has run, so the ad container is hidden before start and resume lay it out,
        // which leaves it with no size.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        controller.get().findViewById(R.id.ads_container).setVisibility(View.GONE);
        return controller.start().resume().visible();
    }

    @Test
    public void withoutAnAdTheMainScreenOpensAfterSevenSeconds() {
        SplashActivity activity = withoutAnAd().get();
        // At 6900 ms nothing has started, and 100 ms later, at 7000 ms, the main activity opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_tool_bar).getVisibility());
    }

    @Test
    public void leavingTheSplashBeforeTheTimeoutOpensNothing() {
        ActivityController<SplashActivity> controller = withoutAnAd();
        // Back is pressed and the activity is destroyed, then 8 s pass, which is beyond the 7 s
        // timeout, and still no activity has been started.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
