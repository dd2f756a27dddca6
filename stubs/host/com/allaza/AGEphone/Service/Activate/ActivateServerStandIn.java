/*
 * Stand-in for the profile activation server (an outside server, https://activate.example/; start and test
 * class path only): an HTTPS server on loopback, run in a JVM of its own (the phone's JVMs have Robolectric's
 * security providers, which the JDK's TLS server can't work with), whose key and certificate for activate.example
 * are made as it starts (keytool, into the given key store file; none is kept in the repository). It answers each
 * POST with 200 and prints what it was sent: the template's activation name and the device id.
 */
package com.allaza.AGEphone.Service.Activate;

import com.allaza.AGEphone.Brastel.BrastelLoginServerStandIn;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ActivateServerStandIn {
	private static final String NAME = "activate.example";
	private static final char[] PASSWORD = "stand-in".toCharArray();

	private ActivateServerStandIn() {
	}

	/**
	 * Arguments: the key store file and the port of 127.0.0.1. Says on its first line that it listens, and runs
	 * until its input ends (the JVM that started it has ended).
	 */
	public static void main(String[] args) throws Exception {
		File keyStore = new File(args[0]);
		keyStore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				keyStore.getPath(), "-storepass", new String(PASSWORD), "-alias", NAME, "-keyalg", "RSA", "-validity", "30",
				"-dname", "CN=" + NAME, "-ext", "SAN=dns:" + NAME).redirectErrorStream(true).start();
		String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool: " + said);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(keyStore, PASSWORD), PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/profiles", exchange -> {
			Map<String, String> fields = BrastelLoginServerStandIn.formFields(exchange.getRequestBody());
			boolean post = "POST".equals(exchange.getRequestMethod());
			if (post) {
				System.out.println("host: the activation server activates template \"" + fields.get("profile[name]")
						+ "\" for device " + fields.get("profile[device_id]"));
			}
			exchange.sendResponseHeaders(post ? 200 : 405, -1);
			exchange.close();
		});
		server.start();
		System.out.println("host: the activation server listens at https://" + NAME + "/ (127.0.0.1:" + args[1] + ")");
		while (System.in.read() >= 0) {
			// the start goes on
		}
		System.exit(0);
	}

	/** The certificate in the server's key store, for a device to trust. */
	public static Certificate certificate(File keyStore) throws IOException, GeneralSecurityException {
		return KeyStore.getInstance(keyStore, PASSWORD).getCertificate(NAME);
	}
}
