/*
 * Fetches banner ads on a background LoadAdTask, picks or builds a mediation adapter keyed by the
 * ad's network name, and shows that adapter's view as a child of this layout. loadAd may be called
 * only once; it adds the last known location if the parameters lack one, then starts the first
 * reload. A completed task feeds onAdReceived, which clamps the refresh intervals from the server
 * options and asks the adapter for a banner. The shared mediationListener shows the banner that
 * arrived, hides the others, records impression and click events, and schedules the next reload,
 * using the failed interval after a failure. destroy cancels the task, drops the pending reload
 * and destroys every cached adapter.
 */
package com.tortaza.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;

import com.tortaza.sdk.ads.util.AdAdapter;
import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.DebugServicePermitter;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.ads.util.Tracking;
import com.tortaza.sdk.mediation.AdecoBannerAdapter;
import com.tortaza.sdk.mediation.AdiquityBannerAdapter;
import com.tortaza.sdk.mediation.AdmobBannerAdapter;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.mediation.MediationAdRequest;
import com.tortaza.sdk.mediation.MediationAdapter;
import com.tortaza.sdk.mediation.MediationBannerAdapter;
import com.tortaza.sdk.mediation.MediationListener;
import com.tortaza.sdk.mediation.MobFoxBannerAdapter;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.net.ServerCommunicationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** 
 * Banner view for displaying banners.
 * 
 */
class ModernBannerView extends AbsBannerView {

	private static final String LOGTAG = "ModernBannerView";

	/**
	 * Lower bound, in milliseconds, applied to both refresh intervals in onAdReceived.
	 */
	public static final long MIN_REFRESH_TIME = 5 * 1000;

	/**
	 * Upper bound of 300000 ms, applied the same way.
	 */
	public static final long MAX_REFRESH_TIME = 5 * 60 * 1000;

	private final Context appContext;

	/**
	 * Created without a looper argument, so it posts reloadRunnable to the thread that constructed
	 * the view.
	 */
	private final Handler handler = new Handler();

	/**
	 * One adapter per network name, reused across refreshes so its banner view stays a child;
	 * cleared in destroy.
	 */
	private final Map<String, MediationBannerAdapter> bannerAdapters = new HashMap<String, MediationBannerAdapter>();

	/**
	 * Null until loadAd, which treats a non-null value as "already loaded"; destroy resets it to
	 * null.
	 */
	private AdParameters parameters;

	/**
	 * Non-null while a load is in flight; reload does nothing while it is set, so at most one task
	 * runs at a time.
	 */
	private LoadAdTask adTask;

	private BannerView.Listener listener;
	/**
	 * For testing pruposes.
	 */
	private Ad testAd = null;

	
	/** Refresh banner time */
	private long refreshTime = 30 * 1000L;
	
	/** Refresh banner time after unsuccessfull fetch */
	private long refreshTimeOnFailed = 30 * 1000L;

	/**
	 * Chooses which interval reloadRunnable reschedules with when it skips a reload.
	 */
	private boolean isFailed = false;

	/**
	 * Options from the last fetched ad; null until the first ad arrives, and used to report
	 * adapter failures.
	 */
	private AdOptions<Ad> lastOptions = null;

	/**
	 * Starts true so the first scheduled refresh is not skipped before any visibility callback
	 * arrives.
	 */
	private boolean resumed = true;

	private final Runnable reloadRunnable = new Runnable() {

		@Override
		public void run() {
			// Only reload while visible and the battery is not low; otherwise try again later
			if (resumed && !isBatteryLow()) {
				reload();
			} else {
				scheduleRefresh(isFailed ? refreshTimeOnFailed : refreshTime);
			}
		}

	};

	/**
	 * Passed to every adapter, so each callback must find its own adapter's view among the
	 * children.
	 */
	private final MediationListener<Ad> mediationListener = new MediationListener<Ad>() {
		@Override
		public void onAdReceived(MediationAdapter<Ad> adapter) {
			D.d(LOGTAG, "onAdReceived() " + adapter.getAd());

			MediationBannerAdapter bannerAdapter = (MediationBannerAdapter) adapter;
			// Only the child that belongs to the reporting adapter is shown and counted as an
			// impression; every other banner is hidden.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child == bannerAdapter.getBannerView()) {
					child.setVisibility(View.VISIBLE);
					Map<String, String> analyticsParams = AdsProvider.getAnalyticsParams(appContext, parameters);
					Ad ad = bannerAdapter.getAd();
					addNetworkParams(analyticsParams, ad);
					sendImpression(analyticsParams);
				} else {
					child.setVisibility(View.INVISIBLE);
				}
			}
			requestLayout();

			isFailed = false;
			
			// A success switches back to the normal interval, and isFailed false makes skipped
			// reloads use it too.
			scheduleRefresh(refreshTime);
		}

		@Override
		public void onAdReceiveFailed(MediationAdapter<Ad> adapter) {
			D.d(LOGTAG, "onAdReceiveFailed() " + adapter.getAd());

			isFailed = true;
			
			scheduleRefresh(refreshTimeOnFailed);

			// Reports the failed ad through an AdAdapter rebuilt from the last options, only once
			// options exist.
			if(lastOptions != null)
				AdAdapter.newInstance(lastOptions, parameters, getContext(), DebugServicePermitter.IDENTIFIER_BANNER).onFail(adapter.getAd());
		}

		@Override
		public void onClick(MediationAdapter<Ad> adapter) {
			Map<String, String> analyticsParams = AdsProvider.getAnalyticsParams(appContext, parameters);
			Ad ad = adapter.getAd();
			addNetworkParams(analyticsParams, ad);
			sendClick(analyticsParams);
		}

		@Override
		public void onDismiss(MediationAdapter<Ad> adapter) {
			// Do nothing.
		}
	};

	/**
	 * Network names with no entry here fall back to AdecoBannerAdapter in getAdapter.
	 */
	public static final Map<String, Class<? extends MediationBannerAdapter>> BANNER_ADAPTER_MAPPING;

	static {
		Map<String, Class<? extends MediationBannerAdapter>> map = new HashMap<String, Class<? extends MediationBannerAdapter>>();
		map.put("mobfox", MobFoxBannerAdapter.class);
		map.put("adiquity", AdiquityBannerAdapter.class);
		map.put("admob", AdmobBannerAdapter.class);
		BANNER_ADAPTER_MAPPING = Collections.unmodifiableMap(map);
	}

	/**
	 * An Activity is required because getActivity casts getContext; the application context is
	 * kept for tracking and ad loading. Registering a null receiver only returns the current
	 * sticky battery intent.
	 */
	public ModernBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!(context instanceof Activity)) {
			throw new IllegalArgumentException("Context must be an activity instance");
		}

		appContext = context.getApplicationContext();

		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		checkBatteryStatus(batteryStatus);

	}

	public Activity getActivity() {
		return (Activity) getContext();
	}

	/**
	 * Returns null for a null ad. Example: the first ad named "admob" creates and caches an
	 * AdmobBannerAdapter; a name missing from the mapping, or a class that fails to instantiate,
	 * caches an AdecoBannerAdapter under that name.
	 */
	private MediationBannerAdapter getAdapter(Ad ad) {
		MediationBannerAdapter result = null;
		if (bannerAdapters != null && ad != null) {
			result = bannerAdapters.get(ad.getName());
			if (result == null) {
				Class<? extends MediationBannerAdapter> cls = BANNER_ADAPTER_MAPPING.get(ad.getName());
				if (cls != null) {
					try {
						result = cls.newInstance();
						bannerAdapters.put(ad.getName(), result);
					} catch (Throwable t) {
						// Adapter stays null
					}
				}

			}
			if (result == null) {
				result = new AdecoBannerAdapter();
				bannerAdapters.put(ad.getName(), result);
			}
		}
		return result;
	}

	/**
	 * Each provider query is guarded separately, so one that throws, for instance without location
	 * permission, yields null for that provider only; a GPS fix is preferred over a network fix.
	 */
	private Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}

		Location networkLoc = null;
		try {
			networkLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Throwable ignored) {
		}

		Location gpsLoc = null;
		try {
			gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Throwable ignored) {
		}

		return gpsLoc != null ? gpsLoc : networkLoc;
	}

	/**
	 * If the parameters carry no location, a copy is built with the last known latitude and
	 * longitude before the first reload.
	 */
	@Override
	@Deprecated
	public void loadAd(AdParameters parameters) {
		if (this.parameters != null) {
			throw new IllegalStateException("In current implementation you can only call loadAd method once.");
		}
		this.parameters = parameters;
		if (!this.parameters.hasLocation()) {
			Location location = getLastKnownLocation();
			if (location != null) {
				this.parameters = new AdParameters.Builder(this.parameters).setLatitude(location.getLatitude()).setLongitude(location.getLongitude()).build();
			}
		}
		reload();
	}

	/**
	 * Releases all resources associated to the view.
	 * 
	 * <p>
	 * It runs on UI thread only.
	 */
	@Override
	public void destroy() {
		// The task is cancelled and pending reloads are removed before the adapters go, so no new
		// load or refresh follows destroy.
		if (adTask != null) {
			adTask.cancel();
			adTask = null;
		}

		parameters = null;

		handler.removeCallbacks(reloadRunnable);

		for (MediationBannerAdapter adapter : bannerAdapters.values()) {
			adapter.destroy(mediationListener);
		}
		bannerAdapters.clear();

		removeAllViews();
	}

	/**
	 * Callback invoked when a new ad is available.
	 * 
	 * <p>
	 * It runs on UI thread only.
	 * 
	 * @param ad Ad to display.
	 */
	private void onAdReceived(Ad ad, AdOptions<Ad> options) {
		// The adapter is resolved before options are stored. Clamping example: a refresh rate of
		// 2000 ms becomes max(5000, 2000) = 5000, and 600000 ms becomes min(300000, 600000) =
		// 300000. No refresh is scheduled here; the listener callbacks do that.
		MediationBannerAdapter adapter = getAdapter(ad);

		saveLastDisableThreshold(getContext(), options.getDisableThreshold());
		lastOptions = options;
		refreshTime = options.getRefreshRateMs();
		refreshTime = Math.max(MIN_REFRESH_TIME, refreshTime);
		refreshTime = Math.min(MAX_REFRESH_TIME, refreshTime);
		
		refreshTimeOnFailed = options.getRefreshRateFailedMs();
		refreshTimeOnFailed = Math.max(MIN_REFRESH_TIME, refreshTimeOnFailed);
		refreshTimeOnFailed = Math.min(MAX_REFRESH_TIME, refreshTimeOnFailed);

		if (adapter != null) {
			// A cached adapter keeps its view, so it is configured only the first time, with the
			// ad and parameters of that first request.
			if(adapter.getBannerView() == null) {
				adapter.configureView(getActivity(), new MediationAdRequest<Ad>(ad, parameters), mediationListener);
			}

			View bannerView = adapter.getBannerView();

			// The view is added once and starts invisible, so the previous banner stays shown
			// until onAdReceived reveals this one. Scale-to-fit fills the parent; otherwise
			// existing layout params are copied, or wrap content is used.
			if(bannerView.getParent() != this) {
				RelativeLayout.LayoutParams params;
				if(parameters.isScaleToFit()) {
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				} else if(bannerView.getLayoutParams() == null){
					params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				} else {
					params = new RelativeLayout.LayoutParams(bannerView.getLayoutParams());
				}
				params.addRule(CENTER_HORIZONTAL);

				addView(bannerView, params);

				bannerView.setVisibility(View.INVISIBLE);
			}
			// The result arrives through mediationListener, which schedules the next refresh.
			adapter.requestBannerAd();
		}
	}

	/**
	 * Does nothing while a task is in flight; the new task captures the current parameters.
	 */
	private void reload() {
		if (adTask == null) {
			D.d(LOGTAG, "reload()");
			adTask = new LoadAdTask(appContext, parameters);
			adTask.start();
		}
	}

	/**
	 * Removing first keeps at most one reload pending.
	 */
	private void scheduleRefresh(long refreshMs) {
		handler.removeCallbacks(reloadRunnable);
		handler.postDelayed(reloadRunnable, refreshMs);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// While the window is not visible, reloadRunnable only reschedules instead of loading.
		resumed = visibility == VISIBLE;

		if (resumed) {
			registerToBroadcasts();
		} else {
			unregisterFromBroadcasts();
		}
	}

	@Override
	public void setListener(BannerView.Listener listener) {
		this.listener = listener;
	}

	@Override
	public BannerView.Listener getListener() {
		return listener;
	}

	private void sendImpression(Map<String, String> params) {
		D.d(LOGTAG, "sendImpression()");
		Tracking.get(appContext).sendEvent(Tracking.EventType.IMPRESSION, params);
	}

	private void sendClick(Map<String, String> params) {
		D.d(LOGTAG, "sendClick()");
		Tracking.get(appContext).sendEvent(Tracking.EventType.CLICK, params);
	}

	private class LoadAdTask extends ThreadTask<Pair<Ad, AdOptions<Ad>>> {

		private final Context context;
		private final AdParameters params;

		public LoadAdTask(Context context, AdParameters params) {
			this.params = params;
			this.context = context;
		}

		@Override
		protected Pair<Ad, AdOptions<Ad>> doInBackground() throws Exception {
			// The options are always fetched from the server, even when a test ad is set.
			@SuppressWarnings("unchecked")
			AdOptions<Ad> options = (AdOptions<Ad>) AdsProvider.get(context).retreiveAdOptionsSync(params).getExtras()
					.get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_OTPIONS");

			AdAdapter adapter = AdAdapter.newInstance(options, params, context, DebugServicePermitter.IDENTIFIER_BANNER);
			if(testAd == null) {

				// When the debug check refuses, a ServerCommunicationException is thrown, which
				// onFailed treats as retryable.
				if(DebugServicePermitter.get(context).shouldDebug(params, options, DebugServicePermitter.IDENTIFIER_BANNER)) {
					return new Pair<Ad, AdOptions<Ad>>(adapter.getNext(), options);					
				} else {
					throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_UNKNOWN);
				}
			}
			else {
				// A test ad bypasses the server choice and is paired with fixed options built
				// around it.
				AdOptions<Ad> testOptions = new AdOptions<Ad>(AdOptions.AdType.MMA, AdOptions.ShowLogic.RANDOM, 15, 15, Collections.singletonList(testAd), 0, true, true, 0, 0.0);
				return new Pair<Ad, AdOptions<Ad>>(testAd, testOptions);
			}


		}

		@Override
		protected void onCompleted(Pair<Ad, AdOptions<Ad>> result) {
			// Clearing the task first lets the next reload start a new one.
			adTask = null;
			D.d(LOGTAG, "onCompleted() " + result.first);
			onAdReceived(result.first, result.second);
		}

		@Override
		protected void onFailed(Exception e) {
			adTask = null;
			D.d(LOGTAG, "onFailed() " + e.toString());
			isFailed = true;
			// Only server errors schedule a retry; any other exception is rethrown and no refresh
			// is scheduled.
			if (e instanceof ServerCommunicationException) {
				scheduleRefresh(refreshTimeOnFailed);
			} else {
				throw new RuntimeException(e);
			}
		}

	};

	/**
	 * Null before loadAd and after destroy.
	 */
	@Override
	public AdParameters getParameters() {
		return parameters;
	}

	/**
	 * For testing purposes only. 
	 * @param testAd
	 */
	public void setTestAd(Ad testAd) {
		this.testAd = testAd;
	}
	
	/**
	 * Fills the map in place; null ad or map is a no-op. Example: keys ["a", "b"] add reg1=a and
	 * reg2=b next to network and request_type.
	 */
	protected void addNetworkParams(Map<String, String> params, Ad ad) {
		if(ad != null && params != null) {
			params.put("network", ad.getName());
			params.put("request_type", "mma");
			int i = 1;
			for(String key : ad.getKeys()) {
				params.put("reg" + i, key);
				i++;
			}
		}
	}

}
