/*
 * Runs MainActivity as host of the lobby APK that an update leaves under GamesData. The lobby's
 * own activities and service are checked through what they write to the Lobby log tag. setUp
 * copies the update config and the APK into temporary storage and fixes mApkPath before any test
 * builds a host. Requests from the lobby go through the current MockActivity's SendMessage and
 * take effect once the main looper is idled. Restarts and services are followed through
 * ShadowApplication's queues of started intents.
 */
package com.gardetia.club_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
	/**
	 * Given as strings, not class references, because the host is told to open these classes by
	 * name.
	 */
	private static final String LOBBY = "com.gardetia.lobby.LobbyActivity";
	private static final String GAME = "com.gardetia.lobby.GameActivity";
	@Rule public TemporaryFolder mStorage = new TemporaryFolder();
	private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());

	/** The state an update leaves: its config in the files dir and the lobby APK in GamesData. */
	@Before
	public void setUp() throws Exception {
		// This is set first, so the paths derived below, and the sdcard value the lobby logs,
		// point into the temporary folder.
		MainCommon.mSDCardPath = mStorage.getRoot().getPath();
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Files.copy(new File(UpdateServer.ROOT, "update_config.xml").toPath(), new File(files, "update_config.xml").toPath());
		// The paths are read from the copied config, then loadSetting fixes mSDCardPath and
		// mApkPath, and the APK is copied to that path next.
		MainCommon.ReadUpdateConfig(RuntimeEnvironment.getApplication());
		MainCommon.loadSetting(RuntimeEnvironment.getApplication());
		// The APK's folder does not yet exist in a fresh temporary folder, and Files.copy would
		// fail without it.
		new File(MainCommon.mApkPath).getParentFile().mkdirs();
		Files.copy(new File(UpdateServer.ROOT, "games/Update/launcher-javapatch.apk").toPath(), new File(MainCommon.mApkPath).toPath());
	}

	/**
	 * LaunchName picks what the host opens. MainActivity's own toString opens the lobby's first
	 * activity, and a class name opens that activity. GameParams reaches the opened activity's
	 * onCreate.
	 */
	private static Intent launch(String name, String params) {
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("LaunchName", name).putExtra("GameParams", params);
	}

	/**
	 * Returns the Lobby-tag messages and clears the log, so each assertion sees only the calls
	 * made since the previous one.
	 */
	private static List<String> lobbyLog() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lobby")) {
			calls.add(item.msg);
		}
		ShadowLog.clear();
		return calls;
	}

	/** The lobby asks its host for something: the host's MockActivity hands the lobby the message. */
	private static void lobbySends(MainActivity host, Message msg) {
		host.GetCurrentMockActivity().SendMessage(msg);
		// Idling lets the host finish handling the message, including work it posts, before the
		// test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity startLobby() {
		MainActivity host = Robolectric.buildActivity(MainActivity.class, launch(MainActivity.class.toString(), null)).setup().get();
		// Drops the start-up log, so the tests see only what follows.
		lobbyLog();
		return host;
	}

	@Test
	public void lobbyStartsItsFirstActivityAndGetsTheHostsEvents() {
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, launch(MainActivity.class.toString(), null)).setup();
		// Both lobby classes get onPreCreate with the host class, the APK path and the storage
		// root, before LobbyActivity is created.
		String pre = ".onPreCreate host=" + MainActivity.class.getName() + " apk=" + MainCommon.mApkPath
				+ " sdcard=" + mStorage.getRoot().getPath();
		assertEquals(List.of("LobbyActivity" + pre, "GameActivity" + pre, "LobbyActivity.onCreate GameParams=null",
				"LobbyActivity.onStart", "LobbyActivity.onResume"), lobbyLog());

		// The host passes key and motion events on to the lobby activity and returns true. The log
		// shows keycode 29 for A and the motion's coordinates.
		assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(controller.get().onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertTrue(controller.get().onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 2f, 0)));
		// Pause and stop on the host reach the lobby activity in that order.
		controller.pause().stop();
		assertEquals(List.of("LobbyActivity.onKeyDown 29", "LobbyActivity.onKeyUp 29", "LobbyActivity.onGenericMotionEvent 1.0,2.0",
				"LobbyActivity.onPause", "LobbyActivity.onStop"), lobbyLog());
	}

	@Test
	public void switchMovesToTheNamedActivity() {
		MainActivity host = startLobby();
		// The superclass check below must find this very Class object, so both lobby classes come
		// from one loaded copy of the APK.
		Class<?> lobby = host.GetCurrentMockActivity().mActivityInstance.getClass();
		// The lobby activity first gets a SendMessage with what=4097 and arg1=0. The host then
		// pauses and stops it and creates GameActivity, and the later key event reaches
		// GameActivity.
		lobbySends(host, Message.obtain(null, MainCommon.HOST_MESSAGE_STARTACTIVITY, new Intent().setClassName(host, GAME)));
		assertEquals(GAME, host.GetCurrentMockActivity().mClassName);
		assertSame(lobby, host.GetCurrentMockActivity().mActivityInstance.getClass().getSuperclass());
		host.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(List.of("LobbyActivity.SendMessage what=4097 arg1=0", "LobbyActivity.onPause",
				"LobbyActivity.onStop", "GameActivity.onCreate GameParams=null", "GameActivity.onKeyDown 29"), lobbyLog());
	}

	@Test
	public void restartGoesThroughMainRestartToTheNamedActivity() {
		MainActivity host = startLobby();
		// A restart finishes the host and starts MainRestart instead of switching in place, and
		// the GameParams travel in the intent.
		lobbySends(host, Message.obtain(null, MainCommon.HOST_MESSAGE_RESTARTACTIVITY, new Intent().setClassName(host, GAME).putExtra("GameParams", "room=7")));
		assertTrue(host.isFinishing());
		Intent restart = mApp.getNextStartedActivity();
		assertEquals(MainRestart.class.getName(), restart.getComponent().getClassName());

		Robolectric.buildActivity(MainRestart.class, restart).setup();
		// MainRestart starts nothing right away, but once the looper's clock is advanced 2 seconds
		// the relaunch intent is there.
		assertEquals(null, mApp.peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent again = mApp.getNextStartedActivity();
		// Extras are compared through toString because Bundle does not override equals. They match
		// a launch of GAME with GameParams room=7.
		assertEquals(launch(GAME, "room=7").getExtras().toString(), again.getExtras().toString());

		lobbyLog();
		// Building the host from that intent opens GameActivity directly with the params that were
		// passed.
		Robolectric.buildActivity(MainActivity.class, again).setup();
		assertTrue(lobbyLog().contains("GameActivity.onCreate GameParams=room=7"));
	}

	@Test
	public void serviceStartsTheLobbysService() {
		MainActivity host = startLobby();
		// The message's obj is the lobby service's class name. The host starts its own MainService
		// rather than that class.
		lobbySends(host, Message.obtain(null, MainCommon.HOST_MESSAGE_STARTSERVICE, "com.gardetia.lobby.LobbyService"));
		Intent start = mApp.getNextStartedService();
		assertEquals(MainService.class.getName(), start.getComponent().getClassName());

		// The lobby service's onPreCreate gets MainService as host, with the same APK and storage
		// paths as the activities.
		Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
		assertEquals(List.of("LobbyActivity.SendMessage what=4098 arg1=0", "LobbyService.onPreCreate host=" + MainService.class.getName() + " apk=" + MainCommon.mApkPath
				+ " sdcard=" + mStorage.getRoot().getPath(), "LobbyService.onCreate"), lobbyLog());
	}

	@Test
	public void paymentThatStartsNothingRepliesMinusOneAndResultsAreForwarded() {
		MainActivity host = startLobby();
		// An order with only ItemName starts no pay screen. The lobby gets what=4352, then
		// what=4353 with arg1 -1.
		Message pay = Message.obtain(null, MainCommon.HOST_MESSAGE_PAYMENT);
		Bundle order = new Bundle();
		order.putString("ItemName", "gold");
		pay.setData(order);
		lobbySends(host, pay);
		assertEquals(List.of("LobbyActivity.SendMessage what=4352 arg1=0", "LobbyActivity.SendMessage what=4353 arg1=-1"), lobbyLog());

		Intent payScreen = new Intent("pay");
		// The host's activity result reaches the lobby as what=4353, with the result code in arg1,
		// here 7.
		host.startActivityForResult(payScreen, 1);
		shadowOf(host).receiveResult(payScreen, 7, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("LobbyActivity.SendMessage what=4353 arg1=7"), lobbyLog());
	}

	@Test
	public void hostCopiesTheLobbysAssetFolderWithItsSubfolder() throws Exception {
		MainActivity host = startLobby();
		// The asset folder is read through the host and copied recursively, so the fonts subfolder
		// arrives too.
		MainCommon.copyAssetsDir(host, "skin", mStorage.getRoot().getPath());
		assertEquals("background=#102038\n", new String(Files.readAllBytes(new File(mStorage.getRoot(), "skin/colors.txt").toPath())));
		assertEquals("title=sans\n", new String(Files.readAllBytes(new File(mStorage.getRoot(), "skin/fonts/names.txt").toPath())));
	}
}
