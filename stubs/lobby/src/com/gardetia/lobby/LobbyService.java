package com.gardetia.lobby;

import android.app.Service;
import android.os.Handler;
import android.util.Log;

/**
 * Lobby APK stand-in: the lobby's service, hosted by MainService through MockService. It keeps the
 * host's handler and logs each call with what came in.
 */
public class LobbyService {
	private Handler mHostHandler;

	public void onPreCreate(Service host, Handler handler, String apkPath, String sdCardPath) {
		mHostHandler = handler;
		Log.i("Lobby", "LobbyService.onPreCreate host=" + host.getClass().getName() + " apk=" + apkPath
				+ " sdcard=" + sdCardPath);
	}

	public void onCreate() { Log.i("Lobby", "LobbyService.onCreate"); }

	public void onDestroy() { Log.i("Lobby", "LobbyService.onDestroy"); }
}
