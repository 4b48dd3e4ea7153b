/*
 * Android calls this hook once per process, before any activity, service or receiver starts. The
 * static state that MainCommon and MainActivity set here is therefore ready for whichever
 * component comes first. super.onCreate runs first, then the three calls in the order shown, each
 * given this Application as its context.
 */
package com.gardetia.club_main;

import android.app.Application;

import com.gardetia.club_launcher.MainActivity;
import com.gardetia.club_launcher.MainCommon;

/**
 * The app's start: reads the channel and the host list before the first activity runs, and
 * hands the payment to MainActivity.
 */
public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		MainCommon.GetChannel(this);
		MainCommon.ReadHostList(this);
		MainActivity.SetPayment(new Payment());
	}
}
