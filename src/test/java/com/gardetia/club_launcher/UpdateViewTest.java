/*
 * Robolectric tests of the update screen. Two tests run a full MainUpdate start against an
 * UpdateServer and check that it hands over to MainActivity. The others only create the activity
 * and call the view's surface, progress and carousel drawing by hand. Before each test, storage is
 * pointed at a fresh temporary folder and the logo flag is reset, because both are static fields
 * shared by every test.
 */
package com.gardetia.club_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class UpdateViewTest {
	/**
	 * A fresh folder for each test, which the rule deletes afterwards, so files written by one
	 * test never reach the next.
	 */
	@Rule public TemporaryFolder mStorage = new TemporaryFolder();

	@Before
	public void setUp() {
		MainCommon.mSDCardPath = mStorage.getRoot().getPath();
		UpdateView.mIsShowLogo = true;
	}

	/** A MainUpdate that is only created: its view is built, no update runs and nothing draws. */
	private static UpdateView view() {
		return Robolectric.buildActivity(MainUpdate.class).create().get().mUpdateView;
	}

	private static MainUpdate runUpdate(ShadowApplication app) throws Exception {
		MainUpdate update = Robolectric.buildActivity(MainUpdate.class).setup().get();
		// Peeking leaves the intent in the queue, so getNextStartedActivity below still returns
		// it; assertTrue fails the test if Looping.until gives up before any activity is started.
		assertTrue(Looping.until(() -> app.peekNextStartedActivity() != null));
		// Set before the assertion below, so the flag is raised even when that assertion fails.
		update.mUpdateView.mStopThread = true;
		// Class.toString gives "class com.gardetia.club_launcher.MainActivity", so the extra must
		// hold that exact text, not the bare class name.
		assertEquals(MainActivity.class.toString(), app.getNextStartedActivity().getStringExtra("LaunchName"));
		return update;
	}

	@Test
	public void upToDateStartDownloadsNothingAndTheLogoLeadsToTheLobby() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		try (UpdateServer server = new UpdateServer()) {
			runUpdate(app);
			// The flag is static, so it is set again before the second start, just as setUp set it
			// for the first.
			UpdateView.mIsShowLogo = true;
			MainUpdate again = runUpdate(app);
			// The first run already brought the Lobby task up to date, so this second run has
			// nothing to download.
			assertEquals(Update.DOWNLOAD_NEWEST, again.mSplashUpdate.mTasksMap.get("Lobby").downloadState);
			assertTrue(UpdateView.mIsShowLogo);
		}
	}

	@Test
	public void surfaceCreatedAgainKeepsItsDrawingThread() {
		UpdateView view = view();
		view.surfaceCreated(view.mSurfaceHolder);
		view.surfaceCreated(view.mSurfaceHolder);
		assertTrue(view.mUpdateThread.isAlive());
		view.mStopThread = true;
	}

	@Test
	public void progressNumbersReachTheTextAndTheBar() {
		UpdateView view = view();
		view.UpdateProcess(3072000, 50, 5000);
		// The canvas shadow records each drawText in call order, and getDrawnTextEvent reads them
		// back by index.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
		view.DrawUpdateUI(canvas, 30);

		assertEquals("正在下载游戏数据          下载剩余时间: 10 分钟", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals("下载速度: 4.8 KB/S", shadowOf(canvas).getDrawnTextEvent(1).text);
		assertEquals("已下载 50%", shadowOf(canvas).getDrawnTextEvent(2).text);
		UpdateView.Widget_Progress bar = view.mWidget_Progress;
		// At 50 percent the filled bar must be exactly half the background width, compared using
		// integer division.
		assertEquals(bar.mProgressBGDst.width() / 2, bar.mProgressDst.width());
	}

	@Test
	public void carouselMovesOneSlotAfterItsPauseAndPutsTheHeadLast() {
		UpdateView.Widget_Image carousel = view().mWidget_Image;
		UpdateView.Widget_Image.ImageNode head = carousel.mHeadNode;
		UpdateView.Widget_Image.ImageNode second = head.mNextNode;
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));

		// The 8000 call leaves the carousel resting in state 0; the move only starts on the next
		// call.
		carousel.Draw(canvas, 8000);
		assertEquals(0, carousel.mImageState);
		carousel.Draw(canvas, 1);
		// Capped at 20 steps, so a carousel stuck in state 1 fails the check below instead of
		// looping forever.
		for (int i = 0; i < 20 && carousel.mImageState == 1; i++) {
			carousel.Draw(canvas, 30);
		}
		assertEquals(0, carousel.mImageState);
		// After one slot the old head becomes the tail and takes mDest7, and the old second node
		// becomes the head in mDest0.
		assertSame(second, carousel.mHeadNode);
		assertSame(head, carousel.mTailNode);
		assertEquals(carousel.mDest7, head.mNowRect);
		assertEquals(carousel.mDest0, second.mNowRect);
	}
}
