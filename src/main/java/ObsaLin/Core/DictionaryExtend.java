/*
 * Collects string key-value pairs in insertion order and turns them into JSON, a raw or
 * percent-encoded query string, or an MD5 signature over the raw query. Every value is stored as
 * String.valueOf of what was added, so all the builders read one string map. sort() rebuilds that
 * same map in key order, so calling it before toQuery or md5sign gives output in key order.
 * parseJson fills the map from a flat JSON object.
 */
package ObsaLin.Core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * 有序字典：键值对、排序、Json、查询串与签名
 */
public class DictionaryExtend {

    /** 键值数据，按加入顺序（sort 后按字母顺序） */
    public final Map<String, String> dict = new LinkedHashMap<>();

    /** 键列表，与 dict 同步 */
    public final Set<String> fieldlist = dict.keySet();

    /**
     * String.valueOf turns null into the text "null"; putting an existing key keeps its old
     * position in the LinkedHashMap but replaces its value.
     */
    public DictionaryExtend keyvalue(String key, Object value) {
        dict.put(key, String.valueOf(value));
        return this;
    }

    public DictionaryExtend keyvalue(Map<String, String> map) {
        dict.putAll(map);
        return this;
    }

    /**
     * 以对象的公共字段为键值
     */
    public DictionaryExtend keyvalue(Object bean) throws IllegalAccessException {
        // getDeclaredFields covers only the fields of the bean's own class, not inherited ones;
        // each public, non-static field is copied through keyvalue, so its value is also stored as
        // String.valueOf.
        for (Field field : bean.getClass().getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {
                keyvalue(field.getName(), field.get(bean));
            }
        }
        return this;
    }

    public String get(String key) {
        return dict.get(key);
    }

    public boolean has(String key) {
        return dict.containsKey(key);
    }

    public DictionaryExtend remove(String... keys) {
        for (String key : keys) {
            dict.remove(key);
        }
        return this;
    }

    /**
     * 键按字母顺序排列
     */
    public DictionaryExtend sort() {
        // TreeMap orders keys by String.compareTo, so upper-case letters come before lower-case;
        // clearing and refilling keeps the same dict object, which fieldlist is a live view of.
        Map<String, String> sorted = new TreeMap<>(dict);
        dict.clear();
        dict.putAll(sorted);
        return this;
    }

    public String toJson() {
        return toJson(Collections.<String>emptyList());
    }

    /**
     * @param raw 值已是 Json 的键，原样写入
     */
    public String toJson(List<String> raw) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        // Keys and values are quoted and escaped by Gson's JsonPrimitive; a key listed in raw has
        // its value inserted unchanged, so that value must already be valid JSON. Example:
        // c={"k":1} gives "c":{"k":1} with c in raw, otherwise "c":"{\"k\":1}".
        dict.forEach((key, value) -> json.add(new JsonPrimitive(key) + ":" + (raw.contains(key) ? value : new JsonPrimitive(value).toString())));
        return json.toString();
    }

    public String toQuery() {
        StringJoiner query = new StringJoiner("&");
        // Keys and values are joined without any encoding, so "x y&z" stays as is; md5sign hashes
        // exactly this text.
        dict.forEach((key, value) -> query.add(key + "=" + value));
        return query.toString();
    }

    /**
     * 键值按 RFC 3986 编码（空格 %20、* 为 %2A、~ 不编码）
     */
    public String toQueryUtf8() throws UnsupportedEncodingException {
        StringJoiner query = new StringJoiner("&");
        for (Map.Entry<String, String> entry : dict.entrySet()) {
            query.add(percent(entry.getKey()) + "=" + percent(entry.getValue()));
        }
        return query.toString();
    }

    private static String percent(String value) throws UnsupportedEncodingException {
        // URLEncoder does form encoding; the replaces turn its + for a space into %20, encode * as
        // %2A and restore ~ from %7E. Example: "x y&z" becomes x%20y%26z.
        return URLEncoder.encode(value, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * 解析扁平 Json 对象
     */
    public DictionaryExtend parseJson(String json) {
        JsonElement element = JsonParser.parseString(json);
        if (element.isJsonObject()) {
            // Primitive values keep their plain text (the number 0 becomes "0"), while nested
            // objects and arrays are stored as their JSON text; a document that is not an object
            // adds nothing.
            element.getAsJsonObject().entrySet().forEach(entry -> keyvalue(entry.getKey(),
                    entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString()));
        }
        return this;
    }

    public String md5sign(String suffix) {
        // Hashes the query in the map's current order with the suffix appended; for a=x y&z, b=2
        // and suffix "&key=k" the input is "a=x y&z&b=2&key=k".
        return Encrypt.Md532(toQuery() + suffix);
    }
}
