package ObsaLin.Core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspWriter;

/**
 * 字符串扩展方法类<p>
 * 扩展String的常用操作：
 * <ul>
 * <li>write</li>
 * <li>repeat</li>
 * <li>PadRight</li>
 * <li>PadLeft</li>
 * <li>idcard</li>
 * <li>PadRightZero</li>
 * <li>ConvertEncode</li>
 * <li>UPperCase</li>
 * <li>delHtmlTag</li>
 * <li>substr</li>
 * <li>money</li>
 * <li>datetime</li>
 * <li>date</li>
 * <li>time</li>
 * <li>matches</li>
 * <li>filter</li>
 * </ul>
 */
public class StringExtend {

	//#region write
	/**
	 * 输出
	 *
	 * @param writer PageWriter的变量
	 * @param obj 输出对象
	 * @throws IOException IO异常
	 */
	public static void write(JspWriter writer, Object obj) throws IOException {
		writer.print(obj);
	}
	//#endregion

	//#region repeat
	/**
	 * 重复相同字符
	 *
	 * @param len 重复长度
	 * @param letter 字符
	 * @return String
	 */
	public static String repeat(int len, String letter) {
		StringBuilder sb = new StringBuilder();
		// A zero or negative len gives "", so padding never shortens its input.
		for (int i = 0; i < len; i++) {
			sb.append(letter);
		}
		return sb.toString();
	}
	//#endregion

	//#region PadRight
	/**
	 * 字符串尾部位数不足，补0
	 *
	 * @param str 字符串
	 * @param len 总长度
	 * @return String
	 */
	public static String PadRight(String str, int len) {
		// There is no truncation: ("12",4) gives "1200", and ("12345",4) returns "12345".
		return str + repeat(len - str.length(), "0");
	}

	/**
	 * 字符串尾部位数不足，补字符
	 *
	 * @param str 字符串
	 * @param len 总长度
	 * @param letter 字符
	 * @return String
	 */
	public static String PadRight(String str, int len, String letter) {
		return str + repeat(len - str.length(), letter);
	}
	//#endregion

	//#region PadLeft
	/**
	 * 字符串头部位数不足，补0
	 *
	 * @param str 字符串
	 * @param len 总长度
	 * @return String
	 */
	public static String PadLeft(String str, int len) {
		return PadLeft(str, len, "0");
	}

	/**
	 * 字符串头部位数不足，补字符
	 *
	 * @param str 字符串
	 * @param len 总长度
	 * @param letter 字符
	 * @return String
	 */
	public static String PadLeft(String str, int len, String letter) {
		// ("7",3) gives "007".
		return repeat(len - str.length(), letter) + str;
	}
	//#endregion

	//#region idcard
	/**
	 * 移除字符串中的x或X
	 *
	 * @param str 字符串
	 * @return String
	 */
	public static String idcard(String str) {
		// The argument is a regex, and every x or X is removed, not only a trailing one.
		return str.replaceAll("x|X", "");
	}
	//#endregion

	//#region PadRightZero
	/**
	 * 位数不足尾部补零，过长截取 输出XX.XX格式
	 *
	 * @param str 字符串
	 * @param len 长度
	 * @return String
	 */
	public static String PadRightZero(String str, int len) {
		// split takes a regex, so the dot is escaped. With len 2: "12.3" gives "12.30", "12.345"
		// gives "12.34" (cut, not rounded), and "12" gives "12.00".
		String[] tmp = str.split("\\.");
		return new StringBuilder(tmp[0]).append(".").append(PadRight(tmp.length > 1 ? tmp[1] : "0", len).substring(0, len)).toString();
	}
	//#endregion

	//#region ConvertEncode
	/**
	 * 编码转换
	 *
	 * @param str 字符串
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
	public static String ConvertEncode(String str) throws UnsupportedEncodingException  {
		return ConvertEncode(str, "utf-8");
	}
	
	/**
	 * 编码转换
	 *
	 * @param str 字符串
	 * @param encoding 字符编码
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
	public static String ConvertEncode(String str, String encoding) throws UnsupportedEncodingException {
		// Re-decodes text that was read as ISO-8859-1 using the given charset. Characters outside
		// ISO-8859-1 have already become '?'.
		return new String(str.getBytes("iso8859-1"), encoding);
	}
	
	//#endregion

	//#region UPperCase
	/**
	 * 字符串首字母大写 如：hello_word
	 *
	 * @param str 字符串
	 * @return String
	 */
	public static String UPperCase(String str) {
		// "hello_word" gives "HelloWord"; empty segments from doubled underscores are skipped.
		String[] let = str.split("_");
		String tmp = "";
		for (String string : let) {
			if (!string.isEmpty()) {
				tmp += Character.toUpperCase(string.charAt(0)) + string.substring(1);
			}
		}
		return tmp;
	}
	//#endregion

	//#region delHtmlTag
	/**
	 * 移除HTML标记
	 *
	 * @param html 字符串
	 * @return String
	 */
	public static String delHtmlTag(String html) {
		if (html == null) {
			return null;
		}
		return html.replaceAll("</?[a-zA-Z!--][^>]*>", "");
	}
	//#endregion

	//#region substr
	/**
	 * 获取指定长度字符串
	 *
	 * @param str 字符串
	 * @param len 长度
	 * @return String
	 */
	public static String substr(String str, int len) {
		// A len past the end returns the whole string; a negative len throws.
		int l = str.length();
		if (len > l) {
			len = l;
		}
		return str.substring(0, len);
	}
	//#endregion

	//#region money
	/**
	 * 过滤货币，只保留数字、小数点和负号
	 *
	 * @param money 货币
	 * @return String
	 */
	public static String money(String money) {
		// Keeps digits, '.' and '-', then drops a single trailing '-'. "-1,234.50元" gives
		// "-1234.50", and "12-" gives "12".
		return money.replaceAll("[^\\-\\d\\.]", "").replaceFirst("-$", "");
	}
	//#endregion

	//#region datetime
	/**
	 * 过滤日期时间，必须转换成date
	 *
	 * @param datetime 日期时间
	 * @return String
	 */
	public static String datetime(String datetime) {
		// Keeps digits, space, ':', '/', '.' and backslash; '-' is removed.
		return datetime.replaceAll("[^\\\\.\\d :/]", "");
	}
	//#endregion

	//#region date
	/**
	 * 过滤日期，必须转换成date
	 *
	 * @param date 日期
	 * @return String
	 */
	public static String date(String date) {
		// Keeps only digits, '/' and the characters 年, 月 and 日.
		return date.replaceAll("[^年月日\\d/]", "");
	}
	//#endregion

	//#region time
	/**
	 * 过滤时间，必须转换成time
	 *
	 * @param time 时间
	 * @return String
	 */
	public static String time(String time) {
		return time.replaceAll("[^\\d:]", "");
	}
	//#endregion

	//#region 正则表达式
	/**
	 * 正则表达式匹配
	 *
	 * @param str 字符串
	 * @param regex 字符串
	 * @return boolean
	 */
	public static boolean matches(String str, String regex) {
		Pattern pt = Pattern.compile(regex);
		Matcher matcher = pt.matcher(str);
		// Uses find, not matches, so an unanchored regex hits anywhere: "a1b" with "\\d" is true.
		return matcher.find();
	}
	//#endregion

	//#region 过滤正则表达式
	/**
	 * 过滤字符串（当前原样返回）
	 *
	 * @param str 字符串
	 * @return String
	 */
	public static String filter(String str) {
		return str;
	}
	//#endregion
}
