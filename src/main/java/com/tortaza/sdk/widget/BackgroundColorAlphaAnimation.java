package com.tortaza.sdk.widget;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 
 * The class for creating animations of changing opacity over time.
 */
public class BackgroundColorAlphaAnimation extends Animation {

	/**The field for storing View which will be animated and processed.*/
    private final View view;
    
    /**The field for storing the initial opacity value.*/
    private final int alphaFrom;
    
    /**The field for storing the final opacity value.*/
    private final int alphaTo;
    

    /**
     * Class's constructor
     * 
     * @param view 
     *        the specified view which will be changed.
     * @param alphaFrom
     *        the specified initial opacity value.
     * @param alphaTo
     *        the specified final opacity value.
     */
    public BackgroundColorAlphaAnimation(final View view, final int alphaFrom, final int alphaTo) {
        this.view = view;
        this.alphaFrom = alphaFrom;
        this.alphaTo = alphaTo;
    }
    
    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        
        // Interpolates linearly between the two values: from 0 to 200 at time 0.25 gives 50. Alpha
        // for Color.argb belongs in 0–255.
        final int newAlpha = (int)(alphaFrom + ((alphaTo - alphaFrom) * interpolatedTime));
        // Replaces the whole background with black at the computed opacity.
        view.setBackgroundColor(Color.argb(newAlpha,0,0,0));
    }
    
}
