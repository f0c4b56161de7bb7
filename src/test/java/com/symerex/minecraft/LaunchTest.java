package com.symerex.minecraft;

import android.content.Intent;
import android.widget.ImageView;

import com.symerex.minecraft.activities.CtgLaunchActivity;
import com.symerex.minecraft.activities.CtgMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensMainScreenAfterThreeSecondsAndLeavesBackStack() throws Exception {
        AppStart.prepareDevice();
        // start is taken before both splashes. The 3 s lower bound still holds, since the second
        // splash starts later.
        long start = System.currentTimeMillis();
        // A splash left during its delay opens nothing.
        Robolectric.buildActivity(CtgLaunchActivity.class).setup().pause().stop().destroy();
        CtgLaunchActivity launch = Robolectric.buildActivity(CtgLaunchActivity.class).setup().get();
        assertNotNull(((ImageView) launch.findViewById(R.id.splash)).getDrawable());
        Intent next = null;
        // Polls in real time every 50 ms, for up to 10 s.
        for (long end = start + 10000; next == null && System.currentTimeMillis() < end; ) {
            // Up to half a second before the 3 s delay ends, the splash must still be open.
            if (System.currentTimeMillis() - start < 2500) {
                assertFalse(launch.isFinishing());
            }
            Thread.sleep(50);
            next = shadowOf(launch).getNextStartedActivity();
        }
        // The main screen must not open before 3 s.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(CtgMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        // After another 200 ms nothing else starts, not even from the splash destroyed at the
        // outset.
        Thread.sleep(200);
        assertNull(shadowOf(launch).getNextStartedActivity());
    }
}
