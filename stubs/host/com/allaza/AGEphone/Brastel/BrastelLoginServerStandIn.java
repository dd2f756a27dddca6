/*
 * Stand-in for the card login server (an outside server; test and start class path only): an HTTP
 * server on localhost that checks the login code and PIN that BrastelLoginClient posts against the
 * cards added to it and answers with the SIP account of the card, one "name=value" line each.
 * Result codes: 0 ok, 404 unknown code, 401 wrong PIN, 400 code or PIN missing.
 */
package com.allaza.AGEphone.Brastel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BrastelLoginServerStandIn {
	/** The port in the string resource brastel_login_server_url */
	public static final int PORT = 18561;

	private final HttpServer server;
	private final String sipDomain;
	private final Map<String, String[]> cards = new HashMap<String, String[]>();

	public BrastelLoginServerStandIn(String sipDomain) throws IOException {
		this.sipDomain = sipDomain;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/brastel/login", exchange -> {
			Map<String, String> fields = formFields(exchange.getRequestBody());
			byte[] answer = answer(fields.get("code"), fields.get("pin")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	/** The fields of a form body (name=value pairs joined by "&", URL-encoded); the other servers' stand-ins read theirs so too */
	public static Map<String, String> formFields(InputStream body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		try (body) {
			for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int separator = pair.indexOf('=');
				if (separator > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	/** A card whose code and PIN give the SIP account, password and display name */
	public synchronized void addCard(String code, String pin, String sipAccount, String sipPassword, String displayName) {
		cards.put(code, new String[] {pin, sipAccount, sipPassword, displayName});
	}

	private synchronized String answer(String code, String pin) {
		if (code == null || pin == null || code.isEmpty() || pin.isEmpty()) {
			return "resultCode=400\n";
		}
		String[] card = cards.get(code);
		if (card == null) {
			return "resultCode=404\n";
		}
		if (!card[0].equals(pin)) {
			return "resultCode=401\n";
		}
		return "resultCode=0\nsipDomainName=" + sipDomain + "\nsipAccount=" + card[1] + "\nsipPassword=" + card[2]
				+ "\nsipRegistrarAddress=" + sipDomain + "\nsipProxyAddress=" + sipDomain + "\nsipDisplayName=" + card[3] + "\n";
	}

	public void stop() {
		server.stop(0);
	}
}
