// Part of the stand-in for the app's server (see StubServer): images under /files/image/ on any
// image host. An uploaded logo is served back as uploaded; any other path gets a plain generated
// PNG (a solid colour taken from the path's hash, with a darker band).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

class Images {
	private static final Map<String, byte[]> GENERATED = new ConcurrentHashMap<>();

	static void serve(HttpExchange ex, String rel) throws IOException {
		Forms.readAll(ex.getRequestBody());
		byte[] uploaded;
		synchronized (StubServer.LOCK) {
			uploaded = StubServer.state.uploads.get(rel);
		}
		if (uploaded != null) {
			StubServer.send(ex, 200, typeOf(uploaded), uploaded);
		} else if (rel.isEmpty() || rel.endsWith("/")) {
			StubServer.send(ex, 404, "text/plain", new byte[0]);
		} else {
			StubServer.send(ex, 200, "image/png", placeholder(rel));
		}
	}

	static byte[] placeholder(String rel) {
		return GENERATED.computeIfAbsent(rel, Images::draw);
	}

	private static byte[] draw(String rel) {
		int h = rel.hashCode();
		Color c = new Color(64 + ((h >> 16) & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + (h & 0x7f));
		int w = 240;
		int ht = 320;
		BufferedImage img = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, ht);
		g.setColor(c.darker());
		g.fillRect(0, ht * 3 / 4, w, ht / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static String typeOf(byte[] data) {
		if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			return "image/gif";
		}
		return "image/png";
	}
}
