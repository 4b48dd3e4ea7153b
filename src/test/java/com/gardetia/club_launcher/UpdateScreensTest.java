/*
 * Tests MainUpdate's dialogs and checks against temporary storage. The activity is only created,
 * so no update runs. shown() asserts that the latest AlertDialog is showing, checks its two button
 * labels and returns its message. A dialog without a second choice gives an empty negative label.
 */
package com.gardetia.club_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;

import com.gardetia.club_main.R;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainUpdate's other screens and checks, on a MainUpdate that is only created (no update runs). */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {
	@Rule public TemporaryFolder mStorage = new TemporaryFolder();
	private MainUpdate mUpdate;

	@Before
	public void setUp() {
		MainCommon.mSDCardPath = mStorage.getRoot().getPath();
		// loadSetting, run after the storage root is set, places mApkPath in the temporary folder,
		// which CheckGamesDataExist looks at.
		MainCommon.loadSetting(org.robolectric.RuntimeEnvironment.getApplication());
		mUpdate = Robolectric.buildActivity(MainUpdate.class).create().get();
	}

	private static String shown(String positive, String negative) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(positive, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(negative, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void dialogsShowTheirMessageAndButtons() {
		mUpdate.ShowCrashDialog();
		assertEquals("检测到您上一次异常退出游戏！！是否进行游戏修复?", shown("直接开始", "修复游戏"));
		// The positive button dismisses the crash dialog once the looper idles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		mUpdate.ShowLostSdcardDialog();
		assertEquals("未找到数据存储路径, 请确认是否插入外置存储设备", shown("退出", ""));
		mUpdate.ShowRepairSuccessDialog();
		assertEquals("更新成功，点击确定启动游戏", shown("启动游戏", ""));
		mUpdate.ShowRepairForbiddenDialog();
		assertEquals("服务器正在进行版本更新，请稍候", shown("退出", ""));
	}

	@Test
	public void checksAnswerFromTheFilesAndTheConfig() throws Exception {
		// Data counts as present only with both update_local.xml and the lobby APK at mApkPath.
		// The Update folder and the xml alone give false.
		assertFalse(mUpdate.CheckGamesDataExist());
		File data = new File(mStorage.getRoot(), MainCommon.PathLevel_GamesData);
		new File(data, "Update").mkdirs();
		new File(data, "update_local.xml").createNewFile();
		assertFalse(mUpdate.CheckGamesDataExist());
		new File(MainCommon.mApkPath).createNewFile();
		assertTrue(mUpdate.CheckGamesDataExist());

		assertFalse(mUpdate.CheckRepairBroken());
		// CheckRepairBroken reads the RepairBroken_FLAG boolean from the config preferences.
		mUpdate.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).edit().putBoolean("RepairBroken_FLAG", true).commit();
		assertTrue(mUpdate.CheckRepairBroken());

		assertFalse(mUpdate.CheckAppCrash());
		// The crash check reads the same flag that MainCommon.SetCrashFlag writes.
		MainCommon.SetCrashFlag(mUpdate, true);
		assertTrue(mUpdate.CheckAppCrash());
	}

	@Test
	public void logoUsesTheResourceAndRectGiven() {
		Rect rect = new Rect(10, 20, 110, 70);
		// The setting is static, so it is set before the activity builds its view. The finally
		// block resets it, so later activities get the default logo.
		UpdateView.SetLogoResource(R.drawable.update_logo2, rect);
		try {
			UpdateView.Gardetia_Logo logo = Robolectric.buildActivity(MainUpdate.class).create().get().mUpdateView.mGardetia_Logo;
			assertEquals(rect, logo.mDst);
			// The source rect is 30 by 30 here, taken from the drawable, while the destination is
			// exactly the rect given.
			assertEquals(new Rect(0, 0, 30, 30), logo.mSrc);
		} finally {
			UpdateView.SetLogoResource(0, null);
		}
	}
}
