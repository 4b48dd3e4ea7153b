/*
 * End-to-end tests of MainUpdate against UpdateServer. Each test starts the activity, which runs
 * the update in the background, then polls with Looping.until for the next started activity or the
 * latest dialog. Server answers are changed before start to cover a missing folder, a server that
 * is down or silent, a shutdown, a 403, a bad file name, an MD5 mismatch and a newer APK. Failures
 * end in the same retry-or-quit dialog, whose message carries the cause.
 */
package com.gardetia.club_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule public TemporaryFolder mStorage = new TemporaryFolder();
	private UpdateServer mServer;
	private MainUpdate mUpdate;

	@Before
	public void setUp() throws Exception {
		MainCommon.mSDCardPath = mStorage.getRoot().getPath();
		UpdateView.mIsShowLogo = true;
		mServer = new UpdateServer();
	}

	@After
	public void tearDown() {
		mServer.close();
		if (mUpdate != null) {
			mUpdate.mRepairState = -1;
			mUpdate.mUpdateView.mStopThread = true;
		}
	}

	private ShadowApplication start() {
		// setup runs create, start and resume, which begins the update.
		mUpdate = Robolectric.buildActivity(MainUpdate.class).setup().get();
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private AlertDialog dialog() throws Exception {
		start();
		// Waits for the background update to show a dialog, which failMessage and the APK test
		// then read.
		assertTrue(Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String failMessage() throws Exception {
		AlertDialog fail = dialog();
		assertEquals("网络连接异常，请检查网络并重试", shadowOf(fail).getTitle().toString());
		assertEquals("重试", fail.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("退出", fail.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return shadowOf(fail).getMessage().toString();
	}

	@Test
	public void updateDownloadsTheLobbyMovesItAndOpensIt() throws Exception {
		// Success ends by starting MainActivity with LaunchName set to MainActivity's toString,
		// which opens the lobby.
		ShadowApplication app = start();
		assertTrue(Looping.until(() -> app.peekNextStartedActivity() != null));

		Intent lobby = app.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), lobby.getComponent().getClassName());
		assertEquals(MainActivity.class.toString(), lobby.getStringExtra("LaunchName"));
		File root = new File(mStorage.getRoot(), "www.launcher.example/club_data");
		File data = new File(root, "GamesData");
		// The update moves lobby data from GamesData_Cache into GamesData, records the files in
		// update_local.xml and puts MyLibs into the files dir.
		assertEquals(new File(data, "Update/launcher-javapatch.apk").getPath(), MainCommon.mApkPath);
		assertTrue(new File(MainCommon.mApkPath).isFile());
		assertTrue(new File(data, "Lobby/strings.txt").isFile());
		assertFalse(new File(root, "GamesData_Cache/Lobby").exists());
		String local = new String(Files.readAllBytes(new File(data, "update_local.xml").toPath()), "UTF-8");
		assertTrue(local.contains("f5d22191b0fefe5c1828c71e45d52530"));
		assertTrue(new File(mUpdate.getFilesDir(), "MyLibs/libclub.cfg").isFile());
	}

	@Test
	public void lobbyFolderMissingOnlineStillUpdates() throws Exception {
		// Removing the Common element from the online list must not stop the update.
		mServer.answer("/games/update_ol.xml", UpdateServer.file("games/update_ol.xml").replaceAll("(?s)<Common>.*</Common>", ""));
		ShadowApplication app = start();
		assertTrue(Looping.until(() -> app.peekNextStartedActivity() != null));
	}

	@Test
	public void serverDownEndsInTheFailDialogAfterRetries() throws Exception {
		// Closing first makes every download fail. After the retries mRetryDownload is back at 0,
		// and the message names the config file it tried.
		mServer.close();
		assertTrue(failMessage().startsWith("下载文件:[http://127.0.0.1:18765/update_config.xml] 出错。"));
		assertEquals(0, mUpdate.mRetryDownload);
	}

	@Test
	public void silentServerTimesOutAndIsRetried() throws Exception {
		// The socket accepts connections but never answers, so the download times out and is
		// retried, which raises mRetryDownload.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Update.UpdateConfigUrl = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/";
			start();
			assertTrue(Looping.until(() -> mUpdate.mRetryDownload > 0));
		}
	}

	@Test
	public void shutDownShowsTheMaintenanceMessage() throws Exception {
		// ShutDown=1 in the config ends in the maintenance message instead of an update.
		mServer.answer("/update_config.xml",
				UpdateServer.file("update_config.xml").replace("ShutDown=\"0\"", "ShutDown=\"1\""));
		assertEquals("[服务器正在维护, 请稍候登陆]", failMessage());
	}

	@Test
	public void forbiddenAnswerShowsItsMessage() throws Exception {
		// A 403 for the config gives its own message.
		mServer.answer("/update_config.xml", 403, "forbidden".getBytes());
		assertEquals("服务器正在维护, 请稍候登录", failMessage());
	}

	@Test
	public void fileNameLeavingItsFolderIsRefused() throws Exception {
		// A file name with .. is refused before any write, so nothing appears outside the data
		// folders.
		mServer.answer("/games/update_ol.xml", UpdateServer.file("games/update_ol.xml")
				.replace("name=\"lobby.cfg\"", "name=\"../../escape.cfg\""));
		assertTrue(failMessage().contains("invalid file name: ../../escape.cfg"));
		assertFalse(new File(mStorage.getRoot(), "www.launcher.example/club_data/escape.cfg").exists());
	}

	@Test
	public void fileNotMatchingItsMd5IsRefused() throws Exception {
		// The body no longer matches its listed MD5, so the file is not kept in GamesData.
		mServer.answer("/games/Lobby/lobby.cfg", "tampered");
		assertTrue(failMessage().contains("md5 mismatch: lobby.cfg"));
		assertFalse(new File(mStorage.getRoot(), "www.launcher.example/club_data/GamesData/Lobby/lobby.cfg").exists());
	}

	@Test
	public void newerSelfApkIsDownloadedAndOfferedForInstall() throws Exception {
		// The file lies next to ROOT, not under it, so only the answer below serves it.
		File apk = new File(UpdateServer.ROOT.getParentFile(), "newer/club_main.apk");
		// Raising ApkVersion from 1 to 2, with the file's real size, makes the update fetch this
		// APK.
		mServer.answer("/update_config.xml", UpdateServer.file("update_config.xml")
				.replace("ApkVersion=\"1\" ApkSize=\"0\"", "ApkVersion=\"2\" ApkSize=\"" + apk.length() + "\""));
		mServer.answer("/apk/club_main.apk", 200, Files.readAllBytes(apk.toPath()));

		AlertDialog install = dialog();
		assertEquals("APK已更新到最新版,请点击确定安装", shadowOf(install).getMessage().toString());
		// Confirming starts an ACTION_VIEW intent on the downloaded file in the files dir, with
		// the package-archive type.
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(mUpdate.getFilesDir(), "club_main.apk")), view.getData());
		assertEquals("application/vnd.android.package-archive", view.getType());
	}
}
