/*
 * Bridges the ad's JavaScript inside a RichMediaWebView to a StateMachine. Calls from the page
 * move the machine, and each resulting state change is pushed back through
 * window.ormma.fireStateChangeEvent, followed where relevant by a size event built from the view's
 * current width and height. The listener set in the constructor also restores the view to its
 * default size when an expanded ad returns to default. Placement is always inline, every feature
 * query answers false, and geometry getters return brace-wrapped comma lists.
 */
package com.tortaza.sdk.richmedia;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tortaza.sdk.mediation.MediationAdRequest;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.richmedia.StateMachine.State;
import com.tortaza.sdk.widget.RichMediaWebView;

public class OrmmaInterface {
	private final static String TAG = "MRAID";

	private final RichMediaWebView view;
	
	private final MediationAdRequest<? extends Ad> request;

	public static final String PLACEMENT_INLINE = "inline";
	public static final String PLACEMENT_INTERSTITIAL = "interstitial";

	public static final String FEATURE_INLINE_VIDEO = "inlineVideo";
	public static final String FEATURE_CALENDAR = "calendar";
	public static final String FEATURE_STORE_PICTURE = "storePicture";
	public static final String FEATURE_TEL = "tel";
	public static final String FEATURE_SMS = "sms";

	private final String placement = PLACEMENT_INLINE;

	private final StateMachine stateMachine = new StateMachine();

	public OrmmaInterface( RichMediaWebView webview, MediationAdRequest<? extends Ad> request ) {
		this.view = webview;
		// The machine was created in LOADING before this listener was installed, so that first
		// state is never reported to the page; only later transitions are.
		this.stateMachine.setStateChangeListener( new StateMachine.StateChangeListener() {

			public void onStateChanged( final State oldState, final State newState ) {
				OrmmaInterface.this.fireStateChangeEvent( newState );
				// Only leaving EXPANDED shrinks the view; going from RESIZED to DEFAULT leaves the
				// view's size as it is.
				if ( oldState.isExpanded() && newState.isDefault() ) { 
					OrmmaInterface.this.view.showDefaultSize();
				}
			}
		} );
		
		this.request = request;
	}

	@JavascriptInterface
	public void close() {
		// From DEFAULT this hides the ad, and from EXPANDED or RESIZED it returns to DEFAULT;
		// otherwise the state is unchanged. A size event is sent in every case.
		stateMachine.close();
		fireSizeChangeEvent();
	}


	public String getState() {
		return stateMachine.getState().getJavascriptName();
	}

	public StateMachine.State getStateVal() {
		return stateMachine.getState();
	}

	public boolean supports( final String feature ) {
		return false;
	}

	public String getVersion() {
		return "1.1.0";
	}

	public boolean isViewable() {
		return view.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		close();
	}


	public void open( final String url ) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			view.getContext().startActivity(intent);
		}
		catch (final Throwable e) {
		}
	}

	public String getPlacementType() {
		return PLACEMENT_INLINE;
	}

	public String getSize() {
		// For a 320 by 50 view this yields "{320,50}".
		return "{" + view.getWidth() + "," + view.getHeight() + "}";
	}

	public String getDefaultPosition() {
		return "{" + view.getDefaultX() + "," + view.getDefaultY()
				+ "," + view.getDefaultWidth() + ","
				+ view.getDefaultHeight() +"}";
	}

	public String getMaxSize() {
		return "{" + view.getMaxWidth() + "," + view.getMaxHeight() +"}";
	}

	public void useCustomClose( boolean useCustom ) {
		// Reads, changes and writes back the view's properties so the other expand settings are
		// kept.
		ExpandProperties properties = view.getExpandProperties();
		properties.setUseCustomClose( useCustom );
		view.setExpandProperties( properties );
	}

	@JavascriptInterface
	public void ready() {
		// When the machine leaves LOADING, its state event reaches the page before the ready event
		// loaded next.
		stateMachine.ready();
		if (view != null) {
			view.loadUrl("javascript:window.ormma.fireReadyEvent()");
		}
	}

	@JavascriptInterface
	public void resize( final int width, final int height ) {
		// The state changes only from DEFAULT or EXPANDED; the reported size is whatever the view
		// measures at this moment.
		stateMachine.resize();
		fireSizeChangeEvent();
	}

	@JavascriptInterface
	public void expand( final String url ) {
		// Only from the states the machine expands from, so the view and the state stay in step.
		if ( stateMachine.getState().isDefault() || stateMachine.getState().isResized() ) {
			// The view is expanded before the state moves, so the page's state event follows the
			// view change, and the size event comes last.
			view.expand( url );
			stateMachine.expand();
			fireSizeChangeEvent();
		}

	}

	public void show() {
		stateMachine.show();
		fireSizeChangeEvent();
	}

	@JavascriptInterface
	public String getExpandProperties() {
		return view.getExpandProperties().toJson();
	}

	@JavascriptInterface
	public void setExpandProperties( String data ) {
		ExpandProperties properties = new ExpandProperties( data );
		view.setExpandProperties( properties );
	}


	private void fireStateChangeEvent( State state ) {
		if ( view == null ) {
			return;
		}
		// Sends the lower-case state name, e.g. 'expanded'.
		view.loadUrl("javascript:window.ormma.fireStateChangeEvent('" + state.getJavascriptName() + "')");
	}

	private void fireSizeChangeEvent() { 
		final int height = view.getHeight();
		final int width = view.getWidth();
		fireSizeChangeEvent( width, height);
	}

	private void fireSizeChangeEvent( final int width, final int height ) {
		if (view == null) return;
		view.loadUrl( "javascript:window.ormma.fireSizeChangeEvent('" + width + "','" + height + "')");
	}


	public void onKeyboardChange( final boolean open ) {
		// The boolean is sent as the string 'true' or 'false'.
		final String js = "window.ormma.fireKeyboardChangeEvent('" + open  +"')"; 
		if ( view == null ) { 
			return;
		}
		view.loadUrl("javascript:" + js);
	}

	public void reset() {
		// DEFAULT and LOADING have nothing to undo. From HIDDEN, close leaves the state unchanged
		// but still sends a size event.
		if ( !stateMachine.getState().isDefault() && !stateMachine.getState().isLoading() ) { 
			close();
		}
	}

	public void onSizeChange( final int width, final int height ) {
		// Reports the view's current width and height.
		fireSizeChangeEvent( );
	}

	public MediationAdRequest<? extends Ad> getRequest() {
		return request;
	}

}
