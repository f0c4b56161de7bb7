package com.tortaza.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.symerex.minecraft.AppStart;
import com.tortaza.sdk.ads.util.AdServerChooser;
import com.tortaza.sdk.ads.util.DateUtils;
import com.tortaza.sdk.ads.util.HashUtils;
import com.tortaza.sdk.ads.util.Rectangle;
import com.tortaza.sdk.ads.util.SharedPreferencesUtils;
import com.tortaza.sdk.ads.util.SimpleRectangleIndex;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.AdParameters.AdSize;
import com.tortaza.sdk.net.ServerCommunicationException;
import com.tortaza.sdk.net.ServerGateway;
import com.tortaza.sdk.res.ResourceHelper;
import com.tortaza.sdk.util.BannerSizeManager;
import com.tortaza.stubserver.StubAdServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverChooserPicksAReachableHostFromTheListAndKeepsIt() throws Exception {
        AppStart.prepareDevice();
        AdServerChooser chooser = new AdServerChooser(context);
        // Before any check finishes, the default host is returned.
        assertEquals(AdServerChooser.DEFAULT_HOST, chooser.getHost());
        CoreBannerTest.await("cached host", () -> chooser.getCachedHost() != null);
        assertTrue(CoreBannerTest.count("/check.txt") > 0);
        long lists = CoreBannerTest.count("/servers.json");
        // The list comes over TLS only.
        assertEquals(lists, CoreBannerTest.count("https /servers.json"));
        assertEquals("ads01.sdkhost.example", chooser.getHost());
        // A new chooser reuses the cached host, and idling the looper afterwards triggers no
        // further list fetch.
        assertEquals("ads01.sdkhost.example", new AdServerChooser(context).getHost());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lists, CoreBannerTest.count("/servers.json"));
    }

    @Test
    public void gatewayErrorAnswersFreeTheirConnectionAndAFailedPostIsSentOnce() throws Exception {
        AppStart.prepareDevice();
        ServerGateway gateway = ServerGateway.getInstance();
        // More error answers than the ten connections a host may hold.
        CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 12; i++) {
                try {
                    gateway.sendGetRequestJSON("http://s.example/no-such-file", null);
                    fail();
                } catch (ServerCommunicationException e) {
                    // The sub-code carries the HTTP status of the error answer.
                    assertEquals(404, e.getSubCode());
                }
            }
        }).get(30, TimeUnit.SECONDS);

        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        AtomicInteger posts = new AtomicInteger();
        // Fake server: reads headers up to the blank line, then the 3-character body "a=b", then
        // answers with an invalid status line.
        Thread answers = new Thread(() -> {
            for (;;) {
                try (Socket s = server.accept()) {
                    posts.incrementAndGet();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty()) {
                    }
                    in.read(new char[3]);
                    s.getOutputStream().write("no status line\r\n".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // Daemon, so the accept loop can't keep the JVM alive; closing the socket ends it through
        // the IOException.
        answers.setDaemon(true);
        answers.start();
        try {
            gateway.sendRequest("http://localhost:" + server.getLocalPort() + "/hits", "a=b", null, ServerGateway.HttpMethods.POST, null);
            fail();
        } catch (ServerCommunicationException e) {
            assertTrue(e.getCause() != null);
        }
        // Exactly one connection shows the failed POST was not resent.
        assertEquals(1, posts.get());
        server.close();
    }

    @Test
    public void uniqueKeyFollowsThePlacementNotTheSizeAndIsAFileName() {
        AdParameters p1 = CoreBannerTest.params("a/b", AdSize.BANNER_320x50);
        String key = p1.getUniqueKey("pre");
        // The key begins with the prefix and contains no "/" even when the placement does, so it
        // can serve as a file name.
        assertTrue(key.startsWith("pre"));
        assertFalse(key.contains("/"));
        // Size and location don't change the key. Placement and app key do.
        assertEquals(key, new AdParameters.Builder(p1).setSize(AdSize.BANNER_728x90).setLatitude(1).setLongitude(2).build().getUniqueKey("pre"));
        assertFalse(key.equals(CoreBannerTest.params("a/c", AdSize.BANNER_320x50).getUniqueKey("pre")));
        assertFalse(key.equals(new AdParameters.Builder(p1).setAppKey("other").build().getUniqueKey("pre")));
    }

    @Test
    public void buildParamsHoldsTheSetFieldsInANewMap() {
        AdParameters params = new AdParameters.Builder().setAppKey("app").setPlacementKey("top").setSize(AdSize.BANNER_468x60)
                .setScreenOrientation(AdParameters.ScreenOrientation.LANDSCAPE).build();
        Map<String, String> map = params.buildParams();
        // Only fields that were set appear; orientation is written in lower case.
        assertEquals("{app=app, height=60, orientation=landscape, placement=top, width=468}", new java.util.TreeMap<>(map).toString());
        // The returned map is a fresh copy, so changes to it don't reach the parameters.
        map.put("event", "r");
        assertFalse(params.buildParams().containsKey("event"));
        assertFalse(params.hasLocation());
        AdParameters located = new AdParameters.Builder(params).setLatitude(1.5).setLongitude(-2.25).build();
        assertTrue(located.hasLocation());
        assertEquals("-2.25", located.buildParams().get("lon"));
        // SMART_BANNER with nothing else set adds no width or height.
        assertEquals("{}", new AdParameters.Builder().setSize(AdSize.SMART_BANNER).build().buildParams().toString());
        Map<String, String> analytics = AdsProvider.getAnalyticsParams(context, CoreBannerTest.params("top", AdSize.DEFAULT));
        // Analytics parameters leave out size and include the affiliate, publisher and market.
        assertEquals("{aff=aff-1, app=app-1, market=google, placement=top, pub=pub-1}", new java.util.TreeMap<>(analytics).toString());
    }

    @Test
    public void buildUriAppendsEncodedParamsThatHaveAValue() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("q", "a b&c");
        params.put("empty", "");
        params.put("none", null);
        // Null and empty values are dropped. Values are form-encoded: space becomes "+" and "&"
        // becomes %26.
        assertEquals("http://h/p?q=a+b%26c", AdsProvider.buildUri("http://h/p", params));
        // An existing query string is extended with "&".
        assertEquals("http://h/p?x=1&q=a+b%26c", AdsProvider.buildUri("http://h/p?x=1", params));
    }

    @Test
    public void bannerSizeManagerPicksTheLargestListedWidthNotAboveTheScreen() {
        // Unlike the smart banner, an exact width match is taken here (192 gives 192x53). Below
        // the smallest listed width the smallest size is returned, above the largest the largest.
        assertEquals(new AdSize(320, 50), BannerSizeManager.getAdSizeBanner(context, 400));
        assertEquals(new AdSize(192, 53), BannerSizeManager.getAdSizeBanner(context, 192));
        assertEquals(new AdSize(168, 28), BannerSizeManager.getAdSizeBanner(context, 100));
        assertEquals(new AdSize(1024, 90), BannerSizeManager.getAdSizeBanner(context, 2000));
    }

    /**
     * Anonymous rectangles with no equals(), so the assertions compare by identity.
     */
    private static Rectangle rect(final int w, final int h) {
        return new Rectangle() {
            public int height() { return h; }
            public int width() { return w; }
        };
    }

    @Test
    public void rectangleIndexFindsTheBiggestFitting() {
        Rectangle small = rect(10, 10), wide = rect(50, 10), tall = rect(10, 50), big = rect(40, 40);
        SimpleRectangleIndex index = new SimpleRectangleIndex(Arrays.asList(small, wide, tall, big));
        // Only small and big fit in 45x45, since wide and tall are 50 on one side. Big wins on
        // area, 1600 against 100.
        assertEquals(big, index.maxRectangleFittingBySize(rect(45, 45)));
        assertEquals(2, index.rectanglesFitsInRectangle(rect(45, 45)).size());
        // All four fit in 60x60. The top two by area are big (1600), then wide or tall (500).
        List<Rectangle> two = index.biggestRectanglesFitsInRectangle(rect(60, 60), 2);
        assertEquals(1600, two.get(0).width() * two.get(0).height());
        assertEquals(2, two.size());
        assertNull(index.maxRectangleFittingBySize(rect(5, 100)));
    }

    @Test
    public void sharedPreferencesUtilsStoreDoublesAndExpireValues() throws Exception {
        SharedPreferences sp = context.getSharedPreferences("core-test", 0);
        SharedPreferencesUtils.putDouble(sp, "d", 2.5);
        assertEquals(2.5, SharedPreferencesUtils.getDouble(sp, "d", 0), 0);
        assertEquals(7.0, SharedPreferencesUtils.getDouble(sp, "missing", 7), 0);
        SharedPreferencesUtils.putString(sp, "s", "v");
        SharedPreferencesUtils.putBoolean(sp, "b", true);
        assertEquals("v", SharedPreferencesUtils.getString(sp, "s", "def", 60000));
        assertTrue(SharedPreferencesUtils.getBoolean(sp, "b", false, 60000));
        // After 30 ms, a 10 ms maximum age makes stored values count as expired and the defaults
        // are returned.
        Thread.sleep(30);
        assertEquals("def", SharedPreferencesUtils.getString(sp, "s", "def", 10));
        assertFalse(SharedPreferencesUtils.getBoolean(sp, "b", false, 10));
        // Without a maximum age the value never expires.
        assertEquals("v", SharedPreferencesUtils.getString(sp, "s", "def"));
    }

    @Test
    public void hashesAgesAndFileNames() {
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", HashUtils.sha512("abc"));
        // Someone born exactly ten years ago today is 10. One day later, the birthday hasn't come
        // yet, so 9.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -10);
        assertEquals(10, DateUtils.getAge(birthday.getTime()));
        birthday.add(Calendar.DATE, 1);
        assertEquals(9, DateUtils.getAge(birthday.getTime()));
        assertEquals(-1, DateUtils.getAge(null));
        // Only a dot after the last separator counts as an extension, so dots in directory names
        // are kept.
        assertEquals("dir.d/icon", ResourceHelper.removeExtension("dir.d/icon.png"));
        assertEquals("a.b/c", ResourceHelper.removeExtension("a.b/c"));
        // Both "\" and "/" count as separators; "/" at index 3 is the last one.
        assertEquals(3, ResourceHelper.indexOfLastSeparator("a\\b/c"));
        assertEquals(-1, ResourceHelper.indexOfExtension(null));
    }
}
