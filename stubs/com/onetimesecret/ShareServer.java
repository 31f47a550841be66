/*
 * Stand-in for the onetimesecret share service, for running the app on this machine: it serves
 * POST /api/v1/share over HTTPS on the loopback address, with the key of the JVM's default
 * SSLContext (javax.net.ssl.keyStore), keeps each secret under a new random key and answers that
 * key and whether a passphrase came.
 */
package com.onetimesecret;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class ShareServer {
	/** The secrets taken, by key: the secret and its passphrase, or null when none came. */
	public final Map<String, String[]> secrets = new ConcurrentHashMap<String, String[]>();
	private final SecureRandom random = new SecureRandom();
	private final HttpsServer server;

	public ShareServer(int port) throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/api/v1/share", this::share);
		server.start();
	}

	private void share(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		String passphrase = form.get("passphrase");
		String key = new BigInteger(160, random).toString(36);
		secrets.put(key, new String[] { form.get("secret"), passphrase });
		// Answers only two fields, unlike the real share API, which also returns metadata_key and
		// ttl.
		String answer = "{\"secret_key\":\"" + key + "\",\"passphrase_required\":"
				+ (passphrase != null) + "}";
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public void stop() {
		server.stop(0);
	}
}
