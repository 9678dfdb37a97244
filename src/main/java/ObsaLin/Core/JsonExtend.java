/*
 * Turns query results and collections into JSON text, either through Gson or by joining strings
 * escaped with format. JDBC ResultSet columns are read from 1 and RssTable columns from 0, and
 * most RssTable methods rewind with beforeFirst before reading all rows. A failed conversion
 * yields "[]" or "{}" instead of an exception. toDict works the other way, splitting a flat JSON
 * object into a DictionaryExtend.
 */
package ObsaLin.Core;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonExtend extends DictionaryExtend {

    /**
     * 格式化
     *
     * @param text 源文本
     * @return 转义文本
     */
    public static String format(String text) {
        // JsonPrimitive gives a quoted, escaped JSON string, and the outer quotes are then cut
        // off, so a"b becomes a\"b. Concatenating "" turns null into the text "null".
        String json = new JsonPrimitive(text + "").toString();
        return json.substring(1, json.length() - 1);
    }

    public static <E> String toString(ResultSet rs) {
        try {
            ResultSetMetaData rsm = rs.getMetaData();
            // Set one past the column count, because JDBC columns run from 1 to count.
            int len = rsm.getColumnCount() + 1;
            List<HashMap<String, Object>> l = new ArrayList();
            // Rewinds only scrollable result sets; a forward-only set is read from its current
            // row.
            if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            }
            while (rs.next()) {
                HashMap<String, Object> dict = new HashMap();
                for (int i = 1; i < len; i++) {
                    // Every value is taken with getString, so the JSON holds strings or null,
                    // keyed by column label.
                    dict.put(rsm.getColumnLabel(i), rs.getString(i));
                }
                l.add(dict);
            }
            return new Gson().toJson(l);

        } catch (Exception ex) {
            return "[]";
        }
    }

    public static <E> String toString(Map<String, E> data) {
        return new Gson().toJson(data);
    }

    /**
     * 查询结果转 Json
     *
     * @param data
     * @param <E>
     * @return
     */
    public static <E> String toString(RssTable data) {
        Gson gson = new Gson();
        return gson.toJson(data);
    }

    public static String toString(RssTable data, int idx) {
        ArrayList<String> l = new ArrayList();
        // Reads from the table's current position without rewinding, and joins values without
        // escaping.
        while (data.next()) {
            l.add(data.getString(idx));
        }
        return String.join(",", l);
    }

    public static String toArray(RssTable data, int idx) {
        ArrayList<String> l = new ArrayList();
        while (data.next()) {
            l.add(format(data.getString(idx)));
        }
        // Values are escaped and quoted; with no rows the result is [""].
        return "[\"" + String.join("\",\"", l) + "\"]";
    }

    /**
     * 查询结果转 Json
     *
     * @param data
     * @param <E>
     * @return
     */
    public static <E> String toString(List<E> data) {
        Gson gson = new Gson();
        return gson.toJson(data);
    }

    /**
     * 查询结果转 key 数组
     *
     * @param rs
     * @param keyidx
     * @return
     */
    public static String toKeyArray(RssTable rs, int keyidx) {
        try {
            int len = rs.getColumnCount();
            rs.beforeFirst();
            ArrayList<String> json = new ArrayList();
            while (rs.next()) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    if (keyidx != i) {
                        // Collects every column except the key column: a row (1, a, b) with keyidx
                        // 0 becomes "1":["a","b"].
                        list.add(format(rs.getString(i)));
                    }
                }
                // The text is built by hand, so duplicate key values appear as repeated keys in
                // the output.
                json.add("\"" + format(rs.getString(keyidx)) + "\":[\"" + String.join("\",\"", list) + "\"]");
            }
            return "{" + String.join(",", json) + "}";
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * 查询结果转二维数组
     *
     * @param rs
     * @return
     */
    public static String toKeyArray(RssTable rs) {
        try {
            int len = rs.getColumnCount();
            rs.beforeFirst();
            ArrayList<String> json = new ArrayList();
            while (rs.next()) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    list.add(format(rs.getString(i)));
                }
                json.add("[\"" + String.join("\",\"", list) + "\"]");
            }
            return "[" + String.join(",", json) + "]";
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * 查询结果转 key 字典
     *
     * @param rs
     * @param keyidx
     * @return
     */
    public static String toKeyDict(RssTable rs, int keyidx) {
        try {
            int len = rs.getColumnCount();
            HashMap<String, HashMap<String, String>> listMap = new HashMap<>();
            rs.beforeFirst();
            while (rs.next()) {
                HashMap<String, String> map = new HashMap<>();
                for (int i = 0; i < len; i++) {
                    if (keyidx != i) {
                        // Non-key columns go into the row map by label, using getValue rather than
                        // getString.
                        map.put(rs.getColumnLabel(i), rs.getValue(i));
                    }
                }
                // Rows that share a key value overwrite each other, and the last one stays.
                listMap.put(rs.getString(keyidx), map);
            }
            Gson gson = new Gson();
            return gson.toJson(listMap);
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * 查询结果转 key 分组
     *
     * @param rs
     * @param keyidx
     * @return
     */
    public static String toKeyGroup(RssTable rs, int keyidx) {
        try {
            int len = rs.getColumnCount();
            HashMap<String, ArrayList<HashMap<String, String>>> listMap = new HashMap<>();
            rs.beforeFirst();
            while (rs.next()) {
                HashMap<String, String> map = new HashMap<>();
                for (int i = 0; i < len; i++) {
                    if (keyidx != i) {
                        map.put(rs.getColumnLabel(i), rs.getValue(i));
                    }
                }
                String key = rs.getString(keyidx);
                // Rows with the same key value are collected into one list in read order.
                if (listMap.containsKey(key)) {
                    listMap.get(key).add(map);
                } else {
                    ArrayList<HashMap<String, String>> tmp = new ArrayList<>();
                    tmp.add(map);
                    listMap.put(key, tmp);
                }
            }
            Gson gson = new Gson();
            return gson.toJson(listMap);
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * 查询结果转 key-value 对
     *
     * @param rs
     * @param keyidx
     * @param validx
     * @return
     */
    public static String toKeyValue(RssTable rs, int keyidx, int validx) {
        try {
            rs.beforeFirst();
            ArrayList<String> json = new ArrayList();
            while (rs.next()) {
                // Both the key and value columns are escaped and written as strings.
                json.add("\"" + format(rs.getString(keyidx)) + "\":\"" + format(rs.getString(validx)) + "\"");
            }
            return "{" + String.join(",", json) + "}";
        } catch (Exception e) {
            return "{}";
        }
    }

    @Override
    public String toString() {
        // Serializes the inherited dict through the Map overload.
        return toString(this.dict);
    }

    /**
     * 简易解析扁平 JSON 对象到字典
     *
     * @param json
     * @param dict
     * @return
     */
    public static DictionaryExtend toDict(String json, DictionaryExtend dict) {
        json = json.trim();
        // Anything of three characters or fewer, such as "{}", is left unparsed.
        if (json.length() > 3) {
            // Drops the leading {" and the trailing }: {"a":"1","b":2} becomes a":"1","b":2, which
            // splits on ," into a":"1 and b":2.
            json = json.substring(2, json.length() - 1);
            String[] item = json.split(",\"");
            for (String string : item) {
                String[] tmp = string.split("\":");
                // Strips one quote at each end of the value, so "1" becomes 1, and bare values
                // such as 2 pass unchanged.
                if (tmp[1].startsWith("\"")) {
                    tmp[1] = tmp[1].substring(1);
                }
                if (tmp[1].endsWith("\"")) {
                    tmp[1] = tmp[1].substring(0, tmp[1].length() - 1);
                }
                dict.keyvalue(tmp[0], tmp[1]);
            }
        }
        return dict;
    }

    public static DictionaryExtend toDict(String json) {
        return toDict(json, new DictionaryExtend());
    }

}
