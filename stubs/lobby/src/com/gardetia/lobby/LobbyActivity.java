package com.gardetia.lobby;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Lobby APK stand-in: the lobby's first activity, hosted by MainActivity through MockActivity.
 * It keeps the host's handler, logs each call with what came in, and passes the host the
 * messages that SendMessage asks for (4353, the payment reply, is only logged).
 */
public class LobbyActivity {
	protected static final String TAG = "Lobby";
	protected Handler mHostHandler;

	public void onPreCreate(Activity host, Handler handler, String apkPath, String sdCardPath) {
		mHostHandler = handler;
		Log.i(TAG, getClass().getSimpleName() + ".onPreCreate host=" + host.getClass().getName()
				+ " apk=" + apkPath + " sdcard=" + sdCardPath);
	}

	public void onCreate(Bundle bundle) {
		Log.i(TAG, getClass().getSimpleName() + ".onCreate GameParams="
				+ (bundle == null ? null : bundle.getString("GameParams")));
	}

	public void onStart() { Log.i(TAG, getClass().getSimpleName() + ".onStart"); }

	public void onResume() { Log.i(TAG, getClass().getSimpleName() + ".onResume"); }

	public void onPause() { Log.i(TAG, getClass().getSimpleName() + ".onPause"); }

	public void onStop() { Log.i(TAG, getClass().getSimpleName() + ".onStop"); }

	public void onDestroy() { Log.i(TAG, getClass().getSimpleName() + ".onDestroy"); }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, getClass().getSimpleName() + ".onKeyDown " + keyCode);
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, getClass().getSimpleName() + ".onKeyUp " + keyCode);
		return true;
	}

	public boolean onGenericMotionEvent(MotionEvent event) {
		Log.i(TAG, getClass().getSimpleName() + ".onGenericMotionEvent " + event.getX() + "," + event.getY());
		return true;
	}

	public void SendMessage(Message msg) {
		Log.i(TAG, getClass().getSimpleName() + ".SendMessage what=" + msg.what + " arg1=" + msg.arg1);
		if (msg.what != 4353) {
			mHostHandler.sendMessage(Message.obtain(msg));
		}
	}
}
