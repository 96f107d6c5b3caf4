/*
 * Holds one gallery entry: a file path with a type code telling whether it is a photo, video, date
 * header or bucket, plus bucket ID, display name and a file count used when it stands for a
 * bucket.
 */
package com.taltaren.ui;

import java.io.File;

public class MediaItem {
    public static final int TYPE_BUCKET = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_HEADER = 3;

    private int mType;
    private int mBucketID;
    private String mPathFile;
    private String mBucketName;
    private int mCount; // for buckets
    public MediaItem(String pathFile, int type, int bucketID) {
        // Only the four declared type codes are accepted; any other value throws.
        if (type != TYPE_PHOTO && type != TYPE_VIDEO && type != TYPE_HEADER && type != TYPE_BUCKET)
            throw new IllegalArgumentException("Not valid type");
        mType = type;
        mPathFile = pathFile;
        mBucketID = bucketID;
        mCount = 0; // for buckets
    }

    public int getCount(){
        return mCount;
    }

    public void incCount(){
        mCount++;
    }

    public int getBucketID(){
        return mBucketID;
    }

    public String getBucketName(){
        return mBucketName;
    }

    public void setBucketName(String bucketName){
        mBucketName = bucketName;
    }

    public long getLastModified(){
        // Reads the time from disk on each call rather than storing it; a missing file gives 0.
        File file = new File(mPathFile);
        return file.lastModified();
    }

    public int getType()
    {
        return mType;
    }

    public String getPathFile()
    {
        return mPathFile;
    }


}
