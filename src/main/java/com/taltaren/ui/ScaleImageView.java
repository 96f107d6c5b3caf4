/*
 * Displays a large image that can be dragged and pinch-zoomed, decoding only the visible parts at
 * the needed resolution. A low-resolution preview of the whole image is drawn wherever no sharp
 * tile is ready. A background thread decodes sharp tiles into a 5 by 5 grid of fragments, each a
 * third of the view wide and high. Touch handlers change the offset and scale under the view's
 * lock, then wake the thread through mLoadSyncObj. The thread works from a snapshot, decodes
 * outside the view's lock, and drops its result if scale, size or grid position changed in the
 * meantime.
 */
package com.taltaren.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Implements Runnable so the view itself is the body of its tile-loading thread, and both gesture
 * interfaces so taps and double taps come from mGestureDetector.
 */
public class ScaleImageView extends View implements Runnable, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {
    private static final String TAG = "ScaleImageView";

    /**
     * Target long side of the preview; the sample size is the image's long side divided by this,
     * so a 4000 px image is sampled by 7.
     */
    private static final int PREVIEW_SIZE = 512;
    /**
     * The view is split into this many fragments per axis; one extra ring around them gives the 5
     * by 5 cache.
     */
    private static final int FRAGMENT_COUNT = 3;
    /**
     * Upper bound for mScale, so the furthest zoom-out; initParams resets it to the fit scale or
     * 1, whichever is larger.
     */
    private double MIN_SCALE = 5.0;
    /**
     * Lower bound for mScale: at 0.2 one image pixel spans five view pixels, the deepest zoom-in.
     */
    private double MAX_SCALE = 0.2;

    public interface OnOverEdgeListener {
        /**
         * Called when a drag starts at a horizontal move limit and pushes further outward; the
         * image is not moved for that event.
         */
        void onOverEdge(boolean left, MotionEvent me);
    }

    public interface OnTapListener {
        boolean onTap(MotionEvent e);
    }

    OnOverEdgeListener mOnOverEdgeListener = null;

    public void setOnOverEdgeListener(OnOverEdgeListener lsn) {
        mOnOverEdgeListener = lsn;
    }

    /**
     * Guards the decoder, the orientation and the pending flag, and is the monitor the loader
     * thread waits on.
     */
    private Object mLoadSyncObj = new Object();
    private Thread mLoadThread = null;
    protected BitmapRegionDecoder mImgDecoder = null;
    protected int mOrientation = 0;
    /**
     * Set only by onDetachedFromWindow; the loader checks it before and after each wait.
     */
    private boolean mbStopThread = false;
    /**
     * Set by postLoadCache and cleared by the loader just before each pass, so a request made
     * during a pass causes one more pass instead of being lost.
     */
    private boolean mbLoadPending = false;
    private ImgCache mImgCache = new ImgCache();
    private Bitmap mImgPreview = null;
    /**
     * True when the preview was decoded at full resolution; then onDraw uses only the preview and
     * loadCache returns at once.
     */
    private boolean mbNoCache = false;
    /**
     * Largest allowed distance of the offset from zero: half of how far the scaled image exceeds
     * the view, never negative.
     */
    protected int mMoveLimitX = 0;
    protected int mMoveLimitY = 0;

    /**
     * Grid position of the offset, rounded to the nearest fragment; cache slots are relative to it
     * and are shifted when it changes.
     */
    private int mDX = 0, mDY = 0;
    /**
     * View pixels the image is moved from centred; positive when dragged right or down.
     */
    protected int mImgXOffset = 0, mImgYOffset = 0;
    /**
     * One fragment in view pixels: a third of the view's width and height.
     */
    private int mFSizeX = 0, mFSizeY = 0;
    /**
     * Image pixels per view pixel; larger means zoomed further out.
     */
    protected double mScale = 1;
    /**
     * Scale at which the whole image just fits the view.
     */
    private double mFitScale = 1;

    enum TouchMode {TM_NONE, TM_DRAG, TM_ZOOM};
    private TouchMode mTouchMode = TouchMode.TM_NONE;

    /**
     * Finger distance of the last zoom step, and the last point a drag was applied from.
     */
    private float mBaseZoomDist = 0f, mStartDragX = 0f, mStartDragY = 0f;
    /**
     * True from ACTION_DOWN until the first applied move or a second finger; only then can an
     * over-edge report happen.
     */
    private boolean mPrepareOverEdge = false;

    OnTapListener mOnTapListener = null;
    GestureDetector mGestureDetector;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setOnDoubleTapListener(this);

        // The loader runs from construction; onAttachedToWindow only restarts it after a detach
        // stopped it.
        startLoadThread();
    }

    private void startLoadThread() {
        // Keeps a single loader; onDetachedFromWindow nulls this field after joining.
        if (mLoadThread != null)
            return;

        mbStopThread = false;
        mLoadThread = new Thread(this);
        mLoadThread.start();
    }

    /**
     * Drops the current image and resets offset and limits; mScale stays as is until initParams
     * runs. The decoder is recycled under mLoadSyncObj so it cannot happen while the loader is
     * inside cutTileFromOrigin.
     */
    public synchronized void clearImageFile() {
        synchronized (mLoadSyncObj) {
            if (mImgDecoder != null)
                mImgDecoder.recycle();
            mImgDecoder = null;
        }

        if (mImgPreview != null) {
            mImgPreview.recycle();
            mImgPreview = null;
        }

        mOrientation = 0;
        mMoveLimitX = 0;
        mMoveLimitY = 0;
        mImgXOffset = 0;
        mImgYOffset = 0;
        mImgCache.Clear();
    }

    public void recycle() {
        clearImageFile();
    }

    /**
     * Decodes from a byte range; arrays shorter than 10 bytes or an empty range leave the view
     * empty. Any failure in creating the decoder or reading the orientation clears everything
     * again.
     */
    public synchronized void setImageFile(final byte[] dt, final int offset, final int count) {
        clearImageFile();
        if (dt == null || dt.length < 10 || count <= 0)
            return;
        synchronized (mLoadSyncObj) {
            try {
                mImgDecoder = BitmapRegionDecoder.newInstance(dt, offset, count, false);
                mOrientation = Exif.getOrientation(dt, offset, count);
            } catch (Exception e) {
                Log.e(TAG, "failed to decode image data", e);
                clearImageFile();
                return;
            }
        }

        // With a view of zero size initParams falls back to scale 1; onSizeChanged recomputes once
        // the view has a size.
        loadPreview();
        initParams(getWidth(), getHeight());
    }

    /**
     * Returns whether a decoder exists afterwards. A failing orientation read leaves orientation
     * 0; a failure in the decoder, preview or parameters leaves mImgDecoder null.
     */
    public synchronized boolean setImageFile(final String path) {
        clearImageFile();

        try {
            mImgDecoder = BitmapRegionDecoder.newInstance(path, false);

            try {
                mOrientation = Exif.getOrientation(path);
            } catch (Exception e2) {
                // ignored
            }

            Log.w(TAG, "Loading preview");
            loadPreview();

            Log.w(TAG, "orientation: " + mOrientation);

            Log.w(TAG, "IP set file  " + getWidth()+" x "+getHeight());
            initParams(getWidth(), getHeight());
        } catch (Exception e) {
            mImgDecoder = null;
            Log.e(TAG, "failed to decode image data", e);
        }

        Log.w(TAG, "file set");
        return mImgDecoder != null;
    }

    /**
     * Decodes the whole image once, subsampled by its long side divided by PREVIEW_SIZE; 4000 px
     * gives 7, and any image under 1024 px gives 1.
     */
    private void loadPreview() {
        synchronized (mLoadSyncObj) {
            final int osize = Math.max(mImgDecoder.getWidth(), mImgDecoder.getHeight());
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = osize / PREVIEW_SIZE;
            if (opt.inSampleSize < 1)
                opt.inSampleSize = 1;

            // The rect is in displayed coordinates; cutTileFromOrigin maps it onto the stored
            // pixels and rotates the result.
            mImgPreview = cutTileFromOrigin(new Rect(0, 0, getImgWidth(), getImgHeight()), opt);
            // With sample 1 the preview is already full resolution, so tiles would add nothing.
            mbNoCache = opt.inSampleSize == 1;
        }
    }

    /**
     * Re-centres the image, recomputes fragment size, zoom range and fit scale for the given view
     * size, then applies the fit scale. Example: a 4000 by 3000 image in a 1080 by 1920 view gives
     * fragments of 360 by 640 and a fit scale of max(3.70, 1.56) = 3.70, which also becomes
     * MIN_SCALE; an 800 by 600 image gives 0.74 and the cap stays 1.
     */
    private synchronized void initParams(final int width, final int height) {
        mFSizeX = width / FRAGMENT_COUNT; // size of the fragment
        mFSizeY = height / FRAGMENT_COUNT;
        mImgXOffset = 0; // origin of the image relative to view port
        mImgYOffset = 0;

        if (mFSizeX > 0) {
            mDX = div(mFSizeX / 2 + mImgXOffset, mFSizeX);
            mDY = div(mFSizeY / 2 + mImgYOffset, mFSizeY);
        } else
            mDX = mDY = 0;

        MAX_SCALE = 0.2;
        MIN_SCALE = 5.0;

        // Without an image, or with a view under 3 px wide, there is nothing to fit, so scale 1 is
        // used.
        if (mImgDecoder == null || mFSizeX <= 0)
            mFitScale = 1;
        else {
            mFitScale = getImgWidth() / (double) width;
            if (getImgHeight() / (double)height > mFitScale) mFitScale = getImgHeight() / (double)height;

            // constraint zoom at fit scale
            MIN_SCALE = (mFitScale > 1) ? mFitScale : 1;
        }

        setScale(width, height, mFitScale);
    }

    /**
     * Clamps the requested scale into [MAX_SCALE, MIN_SCALE], recomputes move limits, re-clamps
     * the offset through shiftImage, then requests tiles, or during a pinch only redraws so the
     * preview follows the fingers without decoding.
     */
    private synchronized void setScale(final int width, final int height, final double set_scale) {
        mScale = set_scale;
        if (mScale < MAX_SCALE)
            mScale = MAX_SCALE;

        if (mScale > MIN_SCALE)
            mScale = MIN_SCALE;

        if (mImgDecoder != null) {
            setLimits(width, height);

            // A scaled image smaller than the view gives a negative limit; zero keeps it centred.
            if (mMoveLimitX < 0)
                mMoveLimitX = 0;

            if (mMoveLimitY < 0)
                mMoveLimitY = 0;
        }

        shiftImage(0, 0);

        if (mTouchMode != TouchMode.TM_ZOOM)
            // in zoom mode do not load cache
            postLoadCache();
        else
            postInvalidate();
    }

    /**
     * Example: a 4000 px wide image at scale 1 in a 1080 px view gives (4000 - 1080) / 2 = 1460 px
     * of travel each way; at scale 3.70 it gives 0.
     */
    protected void setLimits(int width, int height) {
        mMoveLimitX = ((int)(getImgWidth() / mScale) - width) / 2;
        mMoveLimitY = ((int)(getImgHeight() / mScale) - height) / 2;
    }

    private void postLoadCache() {
        synchronized (mLoadSyncObj) {
            // The flag keeps the request even when the loader is busy decoding and not waiting.
            mbLoadPending = true;
            mLoadSyncObj.notify();
        }
    }

    @Override
    protected synchronized void onDraw(final Canvas cv) {
        // Offset within one fragment, in [0, F): offset -30 with F 360 gives 330.
        final int xOffs = mod(mImgXOffset, mFSizeX);
        final int yOffs = mod(mImgYOffset, mFSizeY);
        // Past half a fragment the grid counts from the next fragment, matching the rounding of
        // mDX, so cache column j + ox holds the tile drawn at screen column j.
        int ox = (xOffs < mFSizeX / 2) ? 0 : 1;
        int oy = (yOffs < mFSizeY / 2) ? 0 : 1;

        // The preview is used everywhere when tiles are disabled or when mDX, mDY lag the offset,
        // which happens during a pinch because shiftImage skips updating them then.
        boolean isDrawOrigin = mbNoCache ||
            ((div(mFSizeX / 2 + mImgXOffset, mFSizeX) != mDX)
                || (div(mFSizeY / 2 + mImgYOffset, mFSizeY) != mDY));

        double x, x1, y, y1;

        Paint paint;

        // Columns and rows -1 to 3 cover the view plus the partly visible fragments at each side;
        // those wholly outside are skipped.
        for (int i = -1; i <= FRAGMENT_COUNT; i++) {
            for (int j = -1; j <= FRAGMENT_COUNT; j++) {
                boolean isDrawFragment = true;
                Rect r = new Rect();
                r.left = xOffs + j * mFSizeX;
                r.right = xOffs + (j + 1) * mFSizeX;
                r.top = yOffs + i * mFSizeY;
                r.bottom = yOffs + (i + 1) * mFSizeY;

                if (r.right <= 0 || r.left >= getWidth() || r.bottom <= 0 || r.top >= getHeight())
                    continue;

                ImgFragment im = mImgCache.getFragment(j + ox, i + oy);
                // A tile is used only when it was decoded at the current scale; otherwise the
                // fragment falls back to the preview.
                if (mTouchMode != TouchMode.TM_ZOOM && !isDrawOrigin && im != null) {
                    synchronized (im) {
                        if (im.mBmp != null && im.mScale == mScale) {
                            cv.drawBitmap(im.mBmp, null, r, new Paint(Paint.ANTI_ALIAS_FLAG));
                            isDrawFragment = false;
                        }
                    }
                }

                if (isDrawFragment) {
                    if (mImgPreview != null) {
                        final int pprevWidth = mImgPreview.getWidth(), pprevHeight = mImgPreview.getHeight();
                        // The part of the offset that is a whole number of fragments.
                        final int xOffs2 = mImgXOffset - xOffs;
                        final int yOffs2 = mImgYOffset - yOffs;

                        final Rect r2 = new Rect();
                        // Maps the fragment's screen edges to preview x: the distance from the
                        // view centre, corrected by the offset and multiplied by scale, gives
                        // image pixels, and the preview-to-image width ratio turns them into
                        // preview pixels from the preview centre.
                        x = (double) ((getWidth() / 2 - (j * mFSizeX - xOffs2)) * mScale) * pprevWidth / getImgWidth();
                        x1 = (double) ((getWidth() / 2 - ((j + 1) * mFSizeX - xOffs2)) * mScale) * pprevWidth / getImgWidth();

                        r2.left = pprevWidth / 2 - (int) x;
                        r2.right = pprevWidth / 2 - (int) x1;

                        y = (double) ((getHeight() / 2 - (i * mFSizeY - yOffs2)) * mScale) * pprevHeight / getImgHeight();
                        y1 = (double) ((getHeight() / 2 - ((i + 1) * mFSizeY - yOffs2)) * mScale) * pprevHeight / getImgHeight();

                        r2.top = pprevHeight / 2 - (int) y;
                        r2.bottom = pprevHeight / 2 - (int) y1;

                        // Fragments wholly outside the image are left undrawn.
                        if (r2.right <= 0 || r2.left >= pprevWidth || r2.bottom <= 0 || r2.top >= pprevHeight)
                            continue;

                        // Where the source passes a preview edge it is cut at the edge and the
                        // destination is shortened in the same ratio; destination 0..360 with
                        // source -20..80 keeps 80 of 100, so the destination becomes 72..360.
                        if (r2.left < 0) {
                            r.left = r.right - (int) ((r.right - r.left) * r2.right / (r2.right - r2.left));
                            r2.left = 0;
                        }

                        if (r2.right > pprevWidth) {
                            r.right = r.left + (int) ((r.right - r.left) * (pprevWidth - r2.left) / (r2.right - r2.left));
                            r2.right = pprevWidth;
                        }

                        if (r2.top < 0) {
                            r.top = r.bottom - (int) ((r.bottom - r.top) * r2.bottom / (r2.bottom - r2.top));
                            r2.top = 0;
                        }

                        if (r2.bottom > pprevHeight) {
                            r.bottom = r.top + (int) ((r.bottom - r.top) * (pprevHeight - r2.top) / (r2.bottom - r2.top));
                            r2.bottom = pprevHeight;
                        }

                        paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        paint.setDither(true);
                        cv.drawBitmap(mImgPreview, r2, r, paint);
                    }
                }
            }
        }
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int old_w, final int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        // Any size change re-centres the image and returns to the fit scale.
        initParams(w, h);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoadThread();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Sets the stop flag, wakes the loader and joins it, retrying the join after an interrupt
        // until the thread has ended; nulling the field lets a later attach start a new thread.
        if (mLoadThread != null) {
            do {
                try {
                    mbStopThread = true;
                    synchronized (mLoadSyncObj) {
                        mLoadSyncObj.notifyAll();
                    }
                    mLoadThread.join();
                    break;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Joining was interrupted. Wait again.", e);
                }
            } while (true);
            mLoadThread = null;
        }

        System.gc();
    }

    /**
     * Displayed width: the decoder's height for orientations 90 and 270, since the image is shown
     * rotated; 0 when no image is set.
     */
    protected int getImgWidth() {
        synchronized (mLoadSyncObj) {
            if (mImgDecoder == null)
                return 0;
            else if (mOrientation == 90 || mOrientation == 270)
                return mImgDecoder.getHeight();
            else
                return mImgDecoder.getWidth();
        }
    }

    protected synchronized int getImgHeight() {
        synchronized (mLoadSyncObj) {
            if (mImgDecoder == null)
                return 0;
            else if (mOrientation == 90 || mOrientation == 270)
                return mImgDecoder.getWidth();
            else
                return mImgDecoder.getHeight();
        }
    }

    /**
     * Runs on the loader thread. Takes a snapshot of sizes and scale under the view's lock,
     * decodes each missing or stale tile outside it, and rechecks the live state before storing
     * each one.
     */
    private void loadCache() {
        final int imgWidth, imgHeight;
        final int vpWidth, vpHeight;
        final double scale;
        synchronized (this) {
            // Nothing is decoded during a pinch; ending the pinch requests a new pass.
            if (mTouchMode == TouchMode.TM_ZOOM) return;

            if (mImgDecoder == null || mFSizeX < 5 || mFSizeY < 5)
                return;

            if (mbNoCache) return;

            imgWidth = getImgWidth();
            imgHeight = getImgHeight();
            vpWidth = getWidth();
            vpHeight = getHeight();
            scale = mScale;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Subsamples by the whole part of the scale when zoomed out; scale 3.70 decodes at a third
        // of full size.
        opt.inSampleSize = (scale > 1.0) ? (int) scale : 1;

        for (int i = -1; i <= FRAGMENT_COUNT; i++) {
            for (int j = -1; j <= FRAGMENT_COUNT; j++) {
                // Indices -1..3 map to slots 0..4, so this is never null here.
                ImgFragment im = mImgCache.getFragment(j, i);

                final int fdx, fdy;
                synchronized (ScaleImageView.this) {
                    if (im.isValid(scale, vpWidth, vpHeight)) continue;

                    fdx = mDX;
                    fdy = mDY;
                }

                Bitmap bitmap = null;
                try {
                    final Rect r = new Rect();
                    // Image rectangle under grid cell (j, i): the view's top-left corner in image
                    // pixels when centred, plus the cell's distance from grid position fdx, fdy.
                    // Image width 4000, view 1080, scale 1, fragment 360, fdx 0 and j 0 give 1460
                    // to 1820.
                    r.left = imgWidth / 2 - (int)(vpWidth * scale / 2.) + (int) ((j - fdx) * mFSizeX * scale);
                    r.right = imgWidth / 2 - (int)(vpWidth * scale / 2.) + (int) ((j + 1 - fdx) * mFSizeX * scale);
                    r.top = imgHeight / 2 - (int)(vpHeight * scale / 2.) + (int) ((i - fdy) * mFSizeY * scale);
                    r.bottom = imgHeight / 2 - (int)(vpHeight * scale / 2.) + (int) ((i + 1 - fdy) * mFSizeY * scale);

                    // Cells wholly outside the image are not decoded and stay invalid.
                    if (r.right <= 0 || r.left >= imgWidth || r.bottom <= 0 || r.top >= imgHeight)
                        continue;

                    bitmap = cutTileFromOrigin(r, opt);
                } catch (Exception e) {
                    Log.e(TAG, "failed to load bitmap", e);
                }

                synchronized (ScaleImageView.this) {
                    // check whether the image is valid
                    if (scale != mScale || vpWidth != getWidth() || vpHeight != getHeight()) {
                        if (bitmap != null)
                            bitmap.recycle();
                        System.gc();

                        return;
                    }

                    // check whether the image was shifted meanwhile
                    if (fdx != mDX || fdy != mDY) {
                        Log.w(TAG, "shifted - restarting");

                        if (bitmap != null)
                            bitmap.recycle();

                        System.gc();

                        // restart caching
                        i = -2;
                        j = FRAGMENT_COUNT;
                        continue;
                    } else
                        im.Update(bitmap, scale, vpWidth, vpHeight);
                }

                // Each stored tile is shown at once instead of after the whole pass.
                postInvalidate();
            }
        }
    }

    /**
     * Decodes a rectangle given in displayed coordinates and changes r in place, so callers pass a
     * fresh Rect. The rectangle is mapped onto the stored pixels, cut to the image, and the cut
     * parts are restored as a border before the result is rotated back.
     */
    protected Bitmap cutTileFromOrigin(final Rect r, BitmapFactory.Options opts) {
        synchronized (mLoadSyncObj) {
            if (mImgDecoder == null)
                return null;

            // For 90 and 270 the axes are swapped; then 90 mirrors vertically, 270 horizontally
            // and 180 both, which maps the displayed rectangle onto the stored pixels.
            if (mOrientation == 90 || mOrientation == 270) {
                int tmpVal = r.left;
                r.left = r.top;
                r.top = tmpVal;

                tmpVal = r.right;
                r.right = r.bottom;
                r.bottom = tmpVal;
            }

            if (mOrientation == 90 || mOrientation == 180) {
                int tmpVal = r.top;
                r.top = mImgDecoder.getHeight() - r.bottom;
                r.bottom = mImgDecoder.getHeight() - tmpVal;
            }


            if (mOrientation == 180 || mOrientation == 270) {
                int tmpVal = r.left;
                r.left = mImgDecoder.getWidth() - r.right;
                r.right = mImgDecoder.getWidth() - tmpVal;
            }

            boolean imgDataIncomplete = false;

            int dx1 = 0, dy1 = 0, dx2 = 0, dy2 = 0;

            // Each overhang is remembered in image pixels before the side is cut to the image.
            if (r.left < 0) {
                dx1 = -r.left;
                r.left = 0;
                imgDataIncomplete = true;
            }

            if (r.right > mImgDecoder.getWidth()) {
                dx2 = r.right - mImgDecoder.getWidth();
                r.right = mImgDecoder.getWidth();
                imgDataIncomplete = true;
            }

            if (r.top < 0) {
                dy1 = -r.top;
                r.top = 0;
                imgDataIncomplete = true;
            }

            if (r.bottom > mImgDecoder.getHeight()) {
                dy2 = r.bottom - mImgDecoder.getHeight();
                r.bottom = mImgDecoder.getHeight();
                imgDataIncomplete = true;
            }

            Bitmap bmp = mImgDecoder.decodeRegion(r, opts);
            if (bmp == null)
                return null;

            // Overhangs are scaled to output pixels and the decoded bitmap is drawn inside a
            // larger one so the tile keeps its full extent; an overhang of 100 over a 300 px
            // region decoded to 150 px becomes 50.
            if (imgDataIncomplete) {
                dx1 = dx1 * bmp.getWidth() / (r.right - r.left);
                dx2 = dx2 * bmp.getWidth() / (r.right - r.left);
                dy1 = dy1 * bmp.getHeight() / (r.bottom - r.top);
                dy2 = dy2 * bmp.getHeight() / (r.bottom - r.top);

                Bitmap tmpBmp = Bitmap.createBitmap(bmp.getWidth() + dx1 + dx2,
                                                    bmp.getHeight() + dy1 + dy2, bmp.getConfig());
                new Canvas(tmpBmp).drawBitmap(bmp, dx1, dy1, null);
                bmp.recycle();
                bmp = tmpBmp;
            }

            // Rotating by the orientation degrees turns the stored pixels into the displayed
            // layout.
            if (mOrientation != 0) {
                Matrix mtx = new Matrix();
                mtx.setRotate(mOrientation);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
            }

            return bmp;
        }
    }

    /**
     * Loader loop at lowest priority: waits until a load is pending or a stop is requested, clears
     * the pending flag, then runs one pass. An interrupted wait is ignored and leads to a pass.
     */
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

        do {
            if (mbStopThread)
                break;

            try {
                synchronized (mLoadSyncObj) {
                    // Skipping the wait when a request is pending keeps requests made during the
                    // previous pass.
                    if (!mbStopThread && !mbLoadPending)
                        mLoadSyncObj.wait();
                    mbLoadPending = false;
                }
            } catch (Exception ex) {
                // ignored
            }

            if (mbStopThread)
                break;

            loadCache();
        } while (true);
    }

    /**
     * Floor division for positive b: div(-1, 360) is -1 and div(-361, 360) is -2, where Java's
     * division gives 0 and -1.
     */
    private int div(int a, int b) {
        return a >= 0 ? a / b : (a + 1) / b - 1;
    }

    /**
     * Remainder kept in [0, b): mod(-30, 360) is 330 and mod(-360, 360) is 0.
     */
    private int mod(int a, int b) {
        if (a >= 0)
            return a % b;

        int m = (-a) % b;
        return m == 0 ? 0 : (b - m);
    }

    /**
     * Moves the image by dx, dy view pixels within the move limits. Outside a pinch it recomputes
     * the grid position, shifts the cache by its change so tiles follow their image areas,
     * requests loading only on such a change, and posts a redraw.
     */
    private synchronized void shiftImage(final int dx, final int dy) {
        final int oldx = mDX, oldy = mDY;
        mImgXOffset += dx;
        mImgYOffset += dy;
        if (mImgXOffset > mMoveLimitX)
            mImgXOffset = mMoveLimitX;
        if (mImgXOffset < -mMoveLimitX)
            mImgXOffset = -mMoveLimitX;
        if (mImgYOffset > mMoveLimitY)
            mImgYOffset = mMoveLimitY;
        if (mImgYOffset < -mMoveLimitY)
            mImgYOffset = -mMoveLimitY;

        if (mFSizeX < 3 || mFSizeY < 3 || mTouchMode == TouchMode.TM_ZOOM)
            return;

        // Rounds to the nearest fragment: F 360 and offset 200 give div(380, 360) = 1.
        mDX = div(mFSizeX / 2 + mImgXOffset, mFSizeX);
        mDY = div(mFSizeY / 2 + mImgYOffset, mFSizeY);

        do {
            if (oldx != mDX || oldy != mDY) {
                // A grid step of +1 moves each tile one slot up in index, so slot 0 goes to slot
                // 1.
                mImgCache.Shift(mDX - oldx, mDY - oldy);
                postLoadCache();
            }

            postInvalidate();

        } while (false);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent ev) {
        // Handles drag and pinch here, then passes every event to the gesture detector for taps;
        // the event is always consumed.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mTouchMode = TouchMode.TM_DRAG;
            mStartDragX = ev.getX();
            mStartDragY = ev.getY();
            mPrepareOverEdge = true;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            mPrepareOverEdge = false;
            if (mTouchMode == TouchMode.TM_ZOOM) {
                // Ending a pinch recomputes the grid position skipped during it and requests tiles
                // at the new scale.
                mTouchMode = TouchMode.TM_NONE;
                shiftImage(0, 0);
                postLoadCache();
            } else
                mTouchMode = TouchMode.TM_NONE;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            mPrepareOverEdge = false;
            // A second finger starts a pinch only when the fingers are more than 20 px apart.
            mBaseZoomDist = distance(ev);
            if (mBaseZoomDist > 20f)
                mTouchMode = TouchMode.TM_ZOOM;
            break;

        case MotionEvent.ACTION_MOVE:
            if (mTouchMode == TouchMode.TM_DRAG) {
                // Delta from the last applied point, truncated to whole pixels; the start point
                // advances by the same whole amount, so fractions carry into later moves.
                int dx = (int) (ev.getX() - mStartDragX), dy = (int) (ev.getY() - mStartDragY);
                if (dx != 0 || dy != 0) {
                    // Before the first applied move, a drag starting at a horizontal limit and
                    // pushing outward goes to the listener instead of moving the image.
                    if (mOnOverEdgeListener != null && mPrepareOverEdge) {
                        if (mImgXOffset <= -mMoveLimitX && dx < 0) {
                            mOnOverEdgeListener.onOverEdge(false, ev);
                            break;
                        }

                        if (mImgXOffset >= mMoveLimitX && dx > 0) {
                            mOnOverEdgeListener.onOverEdge(false, ev);
                            break;
                        }

                    }

                    mPrepareOverEdge = false;
                    mStartDragX += dx;
                    mStartDragY += dy;
                    shiftImage(dx, dy);
                }
            } else if (mTouchMode == TouchMode.TM_ZOOM) {
                float dist = distance(ev);
                if (dist > 20f) {
                    // Spreading the fingers from 100 to 125 px multiplies the scale by 0.8,
                    // showing the image larger; the base distance then follows each step.
                    setScale(getWidth(), getHeight(), mScale * (mBaseZoomDist / dist));
                    mBaseZoomDist = dist;
                }
            }
            break;
        }

        mGestureDetector.onTouchEvent(ev);

        return true;
    }

    private float distance(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        // Reports a fling as handled when both events are present, without moving the image.
        return (e1 != null && e2 != null);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // ignored
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // ignored
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mOnTapListener != null)
            return mOnTapListener.onTap(e);
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Toggles between 1:1 and the fit scale; when the fit scale is 1 both choices are the
        // same.
        if (mScale != 1)
            setScale(getWidth(), getHeight(), 1);
        else
            setScale(getWidth(), getHeight(), mFitScale);
        return false;
    }

    public void setOnTapListener(OnTapListener lns) {
        mOnTapListener = lns;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * One cached tile with the scale and view size it was decoded for; it is used from both the
     * loader and onDraw, so each access goes through its monitor.
     */
    class ImgFragment {
        Bitmap mBmp = null;
        double mScale = 0;
        int mVPWidth = 0, mVPHeight = 0;

        synchronized boolean isValid(double scale, int vpWidth, int vpHeight) {
            return mBmp != null && (mScale == scale) &&
                    (mVPWidth == vpWidth) && (mVPHeight == vpHeight);
        }

        synchronized void Update(Bitmap bmp, double scale, int vpWidth, int vpHeight) {
            if (mBmp != null)
                mBmp.recycle();
            mBmp = bmp;
            mScale = scale;
            mVPWidth = vpWidth;
            mVPHeight = vpHeight;
        }

        /**
         * Moves the other fragment's bitmap here and empties the source, so one fragment alone
         * owns and later recycles it.
         */
        synchronized void Import(ImgFragment im) {
            if (mBmp != null)
                mBmp.recycle();

            synchronized (im) {
                mBmp = im.mBmp;
                mScale = im.mScale;
                mVPWidth = im.mVPWidth;
                mVPHeight = im.mVPHeight;
                im.mBmp = null;
                im.mScale = 0;
                im.mVPWidth = 0;
                im.mVPHeight = 0;
            }
        }

        synchronized void clear() {
            if (mBmp != null)
                mBmp.recycle();
            mBmp = null;
            mScale = 0;
            mVPWidth = mVPHeight = 0;
        }
    }

    /**
     * 5 by 5 grid of fragments, indexed from -1 to 3 on each axis and stored row by row.
     */
    class ImgCache {
        final int COUNT = FRAGMENT_COUNT + 2;
        final ImgFragment[] mCache = new ImgFragment[COUNT * COUNT];

        ImgCache() {
            for (int i = 0; i < COUNT * COUNT; i++)
                mCache[i] = new ImgFragment();
        }

        public ImgFragment getFragment(int x, int y) {
            x++;
            y++;
            if (x < 0 || x >= COUNT || y < 0 || y >= COUNT)
                return null;
            return mCache[y * COUNT + x];
        }

        /**
         * Moves tiles by the change of grid position, emptying slots with no source. Each axis is
         * walked against the direction of movement so each source is read before it is
         * overwritten; a move of 5 or more on an axis clears everything.
         */
        public boolean Shift(int fromX, int fromY) {
            if (fromX == 0 && fromY == 0)
                return false;

            if (fromX >= COUNT || fromX <= -COUNT || fromY >= COUNT || fromY <= -COUNT) {
                Clear();
                return true;
            }

            if (fromX > 0) {
                for (int y = 0; y < COUNT; y++)
                    for (int x = COUNT - 1; x >= 0; x--) {
                        mCache[y * COUNT + x].clear();
                        if (x >= fromX)
                            mCache[y * COUNT + x].Import(mCache[y * COUNT + x - fromX]);
                    }
            } else if (fromX < 0) {
                for (int y = 0; y < COUNT; y++)
                    for (int x = 0; x < COUNT; x++) {
                        mCache[y * COUNT + x].clear();
                        if (x < COUNT + fromX)
                            mCache[y * COUNT + x].Import(mCache[y * COUNT + x - fromX]);
                    }
            }

            if (fromY > 0) {
                for (int y = COUNT - 1; y >= 0; y--)
                    for (int x = 0; x < COUNT; x++) {
                        mCache[y * COUNT + x].clear();
                        if (y >= fromY)
                            mCache[y * COUNT + x].Import(mCache[(y - fromY) * COUNT + x]);
                    }
            } else if (fromY < 0) {
                for (int y = 0; y < COUNT; y++)
                    for (int x = 0; x < COUNT; x++) {
                        mCache[y * COUNT + x].clear();
                        if (y < COUNT + fromY)
                            mCache[y * COUNT + x].Import(mCache[(y - fromY) * COUNT + x]);
                    }
            }

            return true;
        }
        /**
         * Recycles every tile bitmap and requests a garbage collection.
         */
        public void Clear() {
            for (int i = 0; i < COUNT * COUNT; i++)
                mCache[i].clear();
            System.gc();
        }
    }
}
