/*
 * Tests CorpHelper and TextMessage against a local GatewayServer that knows app corp1 with secret
 * s3cret and suite suite1 with a pushed ticket, and records each message sent. page builds a fresh
 * mock page context rooted at a JUnit temp directory, with corp and suite init parameters and
 * corpid and agentid request parameters. write places text files under data. The helpers read the
 * app secret, cached tokens and tickets, the suite ticket and permanent codes from files under
 * data, so each test prepares those files first. The tests cover token caching, JS-API signatures,
 * the suite install and authorisation flow, login redirects and sending a text message.
 */
package WeiXin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObsaLin.Core.DictionaryExtend;
import ObsaLin.Core.FileExtend;
import WeiXin.Corp.CorpHelper;
import WeiXin.Corp.Message.TextMessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Path;

import javax.servlet.jsp.PageContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import standin.gateway.GatewayServer;

class CorpHelperTest {

    static GatewayServer gateway;

    @TempDir
    Path root;

    @BeforeAll
    static void start() throws Exception {
        gateway = new GatewayServer().app("corp1", "s3cret").suite("suite1", "suitesecret", "pushed-ticket")
                .start("127.0.0.1", 80, 443, 8890, "stubs/standin/gateway/standin.p12");
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    PageContext page() {
        MockServletContext context = new MockServletContext("file:" + root);
        // Init parameters as alternating name and value, added by the loop below.
        String[] params = {"corp_corpid", "corp1", "corp_agentid", "1000001", "corp_suite_id", "suite1", "corp_suite_secret", "suitesecret",
            "corp_authorize_return_url", "https://app.test/back", "corp_install_return_url", "https://app.test/installed"};
        for (int i = 0; i < params.length; i += 2) {
            context.addInitParameter(params[i], params[i + 1]);
        }
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/corp.jsp");
        // The query string a=1 becomes part of the page URL used in the JS-API signature.
        request.setQueryString("a=1");
        request.addParameter("corpid", "corp1");
        request.addParameter("agentid", "1000001");
        return new MockPageContext(context, request, new MockHttpServletResponse());
    }

    void write(String path, String text) {
        // Parent folders are created first so nested paths such as secret/corp1/1000001.txt can be
        // written.
        new File(root + "/data/" + path).getParentFile().mkdirs();
        FileExtend.Write(root + "/data/" + path, text);
    }

    @Test
    void tokensTicketsAndSignatures() {
        // The token folder for corp1 exists before the first fetch; a later helper reads the
        // cached token from it.
        new File(root + "/data/token/corp1").mkdirs();
        write("secret/corp1/1000001.txt", "wrong");
        // With a wrong secret in the file, the gateway's errcode "40001" is returned.
        assertEquals("40001", ((CorpHelper) new CorpHelper(page()).request()).GetAccessToken().get("errcode"));
        // The trailing newline in the secret file must not stop the fetch.
        write("secret/corp1/1000001.txt", "s3cret\n");
        CorpHelper corp = (CorpHelper) new CorpHelper(page()).request();
        corp.GetAccessToken();
        assertTrue(corp.accesstoken.startsWith("token"));
        // The secret is made wrong again, yet a helper that never called request gets the same
        // token, so this token cannot have come from the gateway.
        write("secret/corp1/1000001.txt", "wrong");
        CorpHelper again = new CorpHelper(page());
        again.GetAccessToken();
        assertEquals(corp.accesstoken, again.accesstoken);
        new File(root + "/data/ticket/corp1").mkdirs();
        corp.get_jsapi_ticket();
        assertTrue(corp.jsapiticket.startsWith("ticket"));
        DictionaryExtend sign = corp.get_jsapi_signature();
        // The signature is the SHA-1 hex of ticket, nonce, timestamp and URL in this order; the
        // URL is the mock request's localhost address with the query string.
        assertEquals(DigestUtils.sha1Hex("jsapi_ticket=" + corp.jsapiticket + "&noncestr=" + sign.get("noncestr") + "&timestamp="
                + sign.get("timestamp") + "&url=http://localhost/corp.jsp?a=1"), sign.get("signature"));
    }

    @Test
    void suiteAuthorisesACorpAndItsUsers() throws Exception {
        // The suite ticket file also ends with a newline.
        write("suite_ticket.txt", "pushed-ticket\n");
        PageContext page = page();
        CorpHelper corp = (CorpHelper) new CorpHelper(page).request();
        // The order matters: suite token, then pre-auth code, then install, which redirects with
        // the pre-auth code and the encoded install return URL.
        corp.get_suite_access_token();
        corp.get_pre_auth_code();
        corp.install();
        assertEquals("https://open.work.weixin.qq.com/3rdapp/install?suite_id=suite1&pre_auth_code=" + corp.pre_auth_code
                + "&redirect_uri=https%3A%2F%2Fapp.test%2Finstalled&state=STATE", ((MockHttpServletResponse) page.getResponse()).getRedirectedUrl());
        JsonObject granted = JsonParser.parseString(corp.get_permanent_code()).getAsJsonObject();
        String corpid = granted.getAsJsonObject("auth_corp_info").get("corpid").getAsString();
        assertTrue(corp.get_auth_info().contains("\"corpid\":\"" + corpid + "\""));
        // Asking again with the same auth code is expected to return an error containing 40029.
        assertTrue(corp.get_permanent_code().contains("40029"));
        // The permanent code is saved under the corp id, where get_corp_token reads it.
        write("permanent/" + corpid + ".txt", granted.get("permanent_code").getAsString());
        corp.get_corp_token("suite1", corpid);
        // Checks that no stray data/1.txt file has been created.
        assertTrue(!new File(root + "/data/1.txt").exists());
        assertTrue(corp.corp_access_token.startsWith("token"));
        // userCode issues an OAuth code for the user, placed in the helper's values under "code".
        corp.keyvalue("code", gateway.userCode("zhangsan"));
        assertEquals("zhangsan", corp.get_user_ticket().get("UserId"));
        assertTrue(corp.get_user_info().contains("\"userid\":\"zhangsan\""));
        CorpHelper login = (CorpHelper) new CorpHelper(page()).request();
        login.user_login();
        String back = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=corp1&redirect_uri=https%3A%2F%2Fapp.test%2Fback";
        // user_login redirects to the OAuth authorize page with appid corp1 and the encoded
        // authorize return URL, followed by more parameters.
        assertTrue(((MockHttpServletResponse) login.response).getRedirectedUrl().startsWith(back + "&"));
        CorpHelper authorize = (CorpHelper) new CorpHelper(page()).request();
        authorize.authorize();
        // authorize appends the request's corpid and agentid to the return URL before encoding it,
        // so they appear percent-encoded.
        assertTrue(((MockHttpServletResponse) authorize.response).getRedirectedUrl().startsWith(back + "%3Fcorpid%3Dcorp1%26agentid%3D1000001"));
    }

    @Test
    void textMessageIsSentAsWeChatsTextMessage() {
        write("secret/corp1/1000001.txt", "s3cret");
        new File(root + "/data/token/corp1").mkdirs();
        TextMessage message = new TextMessage(page());
        // The pipe-separated user list is expected to pass through unchanged.
        message.touser = "zhangsan|lisi";
        message.content = "你\"好";
        CorpHelper corp = (CorpHelper) new CorpHelper(page()).request();
        corp.GetAccessToken();
        message.accesstoken = corp.accesstoken;
        assertEquals("0", new DictionaryExtend().parseJson(message.send()).get("errcode"));
        String sent = gateway.messages.get(gateway.messages.size() - 1);
        // The recorded entry is host and path, a space, then the JSON body: toparty and totag are
        // empty, safe is "0", the agentid comes from the init parameter, and the quote is escaped.
        assertEquals("qyapi.weixin.qq.com/cgi-bin/message/send {\"touser\":\"zhangsan|lisi\",\"toparty\":\"\",\"totag\":\"\",\"msgtype\":\"text\","
                + "\"text\":{\"content\":\"你\\\"好\"},\"safe\":\"0\",\"agentid\":\"1000001\"}", sent);
        // A forged token is expected to give a non-zero errcode.
        message.accesstoken = "token-forged";
        assertNotEquals("0", new DictionaryExtend().parseJson(message.send()).get("errcode"));
    }
}
