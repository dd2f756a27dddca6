/*
 * Stand-in for the NTT home gateway's provisioning server (an outside device; test and start class
 * path only): an HTTP server on localhost. GET cas_tel_list/ lists the free extensions
 * (ResultCode, ConfList); POST cas_tel_conf/ (id=MAC, ip_tel_num, term_type) gives the asked
 * extension to that MAC address and answers its SIP account as "key=value" lines, or ResultCode 1
 * for an extension that is unknown or taken by another device.
 */
package com.allaza.AGEphone.NTT.Provisioning;

import com.allaza.AGEphone.Brastel.BrastelLoginServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NttProvisioningServerStandIn {
	private final HttpServer server;
	private final String sipDomain;
	/** extension -> {user name, password} */
	private final Map<String, String[]> extensions = new LinkedHashMap<String, String[]>();
	/** extension -> MAC address of the device it is given to */
	private final Map<String, String> assignedExtensions = new HashMap<String, String>();
	/** A key that the SIP account answer leaves out (null: none) */
	private String omittedKey = null;

	/** On the given port of 127.0.0.1 (0: any free one) */
	public NttProvisioningServerStandIn(String sipDomain, int port) throws IOException {
		this.sipDomain = sipDomain;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cas_tel_list/", exchange -> {
			reply(exchange, extensionList());
		});
		server.createContext("/cas_tel_conf/", exchange -> {
			Map<String, String> fields = BrastelLoginServerStandIn.formFields(exchange.getRequestBody());
			reply(exchange, extensionData(fields.get("id"), fields.get("ip_tel_num")));
		});
		server.start();
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String text) throws IOException {
		byte[] answer = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** An extension of the gateway with the SIP user name and password of it */
	public synchronized void addExtension(String extension, String userName, String password) {
		extensions.put(extension, new String[] {userName, password});
	}

	/** The SIP account answers leave out the line of this key, as a gateway may */
	public synchronized void omitFromExtensionData(String key) {
		omittedKey = key;
	}

	private synchronized String extensionList() {
		StringBuilder freeExtensions = new StringBuilder();
		for (String extension : extensions.keySet()) {
			if (!assignedExtensions.containsKey(extension)) {
				freeExtensions.append(freeExtensions.length() > 0 ? "," : "").append(extension);
			}
		}
		return "ResultCode=0\nConfList=" + freeExtensions + "\n";
	}

	private synchronized String extensionData(String macAddress, String extension) {
		String[] account = extensions.get(extension);
		String assignedMacAddress = assignedExtensions.get(extension);
		if (macAddress == null || macAddress.isEmpty() || account == null
				|| (assignedMacAddress != null && !assignedMacAddress.equals(macAddress))) {
			return "ResultCode=1\n";
		}
		assignedExtensions.put(extension, macAddress);
		String answer = "ResultCode=0\nsip_domain=" + sipDomain + "\nip_tel_num=" + extension + "\nusername=" + account[0]
				+ "\npassword=" + account[1] + "\nsipsv_addr=" + sipDomain + "\nsipsv_port=5060\nregsv_addr=" + sipDomain
				+ "\nregsv_port=5060\n";
		return omittedKey == null ? answer : answer.replaceAll("(?m)^" + omittedKey + "=.*\n", "");
	}

	/** Address for the account domain setting that the provisioning request is sent to */
	public String getServerAddress() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
