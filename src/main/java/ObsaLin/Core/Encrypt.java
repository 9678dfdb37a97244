/*
 * Hex digests and a Base64 HMAC built on Apache Commons Codec; Md532 and sha1 turn the text into
 * UTF-8 bytes first, so a given string hashes the same whatever the platform charset.
 */
package ObsaLin.Core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * 摘要与签名
 */
public class Encrypt {

    /** 32位小写 MD5 */
    public static String Md532(String text) {
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String sha1(String text) {
        return DigestUtils.sha1Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 编码的 HMAC-SHA1 */
    public static String hmacsha1(String data, String key) {
        // The raw HMAC-SHA1 is 20 bytes, which Base64 encodes as 28 characters including padding.
        return Base64.getEncoder().encodeToString(new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmac(data));
    }
}
