/*
 * Polls a condition for up to 3000 rounds. Each round advances the main looper's clock by 50 ms
 * and sleeps 10 ms of real time, so background threads and delayed main-thread work both progress.
 * It returns the last check, which is false on timeout.
 */
package com.gardetia.club_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper, and its clock, while the app's own threads work. */
final class Looping {
	static boolean until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}
}
