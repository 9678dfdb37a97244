package ObsaLin.Core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 表DataTable类 <p>
 * 自定义一个表对象类，方便对表数据操作
 */
public class RssTable {

	/** 表列头 */
	private ArrayList<String> header = new ArrayList<>();

	/** 表数据行 */
	private ArrayList<ArrayList<String>> rows = new ArrayList<>();
	/**
	 * Maps each column label to its zero-based position in header; it is rebuilt only by the
	 * label-based setHeader overloads.
	 */
	private HashMap<String, Integer> headerMap = new HashMap<>();

	/** 列数 */
	private int colcount = 0;

	/** 当前行号 */
	private int currowno = -1;

	/** 行数 */
	public int rowscount = 0;

	//#region 设置表头
	/**
	 * 设置表头
	 *
	 * @param metaData 表头数据
	 * @return RssTable 当前RssTable对象
	 * @throws SQLException 异常
	 */
	public RssTable setHeader(ResultSetMetaData metaData) throws SQLException {
		header = new ArrayList<>();
		// colcount is kept one above the real column count so loops can use JDBC's 1-based indexes
		// up to colcount-1; 3 columns gives colcount 4.
		colcount = metaData.getColumnCount() + 1;
		for (int i = 1; i < colcount; i++) {
			header.add(metaData.getColumnLabel(i));
		}
		return setHeaderMap();
	}

	/**
	 * 设置表头
	 *
	 * @param fields 表头字段
	 * @return RssTable 当前RssTable对象
	 */
	public RssTable setHeader(String... fields) {
		// Same plus-one rule as the metadata overload: fields "a","b" give colcount 3.
		colcount = fields.length + 1;
		header = new ArrayList<>();
		header.addAll(Arrays.asList(fields));
		return setHeaderMap();
	}

	/**
	 * 设置表头
	 *
	 * @param count 表头总数
	 * @return RssTable 当前RssTable对象
	 */
	public RssTable setHeader(int count) {
		// Only the count changes; header and headerMap keep their previous contents.
		colcount = count + 1;
		return this;
	}
	//#endregion

	//#region 设置表头Map
	private RssTable setHeaderMap() {
		headerMap = new HashMap<>();
		for (int i = 0; i < header.size(); i++) {
			// A duplicate label keeps the later index, because put overwrites the earlier one.
			headerMap.put(header.get(i), i);
		}
		return this;
	}
	//#endregion

	//#region 获取表头
	/**
	 * 获取表头
	 *
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getHeader() {
		return header;
	}
	//#endregion

	//#region 添加行数据
	/**
	 * 添加行数据
	 *
	 * @param row 行数据
	 * @return RssTable 当前RssTable对象
	 */
	public RssTable addRow(ArrayList<String> row) {
		// The row list is stored by reference. rowscount is what next() compares against, so it
		// must follow rows.size().
		rows.add(row);
		rowscount = rows.size();
		return this;
	}

	/**
	 * 添加行数据
	 *
	 * @param map Map数据源
	 * @return RssTable 当前RssTable对象
	 */
	public RssTable addRow(HashMap<String, String> map) {
		// Keys missing from headerMap are dropped, and columns not present in the map stay null.
		String[] row = new String[getColumnCount()];
		for (String key : map.keySet()) {
			if (headerMap.containsKey(key)) row[headerMap.get(key)] = map.get(key);
		}
		return addRow(row);
	}

	/**
	 * 添加行数据
	 *
	 * @param array 数据源
	 * @return RssTable 当前RssTable对象
	 */
	public RssTable addDictArray(JsonArray array) {
		// An empty array adds no rows.
		if (array.size() > 0) {
			for (JsonElement arr : array) {
				String[] row = new String[colcount];
				JsonObject json = arr.getAsJsonObject();
				for (String key : json.keySet()) {
					// A JSON null is stored as a Java null rather than the text "null".
					if (headerMap.containsKey(key)) row[headerMap.get(key)] = json.get(key).isJsonNull() ? null : json.get(key).getAsString();
				}
				addRow(row);
			}
		}
		return this;
	}

	/**
	 * 添加行数据
	 *
	 * @param values 行数据
	 * @return RssTable 当前RssTable对象
	 */
	public RssTable addRow(String... values) {
		ArrayList<String> row = new ArrayList<>();
		row.addAll(Arrays.asList(values));
		return addRow(row);
	}
	//#endregion

	//#region 删除表
	/**
	 * 删除表
	 *
	 * @return RssTable
	 */
	public RssTable drop() {
		// currowno is not reset here, so call beforeFirst before iterating the table again.
		this.header = new ArrayList<>();
		this.rows = new ArrayList<>();
		this.headerMap = new HashMap<>();
		colcount = 0;
		rowscount = 0;
		return this;
	}
	//#endregion

	//#region 清除表数据
	/**
	 * 清除表数据
	 *
	 * @return RssTable 当前RssTable对象
	 */
	public RssTable clear() {
		// Header, headerMap and colcount are kept; only the data rows go.
		this.rows = new ArrayList<>();
		rowscount = 0;
		return this;
	}
	//#endregion

	//#region 设置表数据
	/**
	 * 设置表数据
	 *
	 * @param rows 数据行
	 * @return RssTable 当前RssTable对象
	 */
	public RssTable setRows(ArrayList<ArrayList<String>> rows) {
		// The caller's list is used directly, and rowscount is only refreshed here.
		this.rows = rows;
		rowscount = this.rows.size();
		return this;
	}

	/**
	 * 设置表数据
	 *
	 * @param result 结果集
	 * @return RssTable 当前RssTable对象
	 * @throws SQLException 异常
	 */
	public RssTable setRows(ResultSet result) throws SQLException {
		// Resets the cursor so the next call to next() starts at the first row.
		beforeFirst();
		this.rows = new ArrayList<>();
		while (result.next()) {
			ArrayList<String> row = new ArrayList<>();
			// Depends on colcount from an earlier setHeader; with colcount 0 every row is an empty
			// list.
			for (int i = 1; i < colcount; i++) {
				row.add(result.getString(i));
			}
			this.rows.add(row);
		}
		rowscount = this.rows.size();
		return this;
	}
	//#endregion

	//#region 获取表列数
	/**
	 * 获取表列数
	 *
	 * @return int
	 */
	public int getColumnCount() {
		return colcount - 1;
	}
	//#endregion

	//#region 重置当前行号
	/** 重置当前行号 */
	public void beforeFirst() {
		currowno = -1;
	}
	//#endregion

	//#region 设置DataTable表
	/**
	 * 设置DataTable表
	 *
	 * @param metaData 表头
	 * @param result 表数据
	 * @return RssTable
	 * @throws SQLException SQL异常
	 */
	public RssTable setTable(ResultSetMetaData metaData, ResultSet result) throws SQLException {
		// The header must be set first because setRows reads colcount.
		return setHeader(metaData).setRows(result);
	}
	//#endregion

	//#region 获取列头名称
	/**
	 * 获取列头名称
	 *
	 * @param colidx 列头索引
	 * @return 列头名称
	 */
	public String getColumnLabel(int colidx) {
		return header.get(colidx);
	}
	//#endregion

	//#region 结果集跳转到下一行
	/**
	 * 结果集跳转到下一行
	 *
	 * @return 是否存在返回true 否则返回false
	 */
	public boolean next() {
		// Pre-increment: the first call moves -1 to 0. Each call advances the cursor, even after
		// it has returned false.
		return ++currowno < rowscount;
	}
	//#endregion

	//#region 获取当前行数据
	/**
	 * 获取当前行数据
	 *
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getRows() {
		// Valid only after next() returned true; at -1 the get call throws
		// IndexOutOfBoundsException.
		return rows.get(currowno);
	}
	//#endregion

	//#region 获取当前值
	/**
	 * 获取当前值
	 *
	 * @param colidx 列索引
	 * @return 当前值
	 */
	public String getValue(int colidx) {
		// colidx is zero-based here, unlike JDBC's 1-based column index.
		return rows.get(currowno).get(colidx);
	}
	//#endregion

	//#region 获取当前值
	/**
	 * 获取当前值
	 *
	 * @param colidx 列索引
	 * @return 当前值
	 */
	public String getString(int colidx) {
		return rows.get(currowno).get(colidx);
	}
	//#endregion

	//#region 修改当前选中行的值
	/**
	 * 修改当前选中行的值
	 *
	 * @param colidx 列索引
	 * @param val 值
	 * @return RssTable
	 */
	public RssTable setValue(int colidx, String val) {
		// The cell must already exist; set cannot grow a row.
		rows.get(currowno).set(colidx, val);
		return this;
	}
	//#endregion

	//#region 修改指定行的列值
	/**
	 * 修改指定行的列值
	 *
	 * @param rowidx 行索引
	 * @param colidx 列索引
	 * @param val 值
	 * @return RssTable
	 */
	public RssTable setValue(int rowidx, int colidx, String val) {
		rows.get(rowidx).set(colidx, val);
		return this;
	}
	//#endregion

}
