package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Part of the server stand-in (EhutongServer): the images it makes itself, as PNG bytes (a small
 * encoder, no AWT): an invitation code's QR code (zxing) and a plain one-colour picture for image
 * rows of the data file that have no uploaded bytes.
 */
class Images {

	static byte[] qr(String text) throws Exception {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256, hints);
		int width = matrix.getWidth(), height = matrix.getHeight();
		int[] rgb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rgb[y * width + x] = matrix.get(x, y) ? 0x000000 : 0xFFFFFF;
			}
		}
		return png(width, height, rgb);
	}

	static byte[] plain(String color) throws IOException {
		int value = 0xCCCCCC;
		try {
			value = Integer.parseInt(color.replace("#", ""), 16) & 0xFFFFFF;
		} catch (NumberFormatException e) {
			// no colour given: grey
		}
		int[] rgb = new int[64 * 64];
		java.util.Arrays.fill(rgb, value);
		return png(64, 64, rgb);
	}

	static byte[] png(int width, int height, int[] rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
		for (int y = 0; y < height; y++) {
			deflate.write(0);
			for (int x = 0; x < width; x++) {
				int c = rgb[y * width + x];
				deflate.write(c >> 16 & 0xFF);
				deflate.write(c >> 8 & 0xFF);
				deflate.write(c & 0xFF);
			}
		}
		deflate.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(data, "IHDR", header.toByteArray());
		chunk(data, "IDAT", raw.toByteArray());
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		out.writeInt(body.length);
		out.write(name);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}
}
