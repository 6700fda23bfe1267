/*
 * Checks the delayed exit dialog. Two quick asynexit calls give one dialog, shown between 50 and
 * 100 ms later. Cancelling it keeps the activity running with nothing queued, and a later asynexit
 * shows a fresh dialog.
 */
package com.brinotia.game.popstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	@Test
	public void exitDialogComesOnceAndCancelKeepsGame() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

		PayUtils.asynexit();
		PayUtils.asynexit();
		// The paused main looper runs posted tasks only as the test advances its clock, so the
		// dialog is absent at 50 ms and present by 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		// ZERO means the looper holds no queued task, so cancelling schedules no exit.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		PayUtils.asynexit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
