/*
 * Reads the EXIF orientation tag of an image, given as a path, a byte range or a stream, and maps
 * it to a rotation in degrees.
 */
package com.taltaren.ui;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The rotation, in degrees, that a JPEG's EXIF orientation asks for: 0 where it has none.
 */
public class Exif {

    public static int getOrientation(String path) throws IOException {
        return degrees(new ExifInterface(path));
    }

    /**
     * Only the length bytes that start at offset in data are parsed.
     */
    public static int getOrientation(byte[] data, int offset, int length) throws IOException {
        return degrees(new ExifInterface(new ByteArrayInputStream(data, offset, length)));
    }

    public static int getOrientation(InputStream in) throws IOException {
        return degrees(new ExifInterface(in));
    }

    private static int degrees(ExifInterface exif) {
        // A missing tag counts as normal, and every value other than the three rotations, mirrored
        // ones included, gives 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
