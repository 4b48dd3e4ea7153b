/*
 * Serves files from ROOT over HTTP on a fixed loopback port, with one handler for every path. A
 * path registered with answer() gets its stored body and code. Otherwise an existing file is sent
 * with 200, and anything else gets an empty 404. The constructor starts the server, so each test
 * closes it before the next one binds the same port.
 */
package com.gardetia.club_launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: serves the update server stand-in as the build lays it out (target/update-server) on
 * the port that HostList.xml names. A test may give a path another answer.
 */
final class UpdateServer implements AutoCloseable {
	/**
	 * The update.server system property can point ROOT elsewhere.
	 */
	static final File ROOT = new File(System.getProperty("update.server", "target/update-server"));
	private final HttpServer mServer;
	private final Map<String, byte[]> mBodies = new HashMap<>();
	private final Map<String, Integer> mCodes = new HashMap<>();

	UpdateServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(ROOT, path);
			// Stored answers are checked first, so a test can override a real file.
			byte[] body = mBodies.containsKey(path) ? mBodies.get(path)
					: file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A stored code wins. Otherwise a stored answer or an existing file gets 200, and
			// anything else 404. For example, answer(path, 403, body) sends 403 with that body.
			int code = mCodes.getOrDefault(path, mBodies.containsKey(path) || file.isFile() ? 200 : 404);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
	}

	static String file(String path) throws IOException {
		return new String(Files.readAllBytes(new File(ROOT, path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Returns this, so answers can be chained before the activity starts.
	 */
	UpdateServer answer(String path, int code, byte[] body) {
		mCodes.put(path, code);
		mBodies.put(path, body);
		return this;
	}

	UpdateServer answer(String path, String body) {
		return answer(path, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
