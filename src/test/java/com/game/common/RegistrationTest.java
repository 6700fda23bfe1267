package com.game.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.game.statserver.StatServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The registration that the app's start sends. Each test class runs in a JVM of its own, and the names sort the
 * no-registration case first, so that no earlier start's registration is still on its way.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {
	private static final String ANDROID_ID = "0123456789abcdef42";
	// no IMEI: the first 15 characters of ANDROID_ID stand for it
	private static final String UUID = "0123456789abcde" + "0123456789abcdef" + "g";
	/**
	 * The stored key holds both uuid and appid, so it matches only this device and app id.
	 */
	private static final String FLAG = "uuid=" + UUID + "&appid=10086";

	private Context app;
	private StatServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StatRequests.giveAndroidId(app, ANDROID_ID);
		server = StatRequests.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void alreadyRegisteredDeviceIsNotRegisteredAgain() throws Exception {
		// commit writes at once, so the flag is present before the start checks it.
		app.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE).edit().putBoolean(FLAG, true).commit();

		// Nine seconds without a request is taken to mean no registration was sent.
		assertNull(StatRequests.await(server, "/RegistInfo.ashx", 9000));
	}

	@Test
	public void startRegistersDeviceAndStoresFlag() throws Exception {
		// Registration is sent asynchronously after the start, so up to 12 s is allowed.
		Map<String, String> registration = StatRequests.await(server, "/RegistInfo.ashx", 12000);

		assertNotNull(registration);
		assertEquals("local", registration.get("cid"));
		assertEquals("10086", registration.get("appid"));
		assertEquals("com.bridevex.game.qsxxl", registration.get("pkgname"));
		assertEquals("益智游戏", registration.get("appname"));
		assertEquals(UUID, registration.get("uuid"));
		SharedPreferences data = app.getSharedPreferences("game_stat_data", Context.MODE_PRIVATE);
		// The flag is stored after the server answers, so it is polled for up to 20 × 100 ms = 2
		// s.
		for (int i = 0; i < 20 && !data.getBoolean(FLAG, false); i++) {
			Thread.sleep(100);
		}
		assertTrue(data.getBoolean(FLAG, false));
	}
}
