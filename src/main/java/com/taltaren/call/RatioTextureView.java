/*
 * Center-crops video in a TextureView by scaling its content with a matrix, and clips the view to
 * a rounded rectangle. The view registers itself as its own SurfaceTextureListener and forwards
 * each callback to an optional external listener. Changes to the view size, the surface or the
 * video size mark the transform dirty. applyTransformIfReady clears that flag only once both the
 * view and video sizes are nonzero, and onSurfaceTextureUpdated retries a pending transform on
 * each new frame.
 */
package com.taltaren.call;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * 按比例（Center Crop）縮放影片，不變形，並用圓角裁切。
 *
 * 做法：在 onSizeChanged / onSurfaceTextureUpdated 等時機，
 * 透過 setTransform(Matrix) 套用 (X, Y) 兩軸分別的縮放因子，
 * 以等比例放大並置中，避免 View 本身拉伸。
 */
public class RatioTextureView extends TextureView
		implements TextureView.SurfaceTextureListener
{
	/**
	 * init overwrites this with 12 dp converted to pixels; 12f only holds until construction
	 * finishes.
	 */
	private float mCornerRadius = 12f;

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	/**
	 * Set whenever a size changes and cleared only when a transform is actually applied, so a
	 * change that arrives before layout is not lost.
	 */
	private boolean mTransformDirty = false;

	// 若外部有自己的 listener，要轉接
	private SurfaceTextureListener mExternalListener = null;

	public RatioTextureView(Context context) {
		super(context);
		init();
	}
	public RatioTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public RatioTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Converts 12 dp to pixels, for example 36 px at density 3.
		mCornerRadius = getResources().getDisplayMetrics().density * 12f;

		ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider()
		{
			@Override
			public void getOutline(View view, Outline outline)
			{
				int left = 0;
				int top = 0;
				int right = view.getWidth();
				int bottom = view.getHeight();
				// The radius is read each time the outline is requested, so invalidateOutline
				// after a radius change is enough to update the clip.
				outline.setRoundRect(left, top, right, bottom, mCornerRadius);
			}
		};

		setOutlineProvider(viewOutlineProvider);
		setClipToOutline(true);

		// 把自己當 listener，用來在尺寸改變時更新 transform
		super.setSurfaceTextureListener(this);
	}

	/**
	 * Keeps the caller's listener for forwarding instead of replacing this view as TextureView's
	 * listener; passing null just stops forwarding.
	 */
	@Override
	public void setSurfaceTextureListener(SurfaceTextureListener listener)
	{
		// 覆寫：外部設定的 listener 由我們自己轉接
		this.mExternalListener = listener;
	}

	/** 由外部在得到實際影片尺寸後呼叫，會觸發套用 transform。 */
	public void setVideoSize(int w, int h)
	{
		if ((mVideoWidth != w) || (mVideoHeight != h))
		{
			mVideoWidth = w;
			mVideoHeight = h;
			this.mTransformDirty = true;
			// If the view is not laid out yet, this returns early and the flag stays set for
			// onSizeChanged or the next frame.
			applyTransformIfReady();
		}
	}

	public void setCornerRadius(float radius_dp)
	{
		// radius_dp 是 dp；轉 px 存起來
		mCornerRadius = radius_dp * getResources().getDisplayMetrics().density;
		invalidateOutline();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		this.mTransformDirty = true;
		applyTransformIfReady();
	}

	// ===== SurfaceTextureListener 轉接 =====
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h)
	{
		// The transform is not applied here; the dirty flag defers it to onSizeChanged or the next
		// onSurfaceTextureUpdated.
		this.mTransformDirty = true;
		if (mExternalListener != null) {
			mExternalListener.onSurfaceTextureAvailable(st, w, h);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h)
	{
		this.mTransformDirty = true;
		if (mExternalListener != null) {
			mExternalListener.onSurfaceTextureSizeChanged(st, w, h);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture st)
	{
		if (mExternalListener != null) {
			return mExternalListener.onSurfaceTextureDestroyed(st);
		}
		// With no external listener, returning true lets TextureView release the SurfaceTexture
		// itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture st)
	{
		// 尚未套用的 transform 在這裡補套用
		if (mTransformDirty)
		{
			applyTransformIfReady();
		}

		if (mExternalListener != null) {
			mExternalListener.onSurfaceTextureUpdated(st);
		}
	}

	// ===== Transform 計算 =====
	private void applyTransformIfReady()
	{
		int vw = getWidth();
		int vh = getHeight();
		if (vw == 0 || vh == 0) return;
		if (mVideoWidth == 0 || mVideoHeight == 0) return;

		mTransformDirty = false;

		float videoAspect = mVideoWidth  / (float) mVideoHeight;
		float viewAspect  = vw           / (float) vh;

		// 保持整體比例（等比例放大），並居中，且必要時進行裁切（不變形）
		float sx=1f, sy=1f;

		// Example: a 1920x1080 video (1.78) in a 1080x1080 view (1.0). TextureView stretches the
		// frame to the view bounds, which squashes it horizontally. sx = 1.78 widens it back to
		// its true ratio, and the overflow falls outside the view and is clipped.
		if (videoAspect > viewAspect)
		{
			// 影片比容器寬，系統會自動把和容器高度一致，X方向需要「放大」
			// Y方向未縮放: 1f
			// X方向放大倍率 = (影片寬/縮放後影片寬)=(影片寬/(影片高*影片比例))=(影片寬/影片高/影片比例)=比例/影片比例
			sx = videoAspect / viewAspect;
			sy = 1f;
		}
		else
		{
			// 影片比容器高，系統會自動把和容器寬度一致，Y方向需要「放大」
			// X方向未縮放: 1f
			// Y方向放大倍率 = (影片高/縮放後影片高)=(影片高/(影片寬/影片比例))=(影片高*影片比例/影片寬)=影片比例/比例
			sx = 1f;
			sy = viewAspect / videoAspect;
		}

		// 中心對稱縮放，避免偏移
		Matrix m = new Matrix();
		// Scaling about the view center crops both sides equally; scaling about the origin would
		// push the image right or down.
		m.setScale(sx, sy, vw / 2f, vh / 2f);
		setTransform(m);
	}
}
