/*
 * Fetches platform credentials, caches them in JSP files under data/, and uses them for page
 * signing and template notifications. Each of the two access tokens and the jsapi ticket is
 * refreshed over HTTPS once its stored fetch time is more than 7200 seconds old. getJsApiTicket
 * calls getAccessToken first, and getTicketData and Notify build on those calls, sharing results
 * through the accesstoken, jsapiticket and appid fields.
 */
package WeiXin.Public;

import ObsaLin.Core.DictionaryExtend;
import ObsaLin.Core.DirectoryExtend;
import ObsaLin.Core.Encrypt;
import ObsaLin.Core.FileExtend;
import ObsaLin.Core.HttpExtend;
import ObsaLin.Core.HttpRequestHelper;
import ObsaLin.Core.JsonExtend;

import java.io.IOException;
import java.util.UUID;

public class PublicHelper {
    /**
     * Set by getSmallAccessToken or getAccessToken; empty until one of them runs.
     */
    public String accesstoken = "";
    public String jsapiticket = "";
    /**
     * Holds the app id from whichever token method ran last; getTicketData returns it as appId.
     */
    private String appid;
    private HttpRequestHelper req;

    public PublicHelper(HttpRequestHelper req) {
        this.req = req;
    }

    public void getSmallAccessToken() throws IOException {
        appid = req.getParams("small_appid");
        String appsecret = req.getParams("small_appsecret");

        String filepath = DirectoryExtend.Root(req.request) + "data/smalltoken.jsp";
        String data = FileExtend.Read(filepath);
        // Removing spaces and the first newline shrinks the written header to exactly 68
        // characters, so substring(68) leaves only the JSON object.
        data = data.replace(" ", "").replaceFirst("\n", "");
        int curtime = (int) (System.currentTimeMillis() / 1000);
        DictionaryExtend dict = new DictionaryExtend();
        // An expires of 1 makes a missing or short file look long out of date, which forces a
        // fetch.
        dict.keyvalue("access_token", "").keyvalue("expires", 1);
        if (data.length() > 68) {
            data = data.substring(68);
            dict = JsonExtend.toDict(data);
        }
        // expires stores the fetch time in seconds, not an expiry, so a token written at 1000 is
        // reused until the clock passes 8200.
        if (curtime - Integer.parseInt(dict.get("expires")) > 7200) {
            dict = JsonExtend.toDict(HttpExtend.Get("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=" + appid + "&secret=" + appsecret));
            // The response is written to the file only when it carries access_token, so an error
            // reply leaves the old file and the next call fetches again.
            if (dict.has("access_token")) FileExtend.Write(filepath, "<%@page contentType=\"text/html\" pageEncoding=\"UTF-8\"%>\n<%out.close();%>{\"access_token\":\"" + dict.get("access_token") + "\",\"expires\":\"" + curtime + "\"}");
        }
        accesstoken = dict.get("access_token");
    }

    public void getAccessToken() throws IOException {
        appid = req.getParams("weixin_appid");
        String appsecret = req.getParams("weixin_appsecret");

        // Same cache scheme as getSmallAccessToken, with the weixin_ credentials and a separate
        // file.
        String filepath = DirectoryExtend.Root(req.request) + "data/weixintoken.jsp";
        String data = FileExtend.Read(filepath);
        data = data.replace(" ", "").replaceFirst("\n", "");
        int curtime = (int) (System.currentTimeMillis() / 1000);
        DictionaryExtend dict = new DictionaryExtend();
        dict.keyvalue("access_token", "").keyvalue("expires", 1);
        if (data.length() > 68) {
            data = data.substring(68);
            dict = JsonExtend.toDict(data);
        }
        if (curtime - Integer.parseInt(dict.get("expires")) > 7200) {
            dict = JsonExtend.toDict(HttpExtend.Get("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=" + appid + "&secret=" + appsecret));
            if (dict.has("access_token")) FileExtend.Write(filepath, "<%@page contentType=\"text/html\" pageEncoding=\"UTF-8\"%>\n<%out.close();%>{\"access_token\":\"" + dict.get("access_token") + "\",\"expires\":\"" + curtime + "\"}");
        }
        accesstoken = dict.get("access_token");
    }

    public void getJsApiTicket() throws IOException {
        getAccessToken();
        String filepath = DirectoryExtend.Root(req.request) + "data/jsapiticket.jsp";
        String data = FileExtend.Read(filepath);
        data = data.replace(" ", "").replaceFirst("\n", "");
        int curtime = (int) (System.currentTimeMillis() / 1000);
        DictionaryExtend dict = new DictionaryExtend();
        dict.keyvalue("ticket", "").keyvalue("expires", 1);
        if (data.length() > 68) {
            data = data.substring(68);
            dict = JsonExtend.toDict(data);
        }
        // The ticket has its own fetch time, so it can be refreshed while the token stays cached,
        // and the other way round.
        if (curtime - Integer.parseInt(dict.get("expires")) > 7200) {
            dict = JsonExtend.toDict(HttpExtend.Get("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=" + accesstoken + "&type=jsapi"));
            if (dict.has("ticket")) FileExtend.Write(filepath, "<%@page contentType=\"text/html\" pageEncoding=\"UTF-8\"%>\n<%out.close();%>{\"ticket\":\"" + dict.get("ticket") + "\",\"expires\":\"" + curtime + "\"}");
        }
        jsapiticket = dict.get("ticket");
    }

    public DictionaryExtend getTicketData(String url) throws IOException {
        getJsApiTicket();
        DictionaryExtend ret = new DictionaryExtend();
        String nonce_str = UUID.randomUUID().toString();
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        // Keys are joined in alphabetical order; the lowercased SHA-1 of this string becomes
        // signature.
        String signtext = "jsapi_ticket=" + jsapiticket + "&noncestr=" + nonce_str + "&timestamp=" + timestamp + "&url=" + url;
        // Each call overwrites data/ticket with the latest string to be signed.
        FileExtend.Write(DirectoryExtend.Root(req.request) + "data/ticket", signtext);
        ret.keyvalue("nonceStr", nonce_str).keyvalue("timestamp", timestamp).keyvalue("signature", Encrypt.sha1(signtext).toLowerCase()).keyvalue("appId", appid);
        return ret;
    }

    public void Notify(String params) throws Exception {
        getAccessToken();
        // The caller's JSON is posted unchanged, for example NotifyEntity.toJson output; the
        // return value of Post is ignored.
        HttpExtend.Post("https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=" + accesstoken, params, HttpExtend.texttype.json);
    }

    public void Notify(DictionaryExtend dict) throws Exception {
        // Uses the dictionary's plain toJson, without the raw-key list that NotifyEntity passes
        // for data.
        Notify(dict.toJson());
    }
}
