/*
 * A square image view that loads a downscaled, EXIF-rotated thumbnail of a file on an AsyncTask.
 * showThumb stores the path and replaces any running task. Detaching from the window cancels
 * loading, and re-attaching restarts it from the stored path. The background step fills a bitmap
 * field that onPostExecute then sets on the UI thread.
 */
package com.taltaren.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

public class GalleryThumbView extends AppCompatImageView {
	
	private LoadThumbTask loadThumbTask;
	
	private String filePath;
	
	// constructors

	public GalleryThumbView(Context context) {
		super(context);
	}
	
	public GalleryThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GalleryThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// interface functions
	
	public void showThumb(String filePath){		
		// The path is kept so onAttachedToWindow can start the load again.
		this.filePath = filePath;
		if(loadThumbTask != null){
			try {
				loadThumbTask.cancel(true);
				loadThumbTask = null;
			} catch (Exception e) {}
		}
		
		loadThumbTask = new LoadThumbTask(filePath);
		loadThumbTask.execute();
	}
	
	// LoadThumbTask
	
	public class LoadThumbTask extends AsyncTask<Void, Void, Void>{
		
		private String path;
		private Resources resources;
		
    	public LoadThumbTask(String path){
    		this.path = path;
    		// Resources are captured here, when the task is built, so the background step can read
    		// display metrics.
    		resources = getResources();
    	}
    	
    	private Bitmap bmp;
    	
        @Override protected Void doInBackground(Void... arg0) {
        	
        	// The first pass reads only the image size into options, without decoding pixels.
        	BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            DisplayMetrics metrics = resources.getDisplayMetrics();
    		
            // The target width is a quarter of the screen width; for example, 1080 px gives 270.
            int reqWidth = (int) metrics.widthPixels / 4;
            
    		options.inSampleSize = calculateInSample(options, reqWidth);
    		options.inJustDecodeBounds = false;
    		bmp = BitmapFactory.decodeFile(path, options);
    		
    		// If the rotation step fails for any reason, including a null bitmap from a failed
    		// decode, the exception is swallowed and the unrotated bmp is kept.
    		try {
				
    			int rotationAngle = com.taltaren.ui.Exif.getOrientation(path);
                Matrix matrix = new Matrix();
                matrix.setRotate(rotationAngle, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
                Bitmap bm = Bitmap.createBitmap(bmp, 0, 0, options.outWidth, options.outHeight,
                        matrix, true);
                bmp = bm;
    		} catch (Exception e) {
    		}

        	return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	// AsyncTask runs this on the UI thread, and does not run it for a cancelled task.
        	setImageBitmap(bmp);
        }
    }
	
	/**
	 * Finds the smallest whole divisor that brings the larger side down to reqWidth or below. For
	 * example, a 4000×3000 image with reqWidth 270 stops at 15, since 4000/14 is 285 and 4000/15
	 * is 266.
	 */
	private static int calculateInSample(BitmapFactory.Options options, int reqWidth){
		int imageWidth = options.outWidth;
	    int imageHeight = options.outHeight;
	    
	    int inSampleSize = 1;
	    int min = imageWidth > imageHeight ? imageWidth : imageHeight;
	    
	    while (reqWidth < min / inSampleSize){
	    	++inSampleSize;
	    }
	    
	    return inSampleSize;
	}
	
	// overrides
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The catch also covers the case where no task was ever started and loadThumbTask is null.
		try {
			loadThumbTask.cancel(true);
			loadThumbTask = null;
		} catch (Exception e) {}	
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(filePath != null){
			loadThumbTask = new LoadThumbTask(filePath);
			loadThumbTask.execute();
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The height is forced to the measured width, which keeps the view square.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
