/*
 * Runs SmsExtend providers against a local GatewayServer. The server holds SMS accounts with
 * per-account counts (ino 2, bami 5, alikey 5, cn 1) and records each message as account, phone
 * and text. provider builds an SmsExtend through SmsFactory from servlet init parameters, send
 * sets the phone and text and then sends, and last returns the newest recorded message. The tests
 * cover input checks, the appended signature, the balance, password reset, uplink replies, the
 * provider named ali with its template JSON, and the static smstoken check.
 */
package ObsaLin.Sms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObsaLin.Core.Encrypt;
import ObsaLin.Core.HttpRequestHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

import standin.gateway.GatewayServer;

class SmsTest {

    static GatewayServer gateway;

    @BeforeAll
    static void start() throws Exception {
        gateway = new GatewayServer().smsAccount("ino", "inopwd", 2).smsAccount("bami", "bamipwd", 5).smsAccount("alikey", "alisecret", 5).smsAccount("cn", "cnpwd", 1)
                .start("127.0.0.1", 80, 443, 8890, "stubs/standin/gateway/standin.p12");
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    static SmsExtend provider(String name, String account, String pwd) {
        MockServletContext context = new MockServletContext();
        context.addInitParameter("rss_sms_provider", name);
        context.addInitParameter("rss_sms_account", account);
        context.addInitParameter("rss_sms_pwd", pwd);
        context.addInitParameter("rss_sms_sign", "示例");
        context.addInitParameter("rss_prikey", "secret");
        return SmsFactory.get(new HttpRequestHelper(context));
    }

    static SmsExtend send(SmsExtend sms, String phone, String text) throws Exception {
        sms.telphone = phone;
        sms.matter = text;
        sms.send();
        return sms;
    }

    String[] last() {
        // Returns the newest recorded message; it throws if nothing has been recorded yet.
        return gateway.sms.get(gateway.sms.size() - 1);
    }

    @Test
    void inolinkSendsInGb2312AndCountsTheBalanceDown() throws Exception {
        SmsExtend sms = provider("inolinkcom", "ino", "inopwd");
        // An empty phone is expected to give "101" and an empty text "119".
        assertEquals("101", assertThrows(Exception.class, () -> send(sms, "", "x")).getMessage());
        assertEquals("119", assertThrows(Exception.class, () -> send(sms, "13800000000", "")).getMessage());
        send(sms, "13800000000", "验证码 1234");
        // The rss_sms_sign value is appended to the text inside 【】.
        assertArrayEquals(new String[] {"ino", "13800000000", "验证码 1234【示例】"}, last());
        // The ino count started at 2, and one send leaves "1".
        assertEquals("1", sms.QueryBalance());
        // resetPwd sends a six-digit password by SMS, which uses up the last unit, so the next
        // send fails with "118".
        String pwd = sms.resetPwd();
        assertTrue(pwd.matches("\\d{6}"));
        assertEquals("您的新密码是：" + pwd + "【示例】", last()[2]);
        assertEquals("118", assertThrows(Exception.class, () -> send(sms, "13800000000", "余额不足")).getMessage());
        // An unknown provider name with the ino account and a wrong password is also expected to
        // fail with "118".
        assertEquals("118", assertThrows(Exception.class, () -> send(provider("other", "ino", "bad"), "13800000000", "x")).getMessage());
        gateway.uplink("ino", "13900000000", "收到");
        // Receive returns the pending uplink as phone#text, and an empty string once it has been
        // read.
        assertEquals("13900000000#收到", sms.Receive());
        assertEquals("", sms.Receive());
    }

    @Test
    void bamikejiAndAliReachTheirGateways() throws Exception {
        SmsExtend bami = provider("bamikeji", "bami", "bamipwd");
        bami.telphone = "13700000000";
        bami.matter = "你好";
        // The send returns "0", and the balance 5 − 1 = 4 shows up in the raw JSON reply.
        assertEquals("0", bami.send());
        assertArrayEquals(new String[] {"bami", "13700000000", "你好【示例】"}, last());
        assertEquals("{\"code\":0,\"balance\":4}", bami.QueryBalance());
        // CnSms is built directly, without the servlet context, and the recorded text carries a
        // different signature from the init parameter.
        send(new CnSms("cn", "cnpwd") {}, "13500000000", "a&b 中");
        assertEquals("a&b 中【示例公司】", last()[2]);
        SmsExtend ali = provider("ali", "alikey", "alisecret");
        ali.templateid = "SMS_1";
        ali.telphone = "13600000000";
        // For this provider the text is template parameters as JSON and templateid names the
        // template; the gateway records the JSON unchanged.
        ali.matter = "{\"code\": \"8888\"}";
        assertTrue(ali.send().startsWith("{\"Code\":\"OK\""));
        assertArrayEquals(new String[] {"alikey", "13600000000", "{\"code\": \"8888\"}"}, last());
        // A wrong secret still yields an AliSms; the bad secret shows only when sending, as
        // SignatureDoesNotMatch.
        assertTrue(provider("ali", "alikey", "wrong").getClass() == AliSms.class);
        SmsExtend forged = provider("ali", "alikey", "wrong");
        forged.telphone = "13600000000";
        forged.matter = "{}";
        assertTrue(forged.send().startsWith("{\"Code\":\"SignatureDoesNotMatch\""));
    }

    @Test
    void verifiesTheSmsToken() throws Exception {
        MockServletContext context = new MockServletContext();
        context.addInitParameter("rss_prikey", "secret");
        HttpRequestHelper form = new HttpRequestHelper(context);
        // The token is the MD5 of code, account and rss_prikey joined together: "123456" +
        // "13800000000" + "secret".
        form.keyvalue("smscode", "123456").keyvalue("account", "13800000000").keyvalue("smstoken", Encrypt.Md532("12345613800000000secret"));
        SmsExtend.verify(form);
        // Changing the code breaks the token, so verify is expected to throw "998".
        form.keyvalue("smscode", "654321");
        assertEquals("998", assertThrows(Exception.class, () -> SmsExtend.verify(form)).getMessage());
    }
}
