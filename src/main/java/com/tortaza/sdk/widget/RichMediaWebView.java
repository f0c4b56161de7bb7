/*
 * Hosts HTML ad content in a WebView with scripting on and scrolling blocked, and lets page
 * script, through the OrmmaInterface bridge, expand the view over the screen and bring it back. On
 * the first global layout it records the screen size and its own size, position, layout params and
 * parent. expand() then detaches the view and wraps it with a close button in a screen-sized
 * FrameLayout on the root view, and resetContentAreaToDefault() reverses this. An orientation
 * change seen in onGlobalLayout undoes any expansion, resets the bridge and records the defaults
 * again, while onMeasure swaps unspecified or wrap-content sizes for the request's ad size scaled
 * by screen density.
 */
package com.tortaza.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tortaza.sdk.net.AdWebClient;
import com.tortaza.sdk.res.ResourceHelper;
import com.tortaza.sdk.richmedia.ExpandProperties;
import com.tortaza.sdk.richmedia.OrmmaInterface;
import com.tortaza.sdk.richmedia.StateMachine;

/**
 * The bridge must be given through setOrmmaInterface before the view is laid out, because
 * onSizeChanged, onGlobalLayout and onMeasure call it without a null check.
 */
@SuppressWarnings("deprecation")
public class RichMediaWebView extends WebView implements
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Receives the clicks that the web client reports through its onClick runnable; see
     * createClient.
     */
    public static interface Listener {

        void onClick(RichMediaWebView webView);

    }

    /**
     * Created lazily by getExpandProperties, and reset to the full screen size whenever defaults
     * are saved or new content loads.
     */
    private ExpandProperties expandProperties;
    /**
     * Parent and layout params captured in saveDefaultParams, used to put the view back after an
     * expansion.
     */
    private ViewGroup defaultParent;
    private ViewGroup.LayoutParams defaultLayoutParams;
    private int defaultX;
    private int defaultY;
    /**
     * Stay -1 until the first global layout records the view's real size.
     */
    private int defaultWidth = -1;
    private int defaultHeight = -1;
    /**
     * Screen size in pixels from the default display; expansion sizes are clamped to these.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * URL last passed to expand(String); the web client lets the WebView load this URL itself
     * instead of handing it to AdWebClient.
     */
    private String expandUrl;
    /**
     * Set only by expand(); until then the content-area methods do nothing, so the view is never
     * detached before an expansion.
     */
    private boolean manageExpandState = false;
    /**
     * -1 means defaults have not been captured yet; saveDefaultParams stores
     * Display.getOrientation, which is 0 or more.
     */
    private int currentOrientation = -1;
    private OrmmaInterface ormmaInterface;
    private Listener listener;

    /**
     * Both scales are fixed at 1, so the scale in onDraw leaves drawing at its natural size.
     */
    private final float wscale = 1;
    private final float hscale = 1;
    /**
     * Passed on to AdWebClient when the client is built.
     */
    private final boolean openExternal;

    public RichMediaWebView(final Context context) {
        super(context);
        // Only the two-argument constructor sets openExternal and runs init, so this one refuses
        // to build a view.
        throw new UnsupportedOperationException();
    }

    @SuppressLint("ClickableViewAccessibility")
    public RichMediaWebView(final Context context, boolean openExternal) {
        super(context);
        this.openExternal = openExternal;
        init();
        setPadding(0, 0, 0, 0);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setBackgroundColor(Color.TRANSPARENT);
        setBackgroundColor(Color.WHITE);
        // block any scroll
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    private void init() {
        setViewCustomProperties();
        enableJavascript();
        // Registers this view as its own global layout listener, which drives saveDefaultParams
        // and orientation handling.
        addGlobalListener();
        createButton();
        showCloseButton();
    }

    protected WebViewClient createClient() {
        // Reads the bridge's request, so this may only run once setOrmmaInterface has stored the
        // interface.
        AdWebClient webViewClient = new AdWebClient(getOrmmaInterface().getRequest().getAd(), openExternal) {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Null URLs and the current expand URL return false, letting the WebView load them
                // in place; any other URL goes to AdWebClient's handling.
                return url != null && !url.equals(expandUrl) ? super.shouldOverrideUrlLoading(view, url) : false;
            }
        };
        // Forwards clicks to the listener set through setListener, if one is set.
        webViewClient.setOnClick(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClick(RichMediaWebView.this);
                }
            }
        });
        return webViewClient;
    }

    private void showCloseButton() {
    }

    private void hideCloseButton() {
    }

    public void loadAdContent(String content) {
        // While expanded or resized the current content stays, so a new load cannot replace what
        // is on screen.
        if (ormmaInterface.getStateVal() == StateMachine.State.EXPANDED
                || ormmaInterface.getStateVal() == StateMachine.State.RESIZED) {
            return;
        }
        loadDataWithBaseURL("/", content, "text/html", "utf-8", null);
        // After loading, the bridge is told it is ready and the expand size goes back to the full
        // screen.
        this.ormmaInterface.ready();
        this.resetExpandProperties();
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setOrmmaInterface(OrmmaInterface ormmaInterface) {
        // The bridge can be set once; a second call throws.
        if (null != getOrmmaInterface()) {
            throw new RuntimeException("OrmmaInterface already set");
        }
        this.ormmaInterface = ormmaInterface;
        // Before API 17 page script could reach every public method of the bridge by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addJavascriptInterface(ormmaInterface, "AdecoOrmmaBridge");
        }
        // Client creation reads the bridge's request, so it must come after the field is assigned.
        setWebViewClient(createClient());
        getOrmmaInterface().ready();
    }

    public OrmmaInterface getOrmmaInterface() {
        return ormmaInterface;
    }

    private void createButton() {
    }

    private void addGlobalListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void enableJavascript() {
        getSettings().setJavaScriptEnabled(true);
    }

    private void setViewCustomProperties() {
        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Every size change is passed on to the bridge.
        ormmaInterface.onSizeChange(w, h);
    }

    protected void onDraw(Canvas canvas) {
        // The save count lets restoreToCount drop the scale after the WebView has drawn, so it
        // does not affect later drawing.
        int count = canvas.save();
        canvas.scale(wscale, hscale, getWidth() / 2.0F, getHeight() / 2.0F);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    public void showDefaultSize() {
        this.setVisibility(View.VISIBLE);
        resetContentAreaToDefault();
    }

    private void resetContentAreaToDefault() {
        // Posts to the UI thread through the Activity, so the context must be an Activity; before
        // any expand nothing is moved.
        if (manageExpandState) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetContentAreaToDefaultOnUiThread();
                }
            });
        }
    }

    private void resetContentAreaToDefaultOnUiThread() {
        // Expects the current parent to be the wrapper that changeContentAreaOnUiThread put on the
        // root view; the wrapper and the fullscreen flag are removed and the view goes back at
        // index 0 with its saved params.
        ViewGroup contentAreaWrapper = (ViewGroup) getParent();
        contentAreaWrapper.removeView(this);
        ViewGroup rootView = (ViewGroup) defaultParent.getRootView();
        rootView.removeView(contentAreaWrapper);
        ((Activity) getContext()).getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        defaultParent.addView(this, 0, defaultLayoutParams);
    }

    private void changeContentArea(final int width, final int height) {
        if (manageExpandState) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeContentAreaOnUiThread(width, height);
                }
            });
        }
    }

    private void changeContentAreaOnUiThread(int width, int height) {
        // The view must leave defaultParent before createBackground adds it to the new
        // FrameLayout, since a view can have only one parent.
        defaultParent.removeView(this);
        LinearLayout.LayoutParams lp = createLinearLayoutParams(width, height);
        ViewGroup contentAreaWrapper = createBackground(lp);
        ViewGroup rootView = (ViewGroup) defaultParent.getRootView();
        // Full-screen mode is turned on only when the expansion uses the whole screen height, as
        // with the defaults set by resetExpandProperties.
        if (height == maxHeight) {
            ((Activity) getContext()).getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Left and top padding centre the view in the screen-sized wrapper: an 800x1200 expansion
        // on a 1080x1920 screen gets 140 left and 360 top.
        contentAreaWrapper.setPadding((maxWidth - width) / 2,
                (maxHeight - height) / 2, 0, 0);
        rootView.addView(contentAreaWrapper, createLinearLayoutParams(maxWidth, maxHeight));
    }

    private LinearLayout.LayoutParams createLinearLayoutParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    private ViewGroup createBackground(
            LinearLayout.LayoutParams linearLayoutParams) {
        // The wrapper holds the web view first and the button second, so the button is drawn on
        // top.
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.addView(this, linearLayoutParams);

        Button btn = new Button(getContext());
        btn.setBackgroundDrawable(ResourceHelper.getButtonDrawable(getContext(),
                "btn_clozed_normal.png", "btn_clozed_presed.png"));
        // A square of 24 units at the top-right corner, inset 12 units, all converted through
        // ResourceHelper.px.
        FrameLayout.LayoutParams btnLayoutParams = new FrameLayout.LayoutParams(
                ResourceHelper.px(getContext(), 24),
                ResourceHelper.px(getContext(), 24));
        btnLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        btnLayoutParams.rightMargin = ResourceHelper
                .px(getContext(), 12);
        btnLayoutParams.topMargin = ResourceHelper
                .px(getContext(), 12);
        btn.setLayoutParams(btnLayoutParams);
        // Closing goes through the bridge rather than restoring the view here.
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ormmaInterface.close();
            }
        });
        // With a custom close the button stays in the layout but is hidden, leaving the page to
        // supply its own.
        btn.setVisibility(getExpandProperties().isUseCustomClose() ? View.INVISIBLE
                : View.VISIBLE);
        frameLayout.addView(btn);
        return frameLayout;
    }

    /**
     * Stores the properties used by the next expand(); a null argument throws when
     * isUseCustomClose is called.
     */
    public void setExpandProperties(final ExpandProperties expandProperties) {
        if (expandProperties.isUseCustomClose()) {
            showCloseButton();
        } else {
            hideCloseButton();
        }
        this.expandProperties = expandProperties;
    }

    public ExpandProperties getExpandProperties() {
        // Created on first use so callers never get null.
        if (expandProperties == null) {
            expandProperties = new ExpandProperties();
        }
        return this.expandProperties;
    }

    public void expand(String url) {
        // Stored before loading so that the web client loads this URL in the WebView instead of
        // passing it to AdWebClient.
        this.expandUrl = url;
        // Empty URLs and the text "undefined" skip the load but still expand.
        if (!TextUtils.isEmpty(url) && !"undefined".equals(url))
            loadUrl(url);
        expand();
    }

    public void expand() {
        manageExpandState = true;
        ExpandProperties expandProperties = getExpandProperties();
        int height = expandProperties.getHeight();
        int width = expandProperties.getWidth();
        // The requested size is clamped to the screen: 2000x800 on a 1080x1920 screen becomes
        // 1080x800.
        height = height > maxHeight ? maxHeight : height;
        width = width > maxWidth ? maxWidth : width;
        changeContentArea(width, height);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getDefaultX() {
        return defaultX;
    }

    public int getDefaultY() {
        return defaultY;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    private void saveDefaultParams() {

        // Screen metrics come first because resetExpandProperties reads maxWidth and maxHeight.
        Display defaultDisplay = getDisplay(getContext());
        // Storing the orientation also marks the defaults as captured for onGlobalLayout.
        currentOrientation = defaultDisplay.getOrientation();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        maxWidth = displayMetrics.widthPixels;
        maxHeight = displayMetrics.heightPixels;
        defaultWidth = getWidth();
        defaultHeight = getHeight();
        defaultLayoutParams = getLayoutParams();
        int[] location = new int[2];
        getLocationOnScreen(location);
        defaultX = location[0];
        defaultY = location[1];
        // After this call the next expand() fills the whole screen unless script sets a size.
        resetExpandProperties();
        defaultParent = (ViewGroup) getParent();
    }

    private void resetExpandProperties() {
        ExpandProperties expandProperties = getExpandProperties();
        expandProperties.setHeight(getMaxHeight());
        expandProperties.setWidth(getMaxWidth());
        setExpandProperties(expandProperties);
    }

    @SuppressWarnings("deprecation")
    private Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    public void onGlobalLayout() {
        // Only a visible hardware keyboard is reported to the bridge; hidden or undefined states
        // report nothing.
        switch (getResources().getConfiguration().keyboardHidden) {
            case Configuration.KEYBOARDHIDDEN_NO:
                ormmaInterface.onKeyboardChange(true);
                break;
            case Configuration.KEYBOARDHIDDEN_UNDEFINED:
            case Configuration.KEYBOARDHIDDEN_YES:
        }
        // The first layout captures the defaults; this also sets currentOrientation, so the check
        // below compares against it.
        if (currentOrientation < 0) {
            saveDefaultParams();
        }
        Display defaultDisplay = getDisplay(getContext());
        int orientation = defaultDisplay.getOrientation();
        // On rotation the view leaves any expansion, the bridge is reset, and defaults are taken
        // again for the new screen size.
        if (currentOrientation >= 0 && orientation != currentOrientation) {
            resetContentAreaToDefault();
            ormmaInterface.reset();
            saveDefaultParams();
        }
    }

    public void onSoftKeyboardShown(boolean isShown) {
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        // The keyboard check needs the Activity window, so other contexts skip it.
        if (getContext() instanceof Activity) {
            isKeyboardVisible(heightMeasureSpec);
        }
        // Without a request both limits stay 0 and getSizeToBeUsed leaves the specs as given.
        if (ormmaInterface.getRequest() != null) {
            maxWidth = ormmaInterface.getRequest().getParams().getSize()
                    .getWidth();
            maxHeight = ormmaInterface.getRequest().getParams().getSize()
                    .getHeight();
        }

        // Reads getLayoutParams(), so the view must already have layout params when measured.
        widthMeasureSpec = getMeasureSpec(widthMeasureSpec, getLayoutParams().width, maxWidth);
        heightMeasureSpec = getMeasureSpec(heightMeasureSpec, getLayoutParams().height, maxHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void isKeyboardVisible(int heightMeasureSpec) {
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        Rect visibleDisplayFrame = new Rect();
        ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
        int viewTop = visibleDisplayFrame.top;
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        // The keyboard counts as shown when the space below the view's area exceeds a third of the
        // display: with height 1920, top 60 and measured height 900 the gap of 960 is above 640.
        onSoftKeyboardShown(height - viewTop - heightSize > height / 3);
    }

    private int getMeasureSpec(int measureSpec, int measure, int maxMeasure) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        // Only UNSPECIFIED, or AT_MOST with a WRAP_CONTENT layout size, get the ad size; EXACTLY
        // specs and match-parent layouts keep the parent's constraint.
        if (mode == View.MeasureSpec.UNSPECIFIED) {
            measureSpec = getSizeToBeUsed(measureSpec, maxMeasure);
        } else if (mode == View.MeasureSpec.AT_MOST
                && (measure != LayoutParams.MATCH_PARENT && measure == LayoutParams.WRAP_CONTENT)) {
            measureSpec = getSizeToBeUsed(measureSpec, maxMeasure);
        }
        return measureSpec;
    }

    private float getResolutionFactor(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getDisplay(context).getMetrics(displayMetrics);
        // DENSITY_DEFAULT is 160 dpi, so a 480 dpi screen gives a factor of 3.
        return displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    private int getSizeToBeUsed(int measureSpec, int maxMeasure) {
        // A request size of 320 on that screen becomes an exact 960-pixel spec; a size of 0 or
        // less keeps the spec unchanged.
        if (maxMeasure > 0) {
            measureSpec = MeasureSpec
                    .makeMeasureSpec(
                            (int) (maxMeasure * getResolutionFactor(getContext())),
                            MeasureSpec.EXACTLY);
        }
        return measureSpec;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }
}
