// Stand-in for the score-backup and deck download servers: serves the files of a folder over HTTP on this machine (loopback only).
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * GET /PATH gives FOLDER/PATH, anything outside the folder or missing 404. The score server's
 * files are FOLDER/android/CODE.score, the deck server's FOLDER/DECK/FILE (see DeckServer).
 * Run: java server.FileServer FOLDER [PORT]; it prints its address, which the settings take.
 */
public class FileServer {

	private final HttpServer server;

	public FileServer(File folder, int port) throws IOException {
		final String base = folder.getCanonicalPath() + File.separator;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean found = file.isFile() && file.getPath().startsWith(base);
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new FileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080).getUrl());
	}
}
