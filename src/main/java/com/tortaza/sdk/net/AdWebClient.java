package com.tortaza.sdk.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.model.Ad;

/**
 * Extension of WebClient. Provides showing click event with some pause after
 * it.
 */
public class AdWebClient extends WebViewClient {
    /**
     * Url that will used when click will be performed.
     */
    private String                         clickUrl = null;
    /**
     * The ad which content is shown into attached webview.
     */
    private final Ad                       ad;
    private final boolean                  openInBrowser;

    /**
     * Context that is used when Internet Browser will be started when click is
     * performed.
     */
    private Context                        context;
    private Runnable                       onClick;
    /**
     * Handler that is used to postpone click.
     */
    private final Handler                  handler  = new Handler(Looper.getMainLooper());
    /**
     * Runnable that is used by handler. This runnable will be provides delay
     * between click on ad and browser launch.
     */
    private final Runnable                 clickRunnable = new Runnable() {

        @Override
        public void run() {
            if (context != null && clickUrl != null) {
                try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(clickUrl));
                        // The context comes from the view and may not be an Activity, so a new
                        // task is required to start the browser.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // Runs only when startActivity did not throw.
                        if (onClick != null) onClick.run();
                   
                } catch (Exception e) {
                    D.e("AdWebClient", Log.getStackTraceString(e));
                }
                // Both fields are reset after every attempt, failed or not, so a later run with no
                // new load does nothing.
                context = null;
                clickUrl = null;
            }
        }
    };

    public AdWebClient(Ad ad, boolean openInBrowser) {
        this.ad = ad;
        this.openInBrowser = openInBrowser;
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    public Runnable getOnClick() {
        return onClick;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        clickUrl = url;
        context = view.getContext();

        handler.removeCallbacks(clickRunnable);
        // Every load the page starts is held back 500 ms. A new load inside that window replaces
        // clickUrl and restarts the delay, so only the last URL of a burst, such as a redirect
        // chain, is opened.
        handler.postDelayed(clickRunnable, 500);
        // Returning true stops the WebView from loading the URL itself.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        D.d("AdWebClient", "onPageFinished() " + url);
    }

}
