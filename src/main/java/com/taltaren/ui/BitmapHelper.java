/*
 * Decodes an image from a byte range, a file path or a stream into a bitmap of a requested size,
 * optionally center-cropped to that size's aspect ratio, then rotated and flipped; it also builds
 * a 128x128 JPEG avatar from an image's center and masks a bitmap to an oval. Each public
 * decodeAndTransform overload opens a BitmapRegionDecoder, resolves a negative rotation from EXIF
 * data and hands off to the private overload, which recycles the decoder after one decode.
 * Failures to open or decode give null.
 */
package com.taltaren.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapHelper {

    private static final String TAG = "BitmapHelper";

    public static final int FLIP_NO = 0;
    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;

    /**
     * This overload takes the target size before flip, while the other two take flip first. A
     * negative rotate asks for the orientation stored in the image's EXIF data.
     */
    public static Bitmap decodeAndTransform(byte[] data, int offset, int length, int rotate, int resultWidth, int resultHeight, int flip, boolean crop) {
        BitmapRegionDecoder decoder;
        try {
            decoder = BitmapRegionDecoder.newInstance(data, offset, length, false);
        } catch (Exception e) {
            return null;
        }
        if (rotate < 0) {
            try {
                rotate = Exif.getOrientation(data, offset, length);
                // For an EXIF rotation of 90 or 270 the target is swapped, so the image is scaled
                // to the transposed size and the rotation turns it back; an unreadable orientation
                // means no rotation.
                if (rotate == 90 || rotate == 270) {
                    int temp = resultWidth;
                    resultWidth = resultHeight;
                    resultHeight = temp;
                }
            } catch (Exception e) {
                rotate = 0;
            }
        }
        return decodeAndTransform(decoder, rotate, flip, resultWidth, resultHeight, crop);
    }

    public static Bitmap decodeAndTransform(String filePath, int rotate, int flip, int resultWidth, int resultHeight, boolean crop) {
        BitmapRegionDecoder decoder;
        try {
            decoder = BitmapRegionDecoder.newInstance(filePath, false);
        } catch (Exception e) {
            return null;
        }
        if (rotate < 0) {
            try {
                rotate = Exif.getOrientation( filePath);
                if (rotate == 90 || rotate == 270) {
                    int temp = resultWidth;
                    resultWidth = resultHeight;
                    resultHeight = temp;
                }
            } catch (Exception e) {
                rotate = 0;
            }
        }
        return decodeAndTransform(decoder, rotate, flip, resultWidth, resultHeight, crop);
    }

    /**
     * The decoder consumes the stream, so the stream is read into memory once and the decoder and
     * EXIF both read those bytes.
     */
    public static Bitmap decodeAndTransform(InputStream inputStream, int rotate, int flip, int resultWidth, int resultHeight, boolean crop) {
        // The stream is read to its end but not closed, so closing it stays with the caller.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = inputStream.read(buffer)) > 0; ) data.write(buffer, 0, n);
        } catch (Exception e) {
            return null;
        }
        return decodeAndTransform(data.toByteArray(), 0, data.size(), rotate, resultWidth, resultHeight, flip, crop);
    }

    private static Bitmap decodeAndTransform(BitmapRegionDecoder decoder, int rotate, int flip, int resultWidth, int resultHeight, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Target sizes must be positive, as they divide here. The sample size is the smaller whole
        // ratio, at least 1: 4000x3000 for 800x800 gives min(5, 3) = 3, which BitmapFactory rounds
        // down to a power of two, 2.
        options.inSampleSize = decoder.getWidth() / resultWidth;
        if (options.inSampleSize > decoder.getHeight() / resultHeight)
            options.inSampleSize = decoder.getHeight() / resultHeight;
        if (options.inSampleSize < 1)
            options.inSampleSize = 1;
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = decoder.getWidth();
        rect.bottom = decoder.getHeight();

        if (crop) {
            // Ratios are compared by cross-multiplying, with no floats. Cropping trims the source
            // around its center to the target ratio: 4000x3000 for 800x800 keeps the full height
            // and a 3000 width from 500 to 3500.
            if (decoder.getHeight() * resultWidth < decoder.getWidth() * resultHeight) {
                int new_width = decoder.getHeight() * resultWidth / resultHeight;
                rect.left = (decoder.getWidth() - new_width) / 2;
                rect.right = rect.left + new_width;
            } else {
                int new_height = decoder.getWidth() * resultHeight / resultWidth;
                rect.top = (decoder.getHeight() - new_height) / 2;
                rect.bottom = rect.top + new_height;
            }
        } else {
            // Without crop the whole image stays and one target side shrinks to keep its ratio:
            // 4000x3000 into 800x800 becomes 800x600.
            if (decoder.getHeight() * resultWidth < decoder.getWidth() * resultHeight) {
                resultHeight = decoder.getHeight() * resultWidth / decoder.getWidth();
            } else {
                resultWidth = decoder.getWidth() * resultHeight / decoder.getHeight();
            }
        }

        Bitmap bitmap = decoder.decodeRegion(rect, options);
        decoder.recycle();
        if (bitmap == null)
            return null;

        try {
        // Sampling only comes near the target, so the region is scaled to the exact size before
        // any transform.
        bitmap = Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, true);


        if (rotate == 0 && flip == FLIP_NO)
            return bitmap;

        Matrix matrix = new Matrix();
        // Rotation turns about the bitmap's center; the flips are pre-concatenated, so they act on
        // the image before the rotation.
        if (rotate != 0)
            matrix.setRotate(rotate, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        if (flip == FLIP_HORIZONTAL)
            matrix.preScale(-1, 1);  // Left-Right image flip
        if (flip == FLIP_VERTICAL)
            matrix.preScale(1, -1);  // Top-Bottom image flip
        // create a new bitmap from the original using the matrix to transform the result
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, resultWidth, resultHeight, matrix, true);

        return bitmap;
        }
        catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Returns null when decoding fails. The square side is 9/16 of the shorter side, taken from
     * the center: 1920x1080 gives a 607 square at (656, 236), scaled to 128x128 and saved as JPEG
     * at quality 100.
     */
    public static byte[] generateAvatar(byte[] imageData) {
        Bitmap originalImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (originalImage == null) {
            Log.e(TAG, "Failed to decode iamge");
            return null;
        }
        int size = originalImage.getWidth() < originalImage.getHeight() ? originalImage.getWidth() : originalImage.getHeight();
        size = size * 9 / 16;   // cut it using 16:9 aspect ratio
        Log.i(TAG, "Original picture jpeg size: " + imageData.length);
        Log.i(TAG, "Original picture size: " + originalImage.getWidth() + "x" + originalImage.getHeight() + ", center cutted size for avatar: " + size + "x" + size);
        Bitmap avatar = Bitmap.createBitmap(originalImage, (originalImage.getWidth() - size) / 2, (originalImage.getHeight() - size) / 2, size, size);    // Cuts a rect from the center
        avatar = Bitmap.createScaledBitmap(avatar, 128, 128, true);
        Log.i(TAG, "Avatar new size: " + avatar.getWidth() + "x" + avatar.getWidth());
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.JPEG, 100, bas);
        return bas.toByteArray();
    }

    public static Bitmap roundBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The oval is drawn while the paint still has its default fill, so it is a solid mask; the
        // SRC_IN mode set below then keeps bitmap pixels only inside it, leaving the corners
        // transparent.
        canvas.drawOval(rectF, paint);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

}
