/*
 * Runs a JDK HttpServer on a free loopback port for the whole class and checks what HttpExtend
 * sends: each reply echoes the method, query string, Content-Type and body, so comparing the
 * returned text verifies the request. A second test saves a fetched page through
 * FileExtend.createhtml.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpExtendTest {

    static HttpServer server;
    static String url;

    /** answers with the method, the query, the content type and the body it got */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back for the URL; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // Drains the request body; a GET has none, which leaves the last part of the reply
                // empty.
                for (int b; (b = in.read()) != -1;) {
                    body.write(b);
                }
            }
            byte[] answer = ("答 " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives the client a fixed-length body rather than a chunked
            // one.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getsAndPosts() {
        // A GET sends no Content-Type, so the header reads null and the empty body leaves a
        // trailing space.
        assertEquals("答 GET a=1 null ", HttpExtend.Get(url + "?a=1"));
        // The URL has no query, so it reads null; the non-ASCII value in the JSON case checks
        // UTF-8 in both directions.
        assertEquals("答 POST null application/x-www-form-urlencoded; charset=utf-8 a=1", HttpExtend.Post(url, "a=1"));
        assertEquals("答 POST null application/json; charset=utf-8 {\"a\":\"值\"}", HttpExtend.Post(url, "{\"a\":\"值\"}", HttpExtend.texttype.json));
    }

    @Test
    void createhtmlSavesThePage(@TempDir Path dir) throws Exception {
        File file = dir.resolve("page.html").toFile();
        FileExtend.createhtml(url + "?p=1", file.getPath());
        // The file must hold exactly the response text in UTF-8.
        assertEquals("答 GET p=1 null ", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
