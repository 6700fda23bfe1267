package com.brinotia.game.popstar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.game.common.StatRequests;
import com.game.statserver.StatServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game with Robolectric as its Android host, in place of a phone: the stat server's stand-in at the
 * address that the start's settings name, the app as Android opens it, a purchase for each code of -Dpay, then the
 * exit dialog, confirmed, so that the game ends itself. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	public static void main(String[] args) {
		System.setProperty("robolectric.logging", "stdout");
		// runClasses returns only if the game did not end the JVM, so reaching here is a failure.
		System.out.println("the game did not end itself: " + JUnitCore.runClasses(GameStart.class).getFailures());
		System.exit(1);
	}

	@Test
	public void run() throws Exception {
		// The server starts before the activity so that the registration sent at start reaches it.
		StatServer server = StatRequests.startServer();
		// The UUID is built from ANDROID_ID, so it must be set before the start.
		StatRequests.giveAndroidId(RuntimeEnvironment.getApplication(), "9f3c2a71b4e85d06");
		Robolectric.buildActivity(AppActivity.class).setup();
		System.out.println("registration: " + StatRequests.await(server, "/RegistInfo.ashx", 10000));

		// An unset or empty -Dpay splits into one empty code, which is skipped.
		for (String code : System.getProperty("pay", "").split(",")) {
			if (code.isEmpty()) {
				continue;
			}
			// Counting first keeps an older toast from being reported as this purchase's answer.
			int toasts = ShadowToast.shownToastCount();
			PayUtils.pay(code);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("pay " + code + ": "
					+ (ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : "no toast"));
		}
		// Charge reports arrive asynchronously; one second lets them land before the list is
		// printed.
		Thread.sleep(1000);
		System.out.println("stat server received: " + server.requests());

		PayUtils.asynexit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("exit dialog: " + shadowOf(dialog).getMessage());
		// Confirming is what ends the game and the JVM.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
