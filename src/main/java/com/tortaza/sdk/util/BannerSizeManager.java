package com.tortaza.sdk.util;

import android.content.Context;

import com.tortaza.sdk.ads.util.MeasurmentUtils;
import com.tortaza.sdk.model.AdParameters;

/**
 * 
 * The class for defining creation banners and  their parameters.
 */
public class BannerSizeManager {
	
	private static final int DEFAULT_WIDTH = 168;
	
	/**
	 * Must stay ascending, because obtainBannerWidth stops at the first entry wider than the
	 * screen. Entries are compared with a dp width.
	 */
	private static final int horizontalBannerSizesInDp[] = {168,
															192,
															216,
															300,
															320, 
															468,  
															728,
															1024};
	/**
	 * Finds and return correct banner size for current screen resolution.
	 * 
	 * @param context 
	 *      the context what is calling this method.
	 * @param screenWidth
	 *      the width of screen for creating banner of this size.
	 *      
	 * @return The correct size for creating banner default size.
	 */
	public static AdParameters.AdSize getAdSizeBanner(Context context, float screenWidth){
		// The pixel width is truncated to int before conversion to dp.
		float dpWidth =  MeasurmentUtils.pixel2dip((int)screenWidth, context);
		
		int bannerWidthDp = obtainBannerWidth(dpWidth);
		int bannerHeightDp = obtainBannerHeight(bannerWidthDp);
			
		return new AdParameters.AdSize(bannerWidthDp, bannerHeightDp);
	}
	
	/**
	 * Picks the largest entry not above dpWidth, so 400 dp gives 320. Below 168 dp the default 168
	 * is returned even though it is wider than the screen.
	 */
	private static int obtainBannerWidth(float dpWidth){
		int bannerSize = DEFAULT_WIDTH;
		for (int i = 0; i < horizontalBannerSizesInDp.length; i++) {
			if(dpWidth - horizontalBannerSizesInDp[i] >= 0){
				bannerSize = horizontalBannerSizesInDp[i];
			}
			else{
				break;
			}
		}
		return bannerSize;
	}
	
	private static int obtainBannerHeight(int width){
		// Widths without a case, such as 300 and 320, get 50.
		int height = 50;
		switch (width) {
		case 168:
			height = 28;
			break;
		case 192:
			height = 53;
			break;
		case 216:
			height = 36;
			break;
		case 468:
			height = 60;
			break;
		case 728:
			height = 90;
			break;
		case 1024:
			height = 90;
			break;
		default:
			break;
		}
		return height;
	}
}
