package com.game.common;

import android.content.Context;
import android.provider.Settings;

import com.game.statserver.StatServer;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Test helpers around the stat server's stand-in, at the address that the build's setting names. */
public final class StatRequests {
	private StatRequests() {
	}

	public static StatServer startServer() throws Exception {
		// The port comes from the build's URL; the server itself binds only to loopback.
		return new StatServer(new URL(System.getProperty("game.stat.asp.server")).getPort());
	}

	/** Gives the simulated device an ANDROID_ID, as a phone has. */
	public static void giveAndroidId(Context context, String androidId) {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	/** Waits up to timeoutMillis for a request to path and returns its decoded query, or null if none came. */
	public static Map<String, String> await(StatServer server, String path, long timeoutMillis)
			throws InterruptedException {
		// An absolute deadline keeps the total wait at timeoutMillis however long each pass takes.
		long end = System.currentTimeMillis() + timeoutMillis;
		// do-while checks at least once, even with a timeout of zero.
		do {
			// requests() gives a copy, so the server thread can add while this loop runs.
			for (String request : server.requests()) {
				// The "?" keeps a longer path that only starts the same from matching.
				if (request.startsWith(path + "?")) {
					return query(request);
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private static Map<String, String> query(String request) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
}
