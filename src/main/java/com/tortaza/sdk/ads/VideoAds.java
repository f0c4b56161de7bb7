/*
 * Runs one process-wide video-ad session. onStart binds an Activity and request parameters,
 * resized to the real screen, and starts a LoadOptionsTask that fetches AdOptions from
 * AdsProvider. show() displays at once if options are loaded; otherwise it sets showRequested, and
 * onOptionsLoaded displays when the task completes. doShow picks an ad through an AdAdapter,
 * reuses or creates a per-network MediationInterstitialAdapter held in the adapters map, and
 * requests an ad from it. The shared mediationListener turns received and click callbacks into
 * tracking events, and onStop clears the session, so onStart must come before load or show.
 */
package com.tortaza.sdk.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.tortaza.sdk.ads.util.AdAdapter;
import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.DebugServicePermitter;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.ads.util.Tracking;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.mediation.MediationAdRequest;
import com.tortaza.sdk.mediation.MediationAdapter;
import com.tortaza.sdk.mediation.MediationInterstitialAdapter;
import com.tortaza.sdk.mediation.MediationListener;
import com.tortaza.sdk.mediation.video.VastVideoAdapter;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.InterstitialAd;
import com.tortaza.sdk.net.ServerCommunicationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VideoAds {
	private static final String TAG = "VideoAds";
	private Activity activity;
	private AdParameters params;
	private AdOptions<InterstitialAd> options;
	private boolean showRequested = false;
	private LoadOptionsTask task;
	private static VideoAds instance = null;
	private static final Map<String, Class<? extends MediationInterstitialAdapter>> VIDEO_ADAPTER_MAPPING;
	/**
	 * One listener is passed to every adapter. It reads the activity and params fields when each
	 * callback fires rather than capturing them at configuration time.
	 */
	private final MediationListener<InterstitialAd> mediationListener = new MediationListener<InterstitialAd>() {

		@Override
		public void onDismiss(MediationAdapter<InterstitialAd> adapter) {
	        
		}

		@Override
		public void onClick(MediationAdapter<InterstitialAd> adapter) {
	        Log.d("AdSdk", "onClick");
			// Analytics extras are built fresh for each click and then given the ad's network
			// fields before tracking.
			Map<String,String> extras = AdsProvider.getAnalyticsParams(activity, params);
            Ad ad = adapter.getAd();
            addNetworkParams(extras, ad);
            sendClick(extras);
		}

		@Override
		public void onAdReceived(MediationAdapter<InterstitialAd> adapter) {
			// An impression is recorded when the adapter reports an ad received; dismiss and
			// receive-failure callbacks record nothing.
			Map<String,String> extras = AdsProvider.getAnalyticsParams(activity, params);
            Ad ad = adapter.getAd();
            addNetworkParams(extras, ad);
            sendImpression(extras);
		}

		@Override
		public void onAdReceiveFailed(MediationAdapter<InterstitialAd> adapter) {

		}
	};

	/**
	 * The networkName argument is not consulted, and every call yields a new VastVideoAdapter.
	 */
	public static MediationInterstitialAdapter createVideoAdapter(String networkName) {
        D.d("Video", "createVideoAdapter()");
        return new VastVideoAdapter();
    }
	
    static {
        // Builds a table from network name to adapter class by reflection. Class.forName throws if
        // a class is absent and the catch swallows it, so the map keeps only entries put before
        // the first failure; if the first class is missing, neither entry is added.
        Map<String, Class<? extends MediationInterstitialAdapter>> adapterMapping = new HashMap<String, Class<? extends MediationInterstitialAdapter>>();
        try {
            adapterMapping.put("mobfox", (Class<? extends MediationInterstitialAdapter>) Class.forName("com.tortaza.sdk.mediation.video.MobfoxVideoAdapter"));
            adapterMapping.put("mmedia", (Class<? extends MediationInterstitialAdapter>) Class.forName("com.tortaza.sdk.mediation.MMediaInterstitialAdapter"));
        } catch (Throwable ex) {
            // ignore
        }
        VIDEO_ADAPTER_MAPPING = Collections.unmodifiableMap(adapterMapping);
    }	
    

    
    /**
     * Creates the instance lazily. It is synchronized so two threads calling first at the same
     * moment cannot build two.
     */
    public static synchronized VideoAds get(){
    	if (instance == null)
    		instance = new VideoAds();
    	
    	return instance;
    }
    
    private VideoAds(){}
    
    /**
     * Writes the network name, a fixed request type, and each of the ad's keys numbered from 1, so
     * keys [a, b] become reg1=a and reg2=b. A null ad or null map leaves everything untouched.
     */
    protected void addNetworkParams(Map<String, String> map, Ad ad){
		if (ad != null && map != null){
			map.put("network", ad.getName());
			map.put("request_type", "vast");
            int i = 1;
            for(String key : ad.getKeys()){
            	map.put("reg" + i, key);
            	i++;
            }
		}
	}
	
	private void sendClick(Map<String, String> extras) {
        Log.d("AdSdk", "onClick");

        Tracking.get(activity).sendEvent(Tracking.EventType.CLICK, extras);
    }
	
	private void sendImpression(Map<String, String> extras) {
        
        Tracking.get(activity).sendEvent(Tracking.EventType.IMPRESSION, extras);
    }
    
    
    
    
    /**
     * Used as the guard for load and show. It throws instead of returning false, so any value it
     * returns is true.
     */
    private boolean checkStarted(){
    	if(activity == null || params == null)
    		throw new IllegalStateException("VideoAds not started, have you call onStart?");
    	return true;
    }
    
    @SuppressLint("NewApi")
	public void onStart(AdParameters params, Activity activity){
    	// Calling onStart again first tears down the previous session, cancelling its task and
    	// destroying its adapters.
    	if(this.activity != null || this.params != null || task != null){
    		onStop();
    	}
    	
    	if(params != null && activity != null){
    		this.activity = activity;
    		this.params = params;
			int width = 0, height = 0;
			// Measures the full display size. getRealSize is absent on older platforms, so
			// NoSuchMethodError falls back to getWidth and getHeight.
			Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			try {
				display.getRealSize(size);
				height = size.y;
				width = size.x;
			} catch (NoSuchMethodError e) {
				width = display.getWidth();
				height = display.getHeight();
			}
			AdParameters.AdSize adSize = new AdParameters.AdSize(width, height);
			// The caller's params are copied with the measured size set, and this copy is what the
			// task and every later request use.
			this.params = new AdParameters.Builder(params)
									.setSize(adSize)
									.build();
    		// Options begin loading immediately, so a later show() may find them already present.
    		task = new LoadOptionsTask(activity, this.params);
			task.start();
    	} else {
    		// Null input throws only after any previous session has already been stopped.
    		throw new NullPointerException("parameters & activity cannot be null");
    	}
    }
    
    
    
    public void onStop(){
    	params = null;
    	activity = null;
    	if(task != null){
    		task.cancel();
    		task = null;
    	}
    	// Clearing showRequested drops any show that is waiting on options.
    	options = null;
    	showRequested = false;
    	
    	// Every cached adapter is destroyed with the shared listener and the cache emptied, so the
    	// next doShow creates and configures fresh ones.
    	for (Map.Entry<String, MediationInterstitialAdapter> entry : adapters.entrySet()) {
            entry.getValue().destroy(mediationListener);
        }
        adapters.clear();
    }
    
    
    
    public void load(){
    	// Only validates the session; loading already began in onStart.
    	checkStarted();
    }
    
    public void show(){
    	D.d("Video", "show()");
    	checkStarted();
    	
    	if(options == null){
    		showRequested = true;
    		// A fetch starts only if none is running, so repeated show calls while loading launch
    		// no duplicates. After a failed load has cleared task, this starts a retry.
    		if(task == null){
    			task = new LoadOptionsTask(activity, params);
    			task.start();
    		}
    	} else {
    		doShow();
    	}
    }
    
    private void onOptionsLoaded(AdOptions<InterstitialAd> options){
    	// Clearing task marks loading as finished; a pending show request is then served once.
    	task = null;
    	this.options = options;
    	if(showRequested){
    		showRequested = false;
    		doShow();
    	}
    }
    
    private void doShow(){
    	D.d("Video", "doShow()");
    	// A new AdAdapter is built per show, and any rotation or failure state lives in the
    	// strategy's file cache rather than in this object.
    	AdAdapter<InterstitialAd> adapter = AdAdapter.newInstance(options, params, activity, DebugServicePermitter.IDENTIFIER_VIDEO);
    	final InterstitialAd ad = adapter.getNext();
    	D.d(TAG, "Showing ad " + ad);
    
    	MediationAdRequest<InterstitialAd> request = new MediationAdRequest<InterstitialAd>(ad,
                params);
    	
    	 MediationInterstitialAdapter adapterAd = null;
         	try {
         		// Adapters are cached by ad name, and configureInterstitial runs only when an
         		// adapter is first created, so a cached adapter keeps the request it was first
         		// configured with.
         		adapterAd = adapters.get(ad.getName());
	            if (adapterAd == null) {
	            	adapterAd = createVideoAdapter(ad.getName());
                    if (adapterAd != null) {
                        D.d("Video", "adapter != null configure()");
                        adapters.put(ad.getName(), adapterAd);
                        adapterAd.configureInterstitial(activity, request, mediationListener);
                    }
             }
         } catch (Throwable e) {
             // Errors from lookup, creation or configuration are logged and swallowed. An adapter
             // assigned before the throw still receives requestInterstitialAd below.
             D.d("Video", "error ()" + android.util.Log.getStackTraceString(e));
         }
         if (adapterAd != null) {
             adapterAd.requestInterstitialAd();
         }
    }
    
    /**
     * Keyed by Ad.getName(), owned by the current session and emptied in onStop.
     */
    private final Map<String, MediationInterstitialAdapter> adapters = new HashMap<String, MediationInterstitialAdapter>();
    
    
    
    /**
     * Fetches options through ThreadTask; its onCompleted and onFailed callbacks update the outer
     * session's task and options fields.
     */
    private class LoadOptionsTask extends ThreadTask<AdOptions<InterstitialAd>>{
    	private final AdParameters params;
    	private final Context context;
    	
    	public LoadOptionsTask(Context context, AdParameters params) {
    		
			// Keeps the application context so the task does not hold on to the Activity.
			this.context = context.getApplicationContext();
			this.params = params;
		}
    	
		@Override
		protected AdOptions<InterstitialAd> doInBackground() throws ServerCommunicationException {
			// Options come inside the provider response's extras under a fixed key. A missing
			// entry is thrown as a message-format error, which ends in onFailed.
			AdOptions<InterstitialAd> options = (AdOptions<InterstitialAd>) AdsProvider.get(context).retreiveVideoOptionsSync(params).getExtras().get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_OTPIONS");
			if(options == null){
				throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_INCORRECT_MESSAGE_FORMAT);
			}
			if(DebugServicePermitter.get(context).shouldDebug(params, options, DebugServicePermitter.IDENTIFIER_VIDEO)){
			}
			return options;
		}
		
		@Override
		protected void onCompleted(AdOptions<InterstitialAd> result) {
            D.d("TAG_DEV options_result", result.toString());
			onOptionsLoaded(result);
		}
		@Override
		protected void onFailed(Exception e) {
			// Clearing task lets the next show() start a retry. showRequested stays set, so a
			// later successful load will display.
			task = null;
			D.d(TAG, "Failed load options " + com.tortaza.sdk.ads.util.Log.getStackTraceString(e));
		}
    }
}
