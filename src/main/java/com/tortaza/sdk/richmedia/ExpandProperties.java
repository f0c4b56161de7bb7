package com.tortaza.sdk.richmedia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ORMMA expand properties a page reads and sets: the expanded size and whether the page draws
 * its own close control.
 */
public class ExpandProperties {
	/**
	 * Unset values are 0, 0 and false, and the JSON constructor falls back to them.
	 */
	private int width;
	private int height;
	private boolean useCustomClose;

	public ExpandProperties() {
	}

	/**
	 * Fields missing from the JSON keep their defaults; unreadable JSON gives the defaults.
	 */
	public ExpandProperties( String json ) {
		try {
			JSONObject object = new JSONObject( json );
			// Each key falls back on its own: {"width":320} gives 320 by 0 with useCustomClose
			// false.
			width = object.optInt( "width", width );
			height = object.optInt( "height", height );
			useCustomClose = object.optBoolean( "useCustomClose", useCustomClose );
		} catch ( JSONException ignored ) {
		}
	}

	public String toJson() {
		try {
			return new JSONObject().put( "width", width ).put( "height", height )
					.put( "useCustomClose", useCustomClose ).toString();
		} catch ( JSONException e ) {
			// put() with these fixed non-null keys does not fail, so the checked exception is only
			// rethrown unchecked.
			throw new IllegalStateException( e );
		}
	}

	public int getWidth() {
		return width;
	}

	public void setWidth( int width ) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight( int height ) {
		this.height = height;
	}

	public boolean isUseCustomClose() {
		return useCustomClose;
	}

	public void setUseCustomClose( boolean useCustomClose ) {
		this.useCustomClose = useCustomClose;
	}
}
