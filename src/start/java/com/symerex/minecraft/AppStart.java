package com.symerex.minecraft;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.symerex.minecraft.activities.CtgLaunchActivity;
import com.symerex.minecraft.activities.CtgMainActivity;
import com.tortaza.stubserver.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in its host, Robolectric, doing the device's part only: the stand-in servers, the
 * install-time permissions, the launcher intent and the passing of time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Starts the stand-in servers and grants the manifest's permissions, as a device does at
     * install for an app that targets SDK 22.
     */
    public static void prepareDevice() throws Exception {
        StubAdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted, so none is left for a runtime prompt.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Launches the splash, waits until it opens the main screen, then starts that screen.
     */
    public static CtgMainActivity launch() throws Exception {
        // The device is prepared first, so the splash runs with its permissions and ad server in
        // place.
        prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(CtgLaunchActivity.class).setup();
        Intent next = null;
        // Polls in real time, up to 10 s in 100 ms steps; each pass runs the main-looper work that
        // is due, then looks for a started activity.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // The main screen is built from the splash's own intent, so it gets the same extras. If
        // nothing started within 10 s, next is null.
        return Robolectric.buildActivity(CtgMainActivity.class, next).setup().get();
    }

    /**
     * Prints the tabs and the first tab's rows. It asserts nothing, so it fails only if launching
     * or finding the views fails.
     */
    @Test
    public void start() throws Exception {
        CtgMainActivity main = launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        System.out.println("Tabs:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("  " + pager.getAdapter().getPageTitle(i));
        }
        // findViewById returns the first list in the pager, taken here as the first tab's page.
        ListView list = (ListView) pager.findViewById(R.id.lV);
        System.out.println("Items of the first tab:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText());
        }
    }
}
