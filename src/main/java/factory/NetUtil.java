/*
 * The writers put each part on one stream as a boundary line, its headers, a blank line, the
 * content and a line end. Files and fields may be written in any mix, but paramsEnd must come once
 * and last. Any IOException is rethrown unchecked, so a failed part stops the rest of the body.
 * readString pulls a whole reply or asset into memory and closes the stream.
 */
package factory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes a multipart/form-data upload (files, then fields, then the end mark) and reads the
 * reply. Callers set "multipart/form-data; boundary=" + BOUNDARY on the connection.
 */
public class NetUtil {

    /**
     * The receiver splits the body at this text, so it must never appear inside a file or a field
     * value, and it must match the Content-Type header.
     */
    public static final String BOUNDARY = "----EServeFormBoundary7MA4YWxkTrZu0gW";

    private static final String PREFIX = "--";

    /**
     * Multipart lines end with CRLF, and a bare newline would not end the headers.
     */
    private static final String LINE_END = "\r\n";

    /**
     * One file part per file, in the list's order.
     */
    public static void writeFileParams2(List<File> files, DataOutputStream ds) {
        try {
            for (File file : files) {
                ds.writeBytes(PREFIX + BOUNDARY + LINE_END);
                // writeBytes keeps only the low byte of each char, so this line goes through UTF-8
                // bytes to keep a non-ASCII file name intact.
                ds.write(("Content-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
                ds.writeBytes("Content-Type: application/octet-stream" + LINE_END);
                // The empty line ends the part headers, and the raw file bytes follow it.
                ds.writeBytes(LINE_END);
                FileInputStream in = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                int n;
                // Copying in 4096-byte chunks means a large file is never held whole in memory.
                while ((n = in.read(buffer)) != -1) {
                    ds.write(buffer, 0, n);
                }
                in.close();
                ds.writeBytes(LINE_END);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each value of an array as a field of the array's name.
     */
    public static void writeStringArrayParams(Map<String, String[]> params, DataOutputStream ds) {
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            for (String value : entry.getValue()) {
                // An array is sent as repeated fields of one name, so {"ids": ["3", "5"]} gives
                // two "ids" parts.
                writeField(entry.getKey(), value, ds);
            }
        }
    }

    public static void writeStringParams(Map<String, String> params, DataOutputStream ds) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            writeField(entry.getKey(), entry.getValue(), ds);
        }
    }

    /**
     * The closing boundary; nothing may follow it.
     */
    public static void paramsEnd(DataOutputStream ds) {
        try {
            // The "--" after the boundary marks the end of the body.
            ds.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
            // Flushing pushes any buffered bytes to the connection before the reply is read.
            ds.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The whole stream as UTF-8 text.
     */
    public static String readString(InputStream is) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            // The bytes are decoded only once all are read, so a multi-byte character split
            // between two reads still decodes whole.
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeField(String name, String value, DataOutputStream ds) {
        try {
            ds.writeBytes(PREFIX + BOUNDARY + LINE_END);
            ds.write(("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END)
                    .getBytes("UTF-8"));
            ds.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END);
            ds.writeBytes(LINE_END);
            // A null value is sent as an empty field.
            ds.write((value == null ? "" : value).getBytes("UTF-8"));
            ds.writeBytes(LINE_END);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
