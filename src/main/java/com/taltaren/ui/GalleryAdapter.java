/*
 * Shows the items of an ImageSource in a GalleryView, and can add one extra control row at
 * position 0. Setting a control layout ID above zero adds that row and shifts every source
 * position down by one row. While attached, the adapter listens to the source. A finished load
 * refreshes one row and a list change redraws every row. Items of type 3 become date headers built
 * from the file's modification time. Other items get a thumbnail, a tag bundle and, when the
 * source is selectable, a selection counter. Clicks on a selectable source toggle the item's
 * selection first and then go on to the outer listener.
 */
package com.taltaren.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaren.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> 
		implements View.OnClickListener, ImageSource.ImageLoadListener {

	/**
	 * These are bit flags for the constructor, combined with bitwise OR; for example,
	 * FLAG_SHOW_HEADERS | FLAG_ROUND_CORNERS gives 3, which sets both booleans below.
	 */
	public static final int FLAG_NORMAL = 0;
	public static final int FLAG_SHOW_HEADERS = 1;
	public static final int FLAG_ROUND_CORNERS = 2;
	public static final int FLAG_DELAY_SYNC = 4;
	
	private static final String TAG = "GalleryAdapter";
	
	private ImageSource mImageSource;
	private View.OnClickListener mOnClickListener;
	private Context context;
	/**
	 * A value of -1 means there is no control row. Any value above zero adds one leading row
	 * inflated from this layout and offsets every other position by one.
	 */
	private int controlItemResID = -1;
	/**
	 * This view type is returned for position 0 when a control row exists, and onCreateViewHolder
	 * tests it before the item types.
	 */
	private final static int CTRL = 4000;
	private boolean showHeaders = false;
	private boolean roundCorners = false;
	/**
	 * Set on attach and cleared on detach. isVisible reads it while holding the adapter's lock,
	 * and onBindViewHolder is synchronized on the same object.
	 */
	private GalleryView mAttachedRV = null;
	
	public GalleryAdapter(Context context, ImageSource imageSource, int flags) {
		// A null source is replaced by a new ImageSource(context, 0, 0), so mImageSource is never
		// null after construction.
		mImageSource = (imageSource == null ? new ImageSource(context, 0, 0) : imageSource);
		// The source is validated at once unless FLAG_DELAY_SYNC is set.
		if((flags & FLAG_DELAY_SYNC) == 0)
			mImageSource.validate(false);
		
        showHeaders = ((flags & FLAG_SHOW_HEADERS) > 0);
		roundCorners = ((flags & FLAG_ROUND_CORNERS) > 0);
        
		this.context = context;
    }
    
    public void setOnClickListener(View.OnClickListener lst){
    	mOnClickListener = lst;
    }
    
    @Override
    public boolean isVisible(int p){
    	// With no attached view the answer is false, and with a non-grid layout it is true because
    	// the range can't be known. Example: if the first visible position is 20 and the last is
    	// 35, positions 8 to 47 count as visible.
    	synchronized (this) {
    		if(mAttachedRV == null)
    			return false;
    		
    		if(!(mAttachedRV.getLayoutManager() instanceof GridLayoutManager ))
    			return true;	// we do NOT know
    		
			GridLayoutManager glm = (GridLayoutManager)mAttachedRV.getLayoutManager(); 
			int first = glm.findFirstVisibleItemPosition();
			int last = glm.findLastVisibleItemPosition();
			// items up to 12 positions outside the visible range still count as visible
			return ( p >= (first - 12) && p <= (last + 12) ); 
		}
    }
    
	@Override
	public void onLoaded(int position) {
		// The source reports its own position, and with a control row the adapter row is one
		// further down, so source item 5 refreshes row 6.
		notifyItemChanged((controlItemResID > 0) ? position+1 : position);
	}
	
	@Override
	public void onListChanged() {
		notifyDataSetChanged();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		
		// The cast means this adapter can only be attached to a GalleryView; any other
		// RecyclerView throws ClassCastException.
		mAttachedRV = (GalleryView)recyclerView;
		// Registering here and unregistering in onDetachedFromRecyclerView limits load callbacks
		// to the time the adapter is attached.
		mImageSource.addImageLoadListener(this);
	}
	
	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		mImageSource.delImageLoadListener(this);
		mAttachedRV = null;
	}
	
	public void setControlItemResID(int resourceID){
		controlItemResID = resourceID;
	}

    @Override
    public int getItemViewType(int position) {
        // With a control row, position 0 gives CTRL and position 4 gives the type of source item
        // 3; without one, positions map straight onto the source.
        return controlItemResID > 0 ? (position == 0 ? CTRL : mImageSource.getItem(position-1).getType()) : mImageSource.getItem(position).getType();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView headerLabel;
        ImageView image;
        TextView length;
        TextView selection;

        /**
         * A missing selection counter makes setVisibility throw; the exception is logged and
         * leaves selection null, so onBindViewHolder skips the counter. headerLabel is looked up
         * separately so a failure above doesn't stop it.
         */
        public ViewHolder(View item) {
            super(item);
            try{
                image = (ImageView) item.findViewById(R.id.image_item);

                if(mImageSource.isSelectable()){
                    selection = (TextView) item.findViewById(R.id.selectionCounterTV);
                    selection.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){
                Log.e(TAG, "failed initialie itemView", e);
            }
            try{
                headerLabel = (TextView) item.findViewById(R.id.date);
            }catch (Exception e){
            }
        }
    }


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = null;
        if(i==CTRL) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(controlItemResID, null, false);
        }
        else if (i == 3) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallary_header, null, false);
        }else if (i == 2) {
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_video_item, null, false);
         }else {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_item, null, false);
        }
        ViewHolder holder = new ViewHolder(v);
        return holder;
	}


	@Override
    public synchronized void onBindViewHolder(ViewHolder holder, int position) {        
		// The control row only gets a click listener; when the source is selectable it goes
		// through onClick. The control layout must contain R.id.image_item, because holder.image
		// is used here.
		if(controlItemResID > 0){
			if(position == 0){
				holder.image.setOnClickListener(mImageSource.isSelectable() ? this : mOnClickListener);
	        	return ;
	        }
	        
	        // From here on, position is a source index.
	        --position;
		}

        // The header shows month, day and weekday, and adds the year only when the file's
        // modification year differs from the current year. Formatting uses the default locale, and
        // capitalize then raises the first letter of each word.
        if( mImageSource.getItem(position).getType() == 3 ) {//header

            File pictureFile = new File(mImageSource.getItem(position).getPathFile());
            SimpleDateFormat yearf = new SimpleDateFormat("yyyy");
            if (yearf.format(new Date(System.currentTimeMillis())).equals
                    (yearf.format(new Date(pictureFile.lastModified())))){
                SimpleDateFormat standardDateFormat = new SimpleDateFormat("MMMM d, EEEE");
                holder.headerLabel.setText(capitalize(standardDateFormat.format(new Date(pictureFile.lastModified()))));
            }else {
                SimpleDateFormat standardDateFormat = new SimpleDateFormat("MMMM d, EEEE, yyyy");
                holder.headerLabel.setText(capitalize
                        (standardDateFormat.format(new Date(pictureFile.lastModified()))));
            }
        }else {
            // onClick reads "path" from this tag to toggle selection, so every non-header item
            // carries it.
            Bundle bundle = new Bundle();
            MediaItem item = mImageSource.getItem(position);
            bundle.putString("path", item.getPathFile());
            bundle.putInt("type", item.getType());
            holder.image.setTag(bundle);
            holder.image.setOnClickListener(mImageSource.isSelectable() ? this : mOnClickListener);

            // Cells are made square. In horizontal mode the side is the list's height and in
            // vertical mode its width; grid mode leaves the layout params as inflated.
            if (mAttachedRV != null) {
                ViewGroup.LayoutParams cs = holder.image.getLayoutParams();
                mAttachedRV.getLayoutManager();
                if (mAttachedRV.getMode() == GalleryView.ListMode.Horizontal) {
                    cs.width = mAttachedRV.getHeight();
                    cs.height = mAttachedRV.getHeight();
                } else if (mAttachedRV.getMode() == GalleryView.ListMode.Vertical) {
                    cs.width = mAttachedRV.getWidth();
                    cs.height = mAttachedRV.getWidth();
                }
            }


            Bitmap bmp = mImageSource.getThumbnail(position);

            if (bmp != null) {
                holder.image.setImageBitmap(bmp);
            } else {
                // A missing thumbnail clears the image, so a recycled holder does not keep showing
                // the previous item's bitmap.
                holder.image.setImageBitmap(null);
            }

            if (holder.selection != null) {
                // The selection number is a zero-based order, or negative when the item is not
                // selected. It is shown one-based, so index 0 displays "1" on the selected
                // background.
                int number = mImageSource.getSelectedNumber(item.getPathFile());
                holder.selection.setBackgroundResource(number >= 0 ? R.drawable.bkg_circle_selected : R.drawable.bkg_circle_unselected);
                holder.selection.setText(number >= 0 ? String.valueOf(number + 1) : "");
            }
            mImageSource.getItem(position).getType();
        }
    }

    /**
     * The duration metadata in milliseconds is formatted as mm:ss with zero padding. For example,
     * 125000 ms becomes 125 s and gives "02:05". Minutes are not wrapped into hours, so 3725 s
     * gives "62:05".
     */
    private String getLengthOfVideo(MediaItem item){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, Uri.fromFile(new File(item.getPathFile())));
        long timeInMillisec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        long timeInSecs = timeInMillisec / 1000;
        long timeInMins = timeInSecs / 60;
        long secsLeft = timeInSecs % 60;
        String timeLabel = new StringBuilder().append((timeInMins > 9) ? timeInMins + "" : "0" + (timeInMins))
                .append(":")
                .append((secsLeft > 9) ? secsLeft + "" : "0"+(secsLeft)).toString();
        return timeLabel;
    }

    /**
     * Title-cases the first character of the string and every character that follows whitespace.
     * For example, "march 5, tuesday" becomes "March 5, Tuesday"; the digit is left unchanged.
     */
    private String capitalize(String line)
    {
        char[] array = line.toCharArray();
        // Uppercase first letter.
        boolean next = true;
        for (int i = 0; i < array.length; i++) {
            char ch = array[i];
            if (Character.isWhitespace(ch)) {
                // Found a space:
                // Set the flag to true.
                next = true;
            } else if (next) {
                // Uppercase this letter, it is the start of a word.
                array[i] = Character.toTitleCase(ch);
                // Reset the flag.
                next = false;
            }
        }
        // Return string.
        return new String(array);
    }



    @Override
	public int getItemCount() {
		// The count has one extra row for the control item when a control layout is set.
		return controlItemResID > 0 ? mImageSource.size() + 1 : mImageSource.size();
	}

    /**
     * GalleryView's span lookup uses this to stretch headers across the full row. The control row
     * is never a header.
     */
    public boolean isHeader(int position){
        if(controlItemResID > 0){
            if(position == 0){
                return false;
            }
            position--;
        }
        return mImageSource.getItem(position).getType()==3;
    }

    /**
     * Turns a source position into an adapter position. Without a control row, a negative source
     * result is clamped to 0. With one, the result is only shifted by one, so -1 maps to row 0.
     */
    public int getPositionOf(String itemPath){
    	int p = mImageSource.getPositionOf(itemPath);
    	
    	if(controlItemResID > 0){
    		p++;
    		return p;
    	}
    	
    	return p < 0 ? 0 : p;
    }
    
    @Override
	public void onClick(View v) {
        Bundle bundle = (Bundle)v.getTag();
        if(bundle != null){
	        String pathSelectedMedia = bundle.getString("path");	        
	        mImageSource.triggerSelected(pathSelectedMedia);
	        notifyDataSetChanged();
        }
        
        if(mOnClickListener != null){
        	mOnClickListener.onClick(v);
        }
	}
}
