package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Part of the server stand-in (EhutongServer): reads a multipart/form-data body. */
class Multipart {

	static class Part {
		String name = "";
		String filename;
		String type;
		byte[] data;
	}

	static List<Part> parse(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<Part>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipLine(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int dataStart = headerEnd + 4;
			if (headerEnd < 0 || headerEnd > next) {
				headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
				dataStart = headerEnd + 2;
			}
			if (headerEnd >= 0 && headerEnd < next) {
				Part part = new Part();
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				part.name = attribute(headers, "name");
				part.filename = attribute(headers, "filename");
				Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
				part.type = type.find() ? type.group(1).toLowerCase() : null;
				int end = next;
				if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
					end -= 2;
				} else if (end >= 1 && body[end - 1] == '\n') {
					end -= 1;
				}
				part.data = new byte[Math.max(0, end - dataStart)];
				System.arraycopy(body, dataStart, part.data, 0, part.data.length);
				parts.add(part);
			}
			at = next;
		}
		return parts;
	}

	private static String attribute(String headers, String name) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
		if (m.find()) {
			return m.group(1);
		}
		m = Pattern.compile("(?i)[;\\s]" + name + "=([^;\\s]+)").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int skipLine(byte[] body, int from) {
		while (from < body.length && body[from] != '\n') {
			from++;
		}
		return from + 1;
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
