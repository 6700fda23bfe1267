package com.brinotia.game.popstar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Before
	public void openGame() {
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	@After
	public void unpaidAgain() {
		GameInterface.setPaid(false);
	}

	@Test
	public void unpaidPurchaseShowsFailure() {
		PayUtils.pay("80000");
		// Idling runs whatever pay posted to the main looper before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("购买失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidPurchaseShowsSuccess() {
		GameInterface.setPaid(true);

		PayUtils.pay("80010");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("购买成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownOrNullCodeIsRefusedBeforeBilling() {
		// Neither 99999 nor null passes order's own check, so both return error and no toast
		// follows.
		assertEquals("error", PayUtils.getInstance().order("99999"));
		assertEquals("error", PayUtils.getInstance().order(null));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, ShadowToast.shownToastCount());
	}
}
