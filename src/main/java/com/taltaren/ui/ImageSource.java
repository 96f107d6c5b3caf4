/*
 * Builds a list of gallery entries from the Android MediaStore and serves their thumbnails
 * asynchronously, while tracking which file paths the user has selected. validate rebuilds the
 * list on the calling thread through updateAllShownImagesPathFiles, then posts onListChanged to
 * the main thread. getThumbnail answers from an LRU bitmap cache or queues ImageLoader tasks on a
 * five-thread pool for the position and its neighbours. Each loader decodes only if some listener
 * still reports its position visible, stores the bitmap in the cache and posts onLoaded, so a
 * later getThumbnail call for that position finds it cached. The bucket ID given to the
 * constructor picks between one entry per file and one entry per bucket.
 */
package com.taltaren.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageSource {
    private static final String TAG = "ImageSource";

    /**
     * Adds video to result
     */
    public static final int FLAG_ADD_VIDEO = 1;
	/**
	 * Adds headers with date separation
	 */
    public static final int FLAG_ADD_HEADERS = 2;
	/**
	 * sorts resulting thumbnails by date
	 */
	public static final int FLAG_SORT_BY_DATE = 4;

    /**
     * From all buckets
     */
    public static final int FROM_ALL_BUCKETS = 0;
    /**
     * Only buckets
     */
    public static final int BUCKETS_ONLY = -1;


    private ExecutorService mExecutorService;
    /**
     * Set true by the constructor so the first validate call loads the list even when force is
     * false; cleared after each rebuild.
     */
    private boolean mSyncPending;
    private final int mFlags;
    /**
     * Target width and height passed to the decoder for photo thumbnails; video thumbnails use the
     * platform micro size instead.
     */
    final int REQUIRED_SIZE = 480;
    /**
     * Either a specific MediaStore bucket ID to filter by, FROM_ALL_BUCKETS for every file, or
     * BUCKETS_ONLY for one entry per bucket.
     */
    private int mBucketID = FROM_ALL_BUCKETS;
    /**
     * Stays null until the first rebuild; size, getItem and getPositionOf treat null as an empty
     * list.
     */
    private ArrayList<MediaItem> mMediaItems = null;
    private Context mCtx;
    private LruCache<String, Bitmap> mMemoryCache;
    Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Selected file paths in the order they were chosen; a path's index here is its selection
     * number.
     */
    private ArrayList<String> mSelected = new ArrayList<>();


    public interface OnSelectionChangedListener {
        void onChanged(int selectNumber);
    }

    public interface ImageLoadListener {
        void onListChanged();

        void onLoaded(int pos);

        boolean isVisible(int pos);
    }

    private OnSelectionChangedListener mOnSelectionChangedListener = null;
    /**
     * Copy-on-write so worker threads can iterate the listeners while others are added or removed.
     */
    private List<ImageLoadListener> mImageLoadListeners = new CopyOnWriteArrayList<>();

    /**
     * Adds listener which is triggered when image loading is completed
     */
    public void addImageLoadListener(ImageLoadListener imageLoadListener) {
        // Duplicates are ignored, so a listener registered twice still gets each callback once.
        if (!mImageLoadListeners.contains(imageLoadListener)) {
            mImageLoadListeners.add(imageLoadListener);
        }
    }

    public void delImageLoadListener(ImageLoadListener imageLoadListener) {
        mImageLoadListeners.remove(imageLoadListener);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        mOnSelectionChangedListener = onSelectionChangedListener;
    }

    public int getSelectedNumber(String filePath) {
        // Zero-based position in selection order, or -1 when not selected; unselecting an earlier
        // path shifts later numbers down by one.
        return mSelected.indexOf(filePath);
    }

    /**
     * Returns number of all user selected files
     */
    public int getSelectedCount() {
        return mSelected.size();
    }

    /**
     * If item is not selected - mark is as selected, if selected unselect it, fire user listener
     */
    public void triggerSelected(String filePath) {
        if (mSelected.contains(filePath)) {
            mSelected.remove(filePath);
        } else {
            mSelected.add(filePath);
        }
		if (mOnSelectionChangedListener != null) {
			mOnSelectionChangedListener.onChanged(mSelected.size());
		}
    }

    public List<String> getSelection() {
        // Returns a copy, so callers can't change the selection without going through
        // triggerSelected or cleanSelection.
        return new ArrayList<>(mSelected);
    }

    public void cleanSelection() {
        mSelected.clear();
		if (mOnSelectionChangedListener != null) {
			mOnSelectionChangedListener.onChanged(mSelected.size());
		}
    }

    /**
     * Checks if filePath is image by guessing its file extension
     */
    public static boolean isImageFile(String filePath) {
        // Only the name's extension is consulted; a path without a known extension gives null and
        // counts as neither image nor video.
        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        return mimeType != null && mimeType.startsWith("image");
    }

    /**
     * Checks if filePath is video by guessing its file extension
     */
    public static boolean isVideoFile(String filePath) {
        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        return mimeType != null && mimeType.startsWith("video");
    }

    public int size() {
        return mMediaItems == null ? 0 : mMediaItems.size();
    }

    public MediaItem getItem(int position) {
        if (mMediaItems == null || position < 0 || position >= mMediaItems.size())
            return null;
        return mMediaItems.get(position);
    }

    public int getPositionOf(String pathFile) {
        if (mMediaItems == null)
            return -1;
        for (int i = 0; i < mMediaItems.size(); i++) {
            // Returns the first match; with headers on, a header shares the path of the item after
            // it, so that path resolves to the header's position.
            if (mMediaItems.get(i).getPathFile().equals(pathFile)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Timestamps divided by this give days since the epoch, so days split at UTC midnight.
     */
    private static final long DAY_IN_MS = (long) 24 * 3600 * 1000;

    /**
     * Updated data if it is necessary
     */
    public void validate(boolean force) {
        if (!mSyncPending && !force)
            return;

        // The rebuild queries the content resolver synchronously on the calling thread; only the
        // listener notification moves to the main thread.
        updateAllShownImagesPathFiles((mFlags & FLAG_SORT_BY_DATE) > 0, (mFlags & FLAG_ADD_HEADERS) > 0);
        mSyncPending = false;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImageLoadListener imageLoadListener : mImageLoadListeners) {
                    imageLoadListener.onListChanged();
                }
            }
        });
    }

    /**
     * Number of positions on each side of a requested one whose thumbnails are queued for
     * preloading.
     */
    private static final int PRELOAD_COUNT = 12;

    public ImageSource(Context context, int bucketID, int flags) {
        mCtx = context;
        mBucketID = bucketID;
        mFlags = flags;
        // Five worker threads decode thumbnails; requests beyond that queue in submission order.
        // Idle threads end after a second, so a source that is dropped leaves none behind.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.allowCoreThreadTimeOut(true);
        mExecutorService = executor;
        mSyncPending = true;

		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// memory cache value in kilobytes. We use 1/4 of the available memory for this memory cache.
		final int cacheSize = memClass / 4;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizes entries in kilobytes to match the budget's unit, so eviction starts once
				// decoded bitmap bytes pass a quarter of the heap.
				return value.getByteCount() / 1024;
			}
		};
	}

	public boolean isSelectable() {
		return false;
	}

	/**
	 * Clears and refills mMediaItems from the image table and, with FLAG_ADD_VIDEO, the video
	 * table; returns false if any step throws, keeping whatever entries were added before the
	 * failure.
	 */
	private boolean updateAllShownImagesPathFiles(boolean sortByDate, boolean addHeaders) {
		if (mMediaItems == null) {
			mMediaItems = new ArrayList<MediaItem>();
		} else
			mMediaItems.clear();

		try {
			Uri[] imgAndVideoUris = {
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI
			};
			String[] projection = {
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
			};

			String selection = null;
			// A column filter is added only for a real bucket ID; FROM_ALL_BUCKETS and
			// BUCKETS_ONLY both read every row.
			if (mBucketID != ImageSource.BUCKETS_ONLY && mBucketID != ImageSource.FROM_ALL_BUCKETS)
				selection = MediaStore.Images.Media.BUCKET_ID + "=" + mBucketID;

			boolean addVideo = (mFlags & FLAG_ADD_VIDEO) > 0;
			for (int i = 0; i < imgAndVideoUris.length; i++) {
				// Index 1 is the video table, skipped unless video was requested.
				if (!addVideo && i == 1)
					continue;

				Uri uri = imgAndVideoUris[i];

				Cursor cursor = null;
				// Rows come back newest first by modification date, so in bucket mode a bucket's
				// first file seen becomes its representative path.
				cursor = mCtx.getContentResolver().query(uri, projection, selection, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");

				if (cursor != null) {
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int bucketIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
					int indexBucketName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
					while (cursor.moveToNext()) {
						String filePath = cursor.getString(columnIndex);
						int bucketId = cursor.getInt(bucketIndex);

						// presentation with buckets
						if (mBucketID == ImageSource.BUCKETS_ONLY) {
							MediaItem mediaItem = null;
							// Linear search for an entry already made for this bucket ID.
							for (int j = 0; j < mMediaItems.size(); j++) {
								if (bucketId == mMediaItems.get(j).getBucketID()) {
									mediaItem = mMediaItems.get(j);
									break;
								}
							}

							if (mediaItem == null) {
								mediaItem = new MediaItem(filePath, MediaItem.TYPE_BUCKET, bucketId);
								mediaItem.setBucketName(cursor.getString(indexBucketName));
								mMediaItems.add(mediaItem);
							}
							// Counts every file in the bucket, including the one that created the
							// entry.
							mediaItem.incCount();
						} else {
							int type = MediaItem.TYPE_PHOTO;
							// Type follows the table queried: rows from the video table become
							// video items.
							if (i == 1)
								type = MediaItem.TYPE_VIDEO;

							MediaItem mediaItem = new MediaItem(filePath, type, bucketId);
							mMediaItems.add(mediaItem);
						}
					}
					cursor.close();
				}
			}
			// don't need to sort buckets
			if (mBucketID == ImageSource.BUCKETS_ONLY)
				return true;

			// date sorting
			if (sortByDate) {
				// Sorts across both tables by each file's modification time on disk, newest first;
				// a missing file reads as 0 and sorts last.
				Collections.sort(mMediaItems, new Comparator<MediaItem>() {
					public int compare(MediaItem o1, MediaItem o2) {
						File f1 = new File(o1.getPathFile());
						File f2 = new File(o2.getPathFile());
						Long mod1 = f1.lastModified();
						Long mod2 = f2.lastModified();
						return mod2.compareTo(mod1);
					}
				});
			}

			// Headers need date order, so they are inserted only when sorting is on too.
			if (sortByDate && addHeaders) {
				// insert a header item before the first item of each day
				for (int i = 0; i < mMediaItems.size(); i++) {
					// Compares day numbers of neighbours; e.g. 90000000 ms and 80000000 ms fall on
					// days 1 and 0, so a header goes between them.
					if (i == 0
							|| mMediaItems.get(i).getLastModified() / DAY_IN_MS != mMediaItems.get(i - 1).getLastModified() / DAY_IN_MS) {
						// The header borrows the path of the item it precedes so its date can be
						// read; its bucket ID is 0.
						mMediaItems.add(i, new MediaItem(mMediaItems.get(i).getPathFile(), MediaItem.TYPE_HEADER, 0));
						// Steps onto the item just shifted to i+1, so the next comparison is
						// between it and its successor rather than the header and the item.
						i++;
					}
				}
			}
		} catch (Exception e) {
			Log.i("ImageSource", "Failed to get images", e);
			return false;
		}
		return true;
	}

	/**
	 * Loads the thumbnail for a position into the memory cache and notifies listeners
	 */
	class ImageLoader implements Runnable {
		/**
		 * File path to decode, also used as the cache key.
		 */
		private String mUrl;
		/**
		 * List position passed to isVisible and onLoaded.
		 */
		private int mNotifyID;

		ImageLoader(String url, int nID) {
			mUrl = url;
			mNotifyID = nID;
		}

		@Override
		public void run() {
            // Visibility is checked when the task runs, not when queued, so tasks for positions
            // scrolled out of view end without decoding; with no listeners nothing is loaded.
            boolean isVisible = false;
            for (ImageLoadListener il : mImageLoadListeners)
            {
                isVisible = il.isVisible(mNotifyID);
                if(isVisible)
                    break;
            }
			// The cache check skips decoding when an earlier queued task already cached this path.
			if (isVisible && mMemoryCache.get(mUrl) == null) {// img wasn't build - build its now
				Bitmap bitmap = null;
				if (isImageFile(mUrl))
				{
					bitmap = BitmapHelper.decodeAndTransform(mUrl, -1, 0, REQUIRED_SIZE, REQUIRED_SIZE, true);
				} else if(isVideoFile(mUrl)){
					// Files of any other type give no bitmap, so nothing is cached or announced.
					bitmap = ThumbnailUtils.createVideoThumbnail(mUrl, MediaStore.Images.Thumbnails.MICRO_KIND);
				}
				if (bitmap != null) {
					mMemoryCache.put(mUrl, bitmap);

					// renew position thumbnail in UI thread
					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
                            for (ImageLoadListener il : mImageLoadListeners)
                                il.onLoaded(mNotifyID);
						}
					});
				}
			}
		}
	}

	/**
	 * Get the thumbnail for given position in the bitmap array list.
	 * Before making the thumbnail started process of filling neighbours element.
	 */
	public Bitmap getThumbnail(int pos) {
		// Returns the cached bitmap, or null after queuing loads; a null result is followed by
		// onLoaded only if the bitmap decodes and its position is still visible.
		try {
			MediaItem mediaItem = getItem(pos);
			if (mediaItem == null) {
				return null;
			}
			String url = mediaItem.getPathFile();
			// Entries without a path are logged and skipped with no work queued.
			if (url == null || url.length() <= 0) {
				Log.e(TAG, "Invalid url for pos: " + pos);
				return null;
			}

			Bitmap bmp = mMemoryCache.get(url);
			if (bmp != null)
				return bmp;

			mExecutorService.submit(new ImageLoader(url, pos));

			// Queues uncached neighbours from pos-12 to pos+11; e.g. pos 20 covers 8 to 31, and
			// indices outside the list give null from getItem and are skipped.
			for (int i = pos - PRELOAD_COUNT; i < pos + PRELOAD_COUNT; i++) {
				mediaItem = getItem(i);
				if (mediaItem == null)
					continue;

				if (mMemoryCache.get(mediaItem.getPathFile()) != null)
					continue;

				// start loading neighbour pic
				mExecutorService.submit(new ImageLoader(mediaItem.getPathFile(), i));
			}
			return null;
		} catch (Exception e) {
			// Any error is logged and reported as no bitmap yet.
			Log.e(TAG, "getThumbnail", e);
			return null;
		}
	}

}
