/*
 * Detail screen for one item of one tab: shows the item's title and a list of its content entries.
 * The tab and item indices come from the intent extras. The tab model is shared by the application
 * object. Each creation bumps a stored counter that decides whether an interstitial ad is shown,
 * and also sets up a banner and an ad drawer layered over the layout. The media players created by
 * the list adapter are kept in a list this activity owns and releases on destroy. Analytics
 * tracking runs from onStart to onStop, and a separate analytic service runs from onPause until
 * the next onResume.
 */
package com.symerex.minecraft.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.symerex.minecraft.CtgApplication;
import com.symerex.minecraft.R;
import com.symerex.minecraft.adapters.CtgContentListAdapter;
import com.symerex.minecraft.models.CtgContent;
import com.symerex.minecraft.models.CtgTab;
import com.symerex.minecraft.utils.CtgViewFactory;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.tortaza.sdk.ads.Interstitial;
import com.tortaza.sdk.analytics.EventTracker;
import com.tortaza.sdk.app.AnalyticService;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.widget.AdDrawer;
import com.tortaza.sdk.widget.BannerView;

import java.util.ArrayList;
import java.util.List;

public class CtgListActivity extends Activity {

    /**
     * Intent extra keys for the tab index and the item index within that tab.
     */
    private static final String TAG_TAB_ID = "tabId";
    private static final String TAG_CONTENT_ID = "contentId";
    /**
     * Filled by the list adapter as it creates players. This activity stops and releases every one
     * of them in onDestroy.
     */
    private List<MediaPlayer> mediaPlayers;
    private CtgViewFactory.ContentType contentTypePrevious;
    private List<CtgTab> tabs;
    private int tabId;
    private int contentId;
    private BannerView bannerView;
    private static final int REQ_START_STANDALONE_PLAYER = 1;
    private AdDrawer adDrawer;
    private Interstitial interstitial;
    private static final int AD_INCENT_ID = 0;
    private static final int AD_INSTALL = 1;
    private static final int AD_INTERSTITIAL = 2;
    private SharedPreferences sPref;
    /**
     * Preference key for the number of times this screen has been created.
     */
    private static final String COUNT_PUB = "CountPub";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getPreferences opens a file private to this activity class, so this counter is separate
        // from the one in the main activity.
        sPref = getPreferences(Context.MODE_PRIVATE);

        // Interstitial parameters
        AdParameters interstitialParams = new AdParameters.Builder()
                .setAppKey(getString(R.string.app_key))
                .setAffId(getString(R.string.aff_id))
                .setPlacementKey(getString(R.string.placement_i))
                .setMarket(getString(R.string.market))
                .setCampaign(getString(R.string.campaign))
                .setCreatedDate(getString(R.string.created_date))
                .setPublisherId(getString(R.string.user_id)).build();


        // Start Interstitial
        int count = getPubCount();
        // The stored count decides the interstitial. Counts 0, 1, 2, 3, 4, 5 give remainders 0, 1,
        // 2, 0, 1, 2, so the ad shows on two of every three openings and is skipped when the
        // remainder is 1.
        switch (count%3) {
            case 0:
            case 2:
                interstitial = new Interstitial(this, interstitialParams);
                interstitial.showAd();
                break;

            default:
                break;
        }
        // The count is advanced and saved after the check, so the next opening uses the next
        // remainder.
        count++;
        setPubCount(count);

        Bundle bundle = getIntent().getExtras();
        // Without extras, tabId and contentId stay 0 and the first item of the first tab is shown.
        if (bundle != null) {
            tabId = bundle.getInt(TAG_TAB_ID);
            contentId = bundle.getInt(TAG_CONTENT_ID);
        }

        // Must precede every findViewById below.
        setContentView(R.layout.activity_content);

        // AD BANNER
        bannerView = (BannerView) findViewById(R.id.banner1);
        AdParameters bannerParams = new AdParameters.Builder()
                .setAppKey(getString(R.string.app_key))
                .setPlacementKey(getString(R.string.placement))
                .setPublisherId(getString(R.string.user_id))
                .setMarket(getString(R.string.market))
                .setCampaign(getString(R.string.campaign))
                .setCreatedDate(getString(R.string.created_date))
                .setAffId(getString(R.string.aff_id))
                .build();
        bannerView.loadAd(bannerParams);

        mediaPlayers = new ArrayList<MediaPlayer>();

        // The same tab model the main screen pages through. tabId and contentId index into it.
        tabs = ((CtgApplication) getApplication()).getModelTabs();
        initViews();

        // AD SEARCH BOX
        initSearchBox();
        FrameLayout.LayoutParams paramsLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // addContentView stacks the drawer over the whole inflated layout rather than placing it
        // inside it.
        addContentView(adDrawer, paramsLayout);
    }

    private void initSearchBox() {
        adDrawer = new AdDrawer(this, null);
        AdParameters paramsSearchBox = new AdParameters.Builder()
                .setAffId(getString(R.string.aff_id))
                .setAppKey(getString(R.string.app_key))
                .setPublisherId(getString(R.string.user_id))
                .setPlacementKey(getString(R.string.placement))
                .setMarket(getString(R.string.market))
                .setCampaign(getString(R.string.campaign))
                .setCreatedDate(getString(R.string.created_date))
                .build();
        adDrawer.load(paramsSearchBox);
        // Two toggles leave the drawer in the state it had right after load.
        adDrawer.toggle();
        adDrawer.toggle();
    }


    private void initViews() {

        TextView titleTextView = (TextView) findViewById(R.id.title);
        // tabs.get throws for a tabId beyond the tab count. getItems receives contentId to pick
        // the item inside that tab.
        titleTextView.setText(tabs.get(tabId).getItems(contentId).getTitle());

        List<CtgContent> contentList = tabs.get(tabId).getItems(contentId).getArrayContent();
        CtgViewFactory viewFactory = new CtgViewFactory();

        ListView contentListView = (ListView) findViewById(R.id.content_list_view);
        // The adapter receives the shared mediaPlayers list so that players it creates can be
        // released here later.
        contentListView.setAdapter(new CtgContentListAdapter(this, contentList, viewFactory, mediaPlayers));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Handles the return from a standalone YouTube player started with
        // REQ_START_STANDALONE_PLAYER. Only a result other than RESULT_OK is examined.
        if (requestCode == REQ_START_STANDALONE_PLAYER && resultCode != RESULT_OK) {
            YouTubeInitializationResult errorReason =
                    YouTubeStandalonePlayer.getReturnedInitializationResult(intent);
            // Errors the user can fix get the player library's own dialog. Any other error is
            // formatted into the error_player string and toasted.
            if (errorReason.isUserRecoverableError()) {
                errorReason.getErrorDialog(this, 0).show();
            } else {
                String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * commit writes synchronously, so the count survives the process being killed right after
     * onCreate.
     */
    public void setPubCount(int i) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(COUNT_PUB, i);
        ed.commit();
    }

    public int getPubCount() {
        return sPref.getInt(COUNT_PUB, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Players are stopped and released here.
        for (int i = 0; i < mediaPlayers.size(); i++) {
            mediaPlayers.get(i).stop();
            mediaPlayers.get(i).release();
        }
        if (bannerView != null) {
            bannerView.destroy();
        }

        if (interstitial != null) {
            interstitial.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (interstitial != null) {
            // Runs on every pause, so it is also reached when another activity comes to the front.
            interstitial.showIfHome();
        }

        AdParameters debugParams = new AdParameters.Builder()
                .setAppKey(getString(R.string.app_key))
                .setPlacementKey(getString(R.string.placement_f))
                .setPublisherId(getString(R.string.user_id))
                .setMarket(getString(R.string.market))
                .setCampaign(getString(R.string.campaign))
                .setCreatedDate(getString(R.string.created_date))
                .setAffId(getString(R.string.aff_id))
                .build();

        // Paired with the stop in onResume: the service runs only while this screen is paused or
        // in the background, using the placement_f placement.
        AnalyticService.start(this,debugParams);

    }



    @Override
    protected void onResume() {
        super.onResume();
        AnalyticService.stop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with activityStop in onStop, so the tracker sees each visible span of this
        // screen.
        EventTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventTracker.getInstance(this).activityStop(this);
    }
}
