package com.tortaza.sdk.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tortaza.sdk.ads.Interstitial;
import com.tortaza.sdk.ads.util.Tracking;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.mediation.MediationAdRequest;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.InterstitialAd;
import com.tortaza.sdk.res.ResourceHelper;
import com.tortaza.sdk.richmedia.OrmmaInterface;
import com.tortaza.sdk.widget.RichMediaWebView;

import java.io.IOException;
import java.util.Map;

/**
 * Shows the "ad_data" page full screen. A tap on the ad goes to the "click_receiver" extra when
 * the starter gave one, and is sent as a click otherwise.
 */
public class InterstitialActivity extends Activity {

	public static final String EXTRA_CLICK_RECEIVER = "click_receiver";

	private RichMediaWebView webView;
	private InterstitialAd ad;
	private AdParameters params;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras are read without a check; when no click receiver is given, sendClick reads
		// fields of params, so a start without "params" fails on the first click sent as an event.
		ad = (InterstitialAd) getIntent().getSerializableExtra("ad");
		params = (AdParameters) getIntent().getSerializableExtra("params");

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		// Expand requests from the page do nothing here, so the ad stays in this full-screen view.
		webView = new RichMediaWebView(this, true) {
			@Override
			public void expand(String expandUrl) {
			}
		};
		OrmmaInterface ormmaInterface = new PageInterface(webView, new MediationAdRequest<InterstitialAd>(ad, params));
		try {
			// Both scripts go in before the interface and the content; if either file cannot be
			// read, the rest of the block is skipped and the page loads without them.
			webView.loadUrl("javascript:" + ResourceHelper.fileToString("ormma.js", this));
			webView.loadUrl("javascript:" + ResourceHelper.fileToString("mraid.js", this));
		} catch (IOException e) {
		}
		webView.setOrmmaInterface(ormmaInterface);
		webView.setListener(new RichMediaWebView.Listener() {
			@Override
			public void onClick(RichMediaWebView view) {
				sendClick();
			}
		});
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadAdContent(getIntent().getStringExtra("ad_data"));
		layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		Button btn = new Button(this);
		btn.setBackgroundDrawable(ResourceHelper.getButtonDrawable(this, "btn_clozed_normal.png", "btn_clozed_presed.png"));
		// The close button is 24 dp square, 12 dp in from the top-right corner, and is added after
		// the web view so it draws above it.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ResourceHelper.px(this, 24), ResourceHelper.px(this, 24));
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		lp.rightMargin = ResourceHelper.px(this, 12);
		lp.topMargin = ResourceHelper.px(this, 12);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(btn, lp);
		setContentView(layout);
	}

	/**
	 * Page script calls in on its own thread; the close is done on the UI thread.
	 */
	private class PageInterface extends OrmmaInterface {

		PageInterface(RichMediaWebView view, MediationAdRequest<InterstitialAd> request) {
			super(view, request);
		}

		@JavascriptInterface
		@Override
		public void close() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PageInterface.super.close();
					// Closing an expanded or resized page only returns it to default.
					if (getStateVal().isHidden()) {
						finish();
					}
				}
			});
		}
	}

	/**
	 * Each tap goes either to the starter's receiver or to Tracking as a CLICK event, never both.
	 */
	private void sendClick() {
		ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_CLICK_RECEIVER);
		if (receiver != null) {
			receiver.send(RESULT_OK, null);
			return;
		}
		Map<String, String> extras = AdsProvider.getAnalyticsParams(this, params);
		Interstitial.addNetworkParams(extras, ad);
		Tracking.get(this).sendEvent(Tracking.EventType.CLICK, extras);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// The field is cleared after destroy() so the released view is not used again.
			webView.destroy();
			webView = null;
		}
	}
}
