/*
 * Sends the parameters as one multipart/form-data POST over HttpURLConnection and reads the whole
 * response as UTF-8 text. Each value is tried as a file path: an existing file goes as a file part
 * with its bytes, and anything else goes as a plain text field. Any exception on the way is logged
 * and turned into an empty answer. Once opened, the connection is disconnected in finally.
 */
package cn.norvavio.note.base.sendlog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import cn.norvavio.note.base.Logger;

/** Posts a multipart form to the report server: each parameter naming an existing file is sent as that file. */
public class HttpUploader {
    /**
     * Separates the parts: each part starts with two dashes plus this value, and the body ends
     * with it followed by two more dashes.
     */
    private static final String BOUNDARY = "----SendLogBoundary";

    /** Returns the server's answer, or "" when the upload fails. */
    public static String upload(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> param : params.entrySet()) {
                File file = new File(param.getValue());
                out.writeBytes("--" + BOUNDARY + "\r\n");
                // A value counts as a file only if it names an existing regular file; a directory
                // or a missing path is sent as text.
                if (file.isFile()) {
                    out.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    copy(new FileInputStream(file), out);
                } else {
                    out.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n");
                    out.write(param.getValue().getBytes("UTF-8"));
                }
                // Ends each part's content before the next delimiter.
                out.writeBytes("\r\n");
            }
            out.writeBytes("--" + BOUNDARY + "--\r\n");
            out.close();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // The answer is read only after the request body is closed; an error status makes
            // getInputStream throw, which lands in the catch.
            copy(conn.getInputStream(), answer);
            return answer.toString("UTF-8");
        } catch (Exception e) {
            Logger.info("Upload", "failed: " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Copies in chunks of up to 8 KB until read returns -1 at the end, then closes the input;
        // the output stays open for the caller.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
