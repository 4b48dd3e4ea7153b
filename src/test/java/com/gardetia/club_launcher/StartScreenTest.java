/*
 * Checks MainActivity launched without extras. It copies Capability.xml into the files dir and
 * sends the OnCreateMainActivity raw-data broadcast. Unless UpdateConfigType is official, it also
 * shows a notice whose positive button starts MainUpdate and finishes this activity.
 */
package com.gardetia.club_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	@Test
	public void startCopiesCapabilityBroadcastsAndContinuesToUpdate() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(new File(activity.getFilesDir(), "Capability.xml").isFile());
		// Index 0 holds the raw-data broadcast, the first one the activity sends.
		Intent raw = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(JInputManager.JInputManager_RawData_Action, raw.getAction());
		assertEquals("OnCreateMainActivity", raw.getStringExtra("Params"));

		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("此版本是测试版!", shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The switch to MainUpdate happens in the click handler, so it is checked only after the
		// looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainUpdate.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void officialHostTypeGoesStraightOnToUpdate() {
		// With the official type no notice is shown, and the switch happens during setup itself.
		Update.UpdateConfigType = "official";
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MainUpdate.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
