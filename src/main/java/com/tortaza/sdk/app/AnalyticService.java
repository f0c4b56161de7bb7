package com.tortaza.sdk.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.tortaza.sdk.ads.util.AdAdapter;
import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.DebugServicePermitter;
import com.tortaza.sdk.ads.util.MeasurmentUtils;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.ads.util.Tracking;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.mediation.MediationAdRequest;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.net.ServerCommunicationException;
import com.tortaza.sdk.res.ResourceHelper;
import com.tortaza.sdk.richmedia.OrmmaInterface;
import com.tortaza.sdk.widget.RichMediaWebView;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * While it runs, shows the permitted debug banner outside the app in a system alert window of the
 * parameters' size. Stopping the service removes the window.
 */
public class AnalyticService extends Service {
	private static final String LOGTAG = "AnalyticService";
	private static final String EXTRA_PARAMS = "params";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdParameters params;
	private LoadAdTask task;
	private FrameLayout bannerWindow;
	private RichMediaWebView webView;

	public static void start(Context context, AdParameters params) {
		Intent intent = new Intent(context, AnalyticService.class);
		intent.putExtra(EXTRA_PARAMS, (Serializable) params);
		context.startService(intent);
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, AnalyticService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A banner already shown or loading is kept; repeated starts change nothing.
		if (intent != null && task == null && bannerWindow == null) {
			params = (AdParameters) intent.getSerializableExtra(EXTRA_PARAMS);
			if (params != null) {
				task = new LoadAdTask(this, params);
				task.start();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			task.cancel();
			task = null;
		}
		removeWindow();
	}

	private void removeWindow() {
		if (bannerWindow != null) {
			try {
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(bannerWindow);
			} catch (IllegalArgumentException ignored) {
			}
			webView.destroy();
			webView = null;
			bannerWindow = null;
		}
	}

	private void showBanner(Ad ad, String content) {
		webView = new RichMediaWebView(this, true);
		webView.setOrmmaInterface(new OrmmaInterface(webView, new MediationAdRequest<Ad>(ad, params)) {
			@JavascriptInterface
			@Override
			public void close() {
				// Page script calls in on its own thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeWindow();
					}
				});
			}
		});
		try {
			webView.loadUrl("javascript:" + ResourceHelper.fileToString("ormma.js", this));
			webView.loadUrl("javascript:" + ResourceHelper.fileToString("mraid.js", this));
		} catch (IOException e) {
		}
		webView.loadAdContent(content);

		AdParameters.AdSize size = params.getSize();
		// DEFAULT and SMART_BANNER carry no size of their own.
		if (size.getWidth() <= 0 || size.getHeight() <= 0) {
			size = AdParameters.AdSize.BANNER_320x50;
		}
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = MeasurmentUtils.dip2pixel(size.getWidth(), this);
		layoutParams.height = MeasurmentUtils.dip2pixel(size.getHeight(), this);
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// Touches and keys outside the banner stay with whatever is on screen.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// The web view takes its parent for the default layout of its content, so it gets a frame.
		bannerWindow = new FrameLayout(this);
		bannerWindow.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(bannerWindow, layoutParams);

		Map<String, String> extras = AdsProvider.getAnalyticsParams(this, params);
		extras.put("network", ad.getName());
		extras.put("request_type", "mma");
		int i = 1;
		for (String key : ad.getKeys()) {
			extras.put("reg" + i, key);
			i++;
		}
		Tracking.get(this).sendEvent(Tracking.EventType.IMPRESSION, extras);
	}

	private class LoadAdTask extends ThreadTask<Pair<Ad, String>> {
		private final Context context;
		private final AdParameters params;

		public LoadAdTask(Context context, AdParameters params) {
			this.context = context.getApplicationContext();
			this.params = params;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Pair<Ad, String> doInBackground() throws Exception {
			AdsProvider provider = AdsProvider.get(context);
			AdOptions<Ad> options = (AdOptions<Ad>) provider.retreiveAdOptionsSync(params).getExtras()
					.get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_OTPIONS");
			if (!DebugServicePermitter.get(context).shouldDebug(params, options, DebugServicePermitter.IDENTIFIER_BANNER_DEBUG)) {
				throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_UNKNOWN);
			}
			Ad ad = AdAdapter.newInstance(options, params, context, DebugServicePermitter.IDENTIFIER_BANNER_DEBUG).getNext();
			if (ad == null) {
				throw new ServerCommunicationException(ServerCommunicationException.ERROR_NO_CONTENT);
			}
			return new Pair<Ad, String>(ad, (String) provider.loadAdSync(ad, params).getExtras()
					.get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_DATA"));
		}

		@Override
		protected void onCompleted(Pair<Ad, String> result) {
			task = null;
			showBanner(result.first, result.second);
		}

		@Override
		protected void onFailed(Exception e) {
			task = null;
			D.d(LOGTAG, "Banner not shown " + e);
		}
	}
}
