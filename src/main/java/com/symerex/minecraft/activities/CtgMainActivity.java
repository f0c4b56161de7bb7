/*
 * Home screen that pages through the application's tabs, with one list fragment per tab and a
 * title strip above them. On creation it first counts app openings in private preferences: it
 * sends an open_N event each time, and on every third opening it sends a conversion event and
 * shows a rate-us dialog. It then loads a banner, builds the pager and an ad drawer over the
 * layout, and starts a video ad. Leaving with Back opens an overlay activity. Analytics tracking
 * and the analytic service follow the same start/stop and pause/resume pairing as the list screen.
 */
package com.symerex.minecraft.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.minecraft.CtgApplication;
import com.symerex.minecraft.R;
import com.symerex.minecraft.analytics.CtgAnalyticsHelper;
import com.symerex.minecraft.fragments.CtgListFragment;
import com.symerex.minecraft.models.CtgTab;
import com.tortaza.sdk.ads.Interstitial;
import com.tortaza.sdk.ads.VideoAds;
import com.tortaza.sdk.analytics.EventTracker;
import com.tortaza.sdk.app.AnalyticService;
import com.tortaza.sdk.app.OverlayActivity;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.widget.AdDrawer;
import com.tortaza.sdk.widget.BannerView;

import java.util.List;
import java.util.Map;

public class CtgMainActivity extends FragmentActivity {

    private List<CtgTab> tabs;
    private BannerView bannerView;
    private Interstitial interstitial;
    private AdDrawer adDrawer;
    private SharedPreferences sPref;
    /**
     * Preference key for the number of times this screen has been created.
     */
    private static final String COUNT_START = "countStart";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // Runs before any view setup, so the rate-us dialog can appear while the screen is still
        // building.
        trackEvents();



        // Banner Ad
        loadAd();


        tabs = ((CtgApplication) getApplication()).getModelTabs();

        initViews();

        // AD SEARCH BOX
        initSearchBox();
        FrameLayout.LayoutParams paramsLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        addContentView(adDrawer, paramsLayout);


        // TortaZa
        AdParameters params = new AdParameters.Builder()
                .setAppKey(getString(R.string.app_key))
                .setAffId(getString(R.string.aff_id))
                .setPlacementKey("vr_game")
                .setPublisherId(getString(R.string.user_id))
                .setMarket(getString(R.string.market))
                .setCampaign(getString(R.string.campaign))
                .setCreatedDate(getString(R.string.created_date))
                .setSize(AdParameters.AdSize.SMART_BANNER)
                .build();


        // The video ad is started with these parameters here and stopped in onDestroy through the
        // same VideoAds.get() accessor.
        VideoAds.get().onStart(params, this);
        VideoAds.get().show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity, and showOverlay then starts the
        // overlay activity on top.
        super.onBackPressed();
        showOverlay();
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

    private void loadAd() {
        bannerView = (BannerView) findViewById(R.id.banner1);
        AdParameters bannerParams = new AdParameters.Builder()
                .setAppKey(getString(R.string.app_key))
                .setPlacementKey(getString(R.string.placement))
                .setPublisherId(getString(R.string.user_id))
                .setMarket(getString(R.string.market))
                .setCampaign(getString(R.string.campaign))
                .setCreatedDate(getString(R.string.created_date))
                .setSize(AdParameters.AdSize.SMART_BANNER)
                .setAffId(getString(R.string.aff_id))
                .build();
        bannerView.loadAd(bannerParams);
    }

    private void initViews() {
        setTitleView();
        loadViewPager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bannerView != null) {
            bannerView.destroy();
        }

        if (interstitial != null) {
            interstitial.destroy();
        }

        VideoAds.get().onStop();

    }

    private void loadViewPager() {
        // One page per tab. The adapter reads titles from the same list handed to it here.
        PagerAdapter pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTitleStrip);
        pagerTabStrip.setDrawFullUnderline(true);

        // Restyles only the TextView children the strip already holds. Padding is in pixels (top
        // 20, bottom 10), and text size is 20 sp.
        for ( int i = 0; i < pagerTabStrip.getChildCount(); ++i ) {
            View nextChild = pagerTabStrip.getChildAt(i);
            if ( nextChild instanceof TextView ) {
                TextView textViewToConvert = (TextView) nextChild;
                textViewToConvert.setPadding(0,20,0,10);
                textViewToConvert.setTextSize(20);

            }
        }

    }

    private void setTitleView() {
        ImageView titleImage = (ImageView)findViewById(R.id.titleImage);

        // A drawable named title is optional. When getIdentifier returns 0, the image view is
        // removed from the layout with GONE rather than left blank.
        if (getResources().getIdentifier("title", "drawable", getPackageName()) != 0) {
            titleImage.setImageResource(getResources().getIdentifier("title", "drawable", getPackageName()));
            titleImage.setVisibility(View.VISIBLE);
        } else {
            titleImage.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        AdParameters debugParams = new AdParameters.Builder()
                .setAppKey(getString(R.string.app_key))
                .setPlacementKey(getString(R.string.placement_f))
                .setPublisherId(getString(R.string.user_id))
                .setMarket(getString(R.string.market))
                .setCampaign(getString(R.string.campaign))
                .setCreatedDate(getString(R.string.created_date))
                .setSize(AdParameters.AdSize.BANNER_320x50)
                .setAffId(getString(R.string.aff_id))
                .build();

        // Paired with the stop in onResume, so the service runs only while this screen is paused
        // or hidden.
        AnalyticService.start(this, debugParams);
    }

    private void trackEvents() {

        sPref = getPreferences(Context.MODE_PRIVATE);
        // The default of 1 makes the first opening count 1. Openings 3, 6, 9 and so on are
        // multiples of 3 and trigger the conversion event and dialog.
        int analyticsCount = sPref.getInt(COUNT_START, 1);
        Map<String, String> analyticsParams = CtgAnalyticsHelper.constructParams(this);

        if (analyticsCount%3 == 0) {
            // Success count of app
            EventTracker.getInstance(getApplicationContext()).sendEvent(EventTracker.Event.CONVERSION, analyticsParams);

            // Show Dialog
            showRateUsDialog();
        }

        // Count of app open
        EventTracker.getInstance(getApplicationContext()).sendEvent("open_" + analyticsCount, analyticsParams);
        analyticsCount++;
        // The count is saved after the events, so the next opening sends the next number.
        setStartCount(analyticsCount);
    }

    private void showRateUsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The negative button, labelled ok, opens the store page. The positive button, labelled
        // cancel, only dismisses.
        dialogBuilder.setTitle(getResources().getString(R.string.rate_us))
                .setMessage(getResources().getString(R.string.rate_us_message))
                .setNegativeButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String appPackageName = getPackageName();
                                            try {
                                                // Tries the market: scheme first. If no activity
                                                // handles it, the same page is opened as a web URL.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    }
                )
                .setPositiveButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.show();

    }

    /**
     * commit writes synchronously, so the count is stored before the rest of onCreate runs.
     */
    public void setStartCount(int i) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(COUNT_START, i);
        ed.commit();
    }



    @Override
    protected void onStart() {
        super.onStart();

        EventTracker.getInstance(getApplicationContext()).activityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        EventTracker.getInstance(getApplicationContext()).activityStop(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops the service started in onPause once this screen is in front again.
        AnalyticService.stop(this);
    }

    private void showOverlay() {
        // Starts the overlay first and then finishes, so the overlay replaces this screen rather
        // than stacking over it.
        Intent intent = new Intent(this, OverlayActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Pages the tabs with one list fragment each, built by position. FragmentPagerAdapter keeps
     * fragments it has created in the fragment manager instead of rebuilding them.
     */
    protected class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        private List<CtgTab> tabsList;

        public MyFragmentPagerAdapter(FragmentManager fm, List<CtgTab> tabs) {
            super(fm);
            this.tabsList = tabs;
        }

        @Override
        public Fragment getItem(int i) {
            // Only the position is passed, so the fragment must look up its tab by that index.
            return CtgListFragment.newInstance(i);
        }

        @Override
        public int getCount() {
            // The page count equals the tab count, so an empty tab list gives an empty pager.
            return tabsList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the activity's tabs field instead of tabsList. Both hold the same list passed
            // in loadViewPager.
            return tabs.get(position).getName();
        }

    }

}
