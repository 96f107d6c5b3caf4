/*
 * A content provider that serves one picture file through openFile, under the authority formed
 * from the package name plus ".camera"; query, insert, delete and update do nothing and return
 * null or 0. onCreate creates capture.jpg in the app's files directory, while openFile ignores the
 * URI and opens the file from CT.getPhotoFile(), creating that file when absent.
 */
package com.taltaren.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.taltaren.utils.CT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CameraPictureProvider extends ContentProvider {

    public static Uri getContentURI(Context context) {
        String s = "content://" + context.getPackageName() + ".camera/" + "cameraPicture";
        Log.w("PRV", " +++++++++ here U - " + s);

        return Uri.parse(s);
    }

    @Override
    public boolean onCreate() {
        Log.w("PRV", " +++++++++ here C");

        try {
            File photoFile = new File( this.getContext().getFilesDir(), "capture.jpg");
            // Returns true only when this call created the file; an existing file or an error
            // gives false.
            if (!photoFile.exists() && photoFile.createNewFile()) {
                getContext().getContentResolver().notifyChange(CameraPictureProvider.getContentURI(this.getContext()), null);
                return true;
            }
        }
        catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.w("PRV", " +++++++++ here");
        try {
            File photoFile = CT.getPhotoFile();
            if (!photoFile.exists()) {
                photoFile.createNewFile();
                photoFile.setWritable(true, true);
            }
            // parseMode turns a mode string such as "r" or "rw" into open flags; creation or open
            // errors return null rather than throwing.
            return ParcelFileDescriptor.open(photoFile, ParcelFileDescriptor.parseMode(mode));
        }
        catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {

        // The match is case-insensitive; paths without a .jpg or .jpeg ending, including the
        // cameraPicture path from getContentURI, get no type.
        String up = uri.getPath().toLowerCase();

        if (up.endsWith(".jpg") || up.endsWith(".jpeg")) {
            return "image/jpeg";
        }

        return null;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Log.e("INS", "-------- here");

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
}
