/*
 * Splits a multipart/form-data body on its boundary into parts, keeping only each part's name,
 * filename and bytes and dropping other part headers such as Content-Type; it stops at the closing
 * delimiter or the first malformed part.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the server stand-in (EhutongServer): reads a multipart/form-data body as factory.NetUtil
 * writes it (CRLF line ends, quoted name and filename).
 */
class Multipart {

	static class Part {
		String name;
		String filename;
		byte[] data;
	}

	static List<Part> parse(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<Part>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			int headerEnd = indexOf(body, blankLine, start);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			Part part = new Part();
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			part.name = attribute(headers, "name");
			part.filename = attribute(headers, "filename");
			part.data = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
			System.arraycopy(body, headerEnd + 4, part.data, 0, part.data.length);
			parts.add(part);
			at = next;
		}
		return parts;
	}

	private static String attribute(String headers, String name) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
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
