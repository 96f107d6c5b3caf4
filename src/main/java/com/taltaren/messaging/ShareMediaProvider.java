/*
 * Serves the single JPEG byte array held in gMediaData to other apps through a content URI.
 * getContentURI builds a time-stamped URI under the authority "package name + .media". query
 * reports a display name and the buffer size, and openFile streams the buffer through a pipe fed
 * by a background thread. Every URI reads the same static buffer, so gMediaData must be set before
 * a reader opens the file. insert, update and delete do nothing.
 */
package com.taltaren.messaging;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ShareMediaProvider extends ContentProvider {

    private static final String TAG = "ShareMediaProvider";

    /**
     * Read both when a reader queries the size and when openFile runs. Null or empty makes
     * openFile return null and query report size 0.
     */
    public static byte[] gMediaData = null;

    private static final String[] COLUMNS = {
            android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
            android.provider.MediaStore.MediaColumns.SIZE
    };

    /**
     * The name is built from a timestamp so successive shares get distinct file names, for example
     * taltaren250314083015.jpg. "hh" is a 12-hour field, and two calls within the same second give
     * the same URI.
     */
    public static Uri getContentURI(Context context) {
        String datestring = String.valueOf(DateFormat.format("yyMMddhhmmss", System.currentTimeMillis()));
        return Uri.parse("content://" + context.getPackageName() + ".media" + "/taltaren" + datestring + ".jpg");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Uses the URI's last path segment as the display name, falling back to taltaren.jpg when
        // it is absent.
        String fileName = uri.getLastPathSegment();
        if (fileName == null || fileName.length() <= 0)
            fileName = "taltaren.jpg";

        // A null projection means both supported columns.
        if (projection == null)
            projection = COLUMNS;
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];

        int i = 0;

        // Unknown columns are skipped, and i counts only the recognised ones, so the arrays are
        // trimmed to i. The projection {DISPLAY_NAME, "_data"} yields one column.
        for (String col : projection) {
            if (android.provider.MediaStore.MediaColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
                values[i++] = fileName;
            } else if (android.provider.MediaStore.MediaColumns.SIZE.equals(col)) {
                cols[i] = android.provider.MediaStore.MediaColumns.SIZE;
                values[i++] = gMediaData != null ? gMediaData.length : 0;
            }
        }

        String[] ncols = Arrays.copyOf(cols, i);
        Object[] nvalues = Arrays.copyOf(values, i);

        // The cursor always holds exactly one row.
        MatrixCursor cursor = new MatrixCursor(ncols, 1);
        cursor.addRow(nvalues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {

        // The type is image/jpeg for every URI.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        if (gMediaData != null && gMediaData.length > 0) {

            ParcelFileDescriptor[] pipe;

            try {
                // The read end goes to the caller and the write end to a thread. Writing here
                // would block once the pipe buffer fills, before the reader receives its end.
                pipe = ParcelFileDescriptor.createPipe();
                (new SendImageThread(gMediaData,
                        new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]))).start();
            } catch (IOException ex) {
                Log.e(TAG, "Exception opening pipe", ex);
                return null;
            }

            return pipe[0];
        }

        return null;
    }

    /**
     * Writes the whole array and then closes the stream, which gives the reader end-of-file. Write
     * errors are swallowed, so the reader just sees a shorter stream.
     */
    class SendImageThread extends Thread {
        OutputStream out;
        byte[] data;

        SendImageThread(byte[] _data, OutputStream _out) {
            data = _data;
            out = _out;
        }

        @Override
        public void run() {
            try {
                out.write(data);
                out.flush();
            } catch (Exception ex) {
            } finally {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
