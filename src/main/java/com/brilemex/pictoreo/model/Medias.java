/*
 * Loads images and videos by URL, keeping a local copy under external storage named by the MD5 hex
 * of the lowercased URL, plus an in-memory LRU of decoded bitmaps for images. Async loads share
 * one request per local file: the first caller registers a listener list in a static map and does
 * the work, and later callers only append to that list. The download pool does network and disk
 * work, and results reach listeners on the main thread through a Handler. Each successful load
 * queues an access-time row on a single database thread. Downloaded photos are downsampled and
 * saved as JPEG, while videos are written to a temp file and renamed into place.
 */
package com.brilemex.pictoreo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.brilemex.pictoreo.Logger;
import com.brilemex.pictoreo.PictoreoApplication;
import com.brilemex.pictoreo.R;
import com.brilemex.pictoreo.Utility;
import com.brilemex.pictoreo.db.MediaAccessTable;
import com.brilemex.pictoreo.proto.Network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Medias {

	private final static String TAG = "Medias";

	/**
	 * Resolved once, at class load, from the external storage directory; the images, videos and
	 * temp folders below all sit inside it.
	 */
	public final static String APP_FOLDER = new File(Environment.getExternalStorageDirectory(), "Pictoreo").getPath();
	public final static String IMAGES_FOLDER = new File(APP_FOLDER, "images").getPath();
	public final static String VIDEOS_FOLDER = new File(APP_FOLDER, "videos").getPath();
	public final static String TEMP_FOLDER = new File(APP_FOLDER, "temp").getPath();

	/**
	 * With one thread, access-time inserts run one at a time in the order they were queued.
	 */
	private static final int MAX_DATABASE_THREADS = 1;
	/**
	 * Up to five tasks at once; image loads run here in full, cache hits included, and video loads
	 * run only their download here.
	 */
	private static final int MAX_DOWNLOAD_THREADS = 5;

	/**
	 * Used in bytes as the buffered-stream size and as the read-array length for every copy in
	 * this class.
	 */
	private static final int DOWNLOAD_CACHE_SIZE = 16384;

	private static ExecutorService sDatabaseExecutor = Executors.newFixedThreadPool(MAX_DATABASE_THREADS);
	private static ExecutorService sDownloadExecutor = Executors.newFixedThreadPool(MAX_DOWNLOAD_THREADS);

	/**
	 * Bound to the main looper, so every listener callback runs on the main thread and never on a
	 * pool thread.
	 */
	private static Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Maps a local file name to the listeners waiting on it; a key being present means a load is
	 * in flight. Both maps are guarded by synchronizing on the map itself.
	 */
	private static HashMap<String, LinkedList<PhotoLoaderListener>> sPhotoLoadListeners = new HashMap<String, LinkedList<PhotoLoaderListener>>();
	private static HashMap<String, LinkedList<VideoLoaderListener>> sVideoLoadListeners = new HashMap<String, LinkedList<VideoLoaderListener>>();

	/**
	 * The budget is 2097152 bytes, because sizeOf below measures each entry in bytes rather than
	 * counting entries.
	 */
	private static final int BITMAP_CACHE_SIZE = 2 * 1024 * 1024;

	private static LruCache<String, Bitmap> sImagesCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE) {

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// A 100x100 bitmap at 4 bytes per pixel counts 40000 toward the 2097152-byte budget,
			// so about 52 such bitmaps fit before the least recently used is evicted.
			return value.getByteCount();
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			Logger.d(TAG, "Removed from CACHE: " + key);
		}
	};

	public static File getTutorialVideoFile() {
		return new File(APP_FOLDER, "tutorial");
	}

	/**
	 * Copies the raw tutorial resource to its file once; later calls return the existing file
	 * without reading it. Returns null when the copy fails.
	 */
	public static File extractTutorialVideo() {

		File targetFile = getTutorialVideoFile();

		if (targetFile.exists()) {
			return targetFile;
		}

		boolean result = false;

		InputStream inputStream = null;
		FileOutputStream outputStream = null;

		try {

			inputStream = PictoreoApplication.getContext().getResources().openRawResource(R.raw.tutorial);
			inputStream = new BufferedInputStream(inputStream, DOWNLOAD_CACHE_SIZE);
			outputStream = new FileOutputStream(targetFile, false);

			byte[] data = new byte[DOWNLOAD_CACHE_SIZE];

			int count = inputStream.read(data);
			// Stops at end of stream, where read returns -1, and also on a 0-byte read.
			while (count > 0) {
				outputStream.write(data, 0, count);
				count = inputStream.read(data);
			}
			
			outputStream.flush();

			result = true;

		} catch (IOException e) {
			Logger.e(TAG, "Could not load tutorial video from Apk", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// A copy broken off midway is removed, so the next call copies again.
		if (!result) {
			targetFile.delete();
		}
		return result ? targetFile : null;
	}

	/**
	 * Lowercasing first makes URLs that differ only in letter case share one local file and one
	 * cache entry; images and videos both name files this way.
	 */
	private static String getMediaLocalFilename(String url) {
		return Utility.convertToHexMd5(url.toLowerCase());
	}

	/**
	 * Returns at once; a null or empty URL, a failed download or a failed decode reaches the
	 * listener as onError. The cache flag only decides whether the decoded bitmap goes into the
	 * memory cache.
	 */
	public static void loadImageAsync(final String imageUrl, final int requiredWidth, final int requiredHeight, final PhotoLoaderListener listener, final boolean cache) {
		sDownloadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (imageUrl == null || imageUrl.length() == 0) {
					fireImageLoadedEvent(imageUrl, null, null, listener);
					return;
				}

				String localFileName = getMediaLocalFilename(imageUrl);

				// The key ignores the requested size, so a bitmap decoded for one size is returned
				// as-is for any other size of the same URL.
				Bitmap image = sImagesCache.get(localFileName);
				if (image != null) {
					Logger.d(TAG, "Loaded image (" + requiredWidth + "," + requiredHeight + ") " + imageUrl + " from CACHE");
					fireImageLoadedEvent(imageUrl, localFileName, image, listener);
					return;
				}

				LinkedList<PhotoLoaderListener> listeners;
				// Checking and registering under one lock lets exactly one task per file do the
				// load; a later request appends here and returns, then receives the bitmap decoded
				// at the first request's size.
				synchronized (sPhotoLoadListeners) {
					listeners = sPhotoLoadListeners.get(localFileName);
					if (listeners != null) {
						Logger.d(TAG, "Already loading image: " + imageUrl);
						listeners.addLast(listener);
						return;
					}

					listeners = new LinkedList<PhotoLoaderListener>();
					listeners.addLast(listener);

					sPhotoLoadListeners.put(localFileName, listeners);
				}

				image = null;

				File localFile = new File(IMAGES_FOLDER, localFileName);

				try {
					if (localFile.exists()) {
						Logger.d(TAG, "Loading image (" + requiredWidth + "," + requiredHeight + ") " + imageUrl + " from SDCARD");

						// The disk copy was already reduced when downloaded, and it is sampled
						// again here against the requested width and height.
						image = Medias.decodeSampledBitmapFromFile(localFile, requiredWidth, requiredHeight);
					} else {
						Logger.d(TAG, "Loading image (" + requiredWidth + "," + requiredHeight + ") " + imageUrl + " from NETWORK");

						// For a request of 300x200 the download is reduced with 300 as its target
						// extent.
						int requestedMaxExtent = Math.max(requiredWidth, requiredHeight);
						
						if (downloadPhoto(imageUrl, requestedMaxExtent, localFile)) {
							image = Medias.decodeSampledBitmapFromFile(localFile, requiredWidth, requiredHeight);
						}
					}

				} catch (Exception e) {
					Logger.e(TAG, "Exception loading " + imageUrl + ".\n" + e.toString());
				}

				// Access is recorded only when a bitmap was decoded, so failed loads leave no row.
				if (image != null) {
					// Update local file access date
					updateMediaAccess(localFile.getAbsolutePath());

					// Insert into cache
					if (cache) {
						sImagesCache.put(localFileName, image);
					}
				}

				// Removing under the lock closes the batch: a request that arrives after this
				// finds no key and starts a new load instead of joining a list that is about to be
				// notified.
				synchronized (sPhotoLoadListeners) {
					listeners = sPhotoLoadListeners.remove(localFileName);
				}

				if (listeners != null) {
					// Every waiting listener gets the same bitmap, or onError when image is null.
					fireImageLoadedEvent(imageUrl, localFile.getAbsolutePath(), image, listeners);
				} else {
					Logger.e(TAG, "We should have at least one listener at this point!");
				}
			}
		});
	}

	/**
	 * Blocks the calling thread and does not use or join the in-flight listener map. Returns null
	 * for a null or empty URL or when loading fails.
	 */
	public static Bitmap loadImageSync(final String imageUrl, final int requiredWidth, final int requiredHeight, final boolean cache) {
		if (imageUrl == null || imageUrl.length() == 0) {
			return null;
		}

		String localFileName = getMediaLocalFilename(imageUrl);

		Bitmap image = sImagesCache.get(localFileName);
		if (image != null) {
			Logger.d(TAG, "Loaded " + imageUrl + " from CACHE.");
			return image;
		}

		image = null;

		File localFile = new File(IMAGES_FOLDER, localFileName);

		try {
			if (localFile.exists()) {
				Logger.d(TAG, "Loading " + imageUrl + " from SDCARD.");

				image = Medias.decodeSampledBitmapFromFile(localFile, requiredWidth, requiredHeight);
			} else {
				Logger.d(TAG, "Loading " + imageUrl + " from NETWORK.");

				int requestedMaxExtent = Math.max(requiredWidth, requiredHeight);
				
				if (downloadPhoto(imageUrl, requestedMaxExtent, localFile)) {
					image = Medias.decodeSampledBitmapFromFile(localFile, requiredWidth, requiredHeight);
				}
			}

		} catch (Exception e) {
			Logger.e(TAG, "Exception loading " + imageUrl + ".\n" + e.toString());
		}

		if (image != null) {
			// Update local file access date
			updateMediaAccess(localFile.getAbsolutePath());

			// Insert into cache
			if (cache) {
				sImagesCache.put(localFileName, image);
			}
		}

		return image;
	}

	/**
	 * The URL check, the existing-file check and the listener registration run on the caller's
	 * thread; only the download is queued. Any non-empty existing file counts as loaded.
	 */
	public static void loadVideo(final String videoUrl, final VideoLoaderListener listener) {

		if (videoUrl == null || videoUrl.length() == 0) {
			fireVideoLoadedEvent(videoUrl, null, listener);
			return;
		}

		final String localFileName = getMediaLocalFilename(videoUrl);
		final File localFile = new File(VIDEOS_FOLDER, localFileName);

		if (localFile.exists() && localFile.length() > 0) {
			updateMediaAccess(localFile.getAbsolutePath());
			fireVideoLoadedEvent(videoUrl, localFile.getAbsolutePath(), listener);
			return;
		}

		LinkedList<VideoLoaderListener> listeners;
		synchronized (sVideoLoadListeners) {
			listeners = sVideoLoadListeners.get(localFileName);
			if (listeners != null) {
				Logger.d(TAG, "Already loading video: " + videoUrl);
				listeners.addLast(listener);
				return;
			}

			listeners = new LinkedList<VideoLoaderListener>();
			listeners.addLast(listener);

			sVideoLoadListeners.put(localFileName, listeners);
		}

		sDownloadExecutor.execute(new Runnable() {
			@Override
			public void run() {

				boolean result = false;

				try {
					Logger.d(TAG, "Loading " + videoUrl + " from NETWORK.");

					// The parent folder is taken by cutting the path at its last '/'.
					File videoDir = new File(localFile.getPath().substring(0, localFile.getPath().lastIndexOf('/')));
					videoDir.mkdirs();

					result = downloadVideo(videoUrl, localFile);
				} catch (IOException e) {
					Logger.e(TAG, "IO Exception loading " + videoUrl + ".\n" + e.toString());
				} catch (Exception e) {
					Logger.e(TAG, "Exception loading " + videoUrl + ".\n" + e.toString());
				}

				LinkedList<VideoLoaderListener> listeners;
				synchronized (sVideoLoadListeners) {
					listeners = sVideoLoadListeners.remove(localFileName);
				}

				if (listeners != null) {
					// A failed or thrown download leaves result false, which sends a null path and
					// so onError to every waiting listener.
					fireVideoLoadedEvent(videoUrl, result ? localFile.getAbsolutePath() : null, listeners);
				} else {
					Logger.e(TAG, "We should have at least one listener at this point!");
				}
			}
		});
	}

	public static enum MediaUrlType {
		Video, Thumbnail, AnimatedGif;
	}

	public static String getMediaUrl(Network.Media media, MediaUrlType type) {
		String url = null;
		switch (type) {
		case Video:
			// Suffix _0.mp4 when stabilization is off, otherwise _1.mp4; for a media URL u with
			// stabilization on this gives u_1.mp4.
			url = media.getUrl() + (media.getStabilizationOff() ? "_0.mp4" : "_1.mp4");
			break;

		case Thumbnail:
			url = media.getUrl() + "_0.jpg";
			break;

		case AnimatedGif:
			url = media.getUrl() + "_0.gif";
			break;
		}

		return url;
	}

	public static String getMediaUrl(Network.Media media, Network.MediaType type) {
		String url = null;
		// Only CINEMAGRAPH and PHOTO produce a URL. Any other number returns null.
		switch (type.getNumber()) {
		case Network.MediaType.CINEMAGRAPH_VALUE: // video
			url = media.getUrl() + (media.getStabilizationOff() ? "_0.mp4" : "_1.mp4");
			break;

		case Network.MediaType.PHOTO_VALUE: // photo
			url = media.getUrl() + "_0.jpg";
			break;
		}

		return url;
	}

	/**
	 * Reads the whole response into memory, downsamples it, and writes it to the target as JPEG.
	 * Returns true only when compress reports success.
	 */
	private static boolean downloadPhoto(String imageUrl, int requestedMaxExtent, File to) {
		boolean result = false;
		try {
			InputStream inputStream = new URL(imageUrl).openStream();
			if (inputStream != null) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[DOWNLOAD_CACHE_SIZE];
					int size;
					while ((size = inputStream.read(buffer)) != -1) {
						output.write(buffer, 0, size);
					}
				} finally {
					inputStream.close();
				}

				// A requestedMaxExtent of 0, as when both requested sides are 0, skips measuring
				// and decodes with a fixed sample size of 2.
				Bitmap bitmap = Medias.inflateBitmap(output.toByteArray(), requestedMaxExtent);

				if (bitmap != null) {
					File photoDir = new File(to.getPath().substring(0, to.getPath().lastIndexOf('/')));
					photoDir.mkdirs();

					to.createNewFile();

					FileOutputStream fileOutput = new FileOutputStream(to);
					try {
						// Quality 75 of 100, so the disk copy is a lossy re-encode of the
						// download, not the original bytes.
						result = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutput);
					} finally {
						fileOutput.close();
					}
				}
			} else {
				Log.e("Medias", "Cannot load photo " + imageUrl);
			}
		} catch (Exception e) {
			Log.e("Medias", "Cannot load photo " + imageUrl, e);
		}
		// A file that compress failed to fill is removed, so the next load downloads again.
		if (!result) {
			to.delete();
		}
		return result;
	}

	/**
	 * Returns null for empty data, for bytes the decoder rejects, or when decoding runs out of
	 * memory.
	 */
	private static Bitmap inflateBitmap(byte data[], int requestedMaxExtent) {

		if (data == null || data.length == 0) {
			return null;
		}

		Bitmap bitmap = null;

		int sampleSize = 2;

		if (requestedMaxExtent > 0) {
			// The image's smaller side is compared with the larger requested side, so both sides
			// of the result stay at least that target where halving allows.
			int originalSmallerExtent = getSmallerExtentFromBytes(data);			
			sampleSize = Medias.findOptimalSampleSize(originalSmallerExtent, requestedMaxExtent);
		}

		try {
			bitmap = decodeBitmapFromBytes(data, sampleSize);
		} catch (OutOfMemoryError e) {
			Logger.e(TAG, "Out of memory loading bitmap", e);
		}

		return bitmap;
	}

	/**
	 * Writes to a new temp file and renames it onto the target only after the whole stream was
	 * copied, so the target is not left holding a partial download. Exceptions from closing the
	 * streams propagate to the caller.
	 */
	public static boolean downloadVideo(String videoUrl, File to) throws IOException {

		boolean result = false;

		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		File tempMediaFile = Medias.getTempMediaFile();
		try {
			inputStream = new BufferedInputStream(new URL(videoUrl).openStream(), DOWNLOAD_CACHE_SIZE);

			outputStream = new FileOutputStream(tempMediaFile, false);

			byte data[] = new byte[DOWNLOAD_CACHE_SIZE];

			int count = inputStream.read(data);
			while (count > 0) {
				outputStream.write(data, 0, count);
				count = inputStream.read(data);
			}

			outputStream.flush();

			result = true;

		} catch (IOException e) {
			Logger.e(TAG, "Could not load Video from: " + videoUrl, e);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}
		}

		if (result) {
			// The result becomes the outcome of the rename, so a copy that succeeded but could not
			// be moved still reports false.
			result = tempMediaFile.renameTo(to);
		} else {
			tempMediaFile.delete();
		}

		return result;
	}

	public static File getTempMediaFile() {
		// Random hex before the millisecond, so files made in the same millisecond differ.
		String random = Utility.getRandomHexString(5) + System.currentTimeMillis();
		return new File(TEMP_FOLDER, "pictoreo_video_" + random);
	}

	public static File getTempImageFile() {
		String random = Utility.getRandomHexString(5) + System.currentTimeMillis();
		return new File(TEMP_FOLDER, "pictoreo_image_" + random);
	}

	/**
	 * Named by 5 random hex characters followed by the current millisecond time, placed in the
	 * videos folder.
	 */
	public static File getNewVideoFile() {
		String random1 = Utility.getRandomHexString(5);
		String random2 = String.valueOf(System.currentTimeMillis());
		return new File(VIDEOS_FOLDER, random1 + random2);
	}

	/**
	 * Queues an insert of the path with the current time onto the single database thread and
	 * returns without waiting.
	 */
	private static void updateMediaAccess(final String localFilePath) {
		sDatabaseExecutor.execute(new Runnable() {
			@Override
			public void run() {
				MediaAccessTable.insert(localFilePath, System.currentTimeMillis());
			}
		});
	}

	/**
	 * Posts one Runnable that notifies each listener in list order; the localFilePath argument is
	 * not passed to listeners.
	 */
	private static void fireImageLoadedEvent(final String imageUrl, final String localFilePath, final Bitmap image, final LinkedList<PhotoLoaderListener> listeners) {
		if (listeners != null) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					for (PhotoLoaderListener listener : listeners) {
						if (image != null) {
							listener.onPhotoLoaded(imageUrl, image);
						} else {
							listener.onError();
						}
					}

					Logger.d(TAG, "Fired image loaded event to " + listeners.size() + " listeners");
				}
			});
		}
	}

	/**
	 * Used for cache hits and for empty URLs, which bypass the listener map.
	 */
	private static void fireImageLoadedEvent(final String imageUrl, final String localFilePath, final Bitmap image, final PhotoLoaderListener listener) {
		if (listener != null) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					if (image != null) {
						listener.onPhotoLoaded(imageUrl, image);
					} else {
						listener.onError();
					}
				}
			});
		}
	}

	/**
	 * Success is judged by a non-null local path, since videos are handed over as files rather
	 * than decoded data.
	 */
	private static void fireVideoLoadedEvent(final String videoUrl, final String localFilePath, final LinkedList<VideoLoaderListener> listeners) {
		if (listeners != null) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					for (VideoLoaderListener listener : listeners) {
						if (localFilePath != null) {
							listener.onVideoLoaded(videoUrl, localFilePath);
						} else {
							listener.onError();
						}
					}
				}
			});
		}
	}

	private static void fireVideoLoadedEvent(final String videoUrl, final String localFilePath, final VideoLoaderListener listener) {
		if (listener != null) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					if (localFilePath != null) {
						listener.onVideoLoaded(videoUrl, localFilePath);
					} else {
						listener.onError();
					}
				}
			});
		}
	}

	/**
	 * Scales by the ratio of the image's shorter side to the matching requested side. For
	 * 4000x3000 with a request of 800x600, width is larger, so round(3000/600) gives 5; for
	 * 1000x500 with 300x300 it gives round(1.67), that is 2. Images no larger than the request get
	 * 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes twice: a bounds-only pass fills outWidth and outHeight, then a full pass decodes
	 * with the chosen sample size. A zero requested side forces sample size 2. Returns null on
	 * out-of-memory or any exception.
	 */
	private static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);

		if (reqWidth == 0 || reqHeight == 0) {
			options.inSampleSize = 2;
		} else {
			options.inSampleSize = Medias.calculateInSampleSize(options, reqWidth, reqHeight);
		}

		options.inJustDecodeBounds = false;

		Bitmap result = null;

		try {
			result = BitmapFactory.decodeFile(file.getPath(), options);
		} catch (OutOfMemoryError e) {
			// Garbage collection is requested before logging so memory can be reclaimed ahead of
			// the next decode.
			System.gc();
			Logger.e(TAG, "OOM decoding bitmap", e);
		} catch (Exception e) {
			Logger.e(TAG, "Exception decoding bitmap", e);
		}

		return result;
	}
	
	/**
	 * Bounds-only decode that allocates no pixels; for bytes the decoder cannot read the sizes
	 * stay unset, and the min is then below 1.
	 */
	private static int getSmallerExtentFromBytes(byte data[])
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		
		return Math.min(options.outWidth, options.outHeight);
	}

	/**
	 * Halves the extent while half of it still reaches the target, doubling the sample size each
	 * time. For 1000 and 300: 500 is at least 300, so the size becomes 2; 250 is not, so it
	 * returns 2. A non-positive input returns 1.
	 */
	private static int findOptimalSampleSize(int originalSmallerExtent, int targetExtent) {
		
		if (targetExtent < 1 || originalSmallerExtent < 1) {
			return 1;
		}
		
		int sampleSize = 1;
		int tuple = originalSmallerExtent;
		
		while(tuple >> 1 >= targetExtent) {		
			tuple = tuple >> 1;
			sampleSize = sampleSize << 1;
		}
		
		return sampleSize;
	}

	/**
	 * Passing null options for a size of 1 or less decodes at full resolution.
	 */
	private static Bitmap decodeBitmapFromBytes(byte data[], int sampleSize) {
		
		BitmapFactory.Options options;
		if(sampleSize <= 1) {
			options = null;
		} else {
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
		}

		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Both callbacks arrive on the main thread; onPhotoLoaded always receives a non-null bitmap.
	 */
	public static interface PhotoLoaderListener {
		public void onPhotoLoaded(String url, Bitmap bitmap);

		public void onError();
	}

	/**
	 * Both callbacks arrive on the main thread; onVideoLoaded receives the absolute path of the
	 * local video file.
	 */
	public static interface VideoLoaderListener {
		public void onVideoLoaded(String url, String localPath);

		public void onError();
	}
}
