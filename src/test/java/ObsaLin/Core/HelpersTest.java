/*
 * Unit tests for a group of helpers: equal-instalment loan schedules, power bit lists longer than
 * one part, IPv4 conversion, string utilities, Validated rules with their error codes, and the
 * script PoPupHelper writes. Each test feeds fixed inputs and compares with results worked out
 * beforehand.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockJspWriter;

class HelpersTest {

    @Test
    void repaysInEqualInstalments() {
        List<double[]> plan = new ArrayList<>();
        List<Calendar> dates = new ArrayList<>();
        Calendar start = Calendar.getInstance();
        // Starting on 31 January, the first due date must still fall in February rather than
        // running over into March, and the twelfth must land in January of the next year.
        start.set(2026, Calendar.JANUARY, 31, 0, 0, 0);
        // 12000 at 0.12 a year over 12 months is a monthly rate of 0.01: payment
        // 12000·0.01·1.01^12/(1.01^12−1) ≈ 1066.19, first interest 12000·0.01 = 120, first
        // principal 1066.19 − 120 = 946.19.
        new RepayMentMethod(12000, 0.12, 12, start.getTimeInMillis()) {
            @Override
            public void onInstalment(int qishu, double huankuanjine, double benjin, double lixi, Calendar huankuanri) {
                plan.add(new double[] {qishu, huankuanjine, benjin, lixi});
                dates.add(huankuanri);
            }
        }.dengebenxi();
        assertEquals(12, plan.size());
        assertEquals(1066.19, plan.get(0)[1], 0.001);
        assertEquals(120.00, plan.get(0)[3], 0.001);
        assertEquals(946.19, plan.get(0)[2], 0.001);
        assertEquals(12, plan.get(11)[0]);
        assertEquals(1066.19, plan.get(10)[1], 0.001);
        // The principal parts must add up to the loan amount within 0.001.
        assertEquals(12000, plan.stream().mapToDouble(p -> p[2]).sum(), 0.001);
        assertEquals(Calendar.FEBRUARY, dates.get(0).get(Calendar.MONTH));
        assertEquals(Calendar.JANUARY, dates.get(11).get(Calendar.MONTH));
        assertEquals(2027, dates.get(11).get(Calendar.YEAR));
        // With zero interest 6000 over 6 months is 1000 each; these entries follow the first
        // twelve in plan, at indexes 12 to 17.
        new RepayMentMethod(6000, 0, 6, 0) {
            @Override
            public void onInstalment(int qishu, double huankuanjine, double benjin, double lixi, Calendar huankuanri) {
                plan.add(new double[] {qishu, huankuanjine, benjin, lixi});
            }
        }.dengebenxi();
        assertEquals(1000, plan.get(12)[1], 0.001);
        assertEquals(1000, plan.get(17)[1], 0.001);
    }

    @Test
    void grantsAndVerifiesPowersPastOneLong() {
        // Granting offsets 1, 3 and 60 gives two comma-separated parts; the bit list is 106 = 2×53
        // characters and getDecimal("1") is 2^52.
        String power = PowerHelper.request("1,3,60");
        assertEquals(2, power.split(",").length);
        assertEquals(106, PowerHelper.getpowerlist(power).length());
        for (int offset = 0; offset < 110; offset++) {
            // Offset 0 verifies as well as the three granted ones, and every other offset below
            // 110 must fail.
            assertEquals(offset == 0 || offset == 1 || offset == 3 || offset == 60, PowerHelper.verify(offset, power), "offset " + offset);
        }
        assertEquals("4503599627370496", PowerHelper.getDecimal("1"));
        // An empty power gives the list "0" and offset 1 does not verify.
        assertEquals("0", PowerHelper.getpowerlist(""));
        assertFalse(PowerHelper.verify(1, ""));
    }

    @Test
    void convertsAddresses() {
        // 192·2^24 + 168·2^16 + 1·2^8 + 10 = 3232235786; the reverse turns 16909060, which is
        // 0x01020304, back into 1.2.3.4.
        assertEquals(3232235786L, IpExtend.convert("192.168.1.10"));
        assertEquals("1.2.3.4", IpExtend.convert(16909060L));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("127.0.0.2");
        assertEquals(2130706434L, IpExtend.convert(request));
        request.addHeader("X-Real-IP", "10.1.2.3");
        assertEquals("10.1.2.3", IpExtend.getIp(request));
    }

    @Test
    void extendsStrings() throws Exception {
        // PadRight pads with 0 by default; PadRightZero fills the decimals to the given count,
        // adding a point when there is none.
        assertEquals("ab00", StringExtend.PadRight("ab", 4));
        assertEquals("**ab", StringExtend.PadLeft("ab", 4, "*"));
        assertEquals("12.50", StringExtend.PadRightZero("12.5", 2));
        assertEquals("12.0", StringExtend.PadRightZero("12", 1));
        assertEquals("12345", StringExtend.idcard("12345X"));
        // Text whose UTF-8 bytes were decoded as ISO-8859-1 must come back as 汉.
        assertEquals("汉", StringExtend.ConvertEncode(new String("汉".getBytes("utf-8"), "iso8859-1")));
        assertEquals("HelloWord", StringExtend.UPperCase("hello_word"));
        // Tags, including attributes, and HTML comments are removed while the text and the space
        // between them stay.
        assertEquals("a b", StringExtend.delHtmlTag("<p class=\"x\">a</p> <!-- c -->b"));
        // substr cuts to at most n characters and takes an empty string without error.
        assertEquals("ab", StringExtend.substr("abc", 2) + StringExtend.substr("", 3));
        // money, datetime, date and time pull the matching piece out of surrounding text, e.g.
        // "¥-12.5元-" gives -12.5.
        assertEquals("-12.5", StringExtend.money("¥-12.5元-"));
        assertEquals("2026/01/02 10:00", StringExtend.datetime("2026/01/02 10:00<"));
        assertEquals("2026年1月2日", StringExtend.date("2026年1月2日 周五"));
        assertEquals("10:00", StringExtend.time("10:00 am"));
        assertTrue(StringExtend.matches("abc123", "\\d+"));
    }

    /**
     * Lets each Validated method reference sit in one table and be called on a fresh instance.
     */
    interface Rule {
        Validated check(Validated validated, String value) throws Exception;
    }

    @Test
    void validatesEachRuleWithItsCode() throws Exception {
        // Each row holds the rule, a value that passes, a value that fails and the message the
        // failure throws.
        Object[][] rules = {
            {(Rule) Validated::isNumber, "-12.5", "1a", "212"}, {(Rule) Validated::isNotEmpty, "x", "", "200"},
            {(Rule) Validated::isNotEqualZero, "0.1", "0", "201"}, {(Rule) Validated::isEmail, "lisi@qq.com", "a.b", "209"},
            {(Rule) Validated::isMobphone, "13800000000", "23800000000", "101"}, {(Rule) Validated::isPhone, "010-12345678", "12-3", "207"},
            {(Rule) Validated::isMoney, "12.3456", "1.23456", "202"}, {(Rule) Validated::isMyID, "123", "x1", "997"},
            {(Rule) Validated::isRelationid, "9", "", "995"}, {(Rule) Validated::isChinese, "中文", "中a", "208"},
            {(Rule) Validated::isDateTime, "2026-01-02 10:00:00", "2026-1-2", "205"}, {(Rule) Validated::isTime, "10:00:00", "10:00", "206"},
            {(Rule) Validated::isIdCard, "11010119900101123X", "1101011990", "204"}, {(Rule) Validated::isBankCard, "6222020000000000", "62220", "203"},
            {(Rule) Validated::isPwd, "abcdef", "abc", "102"}, {(Rule) Validated::isRealName, "张三", "", "123"},
            {(Rule) (v, s) -> v.verify(s, Pattern.compile("[a-z]+"), "300"), "abc", "Abc", "300"},
        };
        for (Object[] rule : rules) {
            Rule check = (Rule) rule[0];
            // By default a failing rule throws its code; with throwex off it returns with state
            // false instead.
            assertTrue(check.check(new Validated(), (String) rule[1]).state, (String) rule[1]);
            assertEquals(rule[3], assertThrows(Exception.class, () -> check.check(new Validated(), (String) rule[2])).getMessage());
            Validated quiet = new Validated();
            quiet.throwex = false;
            assertFalse(check.check(quiet, (String) rule[2]).state, (String) rule[2]);
        }
        // Rules on a dictionary check named fields: myid is 42 and amount is zero, so the chained
        // rules pass, while relationid is absent and fails with 995.
        Validated form = new Validated(new DictionaryExtend().keyvalue("myid", "42").keyvalue("amount", "0"));
        assertTrue(form.isMyID().isZero("amount").state);
        assertFalse(form.isEmpty("myid").state);
        assertEquals("995", assertThrows(Exception.class, form::isRelationid).getMessage());
    }

    @Test
    void popupsEscapeTextAndKeepToTheirOwnPage() throws Exception {
        StringWriter first = new StringWriter();
        StringWriter second = new StringWriter();
        // A second popup on its own writer checks that each popup writes only to the writer passed
        // to adapter.
        PoPupHelper popup = PoPupHelper.adapter(new MockJspWriter(first));
        PoPupHelper.adapter(new MockJspWriter(second)).topreload();
        popup.display("<b>", "标题", 300, 200);
        popup.showHtml("好");
        popup.showError("短");
        popup.showError(new String(new char[30]).replace("\0", "长"));
        popup.alert("it's <b>");
        popup.iframereload();
        popup.showSucceed();
        String html = first.toString();
        assertEquals("<script type=\"text/javascript\">top.location.reload();</script>", second.toString());
        assertTrue(html.startsWith("<script type=\"text/javascript\">if(parent.popuplayer) { parent.popuplayer.display(\"\\u003cb\\u003e\", '标题', {width: 300, height: 200});; }</script>"), html);
        // Box size follows the call: showHtml uses 300×40, a short error 300×60, a 30-character
        // error widens to 400, and showSucceed ends with 200×60.
        assertTrue(html.contains("好\\u003c/div\\u003e','信息提示',{\"width\":\"300\",\"height\":\"40\"}"));
        assertTrue(html.contains("短\\u003c/div\\u003e',{\"width\":\"300\",\"height\":\"60\"}"));
        assertTrue(html.contains("长\\u003c/div\\u003e',{\"width\":\"400\",\"height\":\"60\"}"));
        assertTrue(html.contains("alert('it\\'s \\u003cb\\u003e')"));
        assertTrue(html.contains("top.window.frames['workspace']"));
        assertTrue(html.endsWith("{\"width\":\"200\",\"height\":\"60\"}); }</script>"), html);
    }
}
