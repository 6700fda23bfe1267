package com.brinotia.game.popstar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * In a class (and so a JVM) of its own: after exit all, PayUtils stays marked as exiting. The scheduled exit is
 * never run here, as it ends the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitAllTest {
	@Test
	public void cancelStillExitsTwoSecondsLater() {
		Robolectric.buildActivity(AppActivity.class).setup();

		PayUtils.asynexitAll();
		// The exit dialog shows only after a delay (over 50 ms, per ExitTest), so 100 ms lets it
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The cancel's own uptime is kept, because the exit is expected exactly 2000 ms after it.
		long cancelled = SystemClock.uptimeMillis();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("正在为您退出....", ShadowToast.getTextOfLatestToast());
		// This time is an uptime, so 2000 ms counts from the cancel, not from asynexitAll.
		assertEquals(Duration.ofMillis(cancelled + 2000),
				shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
