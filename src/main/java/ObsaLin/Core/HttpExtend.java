/*
 * Sends GET or POST requests with HttpURLConnection and returns the response body decoded as
 * UTF-8. All three entry points go through request(), where a null body means a GET with no
 * Content-Type. Any IOException, including the one getInputStream throws for a status of 400 or
 * above, yields an empty string instead of an exception.
 */
package ObsaLin.Core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 请求，返回响应体（失败时为空串）
 */
public class HttpExtend {

    public enum texttype {
        json
    }

    public static String Get(String url) {
        return request(url, null, null);
    }

    public static String Post(String url, String data) {
        return request(url, data, "application/x-www-form-urlencoded; charset=utf-8");
    }

    public static String Post(String url, String data, texttype type) {
        // The enum constant's name forms the subtype, so json gives "application/json;
        // charset=utf-8".
        return request(url, data, "application/" + type + "; charset=utf-8");
    }

    private static String request(String url, String data, String contentType) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 seconds to connect and 30 seconds per read before an IOException, which then
            // becomes the empty result.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (data != null) {
                // Turning on output makes HttpURLConnection send a POST instead of its default
                // GET; the body is written and its stream closed before the response is read.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 only at end of stream; chunks of up to 8192 bytes are collected
                // and decoded once at the end, so a multi-byte UTF-8 character split across two
                // chunks stays intact.
                for (int len; (len = is.read(buffer)) != -1;) {
                    body.write(buffer, 0, len);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "";
        }
    }
}
