/*
 * Tests Update against UpdateServer, with storage pointed at a temporary folder. setUp starts the
 * server and waits until Update's constructor has fetched the MD5 list in the background.
 * Downloads run on Update's own threads, so each check polls with Looping.until while the main
 * looper is advanced.
 */
package com.gardetia.club_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update's calls for one game, as the lobby makes them once the update config and update_ol.xml are in. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
	@Rule public TemporaryFolder mStorage = new TemporaryFolder();
	private UpdateServer mServer;
	private Update mUpdate;

	@Before
	public void setUp() throws Exception {
		// This is set before Update is built, so downloads land in the temporary folder that the
		// assertions read.
		MainCommon.mSDCardPath = mStorage.getRoot().getPath();
		mServer = new UpdateServer();
		mUpdate = new Update(RuntimeEnvironment.getApplication());
		// The constructor starts the MD5 list fetch itself, and the tests rely on it finishing
		// with UPDATE_OK before they touch mTasksMap.
		assertTrue(Looping.until(() -> mUpdate.mMD5DownloadState == Update.UPDATE_OK));
	}

	@After
	public void tearDown() {
		// Stopping the server frees its fixed port for the next test.
		mServer.close();
	}

	@Test
	public void gameDataIsDownloadedRecordedAndThenUpToDate() throws Exception {
		Update.TaskDownloadInfo chess = mUpdate.mTasksMap.get("Chess");
		assertEquals(Update.DOWNLOAD_INIT, chess.downloadState);
		// Files are fetched into GamesData_Cache, then listed in update_local.xml under GamesData.
		mUpdate.downloadGameData("Chess");
		assertTrue(Looping.until(() -> chess.downloadState == Update.DOWNLOAD_FINISH));
		// A positive speed shows that bytes were counted during the download.
		assertTrue(chess.downloadSpeed > 0);

		File cache = new File(mStorage.getRoot(), MainCommon.PathLevel_GamesData_Cache);
		assertEquals("board=8x8\n", new String(Files.readAllBytes(new File(cache, "Chess/board.cfg").toPath())));
		File data = new File(mStorage.getRoot(), MainCommon.PathLevel_GamesData);
		assertTrue(new String(Files.readAllBytes(new File(data, "update_local.xml").toPath())).contains("board.cfg"));
		assertNull(mUpdate.getFileInfo("Chess", "board.cfg"));

		// After Chess is moved from cache to data, the rebuild compares the local and online lists
		// again. Chess now matches and becomes DOWNLOAD_NEWEST, while Lobby, never downloaded,
		// stays DOWNLOAD_INIT.
		MainCommon.renameGamesData(MainCommon.mSDCardPath, "Chess");
		mUpdate.RebuildDownloadInfo();
		assertEquals(Update.DOWNLOAD_NEWEST, mUpdate.mTasksMap.get("Chess").downloadState);
		assertEquals(Update.DOWNLOAD_INIT, mUpdate.mTasksMap.get("Lobby").downloadState);
	}

	@Test
	public void singleFileIsDownloadedAndCheckedAgainstTheOnlineList() throws Exception {
		assertEquals(Update.DOWNLOAD_INIT, mUpdate.getFileInfo("Lobby", "room07.cfg").fileState);
		// Only this one file of Lobby is fetched. Its sibling room08.cfg is not fetched, and the
		// Lobby task keeps DOWNLOAD_INIT.
		mUpdate.downloadSingleFile("Lobby", "room07.cfg");
		assertTrue(Looping.until(() -> mUpdate.getFileInfo("Lobby", "room07.cfg").fileState == Update.DOWNLOAD_FINISH));
		File cache = new File(mStorage.getRoot(), MainCommon.PathLevel_GamesData_Cache);
		assertEquals("room=07\n", new String(Files.readAllBytes(new File(cache, "Lobby/room07.cfg").toPath())));
		assertFalse(new File(cache, "Lobby/room08.cfg").exists());
		assertEquals(Update.DOWNLOAD_INIT, mUpdate.mTasksMap.get("Lobby").downloadState);

		// Here a file counts as valid only when both the game and the file appear in the online
		// list. An unknown file or an unknown game both give false.
		assertTrue(mUpdate.CheckSingleFileValid("Lobby", "room07.cfg"));
		assertFalse(mUpdate.CheckSingleFileValid("Lobby", "room99.cfg"));
		assertFalse(mUpdate.CheckSingleFileValid("Poker", "room07.cfg"));
	}
}
