/*
 * Static helpers that turn names into Android resource IDs, drawables and strings for the SDK's
 * UI. indexOfLastSeparator, indexOfExtension and removeExtension strip a filename's extension so
 * the rest can be looked up as a drawable resource name. Image files are read from the class path,
 * the SDK file cache or the app assets, then redrawn by screen density so that density 1.5 keeps
 * the source pixel size. Two StateListDrawable builders combine these into pressed and normal
 * button backgrounds.
 */
package com.tortaza.sdk.res;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import com.tortaza.sdk.ads.util.Close;
import com.tortaza.sdk.ads.util.FileCacheUtils;
import com.tortaza.sdk.ads.util.MeasurmentUtils;
import com.tortaza.sdk.ads.util.StreamUtils;
import com.tortaza.sdk.widget.RoundedRectDrawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceHelper {
	public static final char EXTENSION_SEPARATOR = '.';
	private static final char UNIX_SEPARATOR = '/';
	private static final char WINDOWS_SEPARATOR = '\\';

	/**
	 * Converts density-independent pixels to whole pixels with the current display metrics,
	 * rounding to nearest; for example 10 dip at density 2.0 gives 20.
	 */
	public static int px(Context context, float dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
	}


	/**
	 * FileCacheUtils.checkFiles runs before the file is resolved and opened. The stream is closed
	 * in the finally block whether reading succeeds or throws, and any IOException reaches the
	 * caller.
	 */
	public static String fileToString(String name, Context context ) throws IOException {
		FileCacheUtils.checkFiles( context );
		FileInputStream is = null;
		try {
			is = new FileInputStream( FileCacheUtils.getFile( name, context ) );
			return StreamUtils.streamToString( is );
		} finally {
			Close.safeClose( is );
		}
	}


	/**
	 * Returns the position of the last '/' or '\\', whichever comes later, so mixed separators
	 * work; -1 when the name is null or has neither, e.g. "a/b\\c" gives 3.
	 */
	public static int indexOfLastSeparator(String filename) {
		if (filename == null) {
			return -1;
		}
		int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
		int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
		return Math.max(lastUnixPos, lastWindowsPos);
	}

	public static int indexOfExtension(String filename) {
		if (filename == null) {
			return -1;
		}
		// A dot that comes before the last separator belongs to a directory, not to the file:
		// "dir.v2/readme" has its dot at 3 and its separator at 6, so the result is -1.
		int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
		int lastSeparator = indexOfLastSeparator(filename);
		return lastSeparator > extensionPos ? -1 : extensionPos;
	}

	/**
	 * Cuts the name at its last extension dot, e.g. "close.png" becomes "close". Names without an
	 * extension come back unchanged, and null stays null.
	 */
	public static String removeExtension(String filename) {
		if (filename == null) {
			return null;
		} else {
			int index = indexOfExtension(filename);
			if (index == -1) {
				return filename;
			} else {
				return filename.substring(0, index);
			}
		}
	}

	public static int getAnimFromResources( String resname, Context context ) {
		return getResource(resname, "anim", context);
	}

	public static int getLayoutFromResources( String resname, Context context ) {
		return getResource(resname, "layout", context);
	}

	public static int getDrawableIDFromResources( String resname, Context context ) {
		return getResource(resname, "drawable", context);
	}

	public static int getViewID( String resname, Context context ) {
		return getResource(resname, "id", context);
	}


	public static Drawable getDrawableFromResources( String resname, Context context ) {
		Resources resources = context.getResources();
		// Resource names carry no extension, so "icon.png" is looked up as the drawable "icon".
		int resID = getResource(removeExtension(resname), "drawable", context);
		return resources.getDrawable(resID);
	}

	/**
	 * Looks the name up in the app's own package; Resources.getIdentifier returns 0 when no
	 * resource of that name and type exists.
	 */
	public static int getResource(String name, String type, Context context) {
		Resources resources = context.getResources();
		int resID = resources.getIdentifier(name, type, context.getPackageName());
		return resID;
	}

	public static InputStream openJarInputStream( String filename ) {
		// Resolves against the class path root, so the file must sit under this fixed prefix
		// inside the jar; getResourceAsStream gives null when it is absent.
		return ResourceHelper.class.getResourceAsStream("/com/tortaza.sdk/res/" + filename);
	}

	public static Drawable getDrawable( String filename, Context context ) {


		InputStream is = openJarInputStream(filename);

		try {

			if ( is == null ) { // file not found in jar, load from disk
				FileCacheUtils.checkFiles( context );
				// An open failure is only printed, and is stays null.
				try {
					is = new FileInputStream(FileCacheUtils.getFile(filename, context));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}


			Bitmap bitmap = BitmapFactory.decodeStream( is );
			// Missing or undecodable data ends here with null, and nothing is scaled.
			if ( bitmap == null ) {
				return null;
			}

			float scaling = context.getResources().getDisplayMetrics().density;

			// The target size treats the source as drawn for density 1.5: a 60x40 image at density
			// 3.0 becomes 120x80, and at density 1.0 becomes 40x27. Math.max keeps each side at
			// least 1 pixel so createBitmap gets a valid size.
			int height = Math.max( 1, Math.round( bitmap.getHeight() * scaling / 1.5f ) );
			int width = Math.max( 1, Math.round( bitmap.getWidth() * scaling / 1.5f ) );

			Bitmap scaled = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			float kx = width / (float)bitmap.getWidth();
			float ky = height / (float)bitmap.getHeight();

			float px = width / 2.0f;
			float py = height / 2.0f;

			// create matrix to transform the bitmap
			Matrix scaleMatrix = new Matrix();
			// Scaling about the target centre, together with the draw offset below, puts the
			// source centre on the target centre. For width 60 into 120, px is 60, the bitmap is
			// drawn at x 30, and a scale of 2 about 60 maps 30 to 0 and 90 to 120, filling the
			// target exactly.
			scaleMatrix.setScale( kx, ky, px, py );

			Canvas canvas = new Canvas( scaled );
			// display the transformed bitmap in a canvas
			canvas.setMatrix( scaleMatrix );
			// FILTER_BITMAP_FLAG smooths the resampled pixels.
			canvas.drawBitmap( bitmap, px - bitmap.getWidth() / 2.0f, py - bitmap.getHeight() / 2.0f, new Paint(Paint.FILTER_BITMAP_FLAG) );

			Drawable drawable = new BitmapDrawable( context.getResources(), scaled );
			return drawable;
		} finally {
			// Closes whichever stream was opened, jar or file, on every return path.
			Close.safeClose( is );
		}
	}

	/**
	 * Applies the same density scaling as getDrawable, but reads the image from the app assets.
	 * When decoding fails, it returns the drawable resource named after the file without its
	 * extension, and that fallback is not scaled.
	 */
	public static Drawable getDrawableFromAssets( String filename, Context context ) {


		AssetManager am = context.getAssets();
		InputStream is = null;
		try {
			try {
				is = am.open(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}


			Bitmap bitmap = BitmapFactory.decodeStream( is );

			if ( bitmap == null ) {
				Resources resources = context.getResources();
				int resID = resources.getIdentifier(removeExtension(filename), "drawable", context.getPackageName());
				return resources.getDrawable(resID);
			}


			float scaling = context.getResources().getDisplayMetrics().density;

			int height = Math.max( 1, Math.round( bitmap.getHeight() * scaling / 1.5f ) );
			int width = Math.max( 1, Math.round( bitmap.getWidth() * scaling / 1.5f ) );

			Bitmap scaled = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			float kx = width / (float)bitmap.getWidth();
			float ky = height / (float)bitmap.getHeight();

			float px = width / 2.0f;
			float py = height / 2.0f;

			// create matrix to transform the bitmap
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.setScale( kx, ky, px, py );

			Canvas canvas = new Canvas( scaled );
			// display the transformed bitmap in a canvas
			canvas.setMatrix( scaleMatrix );
			canvas.drawBitmap( bitmap, px - bitmap.getWidth() / 2.0f, py - bitmap.getHeight() / 2.0f, new Paint(Paint.FILTER_BITMAP_FLAG) );

			Drawable drawable = new BitmapDrawable( context.getResources(), scaled );
			return drawable;


		} finally {
			Close.safeClose( is );
		}
	}


	/**
	 * The pressed state set is added first because StateListDrawable uses the first entry whose
	 * states match, and the enabled-only entry would also match a pressed button. Either image can
	 * be null when getDrawable cannot decode its file.
	 */
	public static Drawable getButtonDrawable(Context context, String normal, String pressed) {
		StateListDrawable drawable = new StateListDrawable();

		drawable.addState(new int[] {
				android.R.attr.state_enabled, android.R.attr.state_pressed
		}, getDrawable(pressed, context));

		drawable.addState(new int[] {
				android.R.attr.state_enabled
		}, getDrawable(normal, context));

		return drawable;
	}

	public static Drawable getPanelButton(Context context) {
		StateListDrawable drawable = new StateListDrawable();

		// Both states share the same 9 dip corner radius, and the pressed entry again comes before
		// the enabled one so it wins while the button is pressed.
		float radii = MeasurmentUtils.dip2pixel(9, context);
		drawable.addState(new int[] {
				android.R.attr.state_enabled, android.R.attr.state_pressed
		}, new RoundedRectDrawable( Color.parseColor("#EAE5E5"), 0, radii ) );

		drawable.addState(new int[] {
				android.R.attr.state_enabled
		}, new RoundedRectDrawable( Color.WHITE, 0, radii ) );

		return drawable;
	}


}
