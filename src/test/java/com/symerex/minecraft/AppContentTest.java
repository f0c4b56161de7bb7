package com.symerex.minecraft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.symerex.minecraft.activities.CTImgZoomActivity;
import com.symerex.minecraft.activities.CtgListActivity;
import com.symerex.minecraft.activities.CtgMainActivity;
import com.symerex.minecraft.activities.CtgVideoActivity;
import com.symerex.minecraft.adapters.CtgContentListAdapter;
import com.symerex.minecraft.models.CtgContent;
import com.symerex.minecraft.models.CtgItems;
import com.symerex.minecraft.models.CtgTab;
import com.symerex.minecraft.utils.CtgViewFactory;
import com.symerex.minecraft.utils.CtgViewFactory.ContentType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give drawables real pixels for colour() to read. Screens are checked against the
 * app's own tab data, so changing that data changes the expected titles and counts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppContentTest {
    /** A 480x800 phone screen. */
    private static final String PHONE = "w320dp-h533dp-hdpi";

    /**
     * Every MediaPlayer made during a test, oldest first; the tests take the newest as the one the
     * row just built uses.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private List<CtgTab> tabs;

    @Before
    public void setUp() throws Exception {
        AppStart.prepareDevice();
        // The device's part: its media framework reads the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Tracks report 500 ms and prepare with no delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The model the screens are built from; the assertions compare against it.
        tabs = ((CtgApplication) RuntimeEnvironment.getApplication()).getModelTabs();
    }

    @Test
    @Config(qualifiers = PHONE)
    public void mainScreenShowsOnePageTitledPerTab() {
        ViewPager pager = (ViewPager) Robolectric.buildActivity(CtgMainActivity.class).setup().get().findViewById(R.id.pager);
        // Idling runs the pending layout so heights are measured.
        shadowOf(Looper.getMainLooper()).idle();
        // The banner keeps its own height; the pages get the rest of the screen.
        assertTrue(pager.getHeight() > 400);
        // The data has exactly two tabs, in this order.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Getting started", pager.getAdapter().getPageTitle(0));
        assertEquals("Building", pager.getAdapter().getPageTitle(1));
        // texts() gathers every label in the title strip; the current page's title must be among
        // them.
        assertTrue(texts(pager.findViewById(R.id.pagerTitleStrip)).contains("Getting started"));
    }

    @Test
    public void tabPageListsItemsAndTapOpensThatItem() {
        ViewPager pager = (ViewPager) Robolectric.buildActivity(CtgMainActivity.class).setup().get().findViewById(R.id.pager);
        ListView list = (ListView) pager.findViewById(R.id.lV);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sounds of the world", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(tabs.get(0).getItems(1).getDescription(), ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);

        // Tab 0, row 1. The intent carries the page index as tabId and the row position as
        // contentId.
        list.performItemClick(row, 1, 1);
        Intent intent = started(CtgListActivity.class);
        assertEquals(0, intent.getIntExtra("tabId", -1));
        assertEquals(1, intent.getIntExtra("contentId", -1));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void contentScreenShowsTitleAndOneRowPerContent() {
        // Tab 0, item 0: three rows, a text row first and an image row second.
        ListView list = openContent(0, 0);
        assertTrue(list.getHeight() > 400);
        assertEquals("Your first day", ((TextView) ((View) list.getParent()).findViewById(R.id.title)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(tabs.get(0).getItems(0).getArrayContent().get(0).getValue(), ((TextView) row(list, 0)).getText().toString());
        assertTrue(row(list, 1) instanceof ImageView);
    }

    @Test
    public void imageTapOpensZoomScreenWithThatImage() {
        row(openContent(0, 0), 1).performClick();
        Intent intent = started(CTImgZoomActivity.class);
        // The zoom screen is given the image's name, not a file path.
        assertEquals("image_11111111", intent.getStringExtra("PATH_IMAGE"));

        ViewGroup layout = (ViewGroup) Robolectric.buildActivity(CTImgZoomActivity.class, intent).setup().get().findViewById(R.id.layout);
        // The zoomed view must show that same image; its pixel at (1,1) is checked.
        assertEquals(0xFF7FB3D5, colour(((ImageView) layout.getChildAt(0)).getDrawable()));
    }

    @Test
    public void musicButtonPlaysLoopingAndStops() {
        // Tab 0, item 1: row 1 holds the music button. Building the list prepares that row's
        // player, the newest in players.
        ListView list = openContent(0, 1);
        View button = row(list, 1).findViewById(R.id.button_music);
        MediaPlayer player = players.get(players.size() - 1);

        button.performClick();
        // One tap plays the track and loops it.
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // This background marks the playing state; 0xFF9CCC65 further down marks the stopped one.
        assertEquals(0xFFEF9A9A, colour(button.getBackground()));

        // The row built again after a scroll keeps the playing track, and its button stops it.
        button = row(list, 1).findViewById(R.id.button_music);
        assertEquals(0xFFEF9A9A, colour(button.getBackground()));
        // Stopping has to work through the rebuilt row's button, not only the first one.
        button.performClick();
        assertFalse(player.isPlaying());
        assertEquals(0xFF9CCC65, colour(button.getBackground()));
        // A fresh player is prepared for the next play.
        assertNotSame(player, players.get(players.size() - 1));

        // A track that cannot be opened leaves its row empty.
        List<CtgContent> lost = Arrays.asList(new CtgContent(ContentType.MUSIC, "Lost", "lost.wav"));
        // A new adapter sharing players, given one track that cannot open, builds a row with no
        // children.
        assertEquals(0, ((ViewGroup) new CtgContentListAdapter(list.getContext(), lost, new CtgViewFactory(), players)
                .getView(0, null, list)).getChildCount());
    }

    @Test
    public void videoButtonsGoToPlayerOrVideoScreen() {
        // Tab 1, item 1. Row 1 is a YouTube link and opens a dialog; row 3 is a plain video file
        // and goes to the video screen.
        ListView list = openContent(1, 1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(list, 1).findViewById(R.id.button_video).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compared with the dialog from before the tap, so one left over from an earlier step
        // cannot pass.
        assertTrue(dialog != before && dialog.isShowing());

        row(list, 3).findViewById(R.id.button_video).performClick();
        Intent intent = started(CtgVideoActivity.class);
        // The video screen loads the link unchanged.
        assertEquals("https://example.com/lessons/tower.mp4", intent.getStringExtra("VIDEO_URL"));
        WebView webView = (WebView) Robolectric.buildActivity(CtgVideoActivity.class, intent).setup().get().findViewById(R.id.webview);
        assertEquals("https://example.com/lessons/tower.mp4", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedPlayerReturnShowsErrorToast() {
        Activity activity = (Activity) openContent(1, 1).getContext();
        // Started for a result with request code 1, then answered as cancelled with no data.
        Intent player = YouTubeStandalonePlayer.createVideoIntent(activity, "key", "a1B2c3D4e5F");
        activity.startActivityForResult(player, 1);
        shadowOf(activity).receiveResult(player, Activity.RESULT_CANCELED, null);
        // With no result data there is no reason to report, so the message names UNKNOWN_ERROR.
        assertEquals(String.format(activity.getString(R.string.error_player), "UNKNOWN_ERROR"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void factoryMapsEveryContentTypeOfTheData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CtgViewFactory factory = new CtgViewFactory();
        EnumSet<ContentType> seen = EnumSet.noneOf(ContentType.class);
        for (CtgTab tab : tabs) {
            // Each tab holds at least two items.
            assertTrue(tab.size() >= 2);
            for (CtgItems item : tab.getItems()) {
                for (CtgContent content : item.getArrayContent()) {
                    seen.add(content.getType());
                    switch (content.getType()) {
                        case TEXT:
                            assertEquals(content.getValue(), ((TextView) factory.getTextView(activity, content)).getText().toString());
                            break;
                        case IMAGE:
                            // An IMAGE builds a still bitmap, while a GIF must already be
                            // animating once built.
                            assertTrue(((ImageView) factory.getImageView(activity, content)).getDrawable() instanceof BitmapDrawable);
                            break;
                        case GIF:
                            AnimatedImageDrawable gif = (AnimatedImageDrawable) ((ImageView) factory.getGifView(activity, content)).getDrawable();
                            assertTrue(gif.isRunning());
                            break;
                        case MUSIC:
                            assertTrue(factory.getMusicView(activity, content).findViewById(R.id.button_music) != null);
                            break;
                        case VIDEO:
                            assertTrue(factory.getVideoButton(activity).findViewById(R.id.button_video) != null);
                            break;
                    }
                }
            }
        }
        assertEquals(EnumSet.allOf(ContentType.class), seen);
    }

    /**
     * Opens item contentId of tab tabId, as a tap does, and idles so the list is laid out.
     */
    private static ListView openContent(int tabId, int contentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CtgListActivity.class)
                .putExtra("tabId", tabId).putExtra("contentId", contentId);
        ListView list = (ListView) Robolectric.buildActivity(CtgListActivity.class, intent).setup().get().findViewById(R.id.content_list_view);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The view the content adapter builds for a row, without its wrapper. */
    private static View row(ListView list, int position) {
        return ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
    }

    /** The next started activity of that class; others (ad screens) are passed over. */
    private static Intent started(Class<?> cls) {
        // Each call takes started activities off the queue and drops those of other classes, so a
        // later call only sees later starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + cls.getName());
    }

    private static int colour(android.graphics.drawable.Drawable drawable) {
        // Reads pixel (1,1); the drawable must be a BitmapDrawable or the cast fails.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1);
    }

    private static String texts(View view) {
        // Depth first, one label per line; views that are neither text nor groups add nothing.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
