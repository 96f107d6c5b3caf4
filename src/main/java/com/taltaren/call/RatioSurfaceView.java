/*
 * Sizes a SurfaceView to the video's aspect ratio inside the size the parent offers. setVideoSize
 * and setScaleMode store their values and request a new layout, and onMeasure derives the measured
 * size from them. Until both video dimensions are positive, the view takes the offered size
 * unchanged.
 */
package com.taltaren.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class RatioSurfaceView extends SurfaceView
{
	// 縮放模式
	public enum EScaleMode
	{
		FIT_CENTER, ///< 完整顯示畫面, 畫面會完全在顯示區域之內, 若是比例不同會留下黑邊
		CENTER_CROP ///< 全畫面顯示, 畫面不會有黑邊, 但是可能會有部分沒有顯示出來
	}

	private float mVideoWidth = 0;
	private float mVideoHeight = 0;
	private EScaleMode mScaleMode = EScaleMode.CENTER_CROP;

	public RatioSurfaceView(Context context)
	{
		super(context);
	}

	public RatioSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * 設定畫面寬高
	 * @param width int 畫面寬度
	 * @param height int 畫面高度
	 */
	public void setVideoSize(int width, int height)
	{
		// Only a real change triggers requestLayout, so repeated calls with the same size cost no
		// layout pass.
		if ((mVideoWidth != width) || (mVideoHeight != height))
		{
			mVideoWidth = width;
			mVideoHeight = height;
			requestLayout();
		}
	}

	/**
	 * 設定縮放模式
	 * @param scaleMode EScaleMode 縮放模式
	 */
	public void setScaleMode(EScaleMode scaleMode)
	{
		if (mScaleMode != scaleMode)
		{
			mScaleMode = scaleMode;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int targetWidth = MeasureSpec.getSize(widthSpec);
		int targetHeight = MeasureSpec.getSize(heightSpec);

		// 若沒設定畫面寬高, 就用目標的寬高度當成結果
		if ((mVideoWidth <= 0) || (mVideoHeight <= 0))
		{
			setMeasuredDimension(targetWidth, targetHeight);
			return;
		}

		float videoRatio = mVideoWidth / mVideoHeight; // 畫面寬高比
		float targetRatio = (float) targetWidth / (float) targetHeight; // 目標寬高比
		int actualWidth;
		int actualHeight;

		if (mScaleMode == EScaleMode.CENTER_CROP)
		{
			// Example: a 1920x1080 video (ratio about 1.78) offered 1080x1080 (ratio 1) takes this
			// branch. Height stays 1080 and width becomes round(1080*1.78)=1920, so the measured
			// width exceeds the offered width.
			if (videoRatio > targetRatio)
			{
				// 影片畫面寬高比超過要顯示的,
				// 表示影片畫面變成水平的
				// 需要將畫面穿過目的矩形, 才能完整的占滿目的矩形
				actualHeight = targetHeight;
				actualWidth = Math.round(actualHeight * videoRatio);
			}
			else
			{
				// 影片畫面寬高比不超過要顯示的,
				// 表示影片畫面變直的, 或是跟顯示矩形比例一樣
				// 直接用寬度當多餘空間填滿目的矩形
				actualWidth = targetWidth;
				actualHeight = Math.round(actualWidth / videoRatio);
			}
		}
		else
		{
			// FIT_CENTER, or any mode other than CENTER_CROP: with the same 1920x1080 video in
			// 1080x1080, width stays 1080 and height becomes round(1080/1.78)=608, leaving part of
			// the target unused.
			if (videoRatio > targetRatio)
			{
				// 影片畫面寬高比超過要顯示的,
				// 表示影片畫面變成水平的, 需要用寬度當多餘空間填滿目的矩形
				actualWidth = targetWidth;
				actualHeight = Math.round(actualWidth / videoRatio);
			}
			else
			{
				// 影片畫面寬高比不超過要顯示的,
				// 表示影片畫面變直的, 或是跟顯示矩形比例一樣
				// 需要將畫面穿過目的矩形, 才能完整的占滿目的矩形
				actualHeight = targetHeight;
				actualWidth = Math.round(actualHeight * videoRatio);
			}
		}

		// The measure spec modes are not consulted, so the result can be larger than the offered
		// size.
		setMeasuredDimension(actualWidth, actualHeight);
	}
}
