// Stand-in for the shop's servers, which can't be had here: a static file server on the JDK's own
// HTTP server, on port 80 of this machine (stubs/hosts points the shop hosts here). A GET of
// http://HOST/PATH answers the file DIR/HOST/PATH (index.html for a folder), or 404.
// Run: java stubs/ShopServer.java DIR
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ShopServer {
	public static void main(String[] args) throws IOException {
		Path root = Path.of(args[0]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			Path file = root.resolve(host + exchange.getRequestURI().getPath()).normalize();
			if (Files.isDirectory(file)) {
				file = file.resolve("index.html");
			}
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				String type = Files.probeContentType(file);
				exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("ShopServer: serving " + root + " on port 80");
	}
}
