// Stand-in for the score-backup server: serves the "<code>.score" files of a folder on this machine (loopback only).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ScoreServer {

	private final HttpServer server;

	public ScoreServer(final File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(folder, exchange));
		server.start();
	}

	/** The base that Scores takes from the system property "score.server". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/";
	}

	public void stop() {
		server.stop(0);
	}

	private static void serve(File folder, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		byte[] body = file.getName().endsWith(".score") && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** ScoreServer folder [port]: prints the setting that points the app at it. */
	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("-Dscore.server=" + server.getBaseUrl());
	}
}
