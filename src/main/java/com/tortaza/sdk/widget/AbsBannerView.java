package com.tortaza.sdk.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.tortaza.sdk.model.AdParameters;

/**
 * Class for creating, displaying and management of the advertising banners.
 */
abstract class AbsBannerView extends RelativeLayout {

    /**
     * The name of preferences for internal SDK storing several
     * configurable parameters of SDK itself.
     */
    private static final String PREFERENCES = "com.tortaza.sdk.widget.BannerView.PREFERENCES";

    protected BannerView.Listener listener;

    /**
     * The BroadcastReceiver for defining battery status.
     */
    private final BroadcastReceiver batteryLevelBroadcastReceiver = new BroadcastReceiver() {

        // Updates batteryLow on every battery broadcast while the receiver is registered.
        @Override
        public void onReceive(final Context context, final Intent extras) {
            checkBatteryStatus(extras);
        }
    };

    /**
     * Class's constructor.
     * 
     * @param context
     *            the context what is calling.
     */
    public AbsBannerView(final Context context) {
        this(context, null);
    }

    /**
     * Class's constructor.
     * 
     * @param context
     *            the context what is calling.
     * @param attrs
     *            the AttributeSet.
     */
    public AbsBannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // getParameters() runs here before subclass constructors finish. If it returns null, the
        // threshold is 0 and batteryLow stays false.
        recheckBatteryStatus();
    }

    /**
     * Sets the Listener.
     * 
     * @param listener
     *            the banner listener.
     */
    public void setListener(final BannerView.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the Listener.
     * 
     * @return the banner listener.
     */
    public BannerView.Listener getListener() {
        return listener;
    }

    /**
     * Load the banner with new advertising.
     * 
     * @param params
     *            the parameters of advertising.
     */
    public abstract void loadAd(AdParameters params);

    /**
     * Destroys the banner.
     */
    public abstract void destroy();

    public abstract AdParameters getParameters();

    /**
     * Whether the battery level is less than the last disable threshold.
     */
    private volatile boolean batteryLow;

    /**
     * Stored per banner under "lastThreshold" plus the parameters' unique key. Nothing is saved
     * when parameters are null. commit writes synchronously.
     */
    protected void saveLastDisableThreshold(final Context context,
            final int batteryThreshold) {
        final AdParameters params = getParameters();

        if (params != null) {
            getContext()
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(
                            "lastThreshold" + params.getUniqueKey("bannerView"),
                            batteryThreshold).commit();
        }
    }

    /**
     * The default 0 means no stored threshold can mark the battery low, since the percentage is
     * never negative.
     */
    protected int getLastDisableThreshold(final Context context) {
        final AdParameters params = getParameters();
        if (params != null) {
            return getContext()
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getInt(
                            "lastThreshold" + params.getUniqueKey("bannerView"),
                            0);
        } else {
            return 0;
        }
    }

    protected void recheckBatteryStatus() {
        final IntentFilter batteryLevelFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        final Context context = getContext();

        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // battery intent, which may be null.
        checkBatteryStatus(context.registerReceiver(null, batteryLevelFilter));
    }

    protected void checkBatteryStatus(final Intent batteryIntent) {
        if (batteryIntent != null) {
            final int level = batteryIntent.getIntExtra(
                    BatteryManager.EXTRA_LEVEL, -1);
            final int scale = batteryIntent.getIntExtra(
                    BatteryManager.EXTRA_SCALE, -1);
            // Intents missing level or scale leave batteryLow unchanged.
            if ((level != -1) && (scale != -1)) {
                // The float cast avoids integer division. Level 45 of scale 200 gives 22.5, which
                // is low against a threshold of 25.
                final double batteryPct = (float) level / scale * 100.0;
                batteryLow = batteryPct < getLastDisableThreshold(getContext());
            }
        }
    }

    /**
     * Must be balanced by unregisterFromBroadcasts.
     */
    protected void registerToBroadcasts() {
        final IntentFilter batteryLevelFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        getContext().registerReceiver(batteryLevelBroadcastReceiver,
                batteryLevelFilter);
    }

    protected void unregisterFromBroadcasts() {
        // unregisterReceiver throws for a receiver that is not registered. Swallowing that lets
        // this method be called repeatedly.
        try {
            getContext().unregisterReceiver(batteryLevelBroadcastReceiver);
        } catch (final Throwable e) {
        }
    }

    public boolean isBatteryLow() {
        return batteryLow;
    }

}
