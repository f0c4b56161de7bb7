package com.tortaza.sdk.mediation.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Xml;

import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.app.InterstitialActivity;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.mediation.BaseInterstitialAdapter;
import com.tortaza.sdk.mediation.MediationListener;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.InterstitialAd;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

/**
 * Plays the media file of a VAST document as an HTML video page in InterstitialActivity. Loading
 * follows AdecoInterstitialAdapter: a load either shows on completion or keeps its result for the
 * next request.
 */
public class VastVideoAdapter extends BaseInterstitialAdapter {
	private LoadVideoTask loadTask;

	/**
	 * The first MediaFile and the ClickThrough of a VAST document, or null for either when absent.
	 */
	static String[] parse(String vast) throws Exception {
		String[] result = new String[2];
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(vast));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			int index = "MediaFile".equals(parser.getName()) ? 0 : "ClickThrough".equals(parser.getName()) ? 1 : -1;
			// A blank element leaves its slot null, so a later element of the same name can still
			// fill it. nextText() throws when the element holds child elements, and that fails the
			// whole parse.
			if (index >= 0 && result[index] == null) {
				String text = parser.nextText().trim();
				result[index] = text.length() == 0 ? null : text;
			}
		}
		return result;
	}

	protected String generateHtml(String mediaFile, String clickThrough) {
		// htmlEncode lets the URLs sit inside the quoted attributes; an "&" in a URL becomes
		// "&amp;", which the page's HTML parser turns back into "&".
		String video = "<video src=\"" + TextUtils.htmlEncode(mediaFile) + "\" autoplay=\"autoplay\" width=\"100%\" height=\"100%\"></video>";
		if (clickThrough != null) {
			video = "<a href=\"" + TextUtils.htmlEncode(clickThrough) + "\">" + video + "</a>";
		}
		return "<html><head><meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\"/></head>"
				+ "<body style=\"margin:0;background:#000\">" + video + "</body></html>";
	}

	private void show(String[] video) {
		D.d("Video", "VastVideoAdapter show");
		Intent intent = new Intent(getActivity(), InterstitialActivity.class);
		intent.putExtra("ad_data", generateHtml(video[0], video[1]));
		intent.putExtra("ad", getAd());
		intent.putExtra("params", (Serializable) getAdRequest().getParams());
		// The receiver's handler is on the main looper, so notifyClick runs on the main thread
		// whichever thread sends.
		intent.putExtra(InterstitialActivity.EXTRA_CLICK_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				notifyClick();
			}
		});
		getActivity().startActivity(intent);
	}

	@Override
	public void destroy(MediationListener<InterstitialAd> listener) {
		super.destroy(listener);
		if (loadTask != null) {
			loadTask.cancel();
			loadTask = null;
		}
	}

	@Override
	public void preloadInterstitialAd() {
		// Only one load is active at a time; a preload while another is running or holding a
		// result does nothing.
		if (loadTask == null) {
			loadTask = new LoadVideoTask(getActivity(), getAd(), getAdRequest().getParams());
			loadTask.start();
		}
	}

	@Override
	public void requestInterstitialAd() {
		// A finished load is shown now, a running load is flagged to show when it completes, and
		// with no load a new one starts, flagged to show.
		if (loadTask != null && loadTask.result != null) {
			requestIfPreloaded();
		} else if (loadTask != null) {
			loadTask.show = true;
		} else {
			preloadInterstitialAd();
			loadTask.show = true;
		}
	}

	@Override
	public void requestIfPreloaded() {
		if (loadTask != null && loadTask.result != null) {
			show(loadTask.result);
			// The result is shown only once; the next request starts a fresh load.
			loadTask = null;
		}
	}

	/**
	 * Video is not shown over other apps.
	 */
	@Override
	public void requestSystemAlertIfPreloaded() {
	}

	private class LoadVideoTask extends ThreadTask<String[]> {
		private final Context context;
		private final InterstitialAd ad;
		private final AdParameters params;
		private String[] result;
		private boolean show = false;

		public LoadVideoTask(Context context, InterstitialAd ad, AdParameters params) {
			this.context = context.getApplicationContext();
			this.ad = ad;
			this.params = params;
		}

		@Override
		protected String[] doInBackground() throws Exception {
			String[] video = parse(AdsProvider.get(context).loadVideoSync(ad, params, "vast"));
			// A document without a media file is reported through onFailed as a failed load.
			if (video[0] == null) {
				throw new IOException("VAST document without a media file");
			}
			return video;
		}

		@Override
		protected void onCompleted(String[] video) {
			// Received is reported before the ad is shown, in both branches.
			notifyAdReceived();
			if (show) {
				// Cleared before showing, so a request that comes in afterwards starts a new load
				// instead of reusing this one.
				loadTask = null;
				show(video);
			} else {
				result = video;
			}
		}

		@Override
		protected void onFailed(Exception e) {
			D.d("Video", "VastVideoAdapter onFailed " + e);
			loadTask = null;
			notifyAdReceiveFailed();
		}
	}
}
