/*
 * Builds a vertical stack of a parachute image, a 64 dp icon target and a Download button, all
 * drawn from one of three color variants picked at random. The constructor starts a LoadTask that
 * fetches an app wall and picks a random item; once it completes, the item's icon fills the
 * target, and clicks on the icon or the button open the item's link. show wraps a new view in a
 * full-size RelativeLayout overlay added to the activity and plays a one-second drop, while the
 * constructor attaches a swinging rotation.
 */
package com.tortaza.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tortaza.sdk.ads.util.MeasurmentUtils;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.AppWall;
import com.tortaza.sdk.model.AppWallItem;
import com.tortaza.sdk.net.ServerCommunicationException;
import com.tortaza.sdk.res.ResourceHelper;

import java.util.Random;

/**
 * Creates parachute banner ad.
 *
 */
public class ParachuteView extends LinearLayout {
	
	/**
	 * Used for both the color variant and the item choice.
	 */
	private Random rand = new Random();
	
	/**
	 * Null until loading succeeds; until then clicks do nothing.
	 */
	private AppWallItem item;
	
	private AsyncImageView targetImageView;
	
	private LoadTask task;
	
	private AdParameters params;
	
	private final OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(item != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(item.getLink()));
				// show builds the view with the application context, and starting an activity from
				// a non-Activity context needs the new-task flag.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(i);		
			}		
		}
	};

	public ParachuteView(Context context, AdParameters params) {
		super(context);
		this.params = params;
		
		setOrientation(LinearLayout.VERTICAL);
		
		// nextInt(3) gives 0 to 2, so the suffix is 1 to 3; the same value selects every matching
		// drawable below.
		int color = rand.nextInt(3) + 1;
		
		ImageView parashut = new ImageView(context);
		
		parashut.setImageDrawable(ResourceHelper.getDrawableFromResources("bg_parashut" + color + ".png", context));
		// The parachute is 200 by 220 dp.
		addView(parashut, new LinearLayout.LayoutParams(MeasurmentUtils.dip2pixel(200, context), MeasurmentUtils.dip2pixel(220, context)));
		
		FrameLayout targetPlace = new FrameLayout(context);
		targetPlace.setBackgroundDrawable(ResourceHelper.getDrawableFromResources("bg_target_prill" + color + ".png", context));
		LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams(MeasurmentUtils.dip2pixel(64, context), MeasurmentUtils.dip2pixel(64, context));
		targetParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		targetImageView = new AsyncImageView(context);
		
		targetImageView.setOnClickListener(clickListener);
		
		targetPlace.addView(targetImageView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		addView(targetPlace, targetParams);
		
		// Lets children draw outside this layout's bounds.
		setClipChildren(false);
		
		Button button = new Button(context);
		button.setOnClickListener(clickListener);
		// A StateListDrawable uses the first matching state, so the empty, catch-all state must be
		// added after the pressed one.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, ResourceHelper.getDrawableFromResources("btn_download_push" + color + ".png", context));
		drawable.addState(new int[] {}, ResourceHelper.getDrawableFromResources("btn_download" + color + ".png", context));
		button.setBackgroundDrawable(drawable);
		button.setText("Download");
		button.setGravity(Gravity.CENTER);
		button.setPadding(0, 0, 0, MeasurmentUtils.dip2pixel(8, context));
		
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = MeasurmentUtils.dip2pixel(16, context);
		buttonParams.addRule(RelativeLayout.BELOW, 88888);
		buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(button, buttonParams);
		
		task = new LoadTask();
		task.start();
		
		// Swings between -10 and 10 degrees around a pivot 100 dp across and 30 dp down, the
		// middle of the 200 dp width, taking 2 seconds per swing and reversing forever.
		RotateAnimation animation = new RotateAnimation(-10, 10, MeasurmentUtils.dip2pixel(100, context), MeasurmentUtils.dip2pixel(30, context));
		animation.setDuration(2000);
		animation.setRepeatMode(RotateAnimation.REVERSE);
		animation.setRepeatCount(RotateAnimation.INFINITE);
		setAnimation(animation);
		
		RelativeLayout.LayoutParams parachuteParams = new RelativeLayout.LayoutParams(MeasurmentUtils.dip2pixel(200, context),
				LayoutParams.WRAP_CONTENT);
		parachuteParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}
	
	/**
	 * Expects a non-null item; the icon is passed as a one-element URI array.
	 */
	private void setItem(AppWallItem item) {
		this.item = item;
		targetImageView.setImageUris(new Uri[] {Uri.parse(item.getIcon())} );
	}
	
	public static void show(Activity activity, AdParameters params) {
		RelativeLayout.LayoutParams parachuteParams = new RelativeLayout.LayoutParams(MeasurmentUtils.dip2pixel(200, activity),
				LayoutParams.WRAP_CONTENT);
		parachuteParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// The view gets the application context, while the overlay layout uses the activity.
		ParachuteView view = new ParachuteView(activity.getApplicationContext(), params);
		
		RelativeLayout layout = new RelativeLayout(activity);
		layout.addView(view, parachuteParams);
		
		activity.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		float fromX = 0;
		float toX = 0;
		float fromY = -200;
		float toY = 0;
		
		// TranslateAnimation values are offsets from the view's laid-out position, not screen
		// coordinates, so the drop ends where the view is laid out.
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		// The view starts 200 px above its laid-out position and slides down to it over one
		// second.
		animation.setDuration(1000);
		view.startAnimation(animation);
	}
	
	private class LoadTask extends ThreadTask<AppWallItem> {

		@Override
		protected AppWallItem doInBackground() throws Exception {
			AppWall appWall = (AppWall) AdsProvider.get(getContext()).loadAppWallSync(params, false).getExtras()
					.get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD");
			// Null items fail with ERROR_NO_CONTENT; an empty list makes nextInt(0) throw
			// IllegalArgumentException, which also ends in onFailed.
			if(appWall.getItems() == null) {
				throw new ServerCommunicationException(ServerCommunicationException.ERROR_NO_CONTENT);
			} else {
				return appWall.getItems().get(rand.nextInt(appWall.getItems().size()));
			}
		}

		@Override
		protected void onCompleted(AppWallItem result) {
			task = null;
			setItem(result);
		}

		/**
		 * Failure leaves item null, so the target stays empty, clicks do nothing, and no retry is
		 * made.
		 */
		@Override
		protected void onFailed(Exception e) {
			task = null;
		}
		
	}
}
