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
        CtgLaunchActivity launch = Robolectric.buildActivity(CtgLaunchActivity.class).setup().get();
        assertNotNull(((ImageView) launch.findViewById(R.id.splash)).getDrawable());
        Thread.sleep(2000);
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertFalse(launch.isFinishing());

        Thread.sleep(2000);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(CtgMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }
}
