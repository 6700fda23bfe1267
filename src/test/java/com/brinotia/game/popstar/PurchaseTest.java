package com.brinotia.game.popstar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Test
	public void unpaidPurchaseShowsFailure() {
		Robolectric.buildActivity(AppActivity.class).setup();

		PayUtils.pay("80000");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("购买失败！", ShadowToast.getTextOfLatestToast());
	}
}
