/*
 * Runs activity classes loaded from a separate APK inside this single Android activity. onCreate
 * reads a launch name from its Intent: with none it moves on to the update screen, otherwise it
 * builds assets, resources and a theme from the APK at MainCommon.mApkPath, instantiates every
 * activity that APK declares as a MockActivity through one DexClassLoader, and makes one of them
 * current. Lifecycle, key and motion events are forwarded to the current MockActivity. Loaded code
 * talks back through mHostHandler messages to switch activities, restart, control MainService,
 * exit or start payments.
 */
package com.gardetia.club_launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class MainActivity extends Activity {
	public static final String TAG = "MainActivity";

	/**
	 * Static, so it is shared by every instance and settable before this activity exists; while
	 * null, each payment request is answered at once with a failure reply.
	 */
	private static PaymentBase mPayment = null;

	private AssetManager mAssetManager;
	private Resources mResources;
	private Resources.Theme mTheme;
	private ClassLoader mClassLoader;
	private MockActivity mCurrentMockActivity;
	private MockActivity mFirstMockActivity;
	/**
	 * Keyed by MockActivity.mClassName; both the launch-name lookup and the switch-activity
	 * message resolve classes through this map.
	 */
	private HashMap<String, MockActivity> mMockActivitys = new HashMap<String, MockActivity>();

	public static void SetPayment(PaymentBase pay) {
		mPayment = pay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		setContentView(R.layout.activity_main);
		Log.d(TAG, "onCreate");
		Log.e("", "w=" + this.getResources().getDisplayMetrics().widthPixels
				+ " h=" + this.getResources().getDisplayMetrics().heightPixels);

		MainCommon.mMainActivityContext = this;

		MainCommon.copyAssetData(this, "Capability.xml", this.getFilesDir()
				.toString());

		// Three cases follow: no launch name, a launch name equal to MainActivity itself, or the
		// class name of a loaded activity.
		String LaunchName = getIntent().getStringExtra("LaunchName");
		String strparams = getIntent().getStringExtra("GameParams");

		Log.e(TAG, "MainActivity onCreate LaunchName=" + LaunchName + " GameParams=" + strparams);

		// Without a launch name, official builds go straight to MainUpdate, while every other
		// build type first shows a non-cancelable dialog naming the build type and continues only
		// from its button.
		if (LaunchName == null || LaunchName.isEmpty()) {
			String msg = "此版本非正式版 !";
			if( Update.UpdateConfigType.equalsIgnoreCase("develop")) {
				msg = "此版本是开发版!";
			} else if( Update.UpdateConfigType.equalsIgnoreCase("test")){
				msg = "此版本是测试版!";
			} 
			
			if( Update.UpdateConfigType.equalsIgnoreCase("official")) {
				StopMockService();
				startActivity(new Intent(MainActivity.this, MainUpdate.class));
				MainActivity.this.finish();
			} else {
				new AlertDialog.Builder(this).setCancelable(false).setTitle("")
				.setMessage(msg)
				.setPositiveButton("继续", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						StopMockService();
						startActivity(new Intent(MainActivity.this, MainUpdate.class));
						MainActivity.this.finish();
					}
				}).create().show();
			}

		} else if (LaunchName.equalsIgnoreCase(MainActivity.class.toString())) {
			MainCommon.ReadUpdateConfig(this);
			MainCommon.loadSetting(this);

			// Only this branch stops MainService; the named-activity branch below leaves a running
			// service alone.
			StopMockService();

			// Resources are loaded before the activities because CreateMockActivity immediately
			// runs OnPreCreate with this activity, whose getResources returns mResources once set.
			LoadResources();
			LoadActivitys();
			// mFirstMockActivity is the first class that loaded successfully, in the order the
			// APK's manifest lists activities; the empty Intent gives OnCreate null extras.
			SetCurrentMockActivity(mFirstMockActivity, new Intent());
		} else {
			MainCommon.ReadUpdateConfig(this);
			MainCommon.loadSetting(this);

			LoadResources();
			LoadActivitys();

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("GameParams",strparams);
			intent.putExtras(bundle);
			// If LaunchName names no loaded class, get returns null and SetCurrentMockActivity
			// does nothing, so no activity becomes current.
			SetCurrentMockActivity(mMockActivitys.get(LaunchName), intent);
		}

		// Runs after every branch, including those that have already called finish.
		JInputManager mInputManager = new JInputManager(this);
		Bundle params = new Bundle();
		params.putString("Params", "OnCreateMainActivity");
		mInputManager.SendBundleBroadcast(params);	
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		try {
			if (mCurrentMockActivity != null) {
				mCurrentMockActivity.OnResume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		try {
			if (mCurrentMockActivity != null) {
				mCurrentMockActivity.OnPause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (mCurrentMockActivity != null) {
				mCurrentMockActivity.OnStop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mCurrentMockActivity != null) {
				mCurrentMockActivity.OnDestroy();
			}
			StopMockService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// With no current activity this call throws, the exception is caught and the default
			// key handling runs.
			return mCurrentMockActivity.OnKeyDown(keyCode, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			if (mCurrentMockActivity != null) {
				return mCurrentMockActivity.OnKeyUp(keyCode, event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e) {
		try {
			// Returns true only when the current activity reports the event as consumed;
			// exceptions fall through to the default handling without logging.
			if (mCurrentMockActivity != null && mCurrentMockActivity.OnGenericMotionEvent(e)) {
				return true;
			}
		} catch (Exception e1) {
		}
		return super.onGenericMotionEvent(e);
	}



	/**
	 * Points a new AssetManager at the APK through its reflective addAssetPath, then wraps it in
	 * Resources using this activity's display metrics and configuration. If reflection fails,
	 * mAssetManager stays null.
	 */
	protected void LoadResources() {
		try {
			Log.e(TAG , "MainCommon.mApkPath ="+ MainCommon.mApkPath);
			AssetManager assetManager = AssetManager.class.newInstance();
			Method addAssetPath = assetManager.getClass().getMethod(
					"addAssetPath", String.class);
			addAssetPath.invoke(assetManager, MainCommon.mApkPath);
			mAssetManager = assetManager;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// super is used because this class's own getResources would return mResources once set.
		Resources superRes = super.getResources();
		mResources = new Resources(mAssetManager, superRes.getDisplayMetrics(),
				superRes.getConfiguration());
		mTheme = mResources.newTheme();
		// Copies the host theme's attributes into a theme built on the APK's resources.
		mTheme.setTo(super.getTheme());
		Log.e(TAG, "loadResources ok");
	}

	/**
	 * getPackageArchiveInfo reads the manifest of an APK file that need not be installed; a null
	 * result throws inside the try and no activity is loaded.
	 */
	protected void LoadActivitys() {
		try {
			Log.e(TAG, "MainCommon.mApkPath ="+ MainCommon.mApkPath);
			PackageInfo packages = this.getPackageManager()
					.getPackageArchiveInfo(MainCommon.mApkPath,PackageManager.GET_ACTIVITIES);
			if (packages.activities != null && packages.activities.length > 0) {
				for (ActivityInfo info : packages.activities) {
					CreateMockActivity(MainCommon.mApkPath, info.name);
				}
				Log.e(TAG, "LoadActivitys ok");
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void CreateMockActivity(String ApkPath, String className) {
		Log.e(TAG, "start LoadActivity, className=" + className);

		if (ApkPath == null || ApkPath.isEmpty()) {
			return;
		}

		if (className == null || className.isEmpty()) {
			return;
		}

		MockActivity mock = new MockActivity(this, className);
		File dex = this.getDir("dex", Context.MODE_PRIVATE);
		String Path = dex.getAbsolutePath();
		// One loader serves every class and is built from the first ApkPath seen; its optimized
		// output goes to the app's private "dex" directory, and its parent is the system class
		// loader rather than this app's loader.
		if (mClassLoader == null) {
			mClassLoader = new DexClassLoader(ApkPath, Path, null,ClassLoader.getSystemClassLoader());
		}
		mock.mDexClassLoader = (DexClassLoader) mClassLoader;
		try {
			Class<?> localClass = mock.mDexClassLoader.loadClass(className);
			Constructor<?> localConstructor = localClass.getConstructor();

			mock.mActivityInstance = localConstructor.newInstance();
			// getMethod also finds inherited public methods, whereas the getDeclaredMethod lookups
			// below see only methods declared on the class itself, so inherited lifecycle hooks
			// stay null.
			mock.onPreCreate = localClass.getMethod("onPreCreate", Activity.class,
					Handler.class,String.class, String.class);
			mock.onPreCreate.setAccessible(true);
			mock.onCreate = localClass.getDeclaredMethod("onCreate", Bundle.class);
			mock.onCreate.setAccessible(true);

			try {
				mock.onStart = localClass.getDeclaredMethod("onStart");
				mock.onStart.setAccessible(true);
			} catch (Exception e) {
			}
			try {
				mock.onResume = localClass.getDeclaredMethod("onResume");
				mock.onResume.setAccessible(true);
			} catch (Exception e) {
			}
			try {
				mock.onPause = localClass.getDeclaredMethod("onPause");
				mock.onPause.setAccessible(true);
			} catch (Exception e) {
			}
			try {
				mock.onStop = localClass.getDeclaredMethod("onStop");
				mock.onStop.setAccessible(true);
			} catch (Exception e) {
			}
			try {
				mock.onDestroy = localClass.getDeclaredMethod("onDestroy");
				mock.onDestroy.setAccessible(true);
			} catch (Exception e) {
			}
			try {
				mock.onKeyDown = localClass.getDeclaredMethod("onKeyDown",int.class, KeyEvent.class);
				mock.onKeyDown.setAccessible(true);
			} catch (Exception e) {
			}
			try {
				mock.onKeyUp = localClass.getDeclaredMethod("onKeyUp",int.class, KeyEvent.class);
				mock.onKeyUp.setAccessible(true);
			} catch (Exception e) {
			}
			try {
				mock.onGenericMotionEvent = localClass.getDeclaredMethod("onGenericMotionEvent",MotionEvent.class);
				mock.onGenericMotionEvent.setAccessible(true);
			} catch (Exception e) {
			}
			try {
				mock.sendMessage = localClass.getDeclaredMethod("SendMessage",Message.class);
				mock.sendMessage.setAccessible(true);
			} catch (Exception e) {
			}

			// Runs for every class as soon as it loads, before any of them becomes current,
			// handing over the host handler and the APK and SD-card paths.
			mock.OnPreCreate(this, mHostHandler, MainCommon.mApkPath,MainCommon.mSDCardPath);

			if (mFirstMockActivity == null) {
				mFirstMockActivity = mock;
			}
			// A repeated class name replaces the earlier entry in the map, while
			// mFirstMockActivity keeps the first one.
			mMockActivitys.put(mock.mClassName, mock);

			Log.d(TAG, "create activity = " + mock.mActivityInstance);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected " + name.getClassName());
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e(TAG, "onServiceConnected " + name.getClassName());
		}
	};

	/**
	 * MainService receives the class name in the "ClassName" extra.
	 */
	public void StartMockService(String classname) {
		Log.d(TAG, "StartMockService " + classname);

		Intent intent = new Intent(this, MainService.class);
		Bundle bundle = new Bundle();
		bundle.putString("ClassName", classname);
		intent.putExtras(bundle);
		startService(intent);
	}

	public void StopMockService() {
		Log.d(TAG, "StopMockService ");

		Intent intent = new Intent(this, MainService.class);
		stopService(intent);
	}

	public MockActivity GetCurrentMockActivity() {
		return mCurrentMockActivity;
	}

	/**
	 * A null mock is ignored and the current one stays. The old activity is paused and stopped but
	 * not destroyed and remains in the map; the new one gets OnCreate then OnStart on every
	 * switch, including a switch back, and OnResume is not called here.
	 */
	public void SetCurrentMockActivity(MockActivity mock, Intent intent) {
		if (mock != null) {

			try {
				if (mCurrentMockActivity != null) {
					mCurrentMockActivity.OnPause();
					mCurrentMockActivity.OnStop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				mCurrentMockActivity = mock;
				mCurrentMockActivity.OnCreate(intent.getExtras());
				mCurrentMockActivity.OnStart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Codes: 4097 switch activity, 4101 restart, 4098/4099 start/stop service,
	// 4100 exit, 4352 start payment, 4353 payment result
	public Handler mHostHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int code = msg.what;
			Log.e(TAG, "receive mHostHandler code: " + code);
			try {
				if (code == MainCommon.HOST_MESSAGE_STARTACTIVITY) {
					Intent intent = (Intent) msg.obj;
					// Unknown class names resolve to null and are ignored by
					// SetCurrentMockActivity.
					String classname = intent.getComponent().getClassName();
					SetCurrentMockActivity(mMockActivitys.get(classname),intent);
				} else if (code == MainCommon.HOST_MESSAGE_RESTARTACTIVITY) {
					Intent intent = (Intent) msg.obj;
					String classname = intent.getComponent().getClassName();
					String params = intent.getStringExtra("GameParams");

					// Restarts by launching MainRestart with LaunchName and GameParams extras,
					// then finishing this activity.
					Intent mainActivity = new Intent(MainActivity.this,MainRestart.class);
					Bundle bundle = new Bundle() ;
					bundle.putString("LaunchName",classname);
					bundle.putString("GameParams",params);
					mainActivity.putExtras(bundle);
					MainActivity.this.startActivity(mainActivity);
					MainActivity.this.finish();
				} else if (code == MainCommon.HOST_MESSAGE_STARTSERVICE) {
					StartMockService((String) msg.obj);

				} else if (code == MainCommon.HOST_MESSAGE_STOPSERVICE) {
					StopMockService();
				} else if (code == MainCommon.HOST_MESSAGE_SYSTEMEXIT) {
					StopMockService();
					MainActivity.this.finish();
					Log.e(TAG, "System.exit");
					// Ends the whole process right after finish, so onDestroy may never reach the
					// current activity.
					System.exit(0);
				} else if (code == MainCommon.HOST_MESSAGE_PAYMENT) {
					try {
						// Here "this" is the Handler, so StartPay gets both the activity and the
						// handler for its reply. When no payment object exists or StartPay returns
						// false, a reply with arg1 = -1 and the original data goes to the current
						// activity; a thrown exception yields no reply.
						if (mPayment == null || !mPayment.StartPay(MainActivity.this, this,msg.getData())) {
							Message newmsg = new Message();
							newmsg.what = MainCommon.HOST_MESSAGE_PAYMENTREPLY;
							newmsg.arg1 = -1;
							newmsg.setData(msg.getData());
							if (GetCurrentMockActivity() != null) {
								GetCurrentMockActivity().SendMessage(newmsg);
							}
						}
					} catch (Exception e) {
					}
				} else if (code == MainCommon.HOST_MESSAGE_PAYMENTREPLY) {
					if (GetCurrentMockActivity() != null) {
						// Replies, including those posted by onActivityResult, are forwarded
						// unchanged to whichever activity is current when they are handled.
						GetCurrentMockActivity().SendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public AssetManager getAssets() {
		// Once LoadResources succeeds, every asset, resource and theme lookup through this
		// activity, including lookups from loaded code given this activity, resolves against the
		// APK instead of the host.
		return (mAssetManager == null) ? super.getAssets() : mAssetManager;
	}

	@Override
	public Resources getResources() {
		return (mResources == null) ? super.getResources() : mResources;
	}

	@Override
	public Resources.Theme getTheme() {
		return (mTheme == null) ? super.getTheme() : mTheme;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result becomes a payment reply with arg1 = resultCode; requestCode and
		// the result Intent are not passed on, and posting through the handler delivers it on a
		// later loop.
		Log.e(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
		Message msg = new Message();
		msg.what = MainCommon.HOST_MESSAGE_PAYMENTREPLY;
		msg.arg1 = resultCode;
		mHostHandler.sendMessage(msg);
	}
}
