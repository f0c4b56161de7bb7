/*
 * Builds a black full-screen overlay that shows an HTML interstitial in a RichMediaWebView, with a
 * close button below the status bar. Everything is set up in the constructor: the bridge scripts
 * are injected, an OrmmaInterface whose close() removes the overlay is attached, then the ad
 * content is loaded. The overlay dismisses itself by removing itself from the WindowManager, so it
 * is meant to be shown with WindowManager.addView; the close button, the back key and a close from
 * script all end there.
 */
package com.tortaza.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tortaza.sdk.mediation.MediationAdRequest;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.InterstitialAd;
import com.tortaza.sdk.res.ResourceHelper;
import com.tortaza.sdk.richmedia.OrmmaInterface;

import java.io.IOException;

public class SystemAlertWindow extends FrameLayout {

    /**
     * Kept to reach the WindowManager when the overlay removes itself.
     */
    private final Context context;
    private final RichMediaWebView webView;

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; if it is absent the identifier is
        // 0 and the result stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public SystemAlertWindow(Context context, String content, InterstitialAd ad, AdParameters adParameters) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.BLACK);
        // Script requests to expand with a URL are ignored here; the no-argument expand() is
        // unchanged.
        webView = new RichMediaWebView(context, true) {
            @Override
            public void expand(String expandUrl) {
            }
        };
        MediationAdRequest<InterstitialAd> mediationRequest = new MediationAdRequest<>(ad, adParameters);
        OrmmaInterface ormmaInterface = new OrmmaInterface(webView, mediationRequest) {
            @JavascriptInterface
            @Override
            public void close() {
                // If the overlay has already been removed, removeView throws
                // IllegalArgumentException, which is swallowed so script can call close more than
                // once.
                try {
                    ((WindowManager) SystemAlertWindow.this.context.getSystemService(Context.WINDOW_SERVICE)).removeView(SystemAlertWindow.this);
                } catch (IllegalArgumentException ignored) {
                }
            }
        };
        try {
            // Scripts are injected as javascript: URLs before the bridge is registered and the
            // content is loaded; an unreadable asset aborts construction.
            webView.loadUrl("javascript:" + ResourceHelper.fileToString("ormma.js", this.context));
            webView.loadUrl("javascript:" + ResourceHelper.fileToString("mraid.js", this.context));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        webView.setOrmmaInterface(ormmaInterface);
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Other keys return false for default handling; back is consumed on both down and
                // up but hides only on up, so one press removes the overlay once.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    hide();
                }
                return true;
            }
        });
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadAdContent(content);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(webView, layoutParams);
        Button btn = new Button(context);
        btn.setBackgroundDrawable(ResourceHelper.getButtonDrawable(context,
                "btn_clozed_normal.png", "btn_clozed_presed.png"));
        LayoutParams lp = new LayoutParams(ResourceHelper.px(context, 24), ResourceHelper.px(context, 24));
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.rightMargin = ResourceHelper.px(context, 12);
        // The status bar height is added to the top margin so the button is not hidden under the
        // bar.
        lp.topMargin = ResourceHelper.px(context, 12) + getStatusBarHeight();
        btn.setLayoutParams(lp);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        addView(btn, lp);
    }

    private void hide() {
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).removeView(this);
    }

    /**
     * all constructors for view are not allowed. only the code in System Alert Window is allowed.
     */
    public SystemAlertWindow(Context context) {
        super(context);
        throw new UnsupportedOperationException();
    }

    /**
     * Layout inflation uses this constructor, so the overlay cannot be created from XML either.
     */
    public SystemAlertWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new UnsupportedOperationException();
    }
}
