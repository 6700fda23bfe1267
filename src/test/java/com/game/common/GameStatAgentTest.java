package com.game.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.brinotia.game.popstar.AppActivity;
import com.brinotia.game.popstar.PayUtils;
import com.game.statserver.StatServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStatAgentTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void purchaseIsReportedAndUnknownCodeIsNot() throws Exception {
		// ANDROID_ID is set before the activity starts, so the start already sees it.
		StatRequests.giveAndroidId(app, "0123456789abcdef42");
		StatServer server = StatRequests.startServer();
		try {
			assertEquals("local", GameStatAgent.getChannel(app));
			Robolectric.buildActivity(AppActivity.class).setup();

			GameStatAgent.chargeStat("026");
			// 026 sends nothing, and 1.5 s with no request is taken as proof.
			assertNull(StatRequests.await(server, "/rececy.aspx", 1500));

			PayUtils.pay("80000");
			Map<String, String> report = StatRequests.await(server, "/rececy.aspx", 5000);
			assertNotNull(report);
			// Code 80000 is reported as fee id 003 at fee 400, on the same local channel
			// getChannel gave, even though billing answered unpaid.
			assertEquals("003", report.get("appfeeid"));
			assertEquals("400", report.get("appfee"));
			assertEquals("local", report.get("qd"));
		} finally {
			// The server binds a fixed port, so it is stopped even when an assertion fails.
			server.stop();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fromJsonBuildsMapsAndLists() {
		HashMap<String, Object> nested = GameStatAgent.fromJson("{\"result\":\"ok\",\"conf\":{\"usetime\":60},\"ids\":[1,[2]]}");
		assertEquals("ok", nested.get("result"));
		assertEquals(60, ((Map<String, Object>) nested.get("conf")).get("usetime"));
		List<Object> ids = (List<Object>) nested.get("ids");
		assertEquals(1, ids.get(0));
		assertEquals(Arrays.asList(2), ids.get(1));

		// A top-level array comes back under the key fakelist.
		assertEquals(Arrays.asList("a", "b"), GameStatAgent.fromJson("[\"a\",\"b\"]").get("fakelist"));
		// Text that is not JSON gives an empty map rather than an exception.
		assertTrue(GameStatAgent.fromJson("ok").isEmpty());
	}

	@Test
	public void numericMetaDataComesBackAsText() {
		assertEquals("10086", GameStatAgent.getMetaData(app, "GAME_STAT_APP_ID"));
	}

	@Test
	public void uuidJoinsImeiAndAndroidId() {
		StatRequests.giveAndroidId(app, "0123456789abcdef42");
		// With no IMEI, the first 15 characters of ANDROID_ID take its place, then its first 16
		// characters and a trailing g.
		assertEquals("0123456789abcde" + "0123456789abcdef" + "g", GameStatAgent.getUUID(app));

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// Once an IMEI is set, it replaces only the first part.
		assertEquals("860000000000001" + "0123456789abcdef" + "g", GameStatAgent.getUUID(app));
	}
}
