/*
 * Clips a TextureView to a rounded rectangle covering its full bounds, with the radius given in dp
 * and stored in pixels. init installs an outline provider that reads the radius on every request,
 * so setCornerRadius only has to invalidate the outline.
 */
package com.taltaren.call;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

public class RoundedTextureView extends TextureView
{
	/**
	 * Replaced in init by 12 dp in pixels, for example 24 px at density 2.
	 */
	private float mCornerRadius = 12f; // 圓角半徑(px)

	public RoundedTextureView(Context context)
	{
		super(context);
		init();
	}

	public RoundedTextureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public RoundedTextureView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		// dp -> px
		mCornerRadius = getResources().getDisplayMetrics().density * 12f;

		// 把繪製輪廓交給系統，達成圓角
		ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider()
		{
			@Override
			public void getOutline(View view, Outline outline)
			{
				int left = 0;
				int top = 0;
				int right = view.getWidth();
				int bottom = view.getHeight();

				outline.setRoundRect(left, top, right, bottom, mCornerRadius);
			}
		};

		setOutlineProvider(viewOutlineProvider);
		setClipToOutline(true);
	}

	public void setCornerRadius(float radius_dp)
	{
		// radius_dp 是 dp；轉 px 存起來
		mCornerRadius = radius_dp * getResources().getDisplayMetrics().density;
		invalidateOutline();
	}
}
