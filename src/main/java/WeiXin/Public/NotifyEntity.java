/*
 * Assembles a template notification body. The constructors fix touser, template_id and optionally
 * url, each keyvalue call appends one data field, and toJson joins those fields into one raw JSON
 * object under data.
 */
package WeiXin.Public;

import ObsaLin.Core.DictionaryExtend;

import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

public class NotifyEntity {
    DictionaryExtend dict = new DictionaryExtend();
    ArrayList<String> data = new ArrayList<>();

    public NotifyEntity(String touser, String templateid) {
        dict.keyvalue("touser", touser).keyvalue("template_id", templateid);
    }

    public NotifyEntity(String touser, String templateid, String url) {
        dict.keyvalue("touser", touser).keyvalue("template_id", templateid).keyvalue("url", url);
    }

    public NotifyEntity keyvalue(String key, String value) {
        // Both strings are escaped by JsonPrimitive, giving fragments such as
        // "first":{"value":"ok"}.
        data.add(new JsonPrimitive(key) + ":{\"value\":" + new JsonPrimitive(value) + "}");
        return this;
    }

    public String toJson() {
        dict.keyvalue("data", "{" + String.join(",", data) + "}");
        ArrayList<String> map = new ArrayList<>();
        map.add("data");
        return dict.toJson(map);
    }
}
