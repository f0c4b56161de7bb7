/*
 * Static bridge that lets a host engine drive fullscreen ads, a single banner and event tracking
 * on an Android activity. Each method that touches views or trackers posts its work with
 * runOnUiThread, so callers on other threads only queue work and the effects come later on the UI
 * thread. The banner lives in a LinearLayout container found by the fixed LAYOUT_ID in the
 * activity's hierarchy. addBanner creates and attaches that container, while setBannerVisible and
 * destroy only act if it is already there. Static fields hold the interstitial, the latest banner
 * and whether the analytic service was started, and they are shared by every call.
 */
package com.tortaza.sdk.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.tortaza.sdk.ads.Interstitial;
import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.analytics.EventTracker;
import com.tortaza.sdk.app.AnalyticService;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.widget.BannerView;

import java.util.HashMap;

public class AdSDKPlugin{
	/**
	 * Created by the first showFullscreen and reused by every later call, so the AdParameters of
	 * later calls are not used.
	 */
	private static Interstitial interstitial;
	/**
	 * Lazily bound to the main looper by getHandler.
	 */
	private static Handler handler;
	
	/**
	 * The banner from the most recent addBanner; deleteBanner destroys this instance.
	 */
	private static BannerView bannerView;
	/**
	 * Lets stopDebug stop the analytic service only after startDebug has started it, and only once
	 * per start.
	 */
	private static boolean isAnalyticServiceStarted=false;
	/**
	 * Alignment codes for addBanner; any value other than ALIGN_TOP is treated as bottom.
	 */
	public static final int ALIGN_TOP=0;
	public static final int ALIGN_BOTTOM=1;
	
	/**
	 * Fixed view ids let later calls find the container and banner again through findViewById,
	 * without holding view references.
	 */
	private static final int LAYOUT_ID = 838572345;
    private static final int BANNER_ID = 485147594;
    private static final int PANEL_ID = 49483848;
    
	public static void initialize(final Activity activity,final boolean isDebug,final String flurryKey){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				D.setDebug(isDebug);
				EventTracker.getInstance(activity).setFlurryKey(flurryKey);
			}
		});
	}
	
	/**
	 * The lock only covers posting the Runnable; the body runs later on the UI thread, outside the
	 * lock.
	 */
	public static synchronized void showFullscreen(final AdParameters params,final Activity activity){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				if(interstitial == null)
					interstitial = new Interstitial(activity, params);
				interstitial.showAd();
			}
		});
	}
	public static synchronized void destroyFullscreen(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				if(interstitial != null)
					interstitial.destroy();
			}
		});
	}
	
	private static synchronized Handler getHandler(Context context){
		if(handler==null)
			handler = new Handler(Looper.getMainLooper());
		return handler;
	}
	/**
	 * Returns the attached container if there is one, or else a new unattached one that the caller
	 * must add to the activity.
	 */
	private static synchronized LinearLayout getLayout(Activity activity){
		LinearLayout layout = (LinearLayout)activity.findViewById(LAYOUT_ID);
		if(layout == null){
			layout = new LinearLayout(activity);
			layout.setId(LAYOUT_ID);
		}
		return layout;
	}
	
	public static void startDebug(AdParameters param,Activity activity){
		isAnalyticServiceStarted=true;		
		AnalyticService.start(activity, param);
	}
	
	public static void stopDebug(Activity activity){
		if(isAnalyticServiceStarted){
			AnalyticService.stop(activity);
			isAnalyticServiceStarted=false;
		}
	}
	public static void setBannerVisible(final boolean visible,final Activity activity){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				LinearLayout layout = (LinearLayout)activity.findViewById(LAYOUT_ID);
				if(layout != null){
					// INVISIBLE hides the banner but keeps its space in the layout, unlike GONE.
					layout.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
					layout.requestLayout();
					// Each child is asked to lay out again as well, so the banner is measured
					// afresh after the change.
					for(int i = 0; i < layout.getChildCount(); i++){
						layout.getChildAt(i).requestLayout();
					}
				}
			}
		});
	}

	public static void addBanner(final AdParameters params,final int alignment,final Activity activity){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				LinearLayout layout = getLayout(activity);
				// Any earlier banner is destroyed before being removed, so calling addBanner again
				// replaces the old ad instead of stacking a second one.
				bannerView = (BannerView)layout.findViewById(BANNER_ID);
				if(bannerView != null){
					bannerView.destroy();
				}
				layout.removeAllViews();
				
				bannerView =new BannerView(activity);
				
				// The size is forced to SMART_BANNER, and BannerView.loadAd turns that into a
				// fixed size based on the screen width.
				AdParameters parameters = new AdParameters.Builder(params).setSize(AdParameters.AdSize.SMART_BANNER).build();
				bannerView.setId(BANNER_ID);
				bannerView.loadAd(parameters);
				
				Resources r = activity.getResources();
				// The height comes from the caller's params, not from the resolved size, and is
				// converted from dp to pixels: for example, 50 dp at density 2.0 gives 100 px.
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, params.getSize().getHeight(), r.getDisplayMetrics());
				LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)px);
				bannerParams.gravity = alignment == ALIGN_TOP ? Gravity.TOP : Gravity.BOTTOM;
				layout.addView(bannerView, bannerParams);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutParams.gravity = alignment == ALIGN_TOP ? Gravity.TOP : Gravity.BOTTOM;
				// The container is attached only on the first call; on later calls it already has
				// a parent and is reused.
				if(layout.getParent() == null)
					activity.addContentView(layout, layoutParams);
			}
		});

	}
	public static void deleteBanner(final Activity activity){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				// Only destroys the banner; the view stays inside the container.
				if(bannerView!=null)
					bannerView.destroy();
			}
		});

	}
	public static void destroy(final Activity activity){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				// Looks the banner up by id instead of using the static field, then empties the
				// container but leaves it attached for a later addBanner.
				LinearLayout layout = (LinearLayout)activity.findViewById(LAYOUT_ID);
				if(layout != null){
					BannerView bannerView = (BannerView)layout.findViewById(BANNER_ID);
					if(bannerView != null){
						bannerView.destroy();
					}
					layout.removeAllViews();
				}
			}
		});
	}
	
	public static void onStart(final Activity activity,final String flurryId){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				EventTracker.getInstance(activity).activityStart(activity, flurryId);
			}
		});
	}
	
	public static void onStop(final Activity activity){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				EventTracker.getInstance(activity).activityStop(activity);
			}
		});
	}
	
	
	public static void sendDownload(final Activity activity, final String publisherId,final String affId,final String appKey){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				// The download, conversion and custom events all send the same three keys; only
				// the event differs.
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("aff", affId);
				params.put("pub", publisherId);
				params.put("app", appKey);
				EventTracker.getInstance(activity).sendEvent(EventTracker.Event.DOWNLOAD,params);
			}
		});
	}
	
	public static void sendConversion(final Activity activity, final String publisherId,final String affId,final String appKey){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("aff", affId);
				params.put("pub", publisherId);
				params.put("app", appKey);
				EventTracker.getInstance(activity).sendEvent(EventTracker.Event.CONVERSION,params);
			}
		});
	}
	
	public static void sendCustomEvent(final Activity activity, final String publisherId,final String affId,final String appKey,final String event){
		activity.runOnUiThread(new Runnable() {
			public void run() 
			{
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("aff", affId);
				params.put("pub", publisherId);
				params.put("app", appKey);
				// The caller's event name is passed through as a plain string instead of a
				// predefined Event.
				EventTracker.getInstance(activity).sendEvent(event,params);
			}
		});
	}
}
