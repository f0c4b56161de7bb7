/*
 * View helpers for releasing views, forcing software rendering and stopping animations across a
 * view tree.
 */
package com.tortaza.sdk.ads.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

public class ViewUtils {
	/**
	 * Looks up a public no-argument method by name via reflection and calls it; a missing method
	 * or one that throws is ignored.
	 */
	private static void invokeMethod(String name, Object view) {
		try {
			// if the method isn't available on the view's class,
			// it will result in NoSuchMethodException
			view.getClass().getMethod(name).invoke(view);
			
		} catch (NoSuchMethodException | IllegalArgumentException
				| IllegalAccessException | InvocationTargetException ignored) {
			;
			
		}
		
	}
	
	/**
	 * Tries destroy, cleanUp and release in that order, so a view exposing any of these public
	 * methods, such as a WebView with destroy, gets released; a null view is ignored.
	 */
	public static void destroyView(View view) {
		if (view != null) {
			invokeMethod("destroy", view);
			invokeMethod("cleanUp", view);
			invokeMethod("release", view);
			
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void disableHardwareAccelerate(View view) {
		// Layer types exist only from Honeycomb, so older devices skip the call; unlike the other
		// helpers this does not check for null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
		}
		
	}
	
	/**
	 * Walks the tree depth-first, cancelling and clearing each child's animation before clearing
	 * the view itself.
	 */
	public static void clearAnimation(View view) {
		if (view != null) {
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int childIndex = 0; childIndex < viewGroup.getChildCount(); childIndex++) {
					View child = viewGroup.getChildAt(childIndex);
					if (child.getAnimation() != null) {
						child.getAnimation().cancel();
						
					}
					clearAnimation(child);
					
				}
				
			}
			view.clearAnimation();
			
		}
		
	}
	
}
