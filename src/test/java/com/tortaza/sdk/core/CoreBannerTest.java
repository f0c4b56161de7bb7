package com.tortaza.sdk.core;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.symerex.minecraft.AppStart;
import com.tortaza.sdk.ads.util.AdServerChooser;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.AdParameters.AdSize;
import com.tortaza.sdk.richmedia.OrmmaInterface;
import com.tortaza.sdk.widget.BannerView;
import com.tortaza.sdk.widget.RichMediaWebView;
import com.tortaza.stubserver.StubAdServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own Activity and banner; stub server hits are cleared in setUp so counts
 * start at zero.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreBannerTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so the device and stub server are ready before any banner is
        // built.
        AppStart.prepareDevice();
        StubAdServer.clearHits();
    }

    static AdParameters params(String placement, AdSize size) {
        return new AdParameters.Builder().setAppKey("app-1").setAffId("aff-1").setPublisherId("pub-1")
                .setMarket("google").setPlacementKey(placement).setSize(size).build();
    }

    /**
     * Polls every 50 ms for up to 15 s and idles the main looper on each pass, so callbacks posted
     * to the main thread run while the test waits.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * True when one recorded tracking hit contains every part. count() below counts all requests,
     * including ones that never led to a hit.
     */
    static boolean hit(String... parts) {
        return StubAdServer.hits().stream().anyMatch(h -> Arrays.stream(parts).allMatch(h::contains));
    }

    static long count(String part) {
        return StubAdServer.requests().stream().filter(r -> r.contains(part)).count();
    }

    /**
     * Depth-first search for the first RichMediaWebView that is shown. A hidden one returns null,
     * so the search goes on through its siblings.
     */
    private static RichMediaWebView visibleWebView(View view) {
        if (view instanceof RichMediaWebView) {
            return view.isShown() ? (RichMediaWebView) view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RichMediaWebView found = visibleWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The banner is set as the content view of a started Activity so it is attached and can report
     * isShown().
     */
    private static BannerView banner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerView banner = new BannerView(activity);
        activity.setContentView(banner);
        return banner;
    }

    @Test
    public void bannerShowsNetworksInTurnOnRefreshAndTracksImpressionsAndClicks() throws Exception {
        BannerView banner = banner();
        banner.loadAd(params("job1", AdSize.BANNER_320x50));
        await("adeco impression", () -> hit("event=i", "network=adeco", "reg1=pub-1001", "placement=job1"));
        assertTrue(count("/ad/1.0/ad.json?request_type=mma") > 0);

        RichMediaWebView web = visibleWebView(banner);
        web.getOrmmaInterface().open("http://s.example/go/adeco");
        await("click", () -> hit("event=cl", "network=adeco"));

        // An ad expanded smaller than the 320x470 screen keeps its size on a full-screen layer that centres it.
        OrmmaInterface page = web.getOrmmaInterface();
        ViewParent parent = web.getParent();
        // Worked numbers: padding left (320 - 300) / 2 = 10 and top (470 - 250) / 2 = 110.
        page.setExpandProperties("{\"width\":300,\"height\":250}");
        page.expand("undefined");
        shadowOf(Looper.getMainLooper()).idle();
        View layer = (View) web.getParent();
        assertEquals(Arrays.asList(320, 470, 10, 110, 300, 250), Arrays.asList(layer.getWidth(), layer.getHeight(),
                layer.getPaddingLeft(), layer.getPaddingTop(), web.getMeasuredWidth(), web.getMeasuredHeight()));
        // The first close undoes the expand; the second close below moves the ad to the hidden
        // state.
        page.close();
        // While hidden, expand moves neither the state nor the view.
        page.close();
        page.expand("undefined");
        assertEquals("hidden", page.getState());
        assertSame(parent, web.getParent());
        page.show();

        // Advancing the looper clock 30 s lets the refresh timer fire and the next network be
        // tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("mobfox impression on refresh", () -> hit("event=i", "network=mobfox"));
        assertTrue(visibleWebView(banner) != null);
        banner.destroy();
    }

    @Test
    public void failedNetworkIsTriedAgainOnTheNextRefresh() throws Exception {
        BannerView banner = banner();
        banner.loadAd(params("job1-fail", AdSize.BANNER_320x50), new Ad("nonet", Arrays.asList("k")));
        await("first request", () -> count("network=nonet") == 1);
        // The retry is only checked after 15 s of looper time. No hit for the network means it
        // never filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await("retry", () -> count("network=nonet") == 2);
        assertTrue(!hit("network=nonet"));
        banner.destroy();
    }

    @Test
    public void smartBannerTakesTheWidestSizeThatFitsTheScreen() throws Exception {
        // Each row holds screen width in dp, then expected width and height. A size is taken only
        // when the screen is strictly wider: 728 gets 468x60 and 320 gets 300x50.
        int[][] cases = {{800, 728, 90}, {728, 468, 60}, {469, 468, 60}, {468, 320, 50}, {321, 320, 50}, {320, 300, 50}};
        for (int[] c : cases) {
            RuntimeEnvironment.setQualifiers("w" + c[0] + "dp-h1000dp-mdpi");
            BannerView banner = banner();
            banner.loadAd(params("sizes", AdSize.SMART_BANNER));
            assertEquals("width " + c[0], new AdSize(c[1], c[2]), banner.getParams().getSize());
            banner.destroy();
        }
        // The qualifiers from the last row still hold, so DEFAULT is resolved on a 320 dp screen.
        BannerView banner = banner();
        banner.loadAd(params("sizes", AdSize.DEFAULT));
        assertEquals(new AdSize(300, 50), banner.getParams().getSize());
        banner.destroy();
    }

    @Test
    public void adLoadSendsTheNetworkAndKeysEncodedOnceAndHandsOnTheAd() throws Exception {
        Ad ad = new Ad("adeco", Arrays.asList("pub 1001"));
        Map<String, Object> extras = AdsProvider.get(RuntimeEnvironment.getApplication())
                .loadAdSync(ad, params("load", AdSize.BANNER_320x50)).getExtras();
        // One request, with the space encoded once as %20 and not re-encoded to %2520.
        assertEquals(1, count("network=adeco&reg1=pub%201001"));
        // The same Ad instance is passed through, not a copy.
        assertSame(ad, extras.get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD"));
        assertEquals("http://" + new AdServerChooser(RuntimeEnvironment.getApplication()).getHost(),
                extras.get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_BASE_URL"));
    }
}
