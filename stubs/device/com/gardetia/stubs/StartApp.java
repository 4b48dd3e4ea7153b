package com.gardetia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.gardetia.club_launcher.MainActivity;
import com.gardetia.club_launcher.MainCommon;
import com.gardetia.club_launcher.MainUpdate;
import com.gardetia.club_launcher.UpdateView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Device stand-in for a start (run by stubs/start): Android's part of tapping the launcher icon. It
 * launches the LAUNCHER activity on a 1280x720 landscape display, presses the notice's 继续, starts
 * each activity or service the app starts, runs the main looper while the app's threads work, and
 * saves the update screen's last frame as target/update-screen.png. External storage is
 * target/sdcard, so it lasts from one run to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private Bitmap mFrame;
	private boolean mUpdateUiShown;

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		MainCommon.mSDCardPath = new File("target/sdcard").getAbsolutePath();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication device = shadowOf(app);

		ActivityController<? extends Activity> current =
				launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		if (notice != null && notice.isShowing()) {
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		for (int i = 0; i < 6000; i++) {
			Intent next = device.getNextStartedActivity();
			Intent service = device.getNextStartedService();
			if (service != null) {
				// A new service is built and started with startId 1 for every start intent,
				// whereas Android reuses a running service and counts its startId up.
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			}
			if (current.get() instanceof MainUpdate) {
				keepFrame((MainUpdate) current.get());
			}
			if (next != null) {
				saveFrame();
				// An intent without a component is not resolved, as Android would resolve it, but
				// ends the run.
				if (next.getComponent() == null) {
					System.out.println("START: stopped at " + next + " (outside the app)");
					return;
				}
				current.pause().stop();
				current = launch(next);
			}
			if (current.get() instanceof MainActivity && ((MainActivity) current.get()).GetCurrentMockActivity() != null) {
				System.out.println("START: the lobby's first activity started");
				return;
			}
			// Each step moves the main looper's clock on by 100 ms but sleeps only 10 ms, so
			// delayed messages come due about ten times faster, relative to the app's threads,
			// than on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		System.out.println("START: stopped in " + current.get().getClass().getName() + ", nothing more started");
	}

	private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		System.out.println("START: launching " + intent);
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** The last frame posted, but once the update UI has shown (the logo is gone), its last frame. */
	private void keepFrame(MainUpdate update) {
		ShadowBitmapSurfaceView surface = Shadow.extract(update.findViewById(com.gardetia.club_main.R.id.UpdateView));
		if (surface.getPostedFrame() != null && (!UpdateView.mIsShowLogo || !mUpdateUiShown)) {
			mFrame = surface.getPostedFrame();
			mUpdateUiShown = !UpdateView.mIsShowLogo;
		}
	}

	private void saveFrame() throws Exception {
		if (mFrame != null) {
			try (FileOutputStream out = new FileOutputStream("target/update-screen.png")) {
				mFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("START: the update screen's last frame saved as target/update-screen.png");
			mFrame = null;
		}
	}
}
