/*
 * Checks DictionaryExtend on one small map: the raw query in insertion order, the alphabetical
 * sort, RFC 3986 encoding, JSON with and without raw keys, removal and MD5 signing; a second test
 * parses a flat JSON object.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DictionaryExtendTest {

    @Test
    void buildsSortedQueriesJsonAndSignatures() throws Exception {
        DictionaryExtend dict = new DictionaryExtend().keyvalue("b", 2).keyvalue("a", "x y&z").keyvalue("c", "{\"k\":1}");
        assertEquals("b=2&a=x y&z&c={\"k\":1}", dict.toQuery());
        dict.sort();
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(dict.fieldlist.toArray()));
        assertEquals("a=x%20y%26z&b=2&c=%7B%22k%22%3A1%7D", dict.toQueryUtf8());
        assertEquals("{\"a\":\"x y&z\",\"b\":\"2\",\"c\":\"{\\\"k\\\":1}\"}", dict.toJson());
        assertEquals("{\"a\":\"x y&z\",\"b\":\"2\",\"c\":{\"k\":1}}", dict.toJson(Arrays.asList("c")));
        // Removing through the public dict field also changes has(), which reads that same map.
        dict.dict.remove("c");
        assertFalse(dict.has("c"));
        assertEquals("{\"a\":\"x y&z\",\"b\":\"2\"}", dict.toJson());
        // Removing an absent key is ignored; the signature must equal the hash of the sorted raw
        // query plus the suffix.
        assertEquals(Encrypt.Md532("a=x y&z&b=2&key=k"), dict.remove("none").md5sign("&key=k"));
    }

    @Test
    void parsesFlatJson() {
        DictionaryExtend dict = new DictionaryExtend().parseJson("{\"code\":0,\"msg\":\"成功\",\"data\":{\"n\":1}}");
        assertEquals("0", dict.get("code"));
        assertEquals("成功", dict.get("msg"));
        // The nested object is kept as its JSON text, and a missing key reads as null.
        assertEquals("{\"n\":1}", dict.get("data"));
        assertEquals(null, dict.get("none"));
    }
}
