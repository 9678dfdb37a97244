/*
 * Builds RssTable objects from varargs, lists, maps, a JSON array of objects and a JDBC ResultSet,
 * and moves through them with the row cursor. next advances the cursor, and getRows and getValue
 * read the current row. The tables are then passed to JsonExtend's static converters to check each
 * output shape: joined text, arrays, keyed arrays, keyed objects, groups and key/value maps. The
 * test rewinds with beforeFirst after moving the cursor.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class RssTableTest {

    @Test
    void buildsRowsInEveryFormAndWalksThem() {
        RssTable table = new RssTable().setHeader("id", "name", "grp");
        HashMap<String, String> map = new HashMap<>();
        map.put("grp", "b");
        map.put("id", "3");
        map.put("name", "丙");
        // The map's values land in header order whatever their insertion order, and the JSON
        // object's extra key x is dropped, so there are still 3 columns.
        table.addRow("1", "甲", "a").addRow(new ArrayList<>(Arrays.asList("2", "乙", "a"))).addRow(map)
                .addDictArray(JsonParser.parseString("[{\"name\":\"丁\",\"id\":\"4\",\"grp\":\"b\",\"x\":\"y\"}]").getAsJsonArray());
        assertEquals(4, table.rowscount);
        assertEquals(3, table.getColumnCount());
        // setHeader with a number creates that many columns without names.
        assertEquals(2, new RssTable().setHeader(2).getColumnCount());
        assertEquals("name", table.getColumnLabel(1));
        table.next();
        table.next();
        table.next();
        // Three calls to next leave the cursor on the third row, which was built from the map.
        assertEquals("[3, 丙, b]", table.getRows().toString());
        // setValue(col, value) writes into the current row, while setValue(row, col, value) writes
        // by absolute position, here row 0, column 2.
        table.setValue(1, "丙\"丙").setValue(0, 2, "c");
        assertEquals("丙\"丙", table.getValue(1));
        table.beforeFirst();
        // Joins column 0 of every row with commas.
        assertEquals("1,2,3,4", JsonExtend.toString(table, 0));
        table.beforeFirst();
        assertEquals("[\"甲\",\"乙\",\"丙\\\"丙\",\"丁\"]", JsonExtend.toArray(table, 1));
        // Keys each row by column 0 and keeps the remaining columns as an array; the embedded
        // quote is escaped.
        assertEquals("{\"1\":[\"甲\",\"c\"],\"2\":[\"乙\",\"a\"],\"3\":[\"丙\\\"丙\",\"b\"],\"4\":[\"丁\",\"b\"]}", JsonExtend.toKeyArray(table, 0));
        assertEquals("[[\"1\",\"甲\",\"c\"],[\"2\",\"乙\",\"a\"],[\"3\",\"丙\\\"丙\",\"b\"],[\"4\",\"丁\",\"b\"]]", JsonExtend.toKeyArray(table));
        assertEquals("{\"1\":{\"name\":\"甲\"},\"2\":{\"name\":\"乙\"}}", JsonExtend.toKeyDict(new RssTable().setHeader("id", "name").addRow("1", "甲").addRow("2", "乙"), 0));
        // The outputs are compared as parsed JSON, so key order does not matter; rows are grouped
        // by column 2, and that column is left out of each object.
        assertEquals(JsonParser.parseString("{\"a\":[{\"id\":\"2\",\"name\":\"乙\"}],\"b\":[{\"id\":\"3\",\"name\":\"丙\\\"丙\"},{\"id\":\"4\",\"name\":\"丁\"}],\"c\":[{\"id\":\"1\",\"name\":\"甲\"}]}"),
                JsonParser.parseString(JsonExtend.toKeyGroup(table, 2)));
        assertEquals("{\"1\":\"甲\",\"2\":\"乙\",\"3\":\"丙\\\"丙\",\"4\":\"丁\"}", JsonExtend.toKeyValue(table, 0, 1));
        // clear empties the rows but keeps the header; drop also removes the header, after which
        // next returns false.
        assertEquals(0, table.clear().rowscount);
        assertEquals(3, table.getHeader().size());
        assertEquals(0, table.drop().getHeader().size());
        assertFalse(table.next());
    }

    @Test
    void readsAJdbcResultSet() throws Exception {
        // The in-memory H2 database lives only as long as this connection.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:rss")) {
            db.createStatement().execute("create table t(id int, name varchar(10)); insert into t values (1, '甲'), (2, '乙')");
            // The same result set is read twice below, once by setTable and once by
            // JsonExtend.toString, so it is opened scroll-insensitive.
            ResultSet rs = db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("select id, name as title from t order by id");
            RssTable table = new RssTable().setTable(rs.getMetaData(), rs);
            // H2 reports unquoted names in upper case, and the alias replaces the column name,
            // which gives ID and TITLE.
            assertEquals("[ID, TITLE]", table.getHeader().toString());
            assertEquals("{\"1\":\"甲\",\"2\":\"乙\"}", JsonExtend.toKeyValue(table, 0, 1));
            assertEquals(JsonParser.parseString("[{\"ID\":\"1\",\"TITLE\":\"甲\"},{\"ID\":\"2\",\"TITLE\":\"乙\"}]"), JsonParser.parseString(JsonExtend.toString(rs)));
            rs.close();
            // A closed result set produces an empty array rather than an exception.
            assertEquals("[]", JsonExtend.toString(rs));
        }
        JsonExtend json = new JsonExtend();
        json.keyvalue("a", "x\"y");
        assertEquals("{\"a\":\"x\\\"y\"}", json.toString());
        assertEquals("{a=1, b=二}", JsonExtend.toDict("{\"a\":1,\"b\":\"二\"}").dict.toString());
    }
}
