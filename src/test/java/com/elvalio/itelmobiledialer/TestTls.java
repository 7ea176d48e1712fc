package com.elvalio.itelmobiledialer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A key pair for localhost / 127.0.0.1, made by the JDK's keytool at run time. serverContext()
 * is for the stand-ins; it also makes the default SSLContext trust that key, as the dialer's TLS
 * connections use the default.
 */
public final class TestTls {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static SSLContext server;

	public static synchronized SSLContext serverContext() throws Exception {
		if (server == null) {
			File store = new File(Files.createTempDirectory("tls").toFile(), "switch.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "switch", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, PASSWORD);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext client = SSLContext.getInstance("TLS");
			client.init(null, trustManagers.getTrustManagers(), null);
			SSLContext.setDefault(client);
			server = SSLContext.getInstance("TLS");
			server.init(keyManagers.getKeyManagers(), null, null);
		}
		return server;
	}
}
