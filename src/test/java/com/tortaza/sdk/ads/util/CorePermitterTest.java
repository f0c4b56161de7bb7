package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.symerex.minecraft.AppStart;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CorePermitterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences the permitter keeps its state in; the tests write its "time" and "p" entries
     * directly.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("com.tortaza.sdk.app.ivhas.PREFERENCE_NAME", 0);
    private final AdParameters params = new AdParameters.Builder().setAppKey("permit-app").setAffId("aff").build();
    private DebugServicePermitter permitter;

    @Before
    public void setUp() throws Exception {
        AppStart.prepareDevice();
        permitter = new DebugServicePermitterImpl(context);
    }

    /**
     * Options where only dd and td vary, checked for the banner service.
     */
    private boolean permits(int dd, double td) {
        AdOptions<Ad> options = new AdOptions<Ad>(AdOptions.AdType.MMA, AdOptions.ShowLogic.RR, 30, 15,
                Collections.<Ad>emptyList(), 0, true, true, dd, td);
        return permitter.shouldDebug(params, options, DebugServicePermitter.IDENTIFIER_BANNER_DEBUG);
    }

    @Test
    public void withoutGatesTheServiceIsPermitted() {
        // dd 0 and td 0 set no gate.
        assertTrue(permits(0, 0));
        // The outcome is kept where a later permitter reads it.
        assertTrue(new DebugServicePermitterImpl(context).isLastPermitted(DebugServicePermitter.IDENTIFIER_BANNER_DEBUG));
    }

    @Test
    public void ddGatePermitsOnceTheCounterPassesItAndRemembers() {
        assertFalse(permits(1000, 0));
        // 5 passes where 1000 did not. Once permitted, 1000 passes too, because the outcome is
        // kept.
        assertTrue(permits(5, 0));
        assertTrue(permits(1000, 0));
    }

    @Test
    public void tdGateWaitsTdHoursFromTheFirstCheck() {
        assertFalse(permits(0, 1.5));
        assertFalse(permits(0, 1.5));
        // Moves the first check 2 h back. Then 2 h meets td 1.5 but not td 3, so the td gate is
        // judged again on every check.
        prefs.edit().putLong("time", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        assertTrue(permits(0, 1.5));
        assertFalse(permits(0, 3));
    }

    @Test
    public void permanentFlagSkipsBothGates() {
        // With "p" set, dd 1000 and td 5 h do not hold it back.
        prefs.edit().putBoolean("p", true).commit();
        assertTrue(permits(1000, 5));
    }
}
