/*
 * Stand-in for the account's remote wakeup application server (an outside server; test and start
 * class path only): an HTTP server on localhost that records each form POST it is sent
 * (action, extension, domain, regId) and answers it.
 */
package com.allaza.AGEphone.GCM;

import com.allaza.AGEphone.Brastel.BrastelLoginServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local HTTP server: each request's form fields, parsed by formFields, are appended under a lock
 * and answered 200 "OK"; getRequests returns a copy.
 */
public class RemoteWakeupServerStandIn {
	private final HttpServer server;
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	/** On the given port of 127.0.0.1 (0: any free one) */
	public RemoteWakeupServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> fields = BrastelLoginServerStandIn.formFields(exchange.getRequestBody());
			synchronized (requests) {
				requests.add(fields);
			}
			byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public List<Map<String, String>> getRequests() {
		synchronized (requests) {
			return new ArrayList<Map<String, String>>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
