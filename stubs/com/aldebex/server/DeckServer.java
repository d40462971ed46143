// Stands in for the deck download server: serves deck folders over HTTP on this machine, with a generated sample deck.
package com.aldebex.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the files under a root folder: GET /NAME/FILE gives ROOT/NAME/FILE, anything else 404.
 * writeDeck makes a sample deck: 55 one-colour images, encrypted as ImageCache reads them, and the
 * manifest.txt that lists them as "file=size".
 * Run: java com.aldebex.server.DeckServer [folder] [port]; the app's "deckServerUrl" setting
 * (prefs) then points at the address it prints.
 */
public class DeckServer {
	public static final String[] DECKS = {"butterflies", "flowers", "precious", "space"};

	final HttpServer server;

	public DeckServer(File root, int port) throws IOException {
		final String base = root.getCanonicalPath() + File.separator;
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

	/** The file names of a deck, in manifest order. */
	public static String[] fileNames() {
		String[] names = new String[55];
		names[0] = "face.e";
		names[1] = "back.e";
		names[2] = "backopt.e";
		for (int suit = 0; suit < 4; suit++)
			for (int rank = 1; rank <= 13; rank++)
				names[2 + suit * 13 + rank] = String.format("%c%02d.e", "scdh".charAt(suit), rank);
		return names;
	}

	/** The colour of a sample deck's image: each file its own. */
	public static int colorOf(String file) {
		int i = java.util.Arrays.asList(fileNames()).indexOf(file);
		return 0xFF000000 | (30 + i * 4) << 16 | (250 - i * 3) << 8 | (i * 37) % 256;
	}

	/** Writes the sample deck into dir. */
	public static void writeDeck(File dir) throws Exception {
		dir.mkdirs();
		PBEKeySpec spec = new PBEKeySpec("PASSWORD_PLACEHOLDER".toCharArray(), "SALT_PLACEHOLDER".getBytes(), 1000, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		PrintWriter manifest = new PrintWriter(new File(dir, "manifest.txt"));
		for (String name : fileNames()) {
			byte[] data = cipher.doFinal(png(32, 64, colorOf(name)));
			Files.write(new File(dir, name).toPath(), data);
			manifest.print(name + "=" + data.length + "\n");
		}
		manifest.close();
	}

	/** A one-colour RGB PNG, its pixels stored uncompressed. */
	static byte[] png(int width, int height, int color) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0);
			for (int x = 0; x < width; x++) {
				raw.write(color >> 16);
				raw.write(color >> 8);
				raw.write(color);
			}
		}
		byte[] pixels = raw.toByteArray();
		Adler32 adler = new Adler32();
		adler.update(pixels);
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		DataOutputStream z = new DataOutputStream(zlib);
		z.write(new byte[] {0x78, 0x01, 0x01, (byte) pixels.length, (byte) (pixels.length >> 8), (byte) ~pixels.length, (byte) (~pixels.length >> 8)});
		z.write(pixels);
		z.writeInt((int) adler.getValue());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", zlib.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.writeInt(data.length);
		out.write(type.getBytes());
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 0 ? args[0] : "decks");
		for (String deck : DECKS)
			if (!new File(root, deck + "/manifest.txt").exists()) writeDeck(new File(root, deck));
		DeckServer server = new DeckServer(root, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Deck server at " + server.getUrl());
	}
}
