package com.tortaza.sdk.widget;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortaza.sdk.ads.util.MeasurmentUtils;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.analytics.EventTracker;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.AppWall;
import com.tortaza.sdk.model.AppWallItem;
import com.tortaza.sdk.res.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Search box laid over a screen: a handle at the left edge opens a panel with a web search field
 * and the app wall. Only the handle and the open panel take touches; the rest of the screen
 * beneath stays usable.
 */
public class AdDrawer extends FrameLayout {

	private final LinearLayout panel;
	private final EditText searchField;
	private final LinearLayout wallList;
	private AdParameters params;
	/**
	 * The load in flight, or null once it has completed or failed.
	 */
	private LoadTask task;

	/**
	 * setBackgroundDrawable is deprecated but used for both the panel and the search button.
	 */
	@SuppressWarnings("deprecation")
	public AdDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);

		LinearLayout drawer = new LinearLayout(context);
		drawer.setGravity(Gravity.CENTER_VERTICAL);

		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		int padding = MeasurmentUtils.dip2pixel(8, context);
		panel.setPadding(padding, padding, padding, padding);
		Drawable background = ResourceHelper.getDrawable("sandpaper.png", context);
		// Only a bitmap can tile; any other drawable is set as it comes.
		if (background instanceof BitmapDrawable) {
			((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		panel.setBackgroundDrawable(background);
		// Clickable, so touches on the open panel do not fall through to the screen beneath.
		panel.setClickable(true);
		// Starts closed. toggle() reads this visibility as the open state, so nothing else should
		// show or hide the panel.
		panel.setVisibility(View.GONE);

		LinearLayout searchRow = new LinearLayout(context);
		searchField = new EditText(context);
		searchField.setSingleLine(true);
		searchField.setHint("Search");
		searchField.setTextColor(Color.BLACK);
		searchField.setHintTextColor(Color.DKGRAY);
		// Zero width with weight 1 gives the field whatever width the button leaves.
		searchRow.addView(searchField, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button searchButton = new Button(context);
		searchButton.setText("Search");
		searchButton.setTextColor(Color.BLACK);
		searchButton.setBackgroundDrawable(ResourceHelper.getPanelButton(context));
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search(searchField.getText().toString().trim());
			}
		});
		searchRow.addView(searchButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		panel.addView(searchRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		wallList = new LinearLayout(context);
		wallList.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(wallList);
		// Zero height with weight 1 gives the wall all the panel height below the search row.
		panel.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		// The panel is 280dp wide and sits left of the handle, so opening it moves the handle
		// 280dp right.
		drawer.addView(panel, new LinearLayout.LayoutParams(MeasurmentUtils.dip2pixel(280, context), LayoutParams.MATCH_PARENT));

		ImageView handle = new ImageView(context);
		handle.setImageDrawable(ResourceHelper.getDrawable("slider_ltr.png", context));
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		drawer.addView(handle, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The drawer wraps its content, so with the panel gone only the handle covers the screen;
		// this FrameLayout is not made clickable.
		addView(drawer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	/**
	 * Params are kept for the open event even before the wall arrives. Any earlier task is
	 * cancelled and replaced, so task only ever refers to the latest request.
	 */
	public void load(AdParameters params) {
		this.params = params;
		if (task != null) {
			task.cancel();
		}
		task = new LoadTask(params);
		task.start();
	}

	public void toggle() {
		// Any state but VISIBLE counts as closed, so a tap then opens the panel.
		boolean open = panel.getVisibility() != View.VISIBLE;
		panel.setVisibility(open ? View.VISIBLE : View.GONE);
		// Only opening is tracked, once per open. Before load() has run there are no params and
		// the event goes with empty extras.
		if (open) {
			Map<String, String> extras = params == null ? new HashMap<String, String>() : AdsProvider.getAnalyticsParams(getContext(), params);
			EventTracker.getInstance(getContext()).sendEvent(EventTracker.Event.OPEN_APPWALL, extras);
		}
	}

	private void search(String query) {
		// The caller trims, so a blank query does nothing.
		if (TextUtils.isEmpty(query)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		open(intent);
	}

	private void open(Intent intent) {
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(getContext() instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// With no app to take the intent, the tap does nothing.
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void setAppWall(AppWall appWall) {
		// Old rows go first, so a second load replaces the wall rather than adding to it; a null
		// item list leaves it empty.
		wallList.removeAllViews();
		if (appWall.getItems() == null) {
			return;
		}
		Context context = getContext();
		int icon = MeasurmentUtils.dip2pixel(48, context);
		int margin = MeasurmentUtils.dip2pixel(6, context);
		// item is final so each row's listener opens that row's own link.
		for (final AppWallItem item : appWall.getItems()) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(0, margin, 0, margin);
			AsyncImageView iconView = new AsyncImageView(context);
			iconView.setImageUris(new Uri[] {Uri.parse(item.getIcon())});
			row.addView(iconView, new LinearLayout.LayoutParams(icon, icon));

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(margin, 0, 0, 0);
			TextView title = new TextView(context);
			title.setText(item.getTitle());
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextColor(Color.BLACK);
			texts.addView(title);
			TextView description = new TextView(context);
			description.setText(item.getDescription());
			description.setTextColor(Color.DKGRAY);
			texts.addView(description);
			row.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					open(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
				}
			});
			wallList.addView(row);
		}
	}

	private class LoadTask extends ThreadTask<AppWall> {
		private final AdParameters params;

		public LoadTask(AdParameters params) {
			this.params = params;
		}

		@Override
		protected AppWall doInBackground() throws Exception {
			// Waits for the app wall inside this task; it comes back in the result's extras under
			// the EXTRA_AD key.
			return (AppWall) AdsProvider.get(getContext()).loadAppWallSync(params, false).getExtras()
					.get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD");
		}

		@Override
		protected void onCompleted(AppWall result) {
			// Clearing task lets the next load() start without cancelling anything.
			task = null;
			setAppWall(result);
		}

		@Override
		protected void onFailed(Exception e) {
			// A failed load leaves the previous wall's rows in place.
			task = null;
		}
	}
}
