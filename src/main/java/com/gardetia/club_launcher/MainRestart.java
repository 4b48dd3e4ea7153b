/*
 * Bridge screen that relaunches MainActivity. onCreate reads LaunchName from its intent, and after
 * a 2000 ms delay the handler starts MainActivity with the same LaunchName and GameParams extras.
 * Without LaunchName, it finishes and ends the process at once. Any pause also ends the process,
 * so it exits as soon as another screen covers this one.
 */
package com.gardetia.club_launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

public class MainRestart extends Activity
{
	private static final String TAG = "RestartActivity";

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// what 1 is the only message posted; obj carries the original launch intent.
			if(msg.what == 1)
			{
				Intent intent = (Intent)msg.obj;
				String className = intent.getStringExtra("LaunchName");
				String gameparam = intent.getStringExtra("GameParams");
				Log.e(TAG, "RestartActivity, class=" + className + " param=" + gameparam);
				Intent act = new Intent(MainRestart.this, MainActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("LaunchName", className);
				bundle.putString("GameParams", gameparam);
				act.putExtras(bundle);

				startActivity(act);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.e(TAG, "++ ON CREATE ++");
		// The window flag and the no-title feature are set before setContentView, which the
		// platform requires for requestWindowFeature.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		String classname = getIntent().getStringExtra("LaunchName");

		if (null != classname)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			msg.obj = getIntent();
			mHandler.sendMessageDelayed(msg, 2000);
		}
		else
		{
			finish();
			Log.e(TAG, "System.exit");
			System.exit(0);
		}
	}

	@Override
	protected void onPause()
	{
		Log.e(TAG, "++ ON PAUSE ++");

		super.onPause();
		MobclickAgent.onPause(this);
		finish();
		Log.e(TAG, "System.exit");
		System.exit(0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart()
	{
		Log.e(TAG, "++ ON START ++");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Log.e(TAG, "++ ON onStop ++");
		super.onStop();
		finish();
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never reaches the superclass, so the default handling that would close this screen
		// during the delay does not start.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		return super.onKeyDown(keyCode, event);
	}
}
