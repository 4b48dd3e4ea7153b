/*
 * Draws a startup logo and then a download-progress screen on a SurfaceView, from a background
 * render thread that redraws roughly every 30 ms. The constructor sizes a 16:9 layout rect from
 * the display width and builds one widget per screen element; surfaceCreated starts the render
 * loop. While mIsShowLogo is true, the loop hands each frame to Gardetia_Logo, which fades in,
 * holds, fades out and then acts on whatever StartGame or StartUpdate last chose. After the logo
 * hands over, the loop draws the background once at full size, then keeps redrawing background,
 * progress bar, text and image carousel inside a clip band, fed by UpdateProcess. Destroy stops
 * the loop and recycles the widgets' bitmaps.
 */
package com.gardetia.club_launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UpdateView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Layout reference for every widget. Only right and bottom are ever assigned, so width() and
	 * height() equal them. Being static, each new view overwrites the values used by all widgets.
	 */
	static public Rect mScreenRect = new Rect(0,0,0,0);
	/**
	 * Chooses the logo branch of the render loop; Gardetia_Logo clears it when it ends with action
	 * 101.
	 */
	static public boolean mIsShowLogo = true;
	/**
	 * Zero selects the built-in startlogo drawable; a positive id makes Gardetia_Logo load this
	 * resource into mLogoResourceRect instead.
	 */
	static int mLogoResourceId = 0;
	static Rect mLogoResourceRect;
	
	public SurfaceHolder 	mSurfaceHolder;             //声明SurfaceHolder对象
	MainUpdate		mOwner;//所有者
	
	Widget_Image	mWidget_Image;
	Widget_Text		mWidget_Text;
	Widget_Progress mWidget_Progress;
	Widget_BG		mUpdate_bg;
	Gardetia_Logo		mGardetia_Logo;
	
	
	public UpdateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The inflating context must be a MainUpdate, or this cast throws ClassCastException.
		mOwner = (MainUpdate)context;
		mSurfaceHolder = this.getHolder(); 
		mSurfaceHolder.addCallback(this); 
		
		mScreenRect.right = context.getResources().getDisplayMetrics().widthPixels;//得到主屏幕宽度的像素值
		// Example: a width of 1600 gives a height of 900, which is why the widget ratios below
		// divide by 1600 and 900.
		mScreenRect.bottom = (mScreenRect.right * 9 / 16);//按16:9由宽度推算高度
	
		// Example: at 1600 wide the band runs from 23 to 1577. Clipped frames repaint only this
		// band, so the two 23 px side strips keep what the first full-size frame drew.
		mClipRect.left = mScreenRect.width() * 23 / 1600;
		mClipRect.top = 0;
		mClipRect.right = mScreenRect.width() - mClipRect.left;
		mClipRect.bottom = mScreenRect.height();
		Log.e("", "mClipRect="+mClipRect.toString());
		
		// Gardetia_Logo reads the static logo resource in its constructor, so SetLogoResource must
		// be called before the view is inflated.
		mGardetia_Logo = new Gardetia_Logo(context);
		// Every widget reads mScreenRect while it is built, so the rect must be filled before
		// these constructors run.
		mUpdate_bg = new Widget_BG(context);
		mWidget_Progress = new Widget_Progress(context);
		mWidget_Text = new Widget_Text(context);
		mWidget_Image = new Widget_Image(context);
	}
	/**
	 * The rect is kept as given; Gardetia_Logo copies its edges when it is constructed.
	 */
	static public void SetLogoResource(int id, Rect rc)
	{
		mLogoResourceId = id;
		mLogoResourceRect = rc;
	}
	
	/**
	 * Returns null when the resource cannot be opened or decoded, because every exception is
	 * swallowed. The finally block closes the stream even when decoding throws.
	 */
	static public Bitmap CreateBitmapFromResource(Context context,int id)
	{
		Bitmap bmpFull = null;
		try
		{
			InputStream is = context.getResources().openRawResource(id);
			try
			{
				bmpFull = BitmapFactory.decodeStream(is);
			}finally
			{
				is.close();
			}
		}catch(Exception e)
		{
			
		}
		return bmpFull;
	}
	
	/**
	 * Surface size changes are ignored; layout stays as computed in the constructor.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{        	
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Clears a stop request, though a thread that has already run is not started again.
		mStopThread = false;
		// A Thread object can be started only once: a surface created again keeps the running one.
		if (mUpdateThread.getState() == Thread.State.NEW)
			mUpdateThread.start(); 
	}
	
	/**
	 * Set only by Destroy. The loop checks it once per pass, so a frame already in progress still
	 * finishes.
	 */
	boolean mStopThread = false;
	
	/**
	 * The render loop keeps running past surface destruction; only Destroy stops it.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
	
	/**
	 * Raises the stop flag before releasing anything, then recycles each widget's bitmaps and
	 * drops the widget references.
	 */
	public void Destroy()
	{
		mStopThread = true;
		Log.e("", "surfaceDestroyed");
		mGardetia_Logo.Destroy();
		mGardetia_Logo = null;
		mUpdate_bg.Destroy();
		mUpdate_bg = null;
		mWidget_Progress.Destroy();
		mWidget_Progress = null;
		mWidget_Text.Destroy();
		mWidget_Text = null;
		mWidget_Image.Destroy();
		mWidget_Image = null;
		System.gc();
	}
	
	public Rect mClipRect = new Rect(0,0,0,0);
	/**
	 * Render loop. Each pass holds the holder's lock, draws one frame chosen by mIsShowLogo, and
	 * posts any locked canvas in finally.
	 */
	public Thread mUpdateThread = new Thread() //通过内部类实现多线程
	{		
		@Override
		public void run() 
		{
			
			long lasttime = System.currentTimeMillis();
			boolean bFirst = true;
			while (mStopThread != true)
			{
				Canvas canvas = null;
				try
				{
					synchronized(mSurfaceHolder)
					{
						// The sleep happens inside the lock, and a frame is drawn only if more
						// than 30 ms have passed since the last drawn frame. Example: a pass that
						// wakes exactly 30 ms later draws nothing, and the next draws with a delta
						// of about 60.
						sleep(30);
						long nowtime = System.currentTimeMillis();
						if(nowtime - lasttime > 30)
						{
							if(mIsShowLogo)
							{
								// If lockCanvas returns null, the next call throws. The empty
								// catch absorbs it, and the loop simply tries again.
								canvas = mSurfaceHolder.lockCanvas();
								canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
								DrawLogo(canvas, nowtime-lasttime);
							}				
							else
							{
								// On the first frame after the logo, the whole surface is cleared
								// and the background is painted at full size. This is also when
								// the owner's crash flag is set to true through MainCommon.
								if(bFirst)
								{
									bFirst = false;
									canvas = mSurfaceHolder.lockCanvas();
									canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
									canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); 
									mUpdate_bg.Draw(canvas, nowtime - lasttime);
									MainCommon.SetCrashFlag(mOwner, true);
								}
								else
								{
									// Later frames lock only mClipRect, so the drawing below
									// touches just that band.
									canvas = mSurfaceHolder.lockCanvas(mClipRect);
									canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
									DrawUpdateUI(canvas, nowtime - lasttime);
								}
							}
														
							// Advanced only when a frame was drawn, so the delta passed to widgets
							// covers every skipped pass.
							lasttime = nowtime;
						}
					}
				}catch(Exception e)
				{
				}finally
				{
					// Posting here releases the lock even when drawing throws midway.
					if(canvas!= null)
						mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}; 
	
	@SuppressLint("WrongCall")
	public void DrawLogo(Canvas canvas,long del)
	{
		
		// Calls the base onDraw directly on the locked canvas, outside the normal view draw pass.
		super.onDraw(canvas);
		mGardetia_Logo.Draw(canvas, del);
		
	}
	
	@SuppressLint("WrongCall")
	public void DrawUpdateUI(Canvas canvas,long del)
	{
		// Order sets the stacking: background first, then progress, text, and the carousel on top.
		super.onDraw(canvas);
		mUpdate_bg.Draw(canvas, del);
		mWidget_Progress.Draw(canvas, del);
		mWidget_Text.Draw(canvas, del);
		mWidget_Image.Draw(canvas, del);
	}
	
	
	/**
	 * The progress widget clamps percent, and the text widget turns size and speed into remaining
	 * minutes.
	 */
	public void UpdateProcess(int needdownloadsize,int percent,int speed)
	{
		mWidget_Progress.Process(percent);
		mWidget_Text.Process(needdownloadsize,percent, speed);
	}
	
	public void StartGame()
	{
		mGardetia_Logo.StartGame();
	}
	
	public void StartUpdate()
	{
		mGardetia_Logo.StartUpdate();
	}
	
	/**
	 * Carousel of eight bitmaps placed in slots mDest0 to mDest7, side by side with a gap of
	 * mHorOffset, with mDest1 centered. It holds still for 8 s, slides left until the head reaches
	 * mDestHeadPos, then rotates the head to the tail.
	 */
	class Widget_Image
	{
		Context mContext;
		
		List<ImageNode> mImageList;
		ImageNode	mHeadNode;
		ImageNode	mTailNode;
		
		Rect mDest0;
		Rect mDest1;
		Rect mDest2;
		Rect mDest3;
		Rect mDest4;
		Rect mDest5;
		Rect mDest6;
		Rect mDest7;
		Rect mSrc;
		
		int mDestHeadPos ;
		int mHorOffset;
		int mMoveSpeed;
		int mStillTime;
		int mImageState;
		
		class ImageNode
		{
			Bitmap mBitmap;
			Rect   mNowRect;
			ImageNode mNextNode;
			public ImageNode()
			{
				mNowRect = new Rect(0,0,0,0);
			}
		}
		public Widget_Image(Context context)
		{
			mImageList = new ArrayList<ImageNode>();
			mDestHeadPos = 0; 

			mMoveSpeed = 0;
			mStillTime = 0;
			mImageState = 0;
			mContext = context;
			// Example at 1600x900: the gap is 47 and the speed 160 px per frame. mDest1 is 891x501
			// at (354,142), mDest0 spans -584 to 307, and mDest2 spans 1292 to 2183.
			mHorOffset = mScreenRect.width() * 47 / 1600;
			mMoveSpeed = mScreenRect.width() / 10;
			
			Log.e("", "w="+mScreenRect.width()+" h="+mScreenRect.bottom);
			mDest1 = new Rect(0,0,mScreenRect.width() * 891 / 1600,mScreenRect.height() * 501 / 900);
			mDest1.offsetTo((mScreenRect.width() - mDest1.width())/2, mScreenRect.height() * 142 / 900);
			
			mDest0 = new Rect(mDest1.left - mDest1.width() - mHorOffset,
							mDest1.top,
							mDest1.left - mHorOffset,
							mDest1.bottom);
			mDest2 = new Rect(mDest1.right + mHorOffset,
					mDest1.top,
					mDest1.right + mDest1.width() + mHorOffset,
					mDest1.bottom);
			mDest3 = new Rect(mDest2.right + mHorOffset,
					mDest2.top,
					mDest2.right + mDest2.width() + mHorOffset,
					mDest2.bottom);
			mDest4 = new Rect(mDest3.right + mHorOffset,
					mDest3.top,
					mDest3.right + mDest3.width() + mHorOffset,
					mDest3.bottom);
			mDest5 = new Rect(mDest4.right + mHorOffset,
					mDest4.top,
					mDest4.right + mDest4.width() + mHorOffset,
					mDest4.bottom);
			mDest6 = new Rect(mDest5.right + mHorOffset,
					mDest5.top,
					mDest5.right + mDest5.width() + mHorOffset,
					mDest5.bottom);
			mDest7 = new Rect(mDest6.right + mHorOffset,
					mDest6.top,
					mDest6.right + mDest6.width() + mHorOffset,
					mDest6.bottom);
			
			//先加尾部，再头部
			ImageNode node;
			node = new ImageNode();
			node.mBitmap = CreateBitmapFromResource(context, R.drawable.update8);
			CloneFromRect(node.mNowRect,mDest0);
			mImageList.add(node);
			
			node = new ImageNode();
			node.mBitmap = CreateBitmapFromResource(context, R.drawable.update1);
			CloneFromRect(node.mNowRect,mDest1);
			mImageList.add(node);
	
			
			node = new ImageNode();
			node.mBitmap = CreateBitmapFromResource(context, R.drawable.update2);
			CloneFromRect(node.mNowRect,mDest2);
			mImageList.add(node);
			
			node = new ImageNode();
			node.mBitmap = CreateBitmapFromResource(context, R.drawable.update3);
			CloneFromRect(node.mNowRect,mDest3);
			mImageList.add(node);
			
			node = new ImageNode();
			node.mBitmap = CreateBitmapFromResource(context, R.drawable.update4);
			CloneFromRect(node.mNowRect,mDest4);
			mImageList.add(node);	
			
			node = new ImageNode();
			node.mBitmap = CreateBitmapFromResource(context, R.drawable.update5);
			CloneFromRect(node.mNowRect,mDest5);
			mImageList.add(node);
			
			node = new ImageNode();
			node.mBitmap = CreateBitmapFromResource(context, R.drawable.update6);
			CloneFromRect(node.mNowRect,mDest6);
			mImageList.add(node);
			
			node = new ImageNode();
			node.mBitmap = CreateBitmapFromResource(context, R.drawable.update7);
			CloneFromRect(node.mNowRect,mDest7);
			mImageList.add(node);
			

			// Links the nodes in list order; the last node's next stays null.
			for(int i=0;i < mImageList.size()-1 ; i++)
			{
				mImageList.get(i).mNextNode = mImageList.get(i+1);
			}
			
			mHeadNode = mImageList.get(0);
			mTailNode = mImageList.get(mImageList.size()-1);
			
			// Sized from the first bitmap and used as the source rect for all eight.
			mSrc = new Rect(0,0,mImageList.get(0).mBitmap.getWidth(),mImageList.get(0).mBitmap.getHeight());
			// One slot left of mDest0. Example at 1600 wide: -584 - 891 - 47 = -1522, so each
			// slide moves every node by 938, exactly one slot.
			mDestHeadPos = mDest0.left - mDest1.width() - mHorOffset;
		}
		public void Destroy()
		{
			for(ImageNode it : mImageList)
			{
				it.mBitmap.recycle();
				it.mBitmap = null;
			}	
		}
		
		public void CloneFromRect(Rect dest,Rect src)
		{
			dest.left = src.left;
			dest.top  = src.top;
			dest.right = src.right;
			dest.bottom = src.bottom;
		}
		
		/**
		 * Every node shifts by the same step, keeping the spacing. The last step is cut short so
		 * the head lands exactly on mDestHeadPos. Example: from -584 at 160 per frame, five steps
		 * reach -1384, and the sixth is clamped to 138.
		 */
		public void MoveImage(int speed)
		{
			int step = speed;
			if(mHeadNode.mNowRect.left - speed < mDestHeadPos)
				step = mHeadNode.mNowRect.left - mDestHeadPos;
			
			for(ImageNode it : mImageList)
			{
				it.mNowRect.left -= step;
				it.mNowRect.right -= step;
			}
		}
		
		public void Draw(Canvas canvas,long deltime)
		{
			if(mImageState == 0)
			{
				mStillTime += deltime;
				// mStillTime is an int, so the long delta is narrowed by the compound assignment.
				// Past 8000 ms the widget switches to sliding.
				if(mStillTime > 8000)
				{
					mStillTime = 0;
					mImageState = 1;
				}
			}
			else
			{
				MoveImage(mMoveSpeed);
				// Rotation: the old head, now off-screen left, becomes the tail at mDest7, the
				// slot freed by the slide. Its next pointer is read as the new head before being
				// nulled, so these steps must stay in this order.
				if(mHeadNode.mNowRect.left <= mDestHeadPos)
				{
					mTailNode.mNextNode = mHeadNode;
					mTailNode = mHeadNode;
					mHeadNode = mHeadNode.mNextNode;
					mTailNode.mNextNode = null;
					CloneFromRect(mTailNode.mNowRect,mDest7);
					
					mImageState = 0;
				}
			}
			
			
			// All nodes are drawn every frame, including those outside the screen.
			for(ImageNode it : mImageList)
			{
				canvas.drawBitmap(it.mBitmap, mSrc,it.mNowRect, null);
			}
		}
	}
	
	/**
	 * Progress bar: a fixed background bar with a fill whose right edge follows the percent.
	 * Example at 1600x900: the bar spans (320,792) to (1504,837).
	 */
	class Widget_Progress
	{
		Context mContext;
		Bitmap mBitmap_Progressbg;
		Rect mProgressBGSrc;
		Rect mProgressBGDst;
		Bitmap mBitmap_Progress;
		Rect mProgressSrc;
		Rect mProgressDst;
		
		int mProgressPercent;
		
		public Widget_Progress(Context context)
		{
			mContext = context;
			mProgressPercent = 0;
			mBitmap_Progressbg = CreateBitmapFromResource(context, R.drawable.update_progress_bg);
			mProgressBGSrc = new Rect(0,0,mBitmap_Progressbg.getWidth(),mBitmap_Progressbg.getHeight());
			mProgressBGDst = new Rect(mScreenRect.width()/5,mScreenRect.height() * 88 /100,mScreenRect.width() * 94 / 100,mScreenRect.height() * 93 / 100);
			
			mBitmap_Progress = CreateBitmapFromResource(context, R.drawable.update_progress);
			mProgressSrc = new Rect(0,0,mBitmap_Progress.getWidth(),mBitmap_Progress.getHeight());
			mProgressDst = new Rect(mProgressBGDst.left,mProgressBGDst.top,mProgressBGDst.left,mProgressBGDst.bottom);
		}
		
		public void Destroy()
		{
			mBitmap_Progressbg.recycle();
			mBitmap_Progressbg = null;
			
			mBitmap_Progress.recycle();
			mBitmap_Progress = null;
		}
		
		/**
		 * Clamps to 0..100. Example: 120 is stored as 100, and -5 as 0.
		 */
		public void Process(int percent)
		{
			mProgressPercent = percent;
			if(mProgressPercent < 0)		mProgressPercent = 0;
			if(mProgressPercent > 100)		mProgressPercent = 100;
		}
		
		public void Draw(Canvas canvas,long deltime)
		{
			// Example: at 50% the right edge is 320 + 1184 * 50 / 100 = 912. The whole progress
			// bitmap is stretched into this width rather than cropped, and at 0% the rect is
			// empty.
			mProgressDst.right = mProgressDst.left + (mProgressBGDst.right - mProgressDst.left) * mProgressPercent / 100;
			canvas.drawBitmap(mBitmap_Progressbg, mProgressBGSrc,mProgressBGDst, null);
			canvas.drawBitmap(mBitmap_Progress, mProgressSrc,mProgressDst, null);
		}
	}
	
	class Widget_Text
	{
		Context mContext;
		int mRemainDownloadTime;
		int mPercent;
		float mSpeed;
		Paint mPaint;
		Rect mSrc;
		Rect mDst;

		/**
		 * Keeps the three values written by one Process call consistent while Draw reads them.
		 */
		ReadWriteLock mLock = new ReentrantReadWriteLock();
		//读写锁  
		
		public Widget_Text(Context context)
		{
			mContext = context;
			mPercent = 0;
			mSpeed = 0;
			mPaint = new Paint();
			mSrc = new Rect(0,0,0,0);
			mDst = new Rect(0,0,0,0);
		}
		
		public void Destroy()
		{
			
		}
		
		public void Draw(Canvas canvas,long deltime)
		{	
			Typeface font = Typeface.create("宋体", Typeface.BOLD); 
			mPaint.setColor(0xff8d8d8d);
			mPaint.setTypeface(font);
			mPaint.setTextSize(30);		
			String str;
			mLock.readLock().lock();  
			// Fewer than 1 minute shows "< 1", 1 to 10 shows the exact count, and anything larger
			// shows "> 10". The 999 set for zero speed falls into the last case.
			if(mRemainDownloadTime < 1)
				str = "正在下载游戏数据          下载剩余时间: < 1分钟";
			else if(mRemainDownloadTime <= 10)
				str = "正在下载游戏数据          下载剩余时间: " + mRemainDownloadTime + " 分钟";
			else
				str = "正在下载游戏数据          下载剩余时间: > 10分钟";

			canvas.drawText(str, mScreenRect.width() * 5 /100,mScreenRect.height() * 83 / 100, mPaint);
			
			str = "下载速度: "+ mSpeed +" KB/S";
			canvas.drawText(str, mScreenRect.width() * 72 /100,mScreenRect.height() * 83 / 100, mPaint);
			
			str = "已下载 "+ mPercent +"%";
			canvas.drawText(str, mScreenRect.width() * 5 /100,mScreenRect.height() * 92 / 100, mPaint);
			mLock.readLock().unlock();    
		}
		
		/**
		 * Remaining minutes use integer division. Example: a size of 3,000,000 at a speed of
		 * 10,000 gives 300 / 60 = 5.
		 */
		public void Process(int needdownloadsize,int percent,int speed)
		{
			mLock.writeLock().lock();    
			mPercent = percent;
			mSpeed = (float) speed/1024;
			if(speed==0) 
			{
				mRemainDownloadTime = 999;
				 
			}else
			{
				mRemainDownloadTime =needdownloadsize/speed/60;
			}
			
			// Speeds above 1 are cut to one decimal; anything at or below 1, including 0, shows as
			// 1. Example: 1500 / 1024 = 1.46, shown as 1.4.
			if(mSpeed > 1)
				mSpeed = (int)(mSpeed*10)/(float)10;
			else
				mSpeed = 1;
			
			mLock.writeLock().unlock();    
		}
	}
	
	/**
	 * Full-screen background plus two logos at fixed ratios. Example at 1600x900: logo is 497x63
	 * at (33,29), and logo2 is 90x90 at (1477,23).
	 */
	class Widget_BG
	{
		Context mContext;
		Bitmap mBitmap_bg;
		Rect mBGSrc;
		Rect mBGDst;
		
		Bitmap mBitmap_logo;
		Rect mLogoSrc;
		Rect mLogoDst;
		
		Bitmap mBitmap_logo2;
		Rect mLogoSrc2;
		Rect mLogoDst2;
		
		public Widget_BG(Context context)
		{
			mContext = context;
			mBitmap_bg = CreateBitmapFromResource(context, R.drawable.update_bg);
			mBGSrc = new Rect(0,0,mBitmap_bg.getWidth(),mBitmap_bg.getHeight());
			mBGDst = new Rect(0,0,mScreenRect.width(),mScreenRect.height());
			
			mBitmap_logo = CreateBitmapFromResource(context,R.drawable.update_logo);
			mLogoSrc = new Rect(0,0,mBitmap_logo.getWidth(),mBitmap_logo.getHeight());
			mLogoDst = new Rect(0,0,mScreenRect.width() * 497 / 1600,mScreenRect.height() * 63 / 900);
			mLogoDst.offsetTo(mScreenRect.width() * 33 / 1600, mScreenRect.height() * 29 / 900);
			
			mBitmap_logo2 = CreateBitmapFromResource(context, R.drawable.update_logo2);
			mLogoSrc2 = new Rect(0,0,mBitmap_logo2.getWidth(),mBitmap_logo2.getHeight());
			mLogoDst2 = new Rect(0,0,mScreenRect.width() * 90 / 1600,mScreenRect.height() * 90 / 900);
			mLogoDst2.offsetTo(mScreenRect.width() * 1477 / 1600, mScreenRect.height() * 23 / 900);
		}
		
		public void Destroy()
		{
			mBitmap_bg.recycle();
			mBitmap_bg = null;
			mBitmap_logo.recycle();
			mBitmap_logo = null;
			mBitmap_logo2.recycle();
			mBitmap_logo2 = null;
		}
		
		public void Draw(Canvas canvas,long deltime)
		{	
			canvas.drawBitmap(mBitmap_bg, mBGSrc,mBGDst, null);
			canvas.drawBitmap(mBitmap_logo, mLogoSrc,mLogoDst, null);
			canvas.drawBitmap(mBitmap_logo2, mLogoSrc2,mLogoDst2, null);
		}
	}
	
	/**
	 * Startup logo driven by mShowState: 0 fades in over 2000 ms, 1 holds until at least 1000 ms
	 * have passed and an action is set, 2 fades out over 2000 ms, 3 dispatches the action, and -1
	 * keeps the screen cleared. A channel-version label is drawn every frame.
	 */
	public class Gardetia_Logo
	{	
		Bitmap mBitmap_logo;
		Context mContext;
		Paint mPaint ;
		Rect mSrc;
		Rect mDst;
		long mDisplayTime =0;
		int mShowState =0;
		int mHideAction = 0;
		ReadWriteLock mLock = new ReentrantReadWriteLock();
		
		/**
		 * Defaults stay in place if the package lookup throws.
		 */
		String	mVersionName = "0";
		String  mChannelName = "unkown";
		public Gardetia_Logo(Context context)
		{
			mContext = context;
			mPaint =new Paint();
			Log.e("", "UpdateView.mLogoResourceId="+UpdateView.mLogoResourceId);
			// A set resource id uses the caller's rect. Otherwise startlogo is placed
			// proportionally: at 1600x900 it spans (520,300) to (1020,550).
			if(UpdateView.mLogoResourceId > 0)
			{
				mBitmap_logo = CreateBitmapFromResource(context, UpdateView.mLogoResourceId);
				Log.e("", "mBitmap_logo="+mBitmap_logo);
				mSrc = new Rect (0, 0, mBitmap_logo.getWidth(),mBitmap_logo.getHeight());
				mDst = new Rect(UpdateView.mLogoResourceRect.left,
					UpdateView.mLogoResourceRect.top,
					UpdateView.mLogoResourceRect.right,
					UpdateView.mLogoResourceRect.bottom);
			}else
			{
				mBitmap_logo = CreateBitmapFromResource(context,R.drawable.startlogo);
				mSrc = new Rect (0, 0, mBitmap_logo.getWidth(),mBitmap_logo.getHeight());
				mDst = new Rect (UpdateView.mScreenRect.width() * 260 / 800, UpdateView.mScreenRect.height()  * 150 / 450,
						UpdateView.mScreenRect.width() * 510 / 800,UpdateView.mScreenRect.height()  * 275 / 450);
			}
			
			  try {  
		            mChannelName = MainCommon.mChannel;  
		            mVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;  
		        } catch (Exception e1) {   
		            e1.printStackTrace();  
		        } 
		}
		
		public void Destroy()
		{
			mBitmap_logo.recycle();
			mBitmap_logo = null;
			mPaint = null;
		}
		public void Draw(Canvas canvas,long deltime)
		{	
			int alpha;
			// Example: mDisplayTime 1000 gives alpha (int)(0.5 * 255) = 127. The fade-in ends on
			// the first frame at or past 2000, and the timer restarts for the hold.
			if(mShowState == 0)	//fade in
			{
				if(mDisplayTime <= 2000)
					alpha = (int)((float)mDisplayTime/2000*255);
				else
					alpha = 255;
				mPaint.setAlpha(alpha);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); 
				canvas.drawBitmap(mBitmap_logo, mSrc,mDst, mPaint);
				if(alpha == 255)
				{
					mShowState = 1;
					mDisplayTime = 0;
				}	
			}
			else if(mShowState == 1)//保持1s
			{
				// With no StartGame or StartUpdate call, the hold lasts indefinitely.
				if(mDisplayTime > 1000 && GetAction() != 0)
				{
					mShowState = 2;
					mDisplayTime = 0;
				}
			}
			else if(mShowState == 2)
			{
				if(mDisplayTime <= 2000)
					alpha = 255 - (int)((float)mDisplayTime/2000*255);
				else
					alpha = 0;				
				mPaint.setAlpha(alpha);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); 
				canvas.drawBitmap(mBitmap_logo, mSrc,mDst, mPaint);
				if(alpha == 0)
				{
					mShowState = 3;
				}
			}
			else if(mShowState == 3) //end
			{
				// Leaving state 3 before dispatching makes the action run only once.
				mShowState = -1;
				// 101 hands the surface to the update UI through mIsShowLogo. 100 posts
				// EVENT_REPAIRSUCCESS to the owner. Any other action leaves the screen blank.
				if(GetAction() == 101)
				{
					mIsShowLogo = false;
				}
				else if(GetAction() == 100)
				{
					Message msg = mOwner.mHandler.obtainMessage();
					msg.what = MainUpdate.EVENT_REPAIRSUCCESS;
					mOwner.mHandler.sendMessage(msg);
				}
			}
			else if(mShowState == -1)
			{
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); 
			}
			
			// Time advances after the state step, so the first fade-in frame draws with alpha 0.
			mDisplayTime += deltime;
			Typeface font = Typeface.create("宋体", Typeface.BOLD); 
			// setColor also sets alpha to opaque, so the label is never faded. The next fade frame
			// calls setAlpha again before drawing the bitmap.
			mPaint.setColor(0xff464646);
			mPaint.setTypeface(font);
			mPaint.setTextSize(25);	
			String str = mChannelName;
			str +="-";
			str += mVersionName;
			// Example at 1600x900: the label baseline starts at (1360,873).
			canvas.drawText(str, UpdateView.mScreenRect.width() * 85 /100, UpdateView.mScreenRect.height() * 97 / 100,  mPaint);
			
		}
		
		/**
		 * 100 and 101 are the actions dispatched in state 3; whichever setter ran last wins.
		 */
		public void StartGame()
		{
			mLock.writeLock().lock();  
			mHideAction = 100;
			mLock.writeLock().unlock();  
		}
		
		public void StartUpdate()
		{
			mLock.writeLock().lock();  
			mHideAction = 101;
			mLock.writeLock().unlock();  
		}
		
		/**
		 * Zero until StartGame or StartUpdate runs, which keeps the hold state waiting.
		 */
		public int GetAction()
		{
			int res;
			mLock.readLock().lock();  
			res = mHideAction;
			mLock.readLock().unlock();  
			return res;
		}
	}
}
