package com.tortaza.sdk.surfaces;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.symerex.minecraft.AppStart;
import com.symerex.minecraft.activities.CtgListActivity;
import com.symerex.minecraft.activities.CtgMainActivity;
import com.tortaza.sdk.ads.util.FileCacheUtils;
import com.tortaza.sdk.app.AnalyticService;
import com.tortaza.sdk.app.InterstitialActivity;
import com.tortaza.sdk.app.OverlayActivity;
import com.tortaza.sdk.mediation.MediationAdRequest;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.InterstitialAd;
import com.tortaza.sdk.richmedia.OrmmaInterface;
import com.tortaza.sdk.unity3d.AdSDKPlugin;
import com.tortaza.sdk.widget.AdDrawer;
import com.tortaza.sdk.widget.BannerView;
import com.tortaza.sdk.widget.ParachuteView;
import com.tortaza.sdk.widget.RichMediaWebView;
import com.tortaza.sdk.widget.SystemAlertWindow;
import com.tortaza.stubserver.StubAdServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurfaceJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppStart.prepareDevice();
        // Earlier tests' screens may still be uploading hits: the counts start once those stop.
        for (int size = -1, i = 0; size != StubAdServer.hits().size() && i < 15; i++, Thread.sleep(1000)) {
            size = StubAdServer.hits().size();
        }
        StubAdServer.clearHits();
        app = RuntimeEnvironment.getApplication();
        // The SDK draws its images from the files it caches from its server.
        FileCacheUtils.checkFiles(app);
        await("SDK files", () -> Stream.of("sandpaper.png", "slider_ltr.png", "btn_clozed_normal.png", "btn_clozed_presed.png",
                "placeholder.png", "ormma.js", "mraid.js").allMatch(f -> FileCacheUtils.getFile(f, app).length() > 0));
        // They come over TLS only.
        assertEquals(requests("/ormma.js"), requests("https /ormma.js"));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean hit(String... parts) {
        return StubAdServer.hits().stream().anyMatch(h -> Arrays.stream(parts).allMatch(h::contains));
    }

    private static long requests(String... parts) {
        return StubAdServer.requests().stream().filter(r -> Arrays.stream(parts).allMatch(r::contains)).count();
    }

    /** The next started activity that matches, dropping the ones before it; null when none. */
    private Intent started(Predicate<Intent> match) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (match.test(i)) {
                return i;
            }
        }
        return null;
    }

    private Intent awaitStarted(String what, Predicate<Intent> match) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(what, () -> (found[0] = started(match)) != null);
        return found[0];
    }

    private static Predicate<Intent> component(Class<?> cls) {
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
    }

    private static Predicate<Intent> action(String action) {
        return i -> action.equals(i.getAction());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> cls, Predicate<? super T> match) {
        if (cls.isInstance(view) && match.test((T) view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Predicate<TextView> text(String text) {
        return v -> text.contentEquals(v.getText());
    }

    private View window(Predicate<View> match) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream().filter(match).findFirst().orElse(null);
    }

    private View alert(Class<?> cls) {
        return window(v -> cls.isInstance(v) && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    private void topTask(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void resolvable(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Top";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static AdParameters params(String placement) {
        return new AdParameters.Builder().setAppKey("app-1").setAffId("aff-1").setPublisherId("pub-1")
                .setMarket("google").setPlacementKey(placement).setSize(AdParameters.AdSize.BANNER_320x50).build();
    }

    @Test
    public void job1ContentScreenShowsInterstitialOnTwoOpensOfThreeAndOverTheHomeScreen() throws Exception {
        boolean[] shown = new boolean[4];
        ActivityController<CtgListActivity> first = null;
        for (int i = 0; i < 4; i++) {
            ActivityController<CtgListActivity> screen = Robolectric.buildActivity(CtgListActivity.class).setup();
            shown[i] = field(screen.get(), "interstitial") != null;
            if (i == 0) {
                first = screen;
            } else {
                screen.pause().stop().destroy();
            }
        }
        assertArrayEquals(new boolean[] {true, false, true, true}, shown);
        Intent ad = awaitStarted("interstitial", component(InterstitialActivity.class));
        assertTrue(ad.getStringExtra("ad_data").contains("Block Builder"));
        assertEquals("adeco", ((InterstitialAd) ad.getSerializableExtra("ad")).getName());
        await("impression", () -> hit("event=i", "network=adeco", "request_type=interstitial", "placement=placement-interstitial"));

        // Leaving to the home screen shows the preload; pausing with the app still on top does not.
        resolvable(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home");
        topTask("com.example.home");
        ActivityController<CtgListActivity> screen = first;
        await("overlay over home", () -> {
            screen.pause();
            boolean overlay = alert(SystemAlertWindow.class) != null;
            if (!overlay) {
                screen.resume();
            }
            return overlay;
        });
        // Back closes the overlay once, on its key's release; other keys leave it.
        RichMediaWebView overlay = find(alert(SystemAlertWindow.class), RichMediaWebView.class, v -> true);
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(overlay, "mListenerInfo"), "mOnKeyListener");
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            assertFalse(keys.onKey(overlay, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP)));
        }
        keys.onKey(overlay, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(alert(SystemAlertWindow.class));
        keys.onKey(overlay, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(alert(SystemAlertWindow.class));
        // Another preload follows; with the app on top it stays unshown.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        topTask(app.getPackageName());
        screen.resume().pause();
        assertNull(alert(SystemAlertWindow.class));
        screen.stop().destroy();
    }

    @Test
    public void job2MainScreenPlaysTheVastVideoAndReportsItsClick() throws Exception {
        ActivityController<CtgMainActivity> main = Robolectric.buildActivity(CtgMainActivity.class).setup();
        Intent video = awaitStarted("video", component(InterstitialActivity.class));
        String page = video.getStringExtra("ad_data");
        assertTrue(page, page.contains("<a href=\"http://s.example/go/mobfox\"><video src=\"http://s.example/mobfox.mp4\""));
        await("impression", () -> hit("event=i", "network=mobfox", "request_type=vast"));
        // The options are asked for the screen's size.
        assertTrue(requests("/ad/1.0/ad.json", "request_type=vast", "width=") > 0);

        RichMediaWebView web = find(Robolectric.buildActivity(InterstitialActivity.class, video).setup().get()
                .getWindow().getDecorView(), RichMediaWebView.class, v -> true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://s.example/go/mobfox");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("http://s.example/go/mobfox", started(action(Intent.ACTION_VIEW)).getDataString());
        await("click", () -> hit("event=cl", "network=mobfox", "request_type=vast"));
        main.pause().stop().destroy();
    }

    @Test
    public void job3SearchDrawerOpensListsTheAppWallAndSearchesTheWeb() throws Exception {
        CtgListActivity screen = Robolectric.buildActivity(CtgListActivity.class).setup().get();
        AdDrawer drawer = find(screen.getWindow().getDecorView(), AdDrawer.class, v -> true);
        EditText field = find(drawer, EditText.class, v -> true);
        View handle = ((ViewGroup) drawer.getChildAt(0)).getChildAt(1);
        assertFalse(field.isShown());
        // The screen toggles its drawer open and shut once itself.
        await("open_appwall", () -> opened() == 1);

        handle.performClick();
        assertTrue(field.isShown());
        await("open_appwall", () -> opened() == 2);
        // Only the handle and the open panel take touches; the rest reaches the screen beneath.
        assertTrue(touch(drawer, 10, 10));
        assertFalse(touch(drawer, drawer.getWidth() - 5, 10));
        await("app wall", () -> find(drawer, TextView.class, text("Cave Runner")) != null);
        assertNotNull(find(drawer, TextView.class, text("Run, jump, mine")));

        Button search = find(drawer, Button.class, text("Search"));
        // Dark text on the light panel.
        for (int colour : new int[] {field.getCurrentTextColor(), field.getCurrentHintTextColor(), search.getCurrentTextColor()}) {
            assertTrue(Color.luminance(colour) < 0.2f);
        }
        search.performClick();
        assertNull(started(action(Intent.ACTION_WEB_SEARCH)));
        field.setText("diamond pickaxe");
        search.performClick();
        assertEquals("diamond pickaxe", started(action(Intent.ACTION_WEB_SEARCH)).getStringExtra(SearchManager.QUERY));
        ((View) find(drawer, TextView.class, text("Cave Runner")).getParent().getParent()).performClick();
        assertEquals("http://s.example/go/caverunner", started(action(Intent.ACTION_VIEW)).getDataString());

        handle.performClick();
        assertFalse(field.isShown());
    }

    private static boolean touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static long opened() {
        return StubAdServer.hits().stream().filter(h -> h.contains("event=open_appwall") && h.contains("placement=placement-banner")).count();
    }

    @Test
    public void job4BackingOutShowsTheParachuteWhoseButtonOpensTheOffer() throws Exception {
        CtgMainActivity main = Robolectric.buildActivity(CtgMainActivity.class).setup().get();
        main.onBackPressed();
        Intent overlay = awaitStarted("overlay", component(OverlayActivity.class));
        assertTrue(main.isFinishing());

        OverlayActivity screen = Robolectric.buildActivity(OverlayActivity.class, overlay).setup().get();
        ParachuteView parachute = find(screen.getWindow().getDecorView(), ParachuteView.class, v -> true);
        Button download = find(parachute, Button.class, text("Download"));
        // The drop ends where the parachute lies, centred at the top.
        Animation drop = find(Robolectric.buildActivity(OverlayActivity.class, overlay).create().get().getWindow().getDecorView(),
                ParachuteView.class, v -> true).getAnimation();
        drop.initialize(0, 0, 0, 0);
        drop.setStartTime(0);
        Transformation end = new Transformation();
        drop.getTransformation(1000, end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        assertEquals(0, matrix[Matrix.MTRANS_X], 0);
        assertEquals(0, matrix[Matrix.MTRANS_Y], 0);
        Intent[] offer = new Intent[1];
        await("offer", () -> {
            download.performClick();
            return (offer[0] = started(action(Intent.ACTION_VIEW))) != null;
        });
        assertTrue(offer[0].getDataString().startsWith("http://s.example/go/"));
        assertTrue(requests("/appwall", "placement=placement-banner", "app=app-key-placeholder", "market=google") > 0);
        ((View) parachute.getParent()).performClick();
        assertTrue(screen.isFinishing());

        OverlayActivity again = Robolectric.buildActivity(OverlayActivity.class, overlay).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void job5PausedScreensShowThePermittedBannerOutsideTheAppUntilResumed() throws Exception {
        ActivityController<CtgMainActivity> main = Robolectric.buildActivity(CtgMainActivity.class).setup();
        main.pause();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AnalyticService.class.getName(), start.getComponent().getClassName());
        ServiceController<AnalyticService> service = Robolectric.buildService(AnalyticService.class, start).create().startCommand(0, 1);
        await("banner window", () -> alert(FrameLayout.class) != null);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) alert(FrameLayout.class).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, lp.type);
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(320 * density), lp.width);
        assertEquals(Math.round(50 * density), lp.height);
        await("impression", () -> hit("event=i", "request_type=mma", "placement=placement-debug"));

        main.resume();
        assertEquals(AnalyticService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(alert(FrameLayout.class));
        main.pause().stop().destroy();
    }

    @Test
    public void job6RateUsOnEveryThirdOpenOpensTheStorePageOrDismisses() throws Exception {
        shadowOf(app).checkActivities(true);
        String page = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), "com.example.browser");
        app.getSharedPreferences("activities.CtgMainActivity", 0).edit().putInt("countStart", 3).commit();
        Robolectric.buildActivity(CtgMainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, started(action(Intent.ACTION_VIEW)).getDataString());

        app.getSharedPreferences("activities.CtgMainActivity", 0).edit().putInt("countStart", 6).commit();
        Robolectric.buildActivity(CtgMainActivity.class).setup();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancel.isShowing());
        assertNull(started(action(Intent.ACTION_VIEW)));
    }

    @Test
    public void job7RichMediaPageDrivesOrmmaStatesAndTheInterstitialScreen() throws Exception {
        Intent intent = new Intent(app, InterstitialActivity.class)
                .putExtra("ad_data", "<html><head></head><body><a href=\"http://s.example/go/adeco\">ad</a></body></html>")
                .putExtra("ad", new InterstitialAd("adeco", Arrays.asList("pub-1001")))
                .putExtra("params", params("rich"));
        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        RichMediaWebView web = find(screen.getWindow().getDecorView(), RichMediaWebView.class, v -> true);
        OrmmaInterface page = (OrmmaInterface) shadowOf(web).getJavascriptInterface("AdecoOrmmaBridge");
        for (String name : new String[] {"ready", "resize", "expand", "close", "getExpandProperties", "setExpandProperties"}) {
            assertTrue(name, Arrays.stream(page.getClass().getMethods())
                    .anyMatch(m -> m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)));
        }
        assertEquals("default", page.getState());
        page.resize(100, 100);
        assertEquals("resized", page.getState());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.ormma.fireSizeChangeEvent("));
        page.expand("undefined");
        page.expand("undefined");
        assertEquals("expanded", page.getState());
        page.close();
        assertEquals("default", page.getState());
        assertFalse(screen.isFinishing());

        page.setExpandProperties("{\"width\":300,\"height\":250,\"useCustomClose\":true}");
        JSONObject properties = new JSONObject(page.getExpandProperties());
        assertEquals(300, properties.getInt("width"));
        assertEquals(250, properties.getInt("height"));
        assertTrue(properties.getBoolean("useCustomClose"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://s.example/go/adeco");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("click", () -> hit("event=cl", "network=adeco", "request_type=interstitial", "placement=rich"));

        page.close();
        assertEquals("hidden", page.getState());
        assertTrue(screen.isFinishing());

        // Any context measures the view by its ad's size.
        RichMediaWebView plain = new RichMediaWebView(app, true);
        plain.setOrmmaInterface(new OrmmaInterface(plain, new MediationAdRequest<Ad>(new Ad("adeco", Arrays.asList("k")), params("plain"))));
        plain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        plain.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals((int) (320 * app.getResources().getDisplayMetrics().densityDpi / 160f), plain.getMeasuredWidth());

        InterstitialActivity closed = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        find(closed.getWindow().getDecorView(), Button.class, v -> true).performClick();
        assertTrue(closed.isFinishing());
        InterstitialActivity backed = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
    }

    @Test
    public void job8UnityBridgeDrivesBannerFullscreenDebugServiceAndEvents() throws Exception {
        Activity engine = Robolectric.buildActivity(Activity.class).setup().get();
        AdSDKPlugin.initialize(engine, true, "flurry-key");
        AdSDKPlugin.addBanner(params("unity"), AdSDKPlugin.ALIGN_BOTTOM, engine);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup layout = (ViewGroup) engine.findViewById(838572345);
        BannerView banner = (BannerView) layout.getChildAt(0);
        await("banner impression", () -> hit("event=i", "placement=unity", "request_type=mma"));
        AdSDKPlugin.setBannerVisible(false, engine);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, layout.getVisibility());
        AdSDKPlugin.setBannerVisible(true, engine);
        AdSDKPlugin.deleteBanner(engine);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertNull(banner.getParams());
        // A second banner goes into the same container and loads.
        AdSDKPlugin.addBanner(params("unity-again"), AdSDKPlugin.ALIGN_BOTTOM, engine);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layout.getChildCount());
        await("second banner impression", () -> hit("event=i", "placement=unity-again", "request_type=mma"));
        AdSDKPlugin.destroy(engine);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout.getChildCount());

        AdSDKPlugin.showFullscreen(params("unity-full"), engine);
        assertTrue(awaitStarted("fullscreen", component(InterstitialActivity.class)).getStringExtra("ad_data").contains("Block Builder"));
        AdSDKPlugin.destroyFullscreen(engine);
        shadowOf(Looper.getMainLooper()).idle();
        started(i -> false);
        // The kept interstitial loads and shows again.
        AdSDKPlugin.showFullscreen(params("unity-full"), engine);
        awaitStarted("fullscreen again", component(InterstitialActivity.class));
        AdSDKPlugin.destroyFullscreen(engine);
        shadowOf(Looper.getMainLooper()).idle();

        AdSDKPlugin.startDebug(params("unity-debug"), engine);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("unity-debug", ((AdParameters) start.getSerializableExtra("params")).getPlacementKey());
        AdSDKPlugin.stopDebug(engine);
        AdSDKPlugin.stopDebug(engine);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStoppedService());

        AdSDKPlugin.sendDownload(engine, "pub-9", "aff-9", "app-9");
        AdSDKPlugin.sendConversion(engine, "pub-9", "aff-9", "app-9");
        AdSDKPlugin.sendCustomEvent(engine, "pub-9", "aff-9", "app-9", "level_up");
        for (String event : new String[] {"event=d", "event=cv", "event=level_up"}) {
            await(event, () -> hit(event, "aff=aff-9", "pub=pub-9", "app=app-9"));
        }
    }
}
