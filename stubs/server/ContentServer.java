// Stand-in for the app's three content servers (www.articles.example, www.content-server.example
// and, over HTTPS, www.medical-reference.example), which can't be reached here. It serves the files
// of the folder that its caller names, by request path, over HTTP on 127.0.0.1:80 and HTTPS on
// 127.0.0.1:443; a path with no file behind it answers 404.
// Run it in a JVM of its own: java -cp target/classes server.ContentServer <folder> <keystore> <password>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer implements HttpHandler {
	private final Path root;

	public ContentServer(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ContentServer handler = new ContentServer(Paths.get(args[0]));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		// a client may hold a connection open before it sends its request: serve others meanwhile
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		System.out.println("serving " + handler.root);
	}
}
