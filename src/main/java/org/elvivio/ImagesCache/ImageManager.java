/*
 * Caches bitmaps at two levels, keyed by a caller's string: a HashMap in memory and a PNG file
 * named by getKeyFromUrl in the cache folder. get() looks in memory first, then decodes the file
 * and keeps the result in memory. put() stores in memory and writes the file once. The downloading
 * put() checks get() first, then decodes the response and stores it scaled through the other put()
 * methods. get, the two-argument put and clear are synchronized on the instance, so the map and
 * the files are changed by one thread at a time.
 */
package org.elvivio.ImagesCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Bitmaps kept by key, in memory and in one PNG file per key under getImageCachePath(). The file
 * paths are handed to the launcher, so the folder and its files are readable by other apps.
 * A file, once written, stays until clear() or until a caller deletes it: put() does not
 * overwrite it.
 */
public class ImageManager {

	private static final String TAG = "ImageManager";
	private static final boolean LOGD = false;

	private static final String CACHE_DIR_NAME = "images_cache";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final HashMap<String, Bitmap> mMemoryCache = new HashMap<String, Bitmap>();
	private final File mCacheDir;

	/**
	 * @param useExternalStorage true keeps the files in the app's folder on external storage
	 */
	public ImageManager(Context ctx, boolean useExternalStorage) {
		// getDir creates, on first use, a private folder in the app's data directory, named with
		// an app_ prefix. The external choice uses the app's external cache folder.
		if (useExternalStorage)
			mCacheDir = ctx.getExternalCacheDir();
		else
			mCacheDir = ctx.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
		mCacheDir.mkdirs();
		// Read and search rights for everyone let another process open files by the paths this
		// class hands out. The files themselves are made readable in put().
		mCacheDir.setReadable(true, false);
		mCacheDir.setExecutable(true, false);
	}

	/**
	 * Folder of the cache files, ending with a separator.
	 */
	public String getImageCachePath() {
		// Callers join this with getKeyFromUrl(key) to reach a key's file, as get and put do.
		return mCacheDir.getAbsolutePath() + File.separator;
	}

	/**
	 * File name for a key or URL: hex MD5 of the key.
	 */
	public String getKeyFromUrl(String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// UnsupportedEncodingException is an IOException, hence the second catch. MD5 and
			// UTF-8 are always present on the platform, so both failures are turned into unchecked
			// errors.
			byte[] digest = md.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Masking gives 0 to 255 per byte, so byte -1 prints as ff. The 16 digest bytes give a
			// 32-digit name, to which .png is added.
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.append(".png").toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The bitmap of the key from memory, else from its file, else null.
	 */
	public synchronized Bitmap get(String key) {
		Bitmap bmp = mMemoryCache.get(key);
		if (bmp == null) {
			// A miss in memory costs a disk check and a decode. A file that cannot be decoded
			// returns null and is not kept in memory.
			File f = new File(getImageCachePath() + getKeyFromUrl(key));
			if (f.exists()) {
				bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
				if (bmp != null)
					mMemoryCache.put(key, bmp);
			}
		}
		return bmp;
	}

	/**
	 * Keeps the bitmap in memory and, if the key has no file yet, writes its file before returning.
	 */
	public synchronized void put(String key, Bitmap bmp) {
		// The memory entry is replaced every time, even when the file below is kept, so memory and
		// file can hold different pictures for one key.
		mMemoryCache.put(key, bmp);

		File f = new File(getImageCachePath() + getKeyFromUrl(key));
		if (f.exists())
			return;

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// The quality of 100 has no effect on PNG, which is lossless.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + f, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		f.setReadable(true, false);
		if (LOGD) Log.d(TAG, "put " + key + " -> " + f);
	}

	/**
	 * Same as put(key, bmp), the bitmap first scaled to fit in size x size pixels.
	 */
	public void put(String key, Bitmap bmp, int size) {
		// Scales with enlarge on, so a small bitmap is blown up: 50x25 with size 100 becomes
		// 100x50.
		put(key, scale(bmp, size, true));
	}

	/**
	 * Downloads the picture at url and keeps it under the url, scaled to fit in size x size
	 * pixels. A picture already in the cache is not downloaded again.
	 */
	public void put(String url, int size) {
		// The download runs on the calling thread and outside the lock, so the cache is not held
		// while waiting on the network.
		if (get(url) != null)
			return;

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setInstanceFollowRedirects(true);
			// getInputStream throws an IOException for an error status, which lands in the catch
			// below.
			InputStream in = conn.getInputStream();
			Bitmap bmp;
			try {
				bmp = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bmp != null)
				put(url, bmp, size);
			else
				Log.d(TAG, "not a picture : " + url);
		} catch (IOException e) {
			Log.d(TAG, "cannot download " + url + " : " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Empties the memory and deletes every cache file.
	 */
	public synchronized void clear() {
		mMemoryCache.clear();
		// Deletes every file directly in the folder, not only those put() wrote. With external
		// storage, that is the app's whole external cache folder. listFiles gives null when the
		// folder cannot be listed.
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}

	/**
	 * A new bitmap no larger than maxSize x maxSize pixels, with the same proportions; the source
	 * is left as it is.
	 */
	public static Bitmap shrinkImage(Context ctx, Bitmap bmp, int maxSize) {
		return scale(bmp, maxSize, false);
	}

	/**
	 * A new bitmap fitting in size x size pixels with the same proportions. Without enlarge, a
	 * smaller source is copied at its own size.
	 */
	private static Bitmap scale(Bitmap bmp, int size, boolean enlarge) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Example: 400x200 with size 100 gives a ratio of 0.25 and 100x50. Math.max(1, ...) keeps
		// a side from rounding to 0, so 1000x2 gives 100x1.
		float ratio = (float) size / Math.max(width, height);
		int newWidth = Math.max(1, Math.round(width * ratio));
		// Without enlarge, a ratio above 1 (a source smaller than size) returns a copy at the
		// original size. The copy uses ARGB_8888 when the source reports no config.
		int newHeight = Math.max(1, Math.round(height * ratio));

		// createScaledBitmap may hand back the source itself when the size does not change
		if ((ratio > 1f && !enlarge) || (newWidth == width && newHeight == height))
			return bmp.copy(bmp.getConfig() != null ? bmp.getConfig() : Bitmap.Config.ARGB_8888, false);

		return Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
	}
}
