// Stand-in for the ad server that the SDK calls home to (an ad service is not rebuilt here), for
// tests and examples only. It serves the files of one folder by request path on 127.0.0.1, over
// HTTP on port 80 and HTTPS on port 443, the ports of the SDK's urls (binding them needs root), and
// records each request's path and query. Its certificate for media.ads.example is in adserver.p12,
// which the test JVM trusts (pom.xml). Its TLS runs on Conscrypt, as the device's does: the JDK's own
// fails once Robolectric has put Conscrypt first among the providers.
package adserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public final class AdServer {
	private static final Path KEY_STORE = Paths.get("stubs/adserver/adserver.p12");
	private static final char[] KEY_STORE_PASSWORD = "adserver".toCharArray();

	private final HttpServer server;
	private final HttpsServer secureServer;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final List<String> secureRequests = Collections.synchronizedList(new ArrayList<>());

	private AdServer(Path folder) throws IOException, GeneralSecurityException {
		Path root = folder.toAbsolutePath().normalize();
		HttpHandler handler = exchange -> {
			URI uri = exchange.getRequestURI();
			String request = uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
			requests.add(request);
			if (exchange instanceof HttpsExchange) {
				secureRequests.add(request);
			}
			System.out.println("ad server: GET " + request);
			Path file = root.resolve(uri.getPath().substring(1)).normalize();
			boolean found = file.startsWith(root) && Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".mp4") ? "video/mp4" : "text/xml");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		};
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", handler);
		server.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(KEY_STORE)) {
			keys.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_STORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		tls.init(keyManagers.getKeyManagers(), null, null);
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		secureServer.createContext("/", handler);
		secureServer.start();
	}

	public static AdServer start(Path folder) throws IOException, GeneralSecurityException {
		return new AdServer(folder);
	}

	/** The path and query of each request so far, in the order they arrived. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The path and query of each request so far that came over HTTPS. */
	public List<String> secureRequests() {
		synchronized (secureRequests) {
			return new ArrayList<>(secureRequests);
		}
	}

	public void stop() {
		server.stop(0);
		secureServer.stop(0);
	}
}
