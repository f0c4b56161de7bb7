package com.tortaza.sdk.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.tortaza.sdk.ads.util.AdAdapter;
import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.DebugServicePermitter;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.ads.util.Tracking;
import com.tortaza.sdk.mediation.AdecoInterstitialAdapter;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.mediation.MediationAdRequest;
import com.tortaza.sdk.mediation.MediationAdapter;
import com.tortaza.sdk.mediation.MediationInterstitialAdapter;
import com.tortaza.sdk.mediation.MediationListener;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.InterstitialAd;
import com.tortaza.sdk.net.ServerCommunicationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one interstitial preloaded: every ad the adapter receives is followed by a new preload,
 * which the adapter ignores while it still holds an unshown result.
 */
public class Interstitial {
	private static final String TAG = "Interstitial";
	private Activity activity;
	private final AdParameters params;
	private AdOptions<InterstitialAd> options;
	private MediationInterstitialAdapter current;
	private boolean showRequested = false;
	private LoadOptionsTask task;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, MediationInterstitialAdapter> adapters = new HashMap<String, MediationInterstitialAdapter>();

	private final Runnable preloadRunnable = new Runnable() {

		@Override
		public void run() {
			if (current != null) {
				current.preloadInterstitialAd();
			}
		}
	};

	private final MediationListener<InterstitialAd> mediationListener = new MediationListener<InterstitialAd>() {

		@Override
		public void onDismiss(MediationAdapter<InterstitialAd> adapter) {

		}

		@Override
		public void onClick(MediationAdapter<InterstitialAd> adapter) {
			Map<String, String> extras = AdsProvider.getAnalyticsParams(activity, params);
			addNetworkParams(extras, adapter.getAd());
			Tracking.get(activity).sendEvent(Tracking.EventType.CLICK, extras);
		}

		@Override
		public void onAdReceived(MediationAdapter<InterstitialAd> adapter) {
			Map<String, String> extras = AdsProvider.getAnalyticsParams(activity, params);
			addNetworkParams(extras, adapter.getAd());
			Tracking.get(activity).sendEvent(Tracking.EventType.IMPRESSION, extras);
			// Posted, so it runs after the adapter has shown or cached this result.
			handler.post(preloadRunnable);
		}

		@Override
		public void onAdReceiveFailed(MediationAdapter<InterstitialAd> adapter) {
			if (options != null) {
				AdAdapter.newInstance(options, params, activity, DebugServicePermitter.IDENTIFIER_INTERSTITIAL).onFail(adapter.getAd());
			}
		}
	};

	public Interstitial(Activity activity, AdParameters params) {
		if (activity == null || params == null) {
			throw new NullPointerException("parameters & activity cannot be null");
		}
		this.activity = activity;
		this.params = params;
		task = new LoadOptionsTask(activity, params);
		task.start();
	}

	public static void addNetworkParams(Map<String, String> map, Ad ad) {
		if (ad != null && map != null) {
			map.put("network", ad.getName());
			map.put("request_type", "interstitial");
			int i = 1;
			for (String key : ad.getKeys()) {
				map.put("reg" + i, key);
				i++;
			}
		}
	}

	public void showAd() {
		D.d(TAG, "showAd()");
		if (activity == null) {
			return;
		}
		if (current == null) {
			showRequested = true;
			if (task == null) {
				task = new LoadOptionsTask(activity, params);
				task.start();
			}
		} else {
			current.requestInterstitialAd();
			current.preloadInterstitialAd();
		}
	}

	/**
	 * Shows the preloaded ad over the home screen, and only while the home screen is on top.
	 */
	public void showIfHome() {
		if (current != null && isHomeOnTop()) {
			current.requestSystemAlertIfPreloaded();
			current.preloadInterstitialAd();
		}
	}

	public void destroy() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		handler.removeCallbacks(preloadRunnable);
		for (MediationInterstitialAdapter adapter : adapters.values()) {
			adapter.destroy(mediationListener);
		}
		adapters.clear();
		current = null;
		options = null;
		showRequested = false;
	}

	@SuppressWarnings("deprecation")
	private boolean isHomeOnTop() {
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		String top = tasks.get(0).topActivity.getPackageName();
		for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(home, 0)) {
			if (info.activityInfo != null && top.equals(info.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	private void onOptionsLoaded(AdOptions<InterstitialAd> options) {
		task = null;
		this.options = options;
		InterstitialAd ad = AdAdapter.newInstance(options, params, activity, DebugServicePermitter.IDENTIFIER_INTERSTITIAL).getNext();
		D.d(TAG, "Chosen ad " + ad);
		if (ad == null) {
			return;
		}
		current = adapters.get(ad.getName());
		if (current == null) {
			current = new AdecoInterstitialAdapter();
			adapters.put(ad.getName(), current);
			current.configureInterstitial(activity, new MediationAdRequest<InterstitialAd>(ad, params), mediationListener);
		}
		if (showRequested) {
			showRequested = false;
			current.requestInterstitialAd();
		} else {
			current.preloadInterstitialAd();
		}
	}

	private class LoadOptionsTask extends ThreadTask<AdOptions<InterstitialAd>> {
		private final AdParameters params;
		private final Context context;

		public LoadOptionsTask(Context context, AdParameters params) {
			this.context = context.getApplicationContext();
			this.params = params;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected AdOptions<InterstitialAd> doInBackground() throws ServerCommunicationException {
			AdOptions<InterstitialAd> options = (AdOptions<InterstitialAd>) AdsProvider.get(context).retreiveInterstitialOptionsSync(params).getExtras().get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_OTPIONS");
			if (!DebugServicePermitter.get(context).shouldDebug(params, options, DebugServicePermitter.IDENTIFIER_INTERSTITIAL)) {
				throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_UNKNOWN);
			}
			return options;
		}

		@Override
		protected void onCompleted(AdOptions<InterstitialAd> result) {
			onOptionsLoaded(result);
		}

		@Override
		protected void onFailed(Exception e) {
			task = null;
			D.d(TAG, "Failed load options " + com.tortaza.sdk.ads.util.Log.getStackTraceString(e));
		}
	}
}
