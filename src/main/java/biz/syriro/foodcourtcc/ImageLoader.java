/*
 * Shows a placeholder at once, then fetches the bitmap on one of three daemon threads and posts
 * the result back to the main thread. Lookups check the memory map first, then a file in cacheDir
 * named by the URL's hash, then the network; downloaded bytes are written to that file before they
 * are decoded. A weak map from each view to its latest URL lets a late result be dropped when the
 * view has since been bound to another URL.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

// Loads images from URLs into ImageViews, kept in memory and in files under the cache dir.
public class ImageLoader {

	private final int stub_id = R.mipmap.fc_tt_logo;
	/**
	 * Entries are keyed by URL and removed only by clearCache.
	 */
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let a view that nothing else references drop out of the map.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private File cacheDir;
	private ExecutorService executorService;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "ImageLoader");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		executorService = Executors.newFixedThreadPool(3, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImageLoader");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// The URL is recorded first, so any pending load for an earlier URL on this view sees the
		// change and is ignored.
		imageViews.put(imageView, url);
		Bitmap bitmap = url == null ? null : memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stub_id);
		// A null URL leaves the placeholder in place and starts no load.
		if (url == null)
			return;
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = getBitmap(url);
				if (bmp != null)
					memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					public void run() {
						// the view may have been reused for another url meanwhile
						if (!url.equals(imageViews.get(imageView)))
							return;
						if (bmp != null)
							imageView.setImageBitmap(bmp);
						else
							imageView.setImageResource(stub_id);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// Example: a URL whose hashCode is -12345 is cached as the file named -12345.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if (f.exists()) {
			Bitmap b = BitmapFactory.decodeFile(f.getPath());
			// A file that fails to decode falls through to a fresh download, which overwrites it.
			if (b != null)
				return b;
		}
		try {
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(f);
			byte[] bytes = new byte[4096];
			int count;
			while ((count = is.read(bytes)) != -1)
				os.write(bytes, 0, count);
			os.close();
			is.close();
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception ex) {
			// Removes the partly written file left by a failed download or decode.
			f.delete();
			return null;
		}
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the directory cannot be read.
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}
}
