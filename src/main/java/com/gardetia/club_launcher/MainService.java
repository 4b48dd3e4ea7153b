/*
 * Foreground service that hosts code loaded at run time from the APK at MainCommon.mApkPath.
 * onCreate reads the update config before the storage settings because the config can change the
 * data folder that mApkPath comes from. Each start with an intent rebuilds the resource objects
 * from that APK. It also creates the class named by the ClassName extra through a DexClassLoader
 * and keeps it in mMockService. getAssets and getResources then return the APK's objects, so code
 * using this service as its Context sees that APK's resources. Destroying the service ends the
 * whole process.
 */
package com.gardetia.club_launcher;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class MainService extends Service
{
	public static final String TAG = "MainService";

	private Resources mResources;
	private AssetManager mAssetManager;  
	private Resources.Theme mTheme;  

	public MockService mMockService;

	public MainService()
	{}

	public class MainServiceBinder extends Binder
	{
		/**
		 * Local clients that bind get this service instance directly.
		 */
		public MainService getService()
		{
			return MainService.this;
		}
	}

	private MainServiceBinder mMainServiceBinder = new MainServiceBinder();

	@Override
	public IBinder onBind(Intent arg0)
	{
		Log.e(TAG, "++ ON BIND MainService ++");
		return mMainServiceBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.e(TAG, "++ ON UNBIND MainService ++");
		return super.onUnbind(intent);
	}

	/**
	 * Passed to the loaded class through onPreCreate; here each incoming message code is only
	 * logged.
	 */
	public Handler mHostHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int code = msg.what;
			Log.e(TAG, "Service receive mHostHandler code: " + code);
		}
	};

	private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.e(TAG, "MainServer BroadcastReceiver " + intent.getAction());
		}
	};

	@Override
	public void onCreate()
	{
		Log.e(TAG, "++ ON CREATE MainService ++");
		MainCommon.ReadUpdateConfig(this);
		MainCommon.loadSetting(this);
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		Log.e(TAG, "++ ON DESTROY ++");
		// Lets the loaded class clean up before the process ends below.
		if (mMockService != null)
			mMockService.OnDestroy();
		super.onDestroy();

		Log.e(TAG, "System.exit");
		System.exit(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Notification notification = new Notification();
		// startId, which is 1 or more, serves as the notification id.
		this.startForeground(startId, notification);
		int ret = super.onStartCommand(intent, flags, startId);

		Log.e(TAG, "onStartCommand  startId:" + startId + " command" + ret);
		// A null intent comes from the system restarting the service after its process was killed;
		// nothing is loaded then.
		if (intent != null)
		{
			LoadResources();
			CreateMockService(MainCommon.mApkPath, intent.getStringExtra("ClassName"));
		}

		return ret;
	}

	/**
	 * Builds an AssetManager by reflection and adds the APK with addAssetPath. It wraps that in
	 * Resources using the host's display metrics and configuration, with a theme copied from the
	 * host theme.
	 */
	protected void LoadResources()
	{
		try
		{
			AssetManager assetManager = AssetManager.class.newInstance();
			Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
			addAssetPath.invoke(assetManager, MainCommon.mApkPath);
			mAssetManager = assetManager;  
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Resources superRes = super.getResources();  
		mResources = new Resources(mAssetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());  
		mTheme = mResources.newTheme();  
		mTheme.setTo(super.getTheme());  
		Log.e(TAG, "loadResources ok");
	}

	@Override
	public AssetManager getAssets()
	{
		// Falls back to the host's assets until LoadResources has built its own.
		return mAssetManager == null ? super.getAssets() : mAssetManager;
	}

	@Override
	public Resources getResources()
	{
		Log.e(TAG, "call getResources " + mResources);
		return mResources == null ? super.getResources() : mResources;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void CreateMockService(String apkPath, String className)
	{
		Log.e(TAG, "start LoadService, className=" + className);
		// Nothing is loaded without both an APK path and a class name.
		if (apkPath == null || apkPath.isEmpty() || className == null || className.isEmpty())
			return;
		       
		MockService mockService = new MockService(this, className);
		// Private app folder where DexClassLoader writes optimized dex output.
		File dexOutputDir = this.getDir("dex", Context.MODE_PRIVATE);     // dex 优化输出目录
		String dexOutputPath = dexOutputDir.getAbsolutePath();  
		mockService.mDexClassLoader = new DexClassLoader(apkPath, dexOutputPath, null, ClassLoader.getSystemClassLoader());

		try
		{
			Class<?> localClass = mockService.mDexClassLoader.loadClass(className);
			// The class needs a public no-argument constructor. onPreCreate must be public with
			// parameters Service, Handler, String, String, while onCreate may have any access
			// because getDeclaredMethod and setAccessible are used.
			Constructor<?> localConstructor = localClass.getConstructor();

			mockService.mServiceInstance = localConstructor.newInstance();

			mockService.onPreCreate = localClass.getMethod("onPreCreate", Service.class, Handler.class, String.class, String.class);
			mockService.onPreCreate.setAccessible(true);

			mockService.onCreate = localClass.getDeclaredMethod("onCreate");
			mockService.onCreate.setAccessible(true);

			// onDestroy is optional; when the class does not declare it, the field stays unset.
			try
			{ 
				mockService.onDestroy = localClass.getDeclaredMethod("onDestroy");  
				mockService.onDestroy.setAccessible(true);  
			}
			catch (Exception e)
			{}

			// Stored before the two lifecycle calls, so onDestroy can still reach the instance if
			// either call throws.
			mMockService = mockService;
			mMockService.OnPreCreate(this, mHostHandler, MainCommon.mApkPath, MainCommon.mSDCardPath);
			mMockService.OnCreate();

			Log.d(TAG, "create service = " + mockService.mServiceInstance);  
		}
		catch (Exception e)
		{ 
			e.printStackTrace();  
		} 
	}
}
