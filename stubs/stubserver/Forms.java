// Part of the stand-in for the app's server (see StubServer): reads a request's parameters from
// the query string, an urlencoded body or a multipart body (loopj uploads).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class Forms {
	final Map<String, String> fields = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();

	static Forms read(HttpExchange ex) throws IOException {
		Forms f = new Forms();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			f.parseUrlencoded(query);
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0) {
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
				f.parseMultipart(body, boundaryOf(type));
			} else {
				f.parseUrlencoded(new String(body, StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	String get(String name) {
		return fields.get(name);
	}

	String get(String name, String def) {
		String v = fields.get(name);
		return v == null ? def : v;
	}

	int getInt(String name, int def) {
		try {
			return Integer.parseInt(fields.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	long getLong(String name, long def) {
		try {
			return Long.parseLong(fields.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private void parseUrlencoded(String s) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static String boundaryOf(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				String b = part.substring(9);
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return "";
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			// skip the CRLF after the delimiter
			start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int next = indexOf(body, delim, dataStart);
			if (next < 0) {
				break;
			}
			int dataEnd = next - 2; // CRLF before the next delimiter
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = headerParam(headers, "name");
			String filename = headerParam(headers, "filename");
			String partType = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
					partType = line.substring(13).trim();
				}
			}
			if (name != null) {
				if (filename != null || (partType != null && !partType.startsWith("text/plain"))) {
					files.put(name, data);
				} else {
					fields.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerParam(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
				continue;
			}
			for (String p : line.split(";")) {
				p = p.trim();
				if (p.startsWith(key + "=")) {
					String v = p.substring(key.length() + 1);
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
						v = v.substring(1, v.length() - 1);
					}
					return v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
