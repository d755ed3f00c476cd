package se.obmevo.corbit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * With the www.ssl.* keystore settings given, the server also answers over HTTPS with that key.
 */
class HttpsTest
{
	@Test
	void keystoreSettingsGiveAnHttpsConnector() throws Exception
	{
		Path pathKey = Files.createTempDirectory("key").resolve("server.p12");
		// keytool is taken from the running JDK. The key names localhost both as CN and as a DNS
		// subject alternative name, so the HTTPS request to localhost passes the host name check.
		Process proc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "corbit",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				pathKey.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// A non-zero exit means no keystore was written, so the test stops here.
		assertEquals(0, proc.waitFor());
		int iPort;
		// The socket is closed right away, which frees the port for the server's SSL connector.
		try (ServerSocket s = new ServerSocket(0))
		{
			iPort = s.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty("www.ssl.enabled", "true");
		props.setProperty("www.ssl.port", String.valueOf(iPort));
		props.setProperty("www.ssl.keystoreFile", pathKey.toString());
		props.setProperty("www.ssl.keystorePass", "changeit");

		try (TestServer server = new TestServer(props))
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(pathKey))
			{
				ks.load(in, "changeit".toCharArray());
			}
			// The trust managers hold only the self-signed certificate from the same keystore, so
			// the handshake succeeds without the default trust store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			HttpResponse<String> resp = HttpClient.newBuilder().sslContext(ctx).build().send(
					HttpRequest.newBuilder(URI.create("https://localhost:" + iPort + "/CorbitServlet")).header("Content-Type", "application/x-www-form-urlencoded")
							.POST(HttpRequest.BodyPublishers.ofString("r=api-getServerInfo")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("0", TestServer.attribute(resp.body(), "result"));
		}
		finally
		{
			// The file is deleted first because deleteIfExists fails on a folder that is not
			// empty.
			Files.deleteIfExists(pathKey);
			Files.deleteIfExists(pathKey.getParent());
		}
	}
}
