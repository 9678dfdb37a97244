/*
 * Tests PublicHelper against a local GatewayServer that holds two apps, wxpublic and wxsmall, with
 * a JUnit temp directory as web root. helper builds a PublicHelper from init parameters for both
 * apps and chooses the public app's secret per call. lastMessage parses the newest template
 * message the gateway recorded. One test checks file-cached access tokens for both apps and the
 * JS-API ticket signature; the other checks template notifications built from NotifyEntity and
 * from a plain DictionaryExtend.
 */
package WeiXin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObsaLin.Core.DictionaryExtend;
import ObsaLin.Core.Encrypt;
import ObsaLin.Core.HttpRequestHelper;
import WeiXin.Public.NotifyEntity;
import WeiXin.Public.PublicHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import standin.gateway.GatewayServer;

class PublicHelperTest {

    static GatewayServer gateway;

    @TempDir
    Path root;

    @BeforeAll
    static void start() throws Exception {
        gateway = new GatewayServer().app("wxpublic", "pubsecret").app("wxsmall", "smallsecret")
                .start("127.0.0.1", 80, 443, 8890, "stubs/standin/gateway/standin.p12");
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    PublicHelper helper(String secret) {
        MockServletContext context = new MockServletContext("file:" + root);
        context.addInitParameter("weixin_appid", "wxpublic");
        context.addInitParameter("weixin_appsecret", secret);
        context.addInitParameter("small_appid", "wxsmall");
        context.addInitParameter("small_appsecret", "smallsecret");
        // Each call returns a new instance; instances share only the files under root.
        return new PublicHelper(new HttpRequestHelper(new MockPageContext(context, new MockHttpServletRequest(context), new MockHttpServletResponse())));
    }

    JsonObject lastMessage() {
        String sent = gateway.messages.get(gateway.messages.size() - 1);
        assertTrue(sent.startsWith("api.weixin.qq.com/cgi-bin/message/template/send {"));
        // Asserts the template-send path first, then parses the JSON after the first space.
        return JsonParser.parseString(sent.substring(sent.indexOf(' ') + 1)).getAsJsonObject();
    }

    @Test
    void tokensAreCachedAndTicketsSigned() throws Exception {
        // Token files are expected under data, so the folder is created first.
        new File(root + "/data").mkdir();
        // A fetch with a wrong secret runs first; the next helper, with the right secret, must
        // still get a real token.
        helper("bad").getAccessToken();
        PublicHelper first = helper("pubsecret");
        first.getAccessToken();
        assertTrue(first.accesstoken.startsWith("token"));
        PublicHelper second = helper("pubsecret");
        second.getAccessToken();
        // The second helper gets the same token, read from the cache file.
        assertEquals(first.accesstoken, second.accesstoken);
        // getSmallAccessToken fetches the small app's token into the same accesstoken field, which
        // is why it now differs.
        second.getSmallAccessToken();
        assertTrue(second.accesstoken.startsWith("token"));
        assertNotEquals(first.accesstoken, second.accesstoken);
        // Each app caches its token in its own file.
        assertTrue(new File(root + "/data/smalltoken.jsp").isFile() && new File(root + "/data/weixintoken.jsp").isFile());
        DictionaryExtend ticket = first.getTicketData("https://app.test/page?x=1");
        assertTrue(first.jsapiticket.startsWith("ticket"));
        assertEquals("wxpublic", ticket.get("appId"));
        // The SHA-1 covers ticket, nonce, timestamp and the given URL in this order, with the
        // URL's query kept as passed.
        assertEquals(Encrypt.sha1("jsapi_ticket=" + first.jsapiticket + "&noncestr=" + ticket.get("nonceStr") + "&timestamp="
                + ticket.get("timestamp") + "&url=https://app.test/page?x=1"), ticket.get("signature"));
    }

    @Test
    void notifiesWithTemplateData() throws Exception {
        new File(root + "/data").mkdir();
        // NotifyEntity takes openid, template id and link; each keyvalue adds a data field, and
        // the toJson result is passed to Notify.
        helper("pubsecret").Notify(new NotifyEntity("openid1", "tpl1", "https://app.test/order").keyvalue("first", "已\"发货").keyvalue("remark", "谢谢").toJson());
        JsonObject sent = lastMessage();
        assertEquals("openid1", sent.get("touser").getAsString());
        assertEquals("https://app.test/order", sent.get("url").getAsString());
        // Each data field is wrapped in an object under "value", and the embedded quote survives
        // the round trip.
        assertEquals("已\"发货", sent.getAsJsonObject("data").getAsJsonObject("first").get("value").getAsString());
        assertEquals("谢谢", sent.getAsJsonObject("data").getAsJsonObject("remark").get("value").getAsString());
        // Notify also takes a dictionary that already holds touser and template_id.
        helper("pubsecret").Notify(new DictionaryExtend().keyvalue("touser", "openid2").keyvalue("template_id", "tpl2"));
        assertEquals("tpl2", lastMessage().get("template_id").getAsString());
    }
}
