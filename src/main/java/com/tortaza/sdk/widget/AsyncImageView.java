/*
 * ImageView that shows a placeholder and then loads a bitmap from a list of URIs on an AsyncTask.
 * Downloaded bitmaps go into a static LRU cache keyed by URI string and sized in bytes, which all
 * instances share. setImageUris cancels any task still running, so only the latest request updates
 * the view.
 */
package com.tortaza.sdk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tortaza.sdk.ads.util.Close;
import com.tortaza.sdk.ads.util.LruCache;
import com.tortaza.sdk.net.ServerCommunicationException;
import com.tortaza.sdk.net.ServerGateway;
import com.tortaza.sdk.res.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class AsyncImageView  extends ImageView{
	
	/**
	 * Capacity is 1 MiB because sizeOf counts bytes. Access is synchronized on the cache because
	 * tasks from different views run at the same time.
	 */
	private static LruCache<String, Bitmap> bitmapCache=new LruCache<String, Bitmap>(1024 * 1024) {
        /**
         * Measure item size in bytes rather than units which is more practical
         * for a bitmap cache
         */
        @Override
        @SuppressLint("NewApi")
		protected int sizeOf(final String key, final Bitmap bitmap) {
            // getByteCount needs API 12, so older devices use row bytes times height: for example,
            // a 100x100 ARGB_8888 bitmap gives 400 × 100 = 40,000 bytes.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getRowBytes()
                    * bitmap.getHeight() : bitmap.getByteCount();
        }
    };

	public AsyncImageView(final Context context, final AttributeSet attrs,final int defStyle) {
		super(context, attrs, defStyle);
	}
	 public AsyncImageView(final Context context) {
	        this(context, null);
	 }
	 public AsyncImageView(final Context context, final AttributeSet attrs) {
		 this(context, attrs, 0);
	 }
	 
	 private AsyncTask<Uri, Float, Drawable> task = null;
	 public void setImageUris(Uri[] uris) {
		 // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale download
		 // cannot overwrite the new placeholder.
		 if(task != null){
			 task.cancel(true);
			 task = null;
		 }
		 setImageDrawable(ResourceHelper.getDrawable("placeholder.png", getContext()));
		 task = new AsyncTask<Uri, Float, Drawable>() {
			 @Override
			 protected Drawable doInBackground(Uri... uris) {
				 // Each non-empty URI is looked up or downloaded into the cache in order, but a
				 // drawable is returned only when the last array element is reached.
				 for (Uri uri : uris) {
					 if(!TextUtils.isEmpty(uri.toString())){
						 InputStream is = null;
						 try {
							 Bitmap bitmap = null;
							 synchronized (bitmapCache) {
								bitmap = bitmapCache.get(uri.toString()); 
							}
							 if(bitmap == null){
								 HttpResponse httpResponse = ServerGateway.getInstance().sendGetRequest(uri.toString(), null);
								 HttpEntity httpEntity = httpResponse.getEntity();
								 if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
									continue; //if server returned not OK status next uri will attempted.
								 }else{
									 is = httpEntity.getContent();
								 }
								 bitmap = BitmapFactory.decodeStream(is);
								 synchronized (bitmapCache) {
									// decodeStream returns null for data it cannot decode, and
									// null bitmaps are never cached.
									if (uri != null && bitmap != null) {
										bitmapCache.put(uri.toString(), bitmap);
									}
								}
							 }
							 
							 // Compares references with the last array element, not string values.
							 if(uri == uris[uris.length - 1]){
								 return bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
							 }
						} catch (ServerCommunicationException e) {
						} catch (IllegalStateException e) {
						} catch (IOException e) {
						} finally {
							// Runs on every path, including continue and caught exceptions; is
							// stays null when the status was not OK.
							Close.safeClose(is);
						}
					 }
				 }
				 // Reached when the last URI was empty or failed, and onPostExecute then shows the
				 // placeholder again.
				 return null;
			 }
			 
			 protected void onPostExecute(Drawable result) {
				 super.onPostExecute(result);

				 if (result != null) {
					 setImageDrawable(result);
				 }
				 else {
					 setImageDrawable(ResourceHelper.getDrawable("placeholder.png", getContext()));
				 }
				 // Clearing the field stops the next setImageUris from cancelling a task that has
				 // already finished.
				 task = null;
			 }
		 };
		 task.execute(uris);
	 }
	 
	 
	 
	 

}
