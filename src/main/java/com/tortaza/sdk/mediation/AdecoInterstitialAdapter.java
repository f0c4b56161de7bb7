/*
 * Loads interstitial ad markup on a background task and shows it in one of two ways: by starting
 * InterstitialActivity with the page and request data as intent extras, or as a full-screen system
 * alert overlay. configureInterstitial fills in an UNKNOWN screen orientation from the activity
 * before handing over to the base class. The loadTask field is the shared state: non-null means a
 * load is running or a finished result is waiting. preloadInterstitialAd stores a result,
 * requestInterstitialAd shows a stored result or marks a load to show on completion, and the two
 * requestIfPreloaded variants show only a stored result. Each show path, a failure and destroy set
 * loadTask to null so the next request loads afresh.
 */
package com.tortaza.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.WindowManager;

import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.app.InterstitialActivity;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.InterstitialAd;
import com.tortaza.sdk.widget.SystemAlertWindow;

import java.io.Serializable;

public class AdecoInterstitialAdapter extends BaseInterstitialAdapter
{
    private LoadAdTask loadTask;
        
    /**
     * Runs the base teardown, then cancels any running load and drops a stored result.
     */
    @Override
    public void destroy(MediationListener<InterstitialAd> listener)
    {
        super.destroy(listener);
        
        if(loadTask != null)
        {
            loadTask.cancel();
            loadTask = null;
        }
    }
    
    /**
     * A fragment with no "<html" (case-sensitive) is placed in a single table cell filling 100% of
     * width and height, centred both ways. A full document passes through unchanged. Unlike the
     * banner, no ormma or mraid scripts are inlined here.
     */
    protected String generateHtml(String adData) throws ParseResponseException
    {
        D.d("Interstitial", "AdecoAdapter generateHtml");
        String html = adData;
        
        if(!adData.contains("<html"))
        {
            StringBuffer source = new StringBuffer();
            
            source.append("<html>");
            
            source.append("\t<head>");
            
            source.append("\t\t<meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\"/>");
            
            source.append("\t</head>");
            
            source.append("\t<body>");
            
            source.append("\t\t<table border=\"0\" height=\"100%\" width=\"100%\">");
            
            source.append("\t\t\t<tr>");
            
            source.append("\t\t\t\t<td align=\"center\" valign=\"middle\">");
            
            source.append(adData);
            
            source.append("\t\t\t\t</td>");
            
            source.append("\t\t\t</tr>");
            
            source.append("\t\t</table>");
            
            source.append("\t</body>");
            
            source.append("</html>");
            
            html = source.toString();
        }
        
        return html;
    }

    /**
     * Launches InterstitialActivity from the adapter's activity with the page under "ad_data", the
     * ad under "ad" and the params under "params". The cast requires AdParameters to be
     * Serializable. When called from onCompleted, the listener has already had onAdReceived before
     * any failure reported here.
     */
    private void show(AdsProvider.Result result) 
    {
        D.d("Interstitial", "AdecoAdapter show");
        String html;
        
        String adData = (String)result.getExtras().get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_DATA");
        
        try
        {
            html = generateHtml(adData);
    
            Intent intent = new Intent(this.getActivity(), InterstitialActivity.class);
        
            intent.putExtra("ad_data", html);
        
            intent.putExtra("ad", getAdRequest().getAd());
        
            intent.putExtra("params", (Serializable) getAdRequest().getParams());
        
            this.getActivity().startActivity(intent);
            
        }
        catch (ParseResponseException e)
        {
            notifyAdReceiveFailed();
        }
    }

    /**
     * Shows the ad in a system alert overlay instead of an activity. The platform rejects addView
     * if the app lacks overlay permission or the window type; that is reported as a failed ad.
     */
    private void showAlert(AdsProvider.Result result)
    {
        String adData = (String)result.getExtras().get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_DATA");
        String html;
        
        try
        {
            html = generateHtml(adData);
        }
        catch(ParseResponseException ex)
        {
            notifyAdReceiveFailed();
            return;
        }
        
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // MATCH_PARENT both ways, so the overlay covers the whole screen.
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Fully opaque window with a 32-bit pixel format that also allows translucent page
        // content.
        layoutParams.alpha = 1.0F;
        layoutParams.format = PixelFormat.RGBA_8888;
        
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        
        // NOT_TOUCH_MODAL lets touches outside the window reach windows behind it.
        // WATCH_OUTSIDE_TOUCH still reports them to this window as outside events. The two layout
        // flags place the window relative to the whole screen while allowing for system
        // decorations.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                             WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                             WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                             WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // Obtained from the Application rather than the activity, since this window type is not
        // attached to the activity's window.
        WindowManager windowManager = (WindowManager)getActivity().getApplication().getSystemService(Context.WINDOW_SERVICE);

        // Gets the same page, ad and parameters that the activity path puts into its intent.
        SystemAlertWindow alertWindow = new SystemAlertWindow(getActivity(), html, getAdRequest().getAd(), getAdRequest().getParams());
        
        try
        {
            windowManager.addView(alertWindow, layoutParams);
        }
        catch (WindowManager.BadTokenException ex)
        {
            notifyAdReceiveFailed();
        }
    }

    /**
     * The request is only rebuilt when its orientation is UNKNOWN. For example, a landscape
     * activity yields LANDSCAPE; portrait or square yields PORTRAIT; anything else stays UNKNOWN.
     * A copied AdParameters and a new MediationAdRequest are built, so the caller's request object
     * is not changed.
     */
    @Override
    public void configureInterstitial(Activity activity, MediationAdRequest<InterstitialAd> adRequest, MediationListener<InterstitialAd> listener)
    {
        D.d("Interstitial", "AdecoAdapter configureInterstial");
        if(adRequest.getParams().getScreenOrientation() == AdParameters.ScreenOrientation.UNKNOWN)
        {
            AdParameters.ScreenOrientation orientation = AdParameters.ScreenOrientation.UNKNOWN;
            
            switch(activity.getResources().getConfiguration().orientation)
            {
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = AdParameters.ScreenOrientation.LANDSCAPE;
                    
                    break;
                    
                case Configuration.ORIENTATION_PORTRAIT:
                case Configuration.ORIENTATION_SQUARE:    
                    orientation = AdParameters.ScreenOrientation.PORTRAIT;
                    
                    break;
                    
                default:
                    break;
            }
            AdParameters originParams = adRequest.getParams();
            
            AdParameters params = new AdParameters.Builder(originParams).setScreenOrientation(orientation).build();
            
            adRequest = new MediationAdRequest<InterstitialAd>(adRequest.getAd(), params);
        }
        
        super.configureInterstitial(activity, adRequest, listener);
    }

    /**
     * Does nothing while a task exists, whether it is still running or already holding a result.
     */
    @Override
    public void preloadInterstitialAd()
    {
        D.d("Interstitial", "AdecoAdapter preloadAd");
        if(loadTask == null)
        {
            loadTask = new LoadAdTask(getActivity(), getAd(), getAdRequest().getParams());
            
            loadTask.start();
        }
    }

    @Override
    public void requestInterstitialAd()
    {
        D.d("Interstitial", "AdecoAdapter request");
        // Three cases: a stored result is shown at once; a running load is marked to show when it
        // completes; with no task, a new load starts already marked to show. The last condition
        // always holds when reached.
        if(loadTask != null && loadTask.getLastResult() != null)
        {
            show(loadTask.getLastResult());
            
            loadTask = null;
        }
        else if(loadTask != null)
        {
            loadTask.setShow(true);
        }
        else if(loadTask == null)
        {
            loadTask = new LoadAdTask(getActivity(), getAd(), getAdRequest().getParams());
            
            loadTask.setShow(true);
            
            loadTask.start();
        }
    }
    
    /**
     * Unlike requestInterstitialAd, this never starts or marks a load; without a stored result it
     * does nothing.
     */
    @Override
    public void requestIfPreloaded()
    {
        D.d("Interstitial", "AdecoAdapter requestIfPreloaded");
        if(loadTask != null && loadTask.getLastResult() != null)
        {
            show(loadTask.getLastResult());
            
            loadTask = null;
        }
    }
    
    /**
     * Same rule as requestIfPreloaded, but the result is shown as an overlay through showAlert.
     */
    @Override
    public void requestSystemAlertIfPreloaded()
    {
        if(loadTask != null && loadTask.getLastResult() != null)
        {
            showAlert(loadTask.getLastResult());
            
            loadTask = null;
        }
    }
    
    /**
     * Captures the ad and parameters when constructed, so later changes to the adapter's request
     * do not affect a running load.
     */
    private class LoadAdTask extends ThreadTask<AdsProvider.Result>
    {
        private final Context context;
        private final InterstitialAd ad;
        private final AdParameters params;
        
        private AdsProvider.Result lastResult;
        private boolean show;
        
        public LoadAdTask(Context context, InterstitialAd ad, AdParameters params)
        {
            this.show = false;
            // Keeps the application context so the background task holds no reference to the
            // activity.
            this.context = context.getApplicationContext();
            this.ad = ad;
            this.params = params;
        }

        @Override
        protected AdsProvider.Result doInBackground() throws Exception
        {
            AdsProvider adsProvider = AdsProvider.get(context);
            
            return adsProvider.loadInterstitialSync(this.ad, this.params, "interstitial");
        }
        
        /**
         * onAdReceived is sent before anything is shown. If show was set, the page is shown and
         * loadTask cleared. Otherwise the result is kept for a later request, and loadTask stays
         * set so a preload is not repeated.
         */
        @Override
        protected void onCompleted(AdsProvider.Result result)
        {
            D.d("Interstitial", "AdecoAdapter onCompleted");
            if(getListener() != null)
            {
                D.d("Interstitial", "AdecoAdapter notify ad received");
                getListener().onAdReceived(AdecoInterstitialAdapter.this);
            }
            
            if(this.show)
            {
                AdecoInterstitialAdapter.this.show(result);
                
                loadTask = null;
            }
            else
            {
                lastResult = result;
            }
        }
        
        /**
         * Clearing loadTask after reporting the failure lets the next preload or request start a
         * new load.
         */
        @Override
        protected void onFailed(Exception ex)
        {
            D.d("Interstitial", "AdecoAdapter onFailed");
            if(getListener() != null)
            {
                getListener().onAdReceiveFailed(AdecoInterstitialAdapter.this);
            }
            
            loadTask = null;
        }
        
        public AdsProvider.Result getLastResult()
        {
            return lastResult;
        }
        
        /**
         * Read only in onCompleted, so setting it after completion has no effect; a stored result
         * is then shown through getLastResult instead.
         */
        public void setShow(boolean show)
        {
            this.show = show;
        }
        
    }

    /**
     * Separate from the banner adapter's exception of the same name; generateHtml declares it, and
     * show and showAlert report it as a failed ad.
     */
    public static class ParseResponseException extends Exception
    {
        private static final long serialVersionUID = 5030782700863176311L;

        public ParseResponseException()
        {
            super();
        }

        public ParseResponseException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public ParseResponseException(String message)
        {
            super(message);
        }
    }

}
