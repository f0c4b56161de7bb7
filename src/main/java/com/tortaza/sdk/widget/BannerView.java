package com.tortaza.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.tortaza.sdk.ads.util.DeviceUtils;
import com.tortaza.sdk.ads.util.PermissionChecker;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdParameters;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Class for creating, displaying and management of the advertising banners.
 * <p/>
 * Sample of source xml by using this banner - 
 * 
 * <pre>
 * &lt;RelativeLayout xmlns:android="http://schemas.android.com/apk/res/android"
 *     xmlns:tools="http://schemas.android.com/tools"
 *     xmlns:tortaza="http://schemas.android.com/apk/res/com.tortaza.sdk"
 *     android:id="@+id/MainLayout"
 *     android:layout_width="0dp"
 *     android:layout_height="0dp"
 *     android:layout_margin="0dp"
 *     android:orientation="vertical"
 *     android:padding="0dp"
 *     tools:context="${relativePackage}.${activityClass}" >
 * 
 *     &lt;com.tortaza.sdk.widget.BannerView
 *         android:id="@+id/BannerView"
 *         android:layout_width="match_parent"
 *         android:layout_height="wrap_content"
 *         android:layout_alignParentBottom="true"
 *         android:layout_centerHorizontal="true" /&gt;
 * 
 * &lt;/RelativeLayout&gt;
 * </pre>
 */
public class BannerView extends RelativeLayout {
    /**
     * Non-null once loadAd has run. Only destroy() clears it.
     */
    private AdParameters params;

    private AbsBannerView currentView;

    public interface Listener {
    }

    public BannerView(final Context context) {
        this(context, null);
    }

    public BannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Permissions are checked as soon as the view is created, before any load.
        PermissionChecker.checkPermissions(context);
    }

    /**
     * Loads the ad and sets the given test ad on the banner view.
     *
     * @see {@link #loadAd(AdParameters)}
     */
    public void loadAd(final AdParameters params, final Ad testAd) {
        // The test ad is set only after loading and only on a ModernBannerView. In debug mode it
        // is ignored.
        loadAd(params);
        if (currentView instanceof ModernBannerView) {
            ((ModernBannerView) currentView).setTestAd(testAd);
        }
    }

    /**
     * Loads the ad with the given parameters, resolving default and smart
     * banner sizes. May be called only once until destroy() is called.
     */
    public void loadAd(AdParameters adParameters) {
        // A second call throws until destroy() resets params.
        if (params != null) {
            throw new IllegalStateException(
                    "Current implementation supports call of loadAd method only once after destroy() or create()");
        }
        params = adParameters;

        // DEFAULT becomes SMART_BANNER here, which is then resolved to a fixed size below.
        if (AdParameters.AdSize.DEFAULT.equals(params.getSize())) {
            params = new AdParameters.Builder(params).setSize(AdParameters.AdSize.SMART_BANNER).build();
        }
        if (AdParameters.AdSize.SMART_BANNER.equals(params.getSize())) {
            final double bannerWidth = DeviceUtils.getWidthInDP(getContext());
            // The comparisons are strict: 800 dp gives 728x90, exactly 728 dp gives 468x60, and
            // 320 dp or less gives 300x50.
            if (bannerWidth > 728) {
                params = new AdParameters.Builder(params).setSize(AdParameters.AdSize.BANNER_728x90).build();
            } else if (bannerWidth > 468) {
                params = new AdParameters.Builder(params).setSize(AdParameters.AdSize.BANNER_468x60).build();
            } else if (bannerWidth > 320) {
                params = new AdParameters.Builder(params).setSize(AdParameters.AdSize.BANNER_320x50).build();
            } else {
                params = new AdParameters.Builder(params).setSize(AdParameters.AdSize.BANNER_300x50).build();
            }
        }

        RelativeLayout.LayoutParams layoutParams = null;
        if (params.isDebug()) {
            // The debug view gets zero height.
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            try {
                // Loaded by name so builds without DebugBannerView still compile and run. A
                // missing class is the expected case.
                final Class<?> debugBannerViewClass = Class
                        .forName("com.tortaza.sdk.widget.DebugBannerView");
                final Constructor<?> debugBannerViewConstructor = debugBannerViewClass
                        .getConstructor(Context.class);
                currentView = (AbsBannerView) debugBannerViewConstructor
                        .newInstance(getContext());
            } catch (final ClassNotFoundException e) {
                // Do nothing because in common case
                // the DebugBannerView class is not exists in SDK jar
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final InstantiationException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            currentView = new ModernBannerView(getContext(), null);
        }
        if (currentView == null) {
            // No debug banner view could be made, so there is nothing to show.
            return;
        }
        addView(currentView, layoutParams);
        // The child is attached before its load starts.
        currentView.loadAd(params);
    }

    /**
     * Clears the parameters and destroys the current banner view.
     */
    public void destroy() {
        // Clearing params allows loadAd again; the old child is removed so a later load replaces it.
        params = null;
        if (currentView != null) {
            currentView.destroy();
            removeView(currentView);
            currentView = null;
        }
    }

    public void setListener(final Listener listener) {
        // Before loadAd there is no child, so the listener is dropped and getListener returns
        // null.
        if (currentView != null) {
            currentView.setListener(listener);
        }
    }

    public Listener getListener() {
        return currentView != null ? currentView.getListener() : null;
    }

    public AdParameters getParams() {
        return params;
    }

}
