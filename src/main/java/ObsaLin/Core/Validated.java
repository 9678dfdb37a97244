package ObsaLin.Core;

import java.util.regex.Pattern;

/**
 * rss验证类
 */


public class Validated  {

	/**
	 * When true, a failed check throws an Exception whose message is the code; when false, only
	 * state is set.
	 */
	public boolean throwex = true;

	/**
	 * Holds the result of the most recent check.
	 */
	public boolean state = false;

	DictionaryExtend dict = new DictionaryExtend();

	//#region Validated
	public Validated() {

	}

	/**
	 * 构造方法
	 *
	 * @param dict DictionaryExtend类
	 */
	public Validated(DictionaryExtend dict) {
		this.dict = dict;
	}
	//#endregion

	//#region isNumber
	/**
	 * 判断数字
	 *
	 * @param value 文本框输入值
	 * @return Validated
	 * @throws Exception 异常
	 */
	public Validated isNumber(String value) throws Exception {
		// Accepts an optional minus sign, then 1 to 9 digits and an optional dot with up to 9
		// more. Because the dot is optional, up to 18 plain digits also pass; "-3.5" passes.
		state = getVal(value).matches("^-?\\d{1,9}(?:\\.?\\d{1,9})?$");
		throwEx("212");
		return this;
	}
	//#endregion 

	//#region 为空和不为空验证
	/**
	 * 判断为空
	 *
	 * @param value 文本框输入值
	 * @return Validated
	 * @throws Exception 异常
	 */
	public Validated isEmpty(String value) throws Exception {
		// Never throws, whatever throwex is.
		value = getVal(value);
		state = value == null || value.isEmpty();
		return this;
	}

	/**
	 * 判断不为空
	 *
	 * @param value 文本框输入值
	 * @return Validated
	 * @throws Exception 异常
	 */
	public Validated isNotEmpty(String value) throws Exception {
		value = getVal(value);
		state = value != null && !value.isEmpty();
		throwEx("200");
		return this;
	}
	//#endregion 

	//#region 判断为零
	/**
	 * 判断为0
	 *
	 * @param value 文本框输入值
	 * @return Validated
	 * @throws Exception 异常
	 */
	public Validated isZero(String value) throws Exception {
		value = getVal(value);
		// isEmpty overwrites state before this line assigns the final result. "0.0" gives true,
		// and the method never throws.
		state = !isEmpty(value).state && value.matches("^-?\\d{1,9}(?:\\.?\\d{1,9})?$") && Double.valueOf(value)==0;
		return this;
	}
	//#endregion 

	//#region 判断不为零
	/**
	 * 判断不为0
	 *
	 * @param value 文本框输入值
	 * @return Validated
	 * @throws Exception 异常
	 */
	public Validated isNotEqualZero(String value) throws Exception {
		value = getVal(value);
		// isNotEmpty may throw 200 first; a non-numeric value makes Double.valueOf throw
		// NumberFormatException.
		state = isNotEmpty(value).state && Double.valueOf(value)!=0;
		throwEx("201");
		return this;
	}
	//#endregion 

	/**
	 * 判断范围
	 *
	 * @return Validated
	 */
	public Validated isRange() {
		return this;
	}
	
	//#region 判断邮箱
	/**
	 * 判断E-mail
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isEmail(String val) throws Exception {
		// String.matches needs the whole string to match, so the missing trailing anchor changes
		// nothing.
		return verify(getVal(val), "^([\\w-])+@([\\w-])+(\\.[\\w-]+)+", "209");
	}
	//#endregion

	//#region 判断手机
	/**
	 * 判断手机号码
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isMobphone(String val) throws Exception {
		// Eleven digits starting with 1.
		return verify(getVal(val), "^1\\d{10}$", "101");
	}
	//#endregion

	//#region 判断固定电话
	/**
	 * 判断固定电话号
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isPhone(String val) throws Exception {
		return verify(getVal(val), "^\\d{3,4}-?\\d{7,8}", "207");
	}
	//#endregion

	//#region 判断金额
	/**
	 * 判断金额
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isMoney(String val) throws Exception {
		return verify(getVal(val), "^\\d{1,15}(?:\\.\\d{1,4})?$", "202");
	}
	//#endregion

	//#region 判断myid
	/**
	 * 判断myid
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isMyID(String val) throws Exception {
		// The whole string must match, so 1 to 19 digits only.
		return verify(getVal(val), "\\d{1,19}", "997");
	}

	/**
	 * 判断myid
	 *
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isMyID() throws Exception {
		return verify(getVal("myid"), "\\d{1,19}", "997");
	}
	//#endregion

	//#region 判断关联
	/**
	 * 判断关联
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isRelationid(String val) throws Exception {
		return verify(getVal(val), "\\d{1,19}", "995");
	}

	/**
	 * 判断关联
	 *
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isRelationid() throws Exception {
		return verify(getVal("relationid"), "\\d{1,19}", "995");
	}
	//#endregion

	//#region 判断中文
	/**
	 * 判断中文
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isChinese(String val) throws Exception {
		return verify(getVal(val), "^[\u4e00-\u9fa5]+$", "208");
	}
	//#endregion

	//#region 判断日期时间
	/**
	 * 判断日期时间
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isDateTime(String val) throws Exception {
		// The unescaped '.' allows any single character between the date parts.
		return verify(getVal(val), "^\\d{4}.\\d{2}.\\d{2}(?:\\s\\d{2}:\\d{2}:\\d{2})?$", "205");
	}
	//#endregion

	//#region 判断时间
	/**
	 * 判断时间
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isTime(String val) throws Exception {
		return verify(getVal(val), "^\\d{2}:\\d{2}:\\d{2}$", "206");
	}
	//#endregion

	//#region 判断身份证
	/**
	 * 判断身份证 只验证位数
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isIdCard(String val) throws Exception {
		// Accepts 17 digits, or 18 characters where the last may be a digit, X or x.
		return verify(getVal(val), "^\\d{17}[\\dXx]?$", "204");
	}
	//#endregion

	//#region 判断银行卡位数
	/**
	 * 判断银行卡 只验证位数
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isBankCard(String val) throws Exception {
		return verify(getVal(val), "^\\d{12,19}$", "203");
	}
	//#endregion

	//#region 判断密码
	/**
	 * 判断密码
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isPwd(String val) throws Exception {
		// At least 6 characters; '.' does not match line terminators.
		return verify(getVal(val), ".{6,}", "102");
	}
	//#endregion

	//#region 判断真名
	/**
	 * 判断真名
	 *
	 * @param val 输入数据源
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated isRealName(String val) throws Exception {
		// 1 to 5 characters.
		return verify(getVal(val), ".{1,5}", "123");
	}
	//#endregion

	//#region 抛出异常
	private void throwEx(String rsscode) throws Exception {
		// Throws only when throwex is on and the last check failed.
		if (throwex && !state) {
			throw new Exception(rsscode);
		}
	}
	//#endregion

	//#region 验证值是否存在参数中
	/**
	 * 验证值是否存在参数中
	 *
	 * @param key 键
	 * @return 最终输入值
	 */
	public String getVal(String key) {
		// If the argument is a key in dict, its value is used; otherwise the argument itself is
		// treated as the value.
		return dict.has(key) ? dict.get(key) : key;
	}
	//#endregion

	//#region   正则表达式
	/**
	 * 正则表达式
	 *
	 * @param value 输入数据源
	 * @param pattern Pattern正则表达式
	 * @return Validated 验证结果
	 */
	public Validated verify(String value, Pattern pattern) {
		// Never throws; only state is set.
		state = Pattern.matches(pattern.pattern(), getVal(value));
		return this;
	}
	//#endregion

	//#region verify
	/**
	 * 正则表达式
	 *
	 * @param value 输入数据源
	 * @param pattern 正则表达式
	 * @param rsscode rssClient标准化约定
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated verify(String value, Pattern pattern, String rsscode) throws Exception {
		state = getVal(value).matches(pattern.pattern());
		throwEx(rsscode);
		return this;
	}
	//#endregion

	//#region 正则表达式
	/**
	 * 正则表达式
	 *
	 * @param value 文本框标准输入值
	 * @param pattern 正则表达式
	 * @return Validated 验证结果
	 */
	public Validated verify(String value, String pattern) {
		state = getVal(value).matches(pattern);
		return this;
	}
	//#endregion

	//#region verify
	/**
	 * 正则表达式
	 *
	 * @param key 文本框输入值
	 * @param pattern 正则表达式
	 * @param rsscode rssClient标准化约定
	 * @return Validated 验证结果
	 * @throws Exception 异常
	 */
	public Validated verify(String key, String pattern, String rsscode) throws Exception {
		key = getVal(key);
		// A null value gives false instead of a NullPointerException.
		state = key != null && key.matches(pattern);
		throwEx(rsscode);
		return this;
	}
	//#endregion

}
