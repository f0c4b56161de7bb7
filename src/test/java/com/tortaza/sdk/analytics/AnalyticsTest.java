package com.tortaza.sdk.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.symerex.minecraft.AppStart;
import com.symerex.minecraft.activities.CtgLaunchActivity;
import com.symerex.minecraft.activities.CtgMainActivity;
import com.tortaza.sdk.ads.util.Tracking;
import com.tortaza.sdk.unity3d.AdSDKPlugin;
import com.tortaza.stubserver.StubAdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs against StubAdServer. Each hit is a query string that parse() turns back into fields.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppStart.prepareDevice();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with fresh SDK singletons and a reachable server with no hits.
        restartProcess();
        StubAdServer.setAnalyticsFailing(false);
        StubAdServer.clearHits();
    }

    /** The SDK's singletons outlive a Robolectric test; dropping them is what a new process does. */
    private static void restartProcess() throws Exception {
        // Drains the serial AsyncTask queue, then the tracker's EXECUTOR, waiting up to 20 s each.
        // Only then are the singletons dropped, so no write or upload from the old instances lands
        // after the restart. The field names must match the private statics.
        CountDownLatch stored = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(stored::countDown);
        stored.await(20, TimeUnit.SECONDS);
        ((ExecutorService) field(EventTracker.class, "EXECUTOR").get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        field(EventTracker.class, "trackerInstance").set(null, null);
        field(PersistentAnalyticsStore.class, "instance").set(null, null);
        field(Tracking.class, "instance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Splits pairs on & and each pair on its first =, then undoes % escapes: "a=x%3Dy&b" gives a =
     * "x=y" and b = "".
     */
    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(Uri.decode(kv[0]), kv.length > 1 ? Uri.decode(kv[1]) : "");
        }
        return map;
    }

    /** The events of the hits received, less the ad surfaces' own, which other tests' screens may still send. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String hit : StubAdServer.hits()) {
            Map<String, String> params = parse(hit);
            if (!params.containsKey("request_type") && !"open_appwall".equals(params.get("event"))) {
                events.add(params.get("event"));
            }
        }
        return events;
    }

    /** Waits until the server has a hit for event; uploads keep the order hits were made in. */
    private static List<Map<String, String>> awaitHit(String event) throws Exception {
        // Polls up to 15 s, idling the main looper. Returns every hit parsed, in arrival order,
        // not only the matching one.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events().contains(event)) {
                List<Map<String, String>> hits = new ArrayList<>();
                for (String hit : StubAdServer.hits()) {
                    hits.add(parse(hit));
                }
                return hits;
            }
        }
        // fail() throws, so null is never returned.
        fail("no hit for " + event + " in " + StubAdServer.hits());
        return null;
    }

    /**
     * Takes keys and values in turn; the count must be even.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    private static String flurryLog() {
        StringBuilder log = new StringBuilder();
        // Reads the FlurryAgent log tag, where the tests expect each session start and event.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private List<String> storedEvents() {
        List<String> events = new ArrayList<>();
        for (Hit hit : PersistentAnalyticsStore.get(app).getHits()) {
            events.add(parse(hit.hitString).get("event"));
        }
        return events;
    }

    @Test
    public void firstLaunchSendsOneDownload() throws Exception {
        Robolectric.buildActivity(CtgLaunchActivity.class).setup();
        // Two launches of one install give a single "d". The marker is sent last, so once it
        // arrives the download has already been uploaded.
        Robolectric.buildActivity(CtgLaunchActivity.class).setup();
        EventTracker.getInstance(app).sendEvent("marker", params());

        List<Map<String, String>> hits = awaitHit("marker");
        assertEquals(Arrays.asList("d", "marker"), events());
        // The download carries the app key from resources.
        assertEquals(app.getString(com.symerex.minecraft.R.string.app_key), hits.get(0).get("app"));
    }

    @Test
    public void mainScreenOpensSendOpenNAndEveryThirdConversion() throws Exception {
        AppStart.launch();
        // launch() opens the main screen once, and these two open it twice more.
        Robolectric.buildActivity(CtgMainActivity.class).setup();
        Robolectric.buildActivity(CtgMainActivity.class).setup();
        awaitHit("open_3");
        List<String> events = events();
        events.retainAll(Arrays.asList("open_1", "open_2", "open_3", "cv"));
        // The conversion falls between the second and third opens.
        assertEquals(Arrays.asList("open_1", "open_2", "cv", "open_3"), events);
    }

    @Test
    public void adImpressionsAndClicksReachServerWithDeviceAndNetworkFields() throws Exception {
        // A space and an & inside a value must come back intact, so they are escaped on the way
        // out.
        Tracking.get(app).sendEvent(Tracking.EventType.IMPRESSION, params("network", "vastnet", "reg1", "key 1&2"));
        Tracking.get(app).sendEvent(Tracking.EventType.CLICK, params("network", "bannernet", "reg1", "k9"));

        List<Map<String, String>> hits = awaitHit("cl");
        assertEquals(Arrays.asList("i", "cl"), events());
        assertEquals("key 1&2", hits.get(0).get("reg1"));
        assertEquals("bannernet", hits.get(1).get("network"));
        for (Map<String, String> hit : hits) {
            assertEquals("android", hit.get("platform"));
            assertEquals(app.getPackageName(), hit.get("package"));
            assertNotNull(hit.get("os"));
            assertNotNull(hit.get("device_id"));
        }
    }

    @Test
    public void hitsSurviveFailedUploadAndRestartAndAreSentOnce() throws Exception {
        StubAdServer.setAnalyticsFailing(true);
        EventTracker.getInstance(app).sendEvent("first", params());
        // Waits until the server has seen the request, not a hit, so the upload was tried and
        // refused.
        for (long end = System.currentTimeMillis() + 15000; !StubAdServer.requests().toString().contains("event=first"); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        restartProcess();
        // The failed hit was stored and outlives the restart.
        assertEquals(Arrays.asList("first"), storedEvents());

        StubAdServer.setAnalyticsFailing(false);
        StubAdServer.clearHits();
        EventTracker.getInstance(app).sendEvent("second", params());
        awaitHit("second");
        restartProcess();
        // Once uploads work, both go out in order and neither twice, and nothing is left stored.
        assertEquals(Arrays.asList("first", "second"), events());
        assertTrue(storedEvents().isEmpty());
    }

    @Test
    public void installReferrerGoesWithLaterFlurryEvents() throws Exception {
        // The referrer is delivered straight to this app's package.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ref1"));
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AdSDKPlugin.onStart(activity, "FKEY");
        EventTracker.getInstance(app).sendEvent(EventTracker.Event.CONVERSION, params("app", "a1"));

        // An event sent after the referrer carries it.
        assertTrue(flurryLog(), flurryLog().contains("referrer=utm_source=ref1"));
    }

    @Test
    public void flurryEventsWaitForSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // After initialize alone, no event reaches Flurry; the events are held until a session
        // starts.
        AdSDKPlugin.initialize(activity, false, "FKEY");
        EventTracker.getInstance(app).sendEvent(EventTracker.Event.CONVERSION, params("app", "a1"));
        assertFalse(flurryLog().contains("logEvent"));

        EventTracker.getInstance(app).activityStart(activity);
        String log = flurryLog();
        // The session opens first, then the held event follows.
        assertTrue(log, log.startsWith("onStartSession FKEY\nlogEvent CONVERSION {"));
        assertTrue(log, log.contains("app=a1"));
        // device_params holds at least two key=value pairs joined by &.
        assertTrue(log, log.matches("(?s).*device_params=[^,}&]+=[^,}&]*&[^,}&]+=.*"));
    }

    @Test
    public void storeKeepsHitsInOrderAcrossRestartAndDeletesOnlyGivenOnes() throws Exception {
        PersistentAnalyticsStore store = PersistentAnalyticsStore.get(app);
        for (String event : new String[]{"a", "b", "c"}) {
            // A null value is left out of the hit string.
            store.putHit(params("event", event, "empty", null));
        }
        List<Hit> hits = store.getHits();
        assertEquals("event=a", hits.get(0).hitString);
        // Each hit also stores the URL it will be uploaded to.
        assertTrue(hits.get(0).hitUrl.startsWith("http://") && hits.get(0).hitUrl.endsWith("/analytics"));

        // The first and third are deleted, and the deletion persists.
        store.deleteHits(Arrays.asList(hits.get(0), hits.get(2)));
        restartProcess();
        assertEquals(Arrays.asList("b"), storedEvents());
    }

    @Test
    public void uploadDeletesSentHitsAndNetworkFailureKeepsTheRest() throws Exception {
        PersistentAnalyticsStore store = PersistentAnalyticsStore.get(app);
        SharedPreferences hosts = app.getSharedPreferences("com.tortaza.sdk.AdServerChooser", Context.MODE_PRIVATE);
        store.putHit(params("event", "sent"));
        // While cached_host points at an unreachable loopback port, the stored hit takes that host
        // into its URL. The hit stored after the entry is removed uses the normal host.
        hosts.edit().putString("cached_host", "127.0.0.1:1").commit();
        store.putHit(params("event", "unreachable"));
        hosts.edit().remove("cached_host").commit();
        store.putHit(params("event", "after"));

        // Runs the upload on this thread.
        new SendAnalyticsDataTask(app).run();
        assertEquals(Arrays.asList("sent"), events());
        // The upload stops at the first network failure, so "after" stays stored even though its
        // host works.
        assertEquals(Arrays.asList("unreachable", "after"), storedEvents());
    }
}
