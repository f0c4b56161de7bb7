package com.tortaza.sdk.core;

import android.content.Context;

import com.symerex.minecraft.AppStart;
import com.tortaza.sdk.ads.util.AdAdapter;
import com.tortaza.sdk.ads.util.FileCacheUtils;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdOptions.ShowLogic;
import com.tortaza.sdk.model.AdParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreShowLogicTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Ad a = new Ad("a", Arrays.asList("1")), b = new Ad("b", Arrays.asList("2")), c = new Ad("c", Arrays.asList("3"));

    /**
     * A new adapter is built on every call, so any state seen across calls is kept outside the
     * adapter instance.
     */
    private AdAdapter<Ad> adapter(ShowLogic logic, String placement, List<Ad> ads) {
        AdOptions<Ad> options = new AdOptions<Ad>(AdOptions.AdType.MMA, logic, 30, 15, ads, 0, true, true, 0, 0.0);
        return AdAdapter.newInstance(options, CoreBannerTest.params(placement, AdParameters.AdSize.DEFAULT), context, "banner");
    }

    private List<String> names(ShowLogic logic, String placement, int count) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            names.add(adapter(logic, placement, Arrays.asList(a, b, c)).getNext().getName());
        }
        return names;
    }

    @Test
    public void serverOptionsDriveTheRoundRobin() throws Exception {
        AppStart.prepareDevice();
        AdParameters params = CoreBannerTest.params("job2", AdParameters.AdSize.BANNER_320x50);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            @SuppressWarnings("unchecked")
            AdOptions<Ad> options = (AdOptions<Ad>) AdsProvider.get(context).retreiveAdOptionsSync(params).getExtras()
                    .get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_OTPIONS");
            // Options are fetched again on each pass, yet the rotation continues, so rotation
            // state outlives both the options and the adapter.
            names.add(AdAdapter.newInstance(options, params, context, "banner").getNext().getName());
        }
        assertEquals(Arrays.asList("adeco", "mobfox", "adeco"), names);
    }

    @Test
    public void optionsParseWithDefaults() throws Exception {
        AdOptions<Ad> options = AdOptions.parse(new JSONObject("{\"type\":\"mma\",\"show_logic\":\"seq\",\"refresh_rate\":30,"
                + "\"refresh_rate_failed\":15,\"disable_threshold\":20,\"dd\":3,\"td\":1.5,"
                + "\"ads\":[{\"name\":\"x\",\"keys\":[\"k1\",\"k2\"]},{\"name\":\"y\"}]}"), Ad.class);
        assertEquals(ShowLogic.SEQ, options.getShowLogic());
        // Refresh rates are given in seconds and stored in milliseconds: 30 becomes 30000.
        assertEquals(30000, options.getRefreshRateMs());
        assertEquals(15000, options.getRefreshRateFailedMs());
        assertEquals(20, options.getDisableThreshold());
        assertEquals(3, options.getDd());
        assertEquals(1.5, options.getTd(), 0);
        assertEquals(Arrays.asList("k1", "k2"), options.getAds().get(0).getKeys());
        // An ad without "keys" gets an empty list, not null.
        assertEquals(Collections.emptyList(), options.getAds().get(1).getKeys());

        AdOptions<Ad> bare = AdOptions.parse(new JSONObject("{\"show_logic\":\"fastest\",\"ads\":[{\"name\":\"v\"}]}"),
                com.tortaza.sdk.model.InterstitialAd.class);
        // An unknown show_logic falls back to RANDOM, and missing dd and td default to zero.
        assertEquals(ShowLogic.RANDOM, bare.getShowLogic());
        assertTrue(bare.getAds().get(0) instanceof com.tortaza.sdk.model.InterstitialAd);
        assertEquals(0, bare.getDd());
        assertEquals(0.0, bare.getTd(), 0);
    }

    @Test
    public void randomPicksAmongTheAdsAndNothingFromNone() {
        Set<String> seen = new HashSet<String>();
        AdAdapter<Ad> random = adapter(ShowLogic.RANDOM, "p", Arrays.asList(a, b, c));
        // With 200 draws, the chance of never seeing a given ad is (2/3)^200, about 1e-35.
        for (int i = 0; i < 200; i++) {
            seen.add(random.getNext().getName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), seen);
        for (ShowLogic logic : ShowLogic.values()) {
            assertNull(adapter(logic, "p", Collections.<Ad>emptyList()).getNext());
        }
    }

    @Test
    public void roundRobinIsKeptPerPlacementAcrossLoads() {
        assertEquals(Arrays.asList("a", "b"), names(ShowLogic.RR, "rr-1", 2));
        assertEquals(Arrays.asList("a"), names(ShowLogic.RR, "rr-2", 1));
        // rr-1 resumes at c after a and b, then wraps to a. rr-2 keeps its own position.
        assertEquals(Arrays.asList("c", "a"), names(ShowLogic.RR, "rr-1", 2));
    }

    @Test
    public void seqMovesPastTheLastFailedAd() {
        // SEQ repeats the same ad until one fails.
        assertEquals(Arrays.asList("a", "a"), names(ShowLogic.SEQ, "seq", 2));
        adapter(ShowLogic.SEQ, "seq", Arrays.asList(a, b, c)).onFail(b);
        // The next ad follows the failed one (b), not the last one shown.
        assertEquals(Arrays.asList("c"), names(ShowLogic.SEQ, "seq", 1));
        adapter(ShowLogic.SEQ, "seq", Arrays.asList(a, b, c)).onFail(c);
        // A failure on the last ad wraps back to the first.
        assertEquals(Arrays.asList("a"), names(ShowLogic.SEQ, "seq", 1));
    }

    @Test
    public void waterflowSkipsTheLastFailedAdForFiveMinutes() {
        assertEquals(Arrays.asList("a"), names(ShowLogic.WATERFLOW, "wf", 1));
        adapter(ShowLogic.WATERFLOW, "wf", Arrays.asList(a, b, c)).onFail(a);
        assertEquals(Arrays.asList("b", "b"), names(ShowLogic.WATERFLOW, "wf", 2));

        // The key is built the same way as the adapter's own, from the placement key plus the
        // "banner" suffix, so rewriting this entry ages the recorded failure.
        String timeKey = CoreBannerTest.params("wf", AdParameters.AdSize.DEFAULT).getUniqueKey("WaterflowAdapter.KEY_FAILEDtime") + "banner";
        FileCacheUtils.put(System.currentTimeMillis() - 4 * 60 * 1000, timeKey, context);
        // A failure 4 minutes old still skips a. At 6 minutes, a is back.
        assertEquals(Arrays.asList("b"), names(ShowLogic.WATERFLOW, "wf", 1));
        FileCacheUtils.put(System.currentTimeMillis() - 6 * 60 * 1000, timeKey, context);
        assertEquals(Arrays.asList("a"), names(ShowLogic.WATERFLOW, "wf", 1));
    }
}
