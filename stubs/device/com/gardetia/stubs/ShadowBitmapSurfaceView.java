package com.gardetia.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in: a surface for SurfaceView. Its holder calls surfaceCreated when the view is
 * attached, hands out a canvas over a bitmap of the view's size from lockCanvas (whole or clipped
 * to the dirty rect) and keeps a copy of the last frame posted.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	@RealObject private SurfaceView mView;
	private final BitmapHolder mHolder = new BitmapHolder();
	private Bitmap mSurface;
	private Bitmap mPosted;

	public Bitmap getPostedFrame() {
		return mPosted;
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		// Only surfaceCreated is called, and at attach time, whereas Android also calls
		// surfaceChanged once the surface has a size.
		for (SurfaceHolder.Callback callback : mHolder.getCallbacks()) {
			callback.surfaceCreated(mHolder);
		}
	}

	private class BitmapHolder extends FakeSurfaceHolder {
		@Override
		public synchronized Canvas lockCanvas() {
			// The bitmap is sized once, at the first lock, and does not follow later size changes
			// of the view as a real surface would.
			if (mSurface == null) {
				int w = mView.getWidth() > 0 ? mView.getWidth() : mView.getResources().getDisplayMetrics().widthPixels;
				int h = mView.getHeight() > 0 ? mView.getHeight() : mView.getResources().getDisplayMetrics().heightPixels;
				mSurface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(mSurface);
		}

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			Canvas canvas = lockCanvas();
			canvas.clipRect(dirty);
			return canvas;
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			mPosted = mSurface.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
