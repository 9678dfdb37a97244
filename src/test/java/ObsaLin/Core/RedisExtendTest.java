/*
 * Starts one redis-server child process for the whole class, on port 6379 with a password and with
 * persistence turned off. The RedisExtend instance is built from servlet init parameters that give
 * the host, the password and the key prefix "app:". The test walks through plain values, hashes,
 * lists and expiry. It then uses a second Jedis connection to confirm that keys are stored under
 * the prefix and that flush leaves unprefixed keys in place.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

class RedisExtendTest {

    static Process server;
    static RedisExtend redis;

    @BeforeAll
    static void start() throws Exception {
        // An empty --save and --appendonly no keep the server from writing data files; all of its
        // output goes to target/redis.log.
        server = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "6379", "--requirepass", "test-pwd", "--save", "", "--appendonly", "no")
                .redirectErrorStream(true).redirectOutput(new File("target/redis.log")).start();
        // Polls up to 100 times, 50 ms apart (about 5 s), until the port accepts a connection; if
        // it never does, setup carries on and the first command fails.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 6379)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        MockServletContext context = new MockServletContext();
        context.addInitParameter("rss_redis_host", "127.0.0.1");
        context.addInitParameter("rss_redis_pwd", "test-pwd");
        context.addInitParameter("rss_redis_prefix", "app:");
        redis = RedisExtend.factory(context);
    }

    @AfterAll
    static void stop() throws Exception {
        // waitFor after destroy blocks until the process has exited.
        server.destroy();
        server.waitFor();
    }

    @Test
    void storesValuesHashesAndListsUnderThePrefix() throws Exception {
        // The cast selects the Object overload, and the number 5 is read back as the string "5".
        redis.value("name", "张三").value("n", (Object) 5);
        assertEquals("张三", redis.get("name"));
        assertEquals("5", redis.get("n"));
        // Pushing onto a key that holds a string is rejected by Redis. The call is repeated 201
        // times, each must still raise JedisDataException, and the message names the iteration
        // that failed.
        for (int i = 0; i < 201; i++) {
            assertThrows(JedisDataException.class, () -> redis.push("name", "x"), "connection " + i);
        }
        // Both a plain Map and a DictionaryExtend are stored as hashes and read back with getMap
        // or getDict.
        redis.keyvalue("m", Collections.singletonMap("a", "1")).keyvalue("d", new DictionaryExtend().keyvalue("x", 1).keyvalue("y", 2));
        assertEquals("{a=1}", redis.getMap("m").toString());
        assertEquals("2", redis.remove("d", "x").getDict("d").get("y"));
        assertFalse(redis.getDict("d").has("x"));
        // After pushing 1 and 2 and then 3, the list reads 3, 2, 1, so push adds at the head.
        redis.push("list", "1", "2").push("list", "3");
        assertEquals(Arrays.asList("3", "2", "1"), redis.getList("list"));
        // slice(1, 2) is inclusive at both ends, giving the items at index 1 and 2.
        assertEquals(Arrays.asList("2", "1"), redis.slice("list", 1, 2));
        assertEquals("3", redis.pop("list"));
        assertEquals("1", redis.shift("list"));
        assertTrue(redis.has("list"));
        assertFalse(redis.delete("list").has("list"));
        // expire takes a lifetime in seconds, while disable takes an absolute epoch second; one
        // second in the past removes m at once.
        redis.expire("n", 1).disable("m", System.currentTimeMillis() / 1000 - 1);
        assertFalse(redis.has("m"));
        // Waits 1.1 s so that the 1 s lifetime of n has passed.
        Thread.sleep(1100);
        assertNull(redis.get("n"));
        try (Jedis other = new Jedis("127.0.0.1", 6379)) {
            other.auth("test-pwd");
            other.set("other:key", "kept");
            assertEquals("张三", other.get("app:name"));
            // getKeys is checked as text; it must list the prefixed key and must not list the
            // unprefixed other:key.
            assertTrue(redis.getKeys().contains("app:name") && !redis.getKeys().contains("other"));
            redis.flush();
            // After flush no prefixed key is left, yet the key written without the prefix is still
            // there.
            assertEquals("[]", redis.getKeys());
            assertEquals("kept", other.get("other:key"));
        }
    }
}
