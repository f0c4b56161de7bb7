package com.tortaza.sdk.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.res.ResourceHelper;
import com.tortaza.sdk.widget.BackgroundColorAlphaAnimation;
import com.tortaza.sdk.widget.ParachuteView;

/**
 * Dims what is beneath and drops the parachute offer over it. A tap outside the parachute or Back
 * closes it.
 */
public class OverlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout background = new FrameLayout(this);
		background.setBackgroundColor(Color.TRANSPARENT);
		setContentView(background);
		// The background's alpha goes from 0 to 160 over 500 ms, and fillAfter keeps the dim once
		// it ends.
		BackgroundColorAlphaAnimation dim = new BackgroundColorAlphaAnimation(background, 0, 160);
		dim.setDuration(500);
		dim.setFillAfter(true);
		background.startAnimation(dim);

		// A string the app lacks becomes "" rather than null; buildUri then drops it from
		// requests, but getAnalyticsParams still sends it as an empty value.
		AdParameters params = new AdParameters.Builder()
				.setAppKey(getAdString("app_key"))
				.setAffId(getAdString("aff_id"))
				.setPublisherId(getAdString("user_id"))
				.setPlacementKey(getAdString("placement"))
				.setMarket(getAdString("market"))
				.setCampaign(getAdString("campaign"))
				.setCreatedDate(getAdString("created_date"))
				.build();
		ParachuteView.show(this, params);

		// show() adds a full-screen layer holding the parachute; the parachute keeps its own taps.
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// The layer is taken as the content view's last child and the parachute as its first
		// child; a clickable parachute keeps its taps from reaching the layer's close listener.
		ViewGroup layer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		layer.getChildAt(0).setClickable(true);
		layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns "" when the app has no string of that name.
	 */
	private String getAdString(String name) {
		int id = ResourceHelper.getResource(name, "string", this);
		return id == 0 ? "" : getString(id);
	}
}
