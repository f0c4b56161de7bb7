/*
 * Fetches banner ad markup on a background task and shows it in a rich media web view placed
 * inside a frame layout. configureView must run first: it stores the context, request and
 * listener, builds the layout and web view, sizes the web view, and routes clicks from both the
 * web view and the OrmmaInterface to the mediation listener. requestBannerAd starts a LoadAdTask,
 * whose completion chooses a layout algorithm, turns the markup into a page through generateHtml,
 * loads it and reports success or failure. destroy clears the context and listener, destroys the
 * web view and cancels any running task.
 */
package com.tortaza.sdk.mediation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.MeasurmentUtils;
import com.tortaza.sdk.ads.util.ThreadTask;
import com.tortaza.sdk.ads.util.ViewUtils;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.res.ResourceHelper;
import com.tortaza.sdk.richmedia.OrmmaInterface;
import com.tortaza.sdk.widget.RichMediaWebView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdecoBannerAdapter extends BaseAdAdapter
{
    /**
     * Matches a script tag whose src is exactly "mraid.js" in double quotes, with any whitespace
     * around the equals sign and between the tags, such as <script src = "mraid.js"> </script>.
     */
    private static final Pattern MRAID_REGEXP = Pattern.compile("<script\\s*src\\s*=\\s*\"mraid.js\"\\s*>\\s*</script>");
    
    /**
     * Non-null only while a load is running; both task callbacks and destroy set it back to null,
     * which lets requestBannerAd start another load.
     */
    private LoadAdTask loadTask;
    private Context context;
    private MediationListener<Ad> listener;
    private RichMediaWebView webView;
    private FrameLayout layout;
    private MediationAdRequest<Ad> adRequest;

    private OrmmaInterface ormma;

    
    public AdecoBannerAdapter()
    {

    }

    /**
     * Reads ormma.js and mraid.js through the context, so configureView must have run, and adData
     * must be non-null because contains is called on it. A fragment with no "<html" (checked
     * case-sensitively, so "<HTML" counts as a fragment) is wrapped in a whole page. A full
     * document is patched in place by first-match regex replacements.
     */
    protected String generateHtml(String adData) throws ParseResponseException
    {
        String html = adData;
        
        if(!adData.contains("<html"))
        {
            StringBuffer source = new StringBuffer();
            
            source.append("<html>");
            
            source.append("<head>");
            
            source.append("<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"/>");
            
            // A table display with auto side margins centres the ad horizontally inside the body.
            source.append("<style>body{margin: 0px; padding: 0px;} .middle {display: table; margin: 0 auto;}</style>");
            
            source.append("<script language=\"javascript\">");

            try
            {
                // Both files sit in one try, so if ormma.js cannot be read, mraid.js is skipped
                // too. The page is then built without them rather than failing. Because the
                // scripts are inlined in the head, they run before the ad markup in the body.
                source.append(ResourceHelper.fileToString("ormma.js", context));
                source.append(ResourceHelper.fileToString("mraid.js", context));
            }
            catch (FileNotFoundException e)
            {
                D.e("Interstitial", e.getLocalizedMessage());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            source.append("</script>");
            
            source.append("</head>");
            
            source.append("<body>");
            
            source.append("<div class=\"middle\">");
            
            source.append(adData);

            source.append("</div>");
            
            source.append("</body>");
            
            source.append("</html>");
            
            html = source.toString();
        }
        else
        {
            StringBuffer extras = new StringBuffer();
            
            extras.append("<script language=\"javascript\">");
            
            try
            {
                extras.append(ResourceHelper.fileToString("ormma.js", context));
                extras.append(ResourceHelper.fileToString("mraid.js", context));
            }
            catch (FileNotFoundException e)
            {
                D.e("Interstitial", e.getLocalizedMessage());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            extras.append("</script>");
            
            // The first argument is a regex matched against one exact viewport tag. A tag with
            // other attributes or another attribute order is left unchanged. The dots in "1.0"
            // match any character.
            html = adData.replaceFirst("<meta name=\"viewport\" content=\"user-scalable=0, minimum-scale=1.0, maximum-scale=1.0\"/>", "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"/>");
            
            // Each rewrite changes only the first match. The opening body tag matches with or
            // without attributes, so the div opened in it is closed before "</body>".
            html = html.replaceFirst("</head>", "<style>body{padding: 0px;} .middle {display: table; margin: 0 auto;}</style></head>");
            
            // In the replacement, $0 is the whole matched tag. So <body onload="f()"> becomes
            // <body onload="f()"><div class="middle">.
            html = html.replaceFirst("<body[^>]*>", "$0<div class=\"middle\">");
            
            html = html.replaceFirst("</body>","</div></body>");
            
        }
        
        return html;
    }
    
    /**
     * Fields stored here are read later by LoadAdTask and generateHtml. The outer layout keeps a
     * minimum height of 50dp even before any content loads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void configureView(Context context, MediationAdRequest<Ad> adRequest, final MediationListener<Ad> listener)
    {
        super.configureView(context, adRequest, listener);
        
        this.context = context;
        this.adRequest = adRequest;
        this.listener = listener;
        
        layout = new FrameLayout(context);
        
        layout.setMinimumHeight(MeasurmentUtils.dip2pixel(50, context));
        
        // These are RelativeLayout parameters, so the centring rule applies when the host puts the
        // banner view into a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
     
        layout.setLayoutParams(layoutParams);
        
        webView = new RichMediaWebView(context, true);
        
        webView.setListener(new RichMediaWebView.Listener()
        {
            @Override
            public void onClick(RichMediaWebView view)
            {
                // destroy nulls the listener, so a click arriving after destroy is dropped.
                if (AdecoBannerAdapter.this.listener != null) 
                {
                    AdecoBannerAdapter.this.listener.onClick(AdecoBannerAdapter.this);
                }
            }
        });
        
        // A URL opened from the ad's script is also reported as a click, after super.open has
        // handled the URL.
        ormma = new OrmmaInterface(webView, adRequest)
        {
            @Override
            public void open(String url)
            {
                super.open(url);
                
                if (AdecoBannerAdapter.this.listener != null) 
                {
                    AdecoBannerAdapter.this.listener.onClick(AdecoBannerAdapter.this);
                }
            }
        };
        
        webView.setOrmmaInterface(ormma);
        
        FrameLayout.LayoutParams layoutParamsWebView;
        
        // Scale-to-fit fills the layout. Otherwise the request size in dp is converted through
        // dip2pixel, and DEFAULT is treated as 320x50 dp.
        if(adRequest.getParams().isScaleToFit()) 
        {
            layoutParamsWebView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } 
        else 
        {
            AdParameters.AdSize adSize = adRequest.getParams().getSize();
            
            if(adSize.equals(AdParameters.AdSize.DEFAULT)) 
            {
                adSize = AdParameters.AdSize.BANNER_320x50;
            }
            
            int width = MeasurmentUtils.dip2pixel(adSize.getWidth(), context);
            
            int height = MeasurmentUtils.dip2pixel(adSize.getHeight(), context);
            
            layoutParamsWebView = new FrameLayout.LayoutParams(width, height);
        }

        // When the fixed size is narrower than the layout, the web view is centred horizontally.
        layoutParamsWebView.gravity = Gravity.CENTER_HORIZONTAL;
        
        webView.setLayoutParams(layoutParamsWebView);
        
        layout.addView(webView);
        
    }

    @Override
    public void requestBannerAd()
    {
        // At most one load runs at a time. A call made while one is running is dropped, not
        // queued.
        if(loadTask == null)
        {
            loadTask = new LoadAdTask();
            loadTask.start();
        }
    }
    
    /**
     * Both callbacks clear loadTask first, so the adapter can request again whatever the outcome.
     */
    private class LoadAdTask extends ThreadTask<AdsProvider.Result>
    {
        @Override
        protected void onFailed(Exception ex)
        {
            loadTask = null;
            
            listener.onAdReceiveFailed(AdecoBannerAdapter.this);
        }
        
        @SuppressWarnings("deprecation")
        @Override
        protected void onCompleted(AdsProvider.Result result)
        {
            loadTask = null;
            try
            {
                // The markup is read from the result extras under this exact key and cast to
                // String.
                String adData = (String)result.getExtras().get("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_DATA");
                
                Matcher matcher = MRAID_REGEXP.matcher(adData);
                
                // find searches anywhere in the markup. Ads that reference mraid.js keep the
                // NORMAL layout. All others get SINGLE_COLUMN, a deprecated algorithm, which is
                // why the warning is suppressed.
                if(matcher.find())
                {
                    webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                }
                else 
                {
                    webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                }
                
                // With a wide viewport, the page's viewport meta tag decides the layout width.
                webView.getSettings().setUseWideViewPort(true);
                
                String source = generateHtml(adData);
                
                webView.loadAdContent(source);
                
                ViewUtils.disableHardwareAccelerate(webView);
                
                // Success is reported once the page has been handed to the web view, not when it
                // finishes rendering.
                listener.onAdReceived(AdecoBannerAdapter.this);
            }
            catch (ParseResponseException e)
            {
                listener.onAdReceiveFailed(AdecoBannerAdapter.this);
            }
        }
        
        @Override
        protected AdsProvider.Result doInBackground() throws Exception
        {
            // Uses the context stored by configureView and the request parameters captured there.
            AdsProvider adsProvider = AdsProvider.get(context);
            
            return adsProvider.loadAdSync(getAd(), adRequest.getParams());
        }
    }
    
    /**
     * Loads the given string as a URL straight into the web view, bypassing generateHtml and the
     * listener. It does nothing while a load is running.
     */
    void requestBannerAdTest(String adtData)
    {
        if(loadTask == null)
        {
            webView.loadUrl(adtData);
        }
    }
    
    @Override
    public void work()
    {

    }

    
    @Override
    public View getBannerView()
    {
        // Null until configureView has built it.
        return layout;
    }
    
    /**
     * The argument is ignored; the stored listener is cleared instead. The layout is kept, but the
     * web view is destroyed, so loaded content does not survive this call.
     */
    @Override
    public void destroy(MediationListener<Ad> listener)
    {
        context = null;
        this.listener = null;
        
        if(webView != null)
        {
            webView.destroy();
            webView = null;
        }
        
        if(loadTask != null)
        {
            loadTask.cancel();
            loadTask = null;
        }
    }

    /**
     * Checked exception declared by generateHtml; onCompleted turns it into onAdReceiveFailed.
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
