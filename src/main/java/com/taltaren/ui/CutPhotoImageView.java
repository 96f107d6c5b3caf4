/*
 * Extends ScaleImageView with a dimmed overlay that leaves a transparent circle at the view's
 * center, and turns the image part inside that circle into a square JPEG of SIZE_CROP pixels. The
 * circle's diameter is about 9/16 of the view's shorter side, the same span setLimits and
 * getCroppedImage use. The overlay is drawn once into mWindowFrame at the first onDraw and dropped
 * on each layout so it is rebuilt at the new size.
 */
package com.taltaren.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.io.ByteArrayOutputStream;

public class CutPhotoImageView extends ScaleImageView {

    /**
     * Edge length in pixels of the output square; being static, it is shared by every instance.
     */
    public static int SIZE_CROP = 720;

    private Bitmap       mWindowFrame = null;
    /**
     * When true, the overlay also gets a cross-shaped outline drawn in white and then dashed black
     * over it.
     */
    private boolean      mbShowFrame = false;

    public CutPhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CutPhotoImageView(Context context) {
        this(context, null);
    }

    public CutPhotoImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void setLimits(int viewWidth, int viewHeight) {
        int size = viewWidth < viewHeight ? viewWidth : viewHeight;
        size = size * 9 / 16;
        mMoveLimitX = ((int) (getImgWidth() / mScale) - size) / 2;
        mMoveLimitY = ((int) (getImgHeight() / mScale) - size) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mWindowFrame == null)
            createWindowFrame();

        canvas.drawBitmap(mWindowFrame, 0, 0, null);
    }

    protected void createWindowFrame() {
        int width  = getWidth();
        int height = getHeight();
        int size = width < height ? width : height;
        size = size / 2;
        // Half the shorter side times 9/16 gives the circle's radius: a 1080x1920 view gets size
        // 540 and wh 303.
        int wh = size * 9 / 16;
        mWindowFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas osCanvas = new Canvas(mWindowFrame);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFF000000);
        mPaint.setAlpha(180);
        // Black at alpha 180 darkens the whole view before the hole is cut.
        osCanvas.drawRect(new RectF(0, 0, width, height), mPaint);

        if (mbShowFrame) {
            float[] pts = new float[]{
                width / 2 - wh, height / 2 - size,
                width / 2 + wh, height / 2 - size,

                width / 2 + wh, height / 2 - size,
                width / 2 + wh, height / 2 - wh,

                width / 2 + wh, height / 2 - wh,
                width / 2 + size, height / 2 - wh,

                width / 2 + size - 1, height / 2 - wh,
                width / 2 + size - 1, height / 2 + wh,

                width / 2 + size - 1, height / 2 + wh,
                width / 2 + wh, height / 2 + wh,

                width / 2 + wh, height / 2 + wh,
                width / 2 + wh, height / 2 + size,

                width / 2 + wh, height / 2 + size,
                width / 2 - wh, height / 2 + size,

                width / 2 - wh, height / 2 + size,
                width / 2 - wh, height / 2 + wh,

                width / 2 - wh, height / 2 + wh,
                width / 2 - size, height / 2 + wh,

                width / 2 - size, height / 2 + wh,
                width / 2 - size, height / 2 - wh,

                width / 2 - size, height / 2 - wh,
                width / 2 - wh, height / 2 - wh,

                width / 2 - wh, height / 2 - wh,
                width / 2 - wh, height / 2 - size};

            Paint mPaintLine = new Paint();
            mPaintLine.setStyle(Paint.Style.STROKE);
            mPaintLine.setColor(0xFFFFFFFF);
            osCanvas.drawLines(pts, mPaintLine);
            mPaintLine.setColor(0xFF000000);
            mPaintLine.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            osCanvas.drawLines(pts, mPaintLine);
        }

        // With a fully transparent source, SRC_OUT leaves alpha zero wherever the circle falls,
        // clearing a hole of radius wh through both the dimming and the outline.
        mPaint.setColor(0);
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        mPaint.setXfermode(mode);
        osCanvas.drawCircle(getWidth() / 2, getHeight() / 2, wh, mPaint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWindowFrame = null;
    }

    public byte[] getCroppedImage() {
        int width = getWidth();
        int height = getHeight();
        int size = width < height ? width : height;
        size = size * 9 / 16;
        // The crop square is the window diameter, 9/16 of the view's shorter side, mapped to image
        // pixels through mScale and shifted by the pan offsets. For example, a 1080 view at mScale 2
        // over a 4000x3000 image with no offset gives a 1214 square at (1394, 894).
        int scaledSize = (int) (size * mScale);

        Rect rect = new Rect();
        // The pan offsets are in view pixels and shift the square before scaling: in the example
        // above, an mImgXOffset of 50 moves left from 1394 to 1294.
        rect.left = getImgWidth() / 2 - (int) ((mImgXOffset + size / 2) * mScale);
        rect.top = getImgHeight() / 2 - (int) ((mImgYOffset + size / 2) * mScale);
        rect.right = rect.left + scaledSize;
        rect.bottom = rect.top + scaledSize;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The square is decoded downsampled toward SIZE_CROP (1214/720 = 1), then scaled to
        // exactly SIZE_CROP below.
        options.inSampleSize = scaledSize / SIZE_CROP;
        if (options.inSampleSize < 1)
            options.inSampleSize = 1;

        Bitmap cropped = cutTileFromOrigin(rect, options);
        // A null tile from cutTileFromOrigin makes the whole crop null; otherwise the result is
        // always SIZE_CROP square, saved as JPEG at quality 90.
        if (cropped == null)
            return null;

        cropped = Bitmap.createScaledBitmap(cropped, SIZE_CROP, SIZE_CROP, true);
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, bas);
        return bas.toByteArray();
    }

}
