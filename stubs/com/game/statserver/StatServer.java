/*
 * Stand-in for the game's stat server (a game's server is not rebuilt here): a small HTTP server on loopback that
 * answers a registration (/RegistInfo.ashx) with "ok" and a charge report (/rececy.aspx) with "0", prints each
 * request it gets and keeps them for whoever started it.
 */
package com.game.statserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StatServer {
	private final HttpServer server;
	private final List<String> requests = new ArrayList<String>();

	public StatServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/RegistInfo.ashx", exchange -> answer(exchange, "ok"));
		server.createContext("/rececy.aspx", exchange -> answer(exchange, "0"));
		server.start();
	}

	private void answer(HttpExchange exchange, String body) throws IOException {
		String request = exchange.getRequestURI().toString();
		System.out.println("stat server got: " + request);
		synchronized (requests) {
			requests.add(request);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The requests received so far, each as its path and query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
