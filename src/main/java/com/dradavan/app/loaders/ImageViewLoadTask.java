/*
 * Fetches a bitmap by URL on a background thread, checking and filling an optional BitmapCache
 * keyed by the URL string. It then shows the result in an ImageView that is held only weakly. A
 * failed download sets a null bitmap on the view.
 */
package com.dradavan.app.loaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dradavan.app.helper.BitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a bitmap from the internet, using a bitmap cache when one is given.
 */
public class ImageViewLoadTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * The weak reference lets a discarded view be collected while the download runs; a null field
	 * means there is no view to update.
	 */
	private final WeakReference<ImageView> imageViewRef;
	private BitmapCache cache;
	
	public ImageViewLoadTask(ImageView iv, BitmapCache cache) {
		if (iv != null) {
			imageViewRef = new WeakReference<ImageView>(iv);
		} else {
			imageViewRef = null;
		}
		
		this.cache = cache;
	}

	/**
	 * Returns null on any IOException, such as a failed connect or read.
	 * BitmapFactory.decodeStream itself returns null for data it can't decode.
	 */
	public static Bitmap download(String urlString) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.connect();

			InputStream is = conn.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(is);
			return bmp;
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if (params.length != 1) {
			return null; // only one param allowed.
		}

		String urlStr = params[0];

		if (this.isCancelled()) {
			return null;
		}
		
		Bitmap cachedBMP = null;
		if (cache != null) {
			// A cache hit skips the network and is returned as is.
			cachedBMP = cache.get(urlStr);
			if (cachedBMP != null) {
				return cachedBMP;
			}
		}
		
		Bitmap newBmp = download(urlStr);

		if (newBmp != null) {
			if (cache != null) {
				cache.put(urlStr, newBmp);
			}
		}

		return newBmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (this.isCancelled()) {
			bmp = null;
		}

		if (imageViewRef != null) {
			ImageView imageView = imageViewRef.get();
			if (imageView != null) {
				imageView.setImageBitmap(bmp);
			}
		}
	}
}
