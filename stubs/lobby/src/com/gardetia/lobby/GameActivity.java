package com.gardetia.lobby;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Lobby APK stand-in: a second activity that the lobby switches to. The host looks its methods up
 * with getDeclaredMethod, so it declares each again but onStart, which it only inherits.
 */
public class GameActivity extends LobbyActivity {
	public void onPreCreate(Activity host, Handler handler, String apkPath, String sdCardPath) {
		super.onPreCreate(host, handler, apkPath, sdCardPath);
	}
	public void onCreate(Bundle bundle) { super.onCreate(bundle); }
	public void onResume() { super.onResume(); }
	public void onPause() { super.onPause(); }
	public void onStop() { super.onStop(); }
	public void onDestroy() { super.onDestroy(); }
	public boolean onKeyDown(int keyCode, KeyEvent event) { return super.onKeyDown(keyCode, event); }
	public boolean onKeyUp(int keyCode, KeyEvent event) { return super.onKeyUp(keyCode, event); }
	public boolean onGenericMotionEvent(MotionEvent event) { return super.onGenericMotionEvent(event); }
	public void SendMessage(Message msg) { super.SendMessage(msg); }
}
