// Stand-in for the deck download server's decks: writes a sample deck for FileServer to serve on this machine.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * The deck server's sample deck: 55 one-colour images, encrypted as ImageCache reads them, and
 * the manifest.txt that lists them as "file=size". FileServer serves the decks' folder.
 * Run: java server.DeckServer [folder] [port]; the app's "deckServerUrl" setting (prefs) then
 * points at the address it prints.
 */
public class DeckServer {
	public static final String[] DECKS = {"butterflies", "flowers", "precious", "space"};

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

	/** A one-colour PNG. */
	static byte[] png(int width, int height, int color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) image.setRGB(x, y, color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 0 ? args[0] : "decks");
		for (String deck : DECKS)
			if (!new File(root, deck + "/manifest.txt").exists()) writeDeck(new File(root, deck));
		System.out.println(new FileServer(root, args.length > 1 ? Integer.parseInt(args[1]) : 8080).getUrl());
	}
}
