/*
 * A RecyclerView that picks its layout manager from a ListMode: either a grid or a horizontal or
 * vertical linear list. The grid's column count is the view width divided by a minimum cell size
 * in pixels, and header items span the whole row through GalleryAdapter.isHeader. On every size
 * change the adapter is told to redraw, because its cells are sized from this view's width or
 * height, and the grid's column count is worked out again.
 */
package com.taltaren.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GalleryView extends RecyclerView {

	private static final String TAG = "GalleryView";
	
	public enum ListMode {Horizontal, Vertical, Grid};
	
	/**
	 * This is the minimum cell side in pixels; setCellMinSize keeps it at 50 or more.
	 */
	private int MIN_PX_SIZE = 50;

	private ListMode mMode;
	private Context mCtx;
	private int mCellPerLine;
	private LayoutManager mGlm = null;
	
	public GalleryView(Context context) {
		this(context, null);
	}
	
	public GalleryView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCtx = context;
        
        mCellPerLine = 3;
        mMode = ListMode.Grid;
        setCellMinSize(100); // default min cell size is 100 dp but must no be less then 50 px
	}
    
    public ListMode getMode() {
		return mMode;
	}
    
    public void setCellMinSize(int dp){
    	Resources resources = getResources();
    	DisplayMetrics metrics = resources.getDisplayMetrics();
		// dp become px by the factor densityDpi/160. For example, 100 dp at 480 dpi gives 300 px,
		// while 30 dp at 120 dpi gives 22 and is raised to 50.
		float screenSize = (metrics.densityDpi / 160f);
    	MIN_PX_SIZE = (int)(dp * screenSize);
    	
    	if(MIN_PX_SIZE < 50){
    		MIN_PX_SIZE = 50;
    	}
    }
    
	@Override
	public void setAdapter(Adapter adapter) {
		// The plain override always uses grid mode and requires a GalleryAdapter because of the
		// cast.
		setAdapter((GalleryAdapter)adapter, ListMode.Grid);
	}

	public void setAdapter(final GalleryAdapter adapter, ListMode mode) {
		super.setAdapter(adapter);
		
		if(adapter == null){
			setLayoutManager(null);
			return;
		}
		
		mMode = mode;
		
		if(mode == ListMode.Grid){
			// Before layout the width can be 0, which gives 1 column until onSizeChanged works it
			// out again; for example, 1080 px / 300 px gives 3 columns.
			mCellPerLine = (int)(getWidth() / MIN_PX_SIZE);
			mCellPerLine = (mCellPerLine > 0) ? mCellPerLine : 1;	
			
			mGlm = new GridLayoutManager(mCtx, mCellPerLine);		
	
			((GridLayoutManager)mGlm).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Headers take every column, so each one starts its own row.
					return adapter.isHeader(position) ? mCellPerLine : 1;
				}
			});
		}else{
			mGlm = new LinearLayoutManager(mCtx, mode == ListMode.Horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
		}
		
		setLayoutManager(mGlm);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Adapter adapter = getAdapter();
		if(adapter != null){
			// Redrawing makes the adapter size cells again from the new width or height.
			adapter.notifyDataSetChanged();
		}
		
		if(mGlm != null && mGlm instanceof GridLayoutManager){
			mCellPerLine = (int)(w / MIN_PX_SIZE);
			mCellPerLine = (mCellPerLine > 0) ? mCellPerLine : 1;
			((GridLayoutManager)mGlm).setSpanCount(mCellPerLine);
		}
	}
}
