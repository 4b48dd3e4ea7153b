/*
 * Tests MainCommon's static setup: storage and APK paths, the update config, moving lobby folders
 * from cache to data, and the crash and first-run flags. MainCommon keeps these in static fields,
 * so tests set mSDCardPath themselves. tearDown restores the game database name for the tests that
 * follow.
 */
package com.gardetia.club_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainCommonTest {
	@Rule public TemporaryFolder mStorage = new TemporaryFolder();
	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// The database name is static and appears in paths such as the launcher_data one asserted
		// below.
		MainCommon.SetGameDatabase("launcher_data");
	}

	@Test
	public void loadSettingTakesTheFilesDirWhereTheDataIsAndPutsTheApkUnderUpdate() {
		// With no path set, loadSetting picks the files dir, where the GamePathRoot folder was
		// just created.
		MainCommon.mSDCardPath = null;
		File files = mContext.getFilesDir();
		new File(files, MainCommon.GamePathRoot).mkdirs();
		MainCommon.loadSetting(mContext);
		assertEquals(files.toString(), MainCommon.mSDCardPath);
		// The APK path is built under GamesData/Update inside the game database folder.
		assertEquals(files + "/www.launcher.example/launcher_data/GamesData/Update/launcher-javapatch.apk", MainCommon.mApkPath);

		// A path that is already set is kept as it is.
		MainCommon.mSDCardPath = mStorage.getRoot().getPath();
		MainCommon.loadSetting(mContext);
		assertEquals(mStorage.getRoot().getPath(), MainCommon.mSDCardPath);
	}

	@Test
	public void updateConfigSetsTheUrlsTheApkAndEveryDataPath() throws Exception {
		Files.copy(new File(UpdateServer.ROOT, "update_config.xml").toPath(), new File(mContext.getFilesDir(), "update_config.xml").toPath());
		// Returns true once the config in the files dir is read. The URLs and paths below all come
		// from it, with club_data as the database folder.
		assertTrue(MainCommon.ReadUpdateConfig(mContext));
		assertEquals("http://127.0.0.1:18765/games/", Update.UpdateDataUrl);
		assertEquals("club_main.apk", Update.SelfApkFile);
		assertEquals("http://127.0.0.1:18765/apk/club_main.apk", Update.SelfApkUrl);
		assertEquals("www.launcher.example/club_data/GamesData", MainCommon.PathLevel_GamesData);
		assertEquals("www.launcher.example/club_data/GamesData_Cache", MainCommon.PathLevel_GamesData_Cache);
		assertEquals("www.launcher.example/club_data/UserData", MainCommon.PathLevel_UserData);

		new File(mContext.getFilesDir(), "update_config.xml").delete();
		// Without the file it returns false.
		assertFalse(MainCommon.ReadUpdateConfig(mContext));
	}

	@Test
	public void moveLobbyDataMovesTheSixFoldersOnly() throws Exception {
		MainCommon.mSDCardPath = mStorage.getRoot().getPath();
		File cache = new File(mStorage.getRoot(), MainCommon.PathLevel_GamesData_Cache);
		// Six lobby folders plus Chess, a game folder that must stay in the cache.
		for (String folder : new String[] { "Engine", "DeamonApp", "Lobby", "Update", "MyLibs", "Common", "Chess" }) {
			new File(cache, folder + "/sub").mkdirs();
			Files.write(new File(cache, folder + "/sub/" + folder + ".cfg").toPath(), folder.getBytes());
		}
		File data = new File(mStorage.getRoot(), MainCommon.PathLevel_GamesData);
		// This file must survive, so a move merges into an existing GamesData folder instead of
		// replacing it.
		new File(data, "Lobby").mkdirs();
		Files.write(new File(data, "Lobby/kept.cfg").toPath(), "kept".getBytes());

		MainCommon.moveLobbyData(mContext);
		for (String folder : new String[] { "Engine", "DeamonApp", "Lobby", "Update", "MyLibs", "Common" }) {
			assertEquals(folder, new String(Files.readAllBytes(new File(data, folder + "/sub/" + folder + ".cfg").toPath())));
			// Each moved folder is gone from the cache afterwards.
			assertFalse(new File(cache, folder).exists());
		}
		assertTrue(new File(data, "Lobby/kept.cfg").isFile());
		assertTrue(new File(cache, "Chess/sub/Chess.cfg").isFile());
	}

	@Test
	public void crashAndFirstRunFlags() {
		// The crash flag starts false and reads back whatever SetCrashFlag stored.
		assertFalse(MainCommon.GetCrashFlag(mContext));
		MainCommon.SetCrashFlag(mContext, true);
		assertTrue(MainCommon.GetCrashFlag(mContext));

		// First-run flags start true and are cleared per key, so clearing FirstStartDownload
		// leaves FirstEndDownload true.
		assertTrue(MainCommon.GetFirstRun(mContext, "FirstStartDownload"));
		MainCommon.ClearFirstRun(mContext, "FirstStartDownload");
		assertFalse(MainCommon.GetFirstRun(mContext, "FirstStartDownload"));
		assertTrue(MainCommon.GetFirstRun(mContext, "FirstEndDownload"));
	}
}
