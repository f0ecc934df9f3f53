// Stand-in for the ad server that the SDK calls home to (an ad service is not rebuilt here), for
// tests and examples only. It serves the files of one folder by request path on 127.0.0.1 port 80,
// the port of the SDK's urls (binding it needs root), and records each request's path and query.
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdServer {
	private final HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private AdServer(Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String request = uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
			requests.add(request);
			System.out.println("ad server: GET " + request);
			Path file = root.resolve(uri.getPath().substring(1)).normalize();
			boolean found = file.startsWith(root) && Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".mp4") ? "video/mp4" : "text/xml");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public static AdServer start(Path folder) throws IOException {
		return new AdServer(folder);
	}

	/** The path and query of each request so far, in the order they arrived. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
