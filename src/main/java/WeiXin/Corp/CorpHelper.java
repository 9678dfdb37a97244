/*
 * Talks to the enterprise WeChat API for one request: it fetches and caches access tokens and
 * JS-API tickets, signs JS-API pages, runs the suite install flow and starts OAuth login. Caches
 * are JSP files under the web root's data folder and are refreshed once the stored time is over
 * 7200 seconds old. Each result is kept in a public field such as accesstoken or
 * suite_access_token, so the calls that fill a field must run before the calls that put it in a
 * URL.
 */
package WeiXin.Corp;

import ObsaLin.Core.DictionaryExtend;
import ObsaLin.Core.DirectoryExtend;
import ObsaLin.Core.FileExtend;
import ObsaLin.Core.HttpExtend;
import ObsaLin.Core.HttpRequestHelper;
import ObsaLin.Core.JsonExtend;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.jsp.PageContext;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 网页授权
 */
public class CorpHelper extends HttpRequestHelper{
    public CorpHelper(PageContext pageContext){
        super(pageContext);
    }

    /**
     * 数据目录下的文件路径
     */
    private String datapath(String relative){
        // The canonical joined path must lie strictly inside data/, so request values such as
        // corpid that lead outside it raise IllegalArgumentException. The unresolved joined path
        // is what gets returned.
        String base=DirectoryExtend.Root(request)+"data/";
        try{
            String basepath=new File(base).getCanonicalPath();
            String fullpath=new File(base+relative).getCanonicalPath();
            if(!fullpath.startsWith(basepath+File.separator)){
                throw new IllegalArgumentException("invalid path");
            }
        }catch(IOException e){
            throw new IllegalArgumentException("invalid path",e);
        }
        return base+relative;
    }

    /**
     * 取数据文件
     */
    private DictionaryExtend getfile(String filename){
        // Returns an empty dictionary when the file holds 68 characters or fewer. Otherwise it
        // parses what follows them.
        String filepath=datapath(filename+".jsp");
        String data=FileExtend.Read(filepath);
        DictionaryExtend dict=new DictionaryExtend();
        if(data.length()>68){
            data=data.substring(68);
            dict=JsonExtend.toDict(data,dict);
        }
        return dict;
    }

    /**
     * 写数据文件
     */
    private void writefile(String filename,String data){
        String filepath=datapath(filename+".jsp");
        // The header closes the page output if the file is requested as a JSP, so the JSON after
        // it is not served as page text.
        FileExtend.Write(filepath,"<%@page contentType=\"text/html\" pageEncoding=\"UTF-8\"%>\n<%out.close();%>"+data);
    }

    public String accesstoken="";
    public DictionaryExtend GetAccessToken(){
        // corpid and agentid come from the request and fall back to the corp_corpid and
        // corp_agentid init parameters when empty.
        String corpid=get("corpid");if(corpid.isEmpty())corpid=servletContext.getInitParameter("corp_corpid");
        String agentid=get("agentid");if(agentid.isEmpty())agentid=servletContext.getInitParameter("corp_agentid");
        String secret=FileExtend.Read(datapath("secret/"+corpid+"/"+agentid+".txt"));
        String filepath=datapath("token/"+corpid+"/"+agentid+".jsp");
        String data=FileExtend.Read(filepath);
        // With spaces and the first newline removed, the header this class writes is 68 characters
        // long, so substring(68) leaves the cached JSON.
        data=data.replace(" ","").replaceFirst("\n","");
        int curtime=(int)(System.currentTimeMillis()/1000);
        DictionaryExtend dict=new DictionaryExtend();
        // expires defaults to 1, so when there is no cache file the age check passes and a new
        // token is fetched.
        dict.keyvalue("access_token","").keyvalue("expires",1);
        if(data.length()>68){
            data=data.substring(68);
            dict=JsonExtend.toDict(data,dict);
        }
        // Refresh happens once more than 7200 seconds have passed since the cached time. A
        // non-numeric expires throws NumberFormatException.
        if(curtime-Integer.parseInt(dict.get("expires"))>7200){
            dict=JsonExtend.toDict(HttpExtend.Get("https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid="+corpid+"&corpsecret="+secret.trim()),dict.keyvalue("access_token",""));
            // The cache is rewritten, stamped with the current time, only when the new token is
            // non-empty.
            if(!dict.get("access_token").isEmpty())FileExtend.Write(filepath,"<%@page contentType=\"text/html\" pageEncoding=\"UTF-8\"%>\n<%out.close();%>{\"access_token\":\""+dict.get("access_token")+"\",\"expires\":\""+curtime+"\"}");
        }
        accesstoken=dict.get("access_token");
        return dict;
    }

    public String jsapiticket="";
    public void get_jsapi_ticket(){
        // The ticket request puts accesstoken in its URL, so the token is refreshed first.
        GetAccessToken();
        // Unlike GetAccessToken, this path uses the raw corpid and agentid request values, without
        // the init-parameter fallback.
        String filepath=datapath("ticket/"+get("corpid")+"/"+get("agentid")+".jsp");
        String data=FileExtend.Read(filepath);
        data=data.replace(" ","").replaceFirst("\n","");
        DictionaryExtend dict=new DictionaryExtend();
        int curtime=(int)(System.currentTimeMillis()/1000);
        // expires defaults to 0, so a missing cache triggers a fetch.
        dict.keyvalue("ticket","").keyvalue("expires",0);
        if(data.length()>68){
            data=data.substring(68);
            dict=JsonExtend.toDict(data,dict);
        }
        if(curtime-Integer.parseInt(dict.get("expires"))>7200){
            dict=JsonExtend.toDict(HttpExtend.Get("https://qyapi.weixin.qq.com/cgi-bin/get_jsapi_ticket?access_token="+this.accesstoken));
            if(dict.has("ticket"))FileExtend.Write(filepath,"<%@page contentType=\"text/html\" pageEncoding=\"UTF-8\"%>\n<%out.close();%>{\"ticket\":\""+dict.get("ticket")+"\",\"expires\":\""+curtime+"\"}");
        }
        jsapiticket=dict.get("ticket");
    }

    /**
     * 获取ticket
     */
    public String get_suite_ticket(){
        return FileExtend.Read(DirectoryExtend.Root(request)+"data/suite_ticket.txt").trim();
    }

    public DictionaryExtend get_jsapi_signature(){
        DictionaryExtend dict=new DictionaryExtend();
        // The signed url is the full request URL, plus "?" and the query string when there is one.
        String query=request.getQueryString();if(query==null)query="";
        if(!query.isEmpty())query="?"+query;
        // get_jsapi_ticket must run first, or jsapi_ticket is the empty string.
        dict.keyvalue("noncestr",Math.round(Math.random()*1000000))
            .keyvalue("jsapi_ticket",this.jsapiticket)
            .keyvalue("timestamp",System.currentTimeMillis()/1000)
            .keyvalue("url",request.getRequestURL()+query);
        dict.sort();
        // The signature is the SHA-1 hex of the sorted fields as a query string. It is added after
        // sorting, so it is not part of its own input.
        dict.keyvalue("signature", DigestUtils.sha1Hex(dict.toQuery()));
        return dict;
    }

    public String suite_access_token="";
    public DictionaryExtend get_suite_access_token(){
        DictionaryExtend dict=new DictionaryExtend();
        dict.keyvalue("suite_id",servletContext.getInitParameter("corp_suite_id"))
            .keyvalue("suite_secret",servletContext.getInitParameter("corp_suite_secret"))
            .keyvalue("suite_ticket",get_suite_ticket());
        // The suite ticket comes from data/suite_ticket.txt. The suite_access_token in the reply
        // is kept for the later suite calls.
        dict=JsonExtend.toDict(HttpExtend.Post("https://qyapi.weixin.qq.com/cgi-bin/service/get_suite_token",dict.toJson()));
        this.suite_access_token=dict.get("suite_access_token");
        return dict;
    }
    public String pre_auth_code;
    public DictionaryExtend get_pre_auth_code(){
        DictionaryExtend dict=new DictionaryExtend();
        dict.keyvalue("suite_id",servletContext.getInitParameter("corp_suite_id"));
        // Requires get_suite_access_token first. The code is also stored in this helper as
        // auth_code, together with suite_id, for get_permanent_code and get_auth_info to read
        // back.
        dict=JsonExtend.toDict(HttpExtend.Post("https://qyapi.weixin.qq.com/cgi-bin/service/get_pre_auth_code?suite_access_token="+this.suite_access_token,dict.toJson()));
        this.pre_auth_code=dict.get("pre_auth_code");
        this.keyvalue("suite_id",servletContext.getInitParameter("corp_suite_id"));
        this.keyvalue("auth_code",pre_auth_code);
        return dict;
    }

    public String permanent_code="";
    public String get_permanent_code(){
        DictionaryExtend dict=new DictionaryExtend();
        dict.keyvalue("suite_id",this.get("suite_id"));
        dict.keyvalue("auth_code",this.get("auth_code"));
        return HttpExtend.Post("https://qyapi.weixin.qq.com/cgi-bin/service/get_permanent_code?suite_access_token="+this.suite_access_token,dict.toJson());
    }

    public String get_auth_info(){
        DictionaryExtend dict=new DictionaryExtend();
        dict.keyvalue("suite_id",servletContext.getInitParameter("corp_suite_id"));
        dict.keyvalue("auth_code",this.get("auth_code"));
        return HttpExtend.Post("https://qyapi.weixin.qq.com/cgi-bin/service/get_auth_info?suite_access_token="+this.suite_access_token,dict.toJson());
    }

    public String user_login() throws Exception {
        // Redirects to OAuth for the corp_corpid app, with agentid taken from the request. The
        // method returns an empty string.
        response.sendRedirect(
                "https://open.weixin.qq.com/connect/oauth2/authorize?appid="+servletContext.getInitParameter("corp_corpid")+
                        "&redirect_uri="+ URLEncoder.encode(servletContext.getInitParameter("corp_authorize_return_url"),"utf-8")+
                        "&response_type=code&scope=snsapi_privateinfo&agentid="+this.get("agentid")+"&state=#wechat_redirect"
        );
        return "";
    }

    /**
     * 安装应用
     */
    public void install() throws Exception
    {
        // Needs pre_auth_code from get_pre_auth_code; without it, the URL carries the text null.
        response.sendRedirect("https://open.work.weixin.qq.com/3rdapp/install?suite_id="+this.getParams("corp_suite_id")+"&pre_auth_code="+this.pre_auth_code+"&redirect_uri="+URLEncoder.encode(this.getParams("corp_install_return_url"),"utf-8")+"&state=STATE");
    }

    /**
     * 授权登陆
     */
    public void authorize() throws Exception
    {
        // corpid, agentid and app are appended to the return URL before it is encoded, so the
        // callback receives them as its own query parameters.
        response.sendRedirect("https://open.weixin.qq.com/connect/oauth2/authorize?appid="+this.get("corpid")+"&redirect_uri="+ URLEncoder.encode(this.getParams("corp_authorize_return_url")+"?corpid="+this.get("corpid")+"&agentid="+this.get("agentid")+"&app="+this.get("app"),"utf-8")+"&response_type=code&scope=snsapi_privateinfo&agentid="+this.get("agentid")+"&state=STATE#wechat_redirect");
    }



    public String corp_access_token="";
    public DictionaryExtend get_corp_token(String suite_id,String auth_corpid){
        // The cache file is data/corp/ plus the authorizing corp ID followed by "token.jsp".
        String filepath=datapath("corp/"+auth_corpid+"token.jsp");
        String data=FileExtend.Read(filepath);
        data=data.replace(" ","").replaceFirst("\n","").trim();
        DictionaryExtend dict=new DictionaryExtend();
        int curtime=(int)(System.currentTimeMillis()/1000);
        dict.keyvalue("access_token","").keyvalue("expires",1);
        if(data.length()>68){
            data=data.substring(68);
            dict=JsonExtend.toDict(data,dict);
        }
        if(curtime-Integer.parseInt(dict.get("expires"))>7200){
            DictionaryExtend dictdata=new DictionaryExtend();
            // The permanent code is read from data/permanent/<auth_corpid>.txt, and
            // suite_access_token must already be set.
            dictdata.keyvalue("suite_id",suite_id).keyvalue("auth_corpid",auth_corpid).keyvalue("permanent_code",FileExtend.Read(datapath("permanent/"+auth_corpid+".txt")).trim());
            String jsonString=HttpExtend.Post("https://qyapi.weixin.qq.com/cgi-bin/service/get_corp_token?suite_access_token="+this.suite_access_token,dictdata.toJson());
            // The raw reply is also written to data/1.jsp before it is parsed.
            writefile("1",jsonString);
            dict=JsonExtend.toDict(jsonString);
            if(dict.has("access_token"))FileExtend.Write(filepath,"<%@page contentType=\"text/html\" pageEncoding=\"UTF-8\"%>\n<%out.close();%>{\"access_token\":\""+dict.get("access_token")+"\",\"expires\":\""+curtime+"\"}");
        }
        corp_access_token=dict.get("access_token");
        return dict;
    }
    public String user_ticket="";
    public DictionaryExtend get_user_ticket(){
        // Needs corp_access_token and the code request parameter from the OAuth callback. The
        // user_ticket it stores feeds get_user_info.
        DictionaryExtend dict=JsonExtend.toDict(HttpExtend.Get("https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo?access_token="+this.corp_access_token+"&code="+this.get("code")));
        this.user_ticket=dict.get("user_ticket");
        return dict;
    }

    public String get_user_info(){
        DictionaryExtend dict=new DictionaryExtend();
        dict.keyvalue("user_ticket",this.user_ticket);
        return HttpExtend.Post("https://qyapi.weixin.qq.com/cgi-bin/user/getuserdetail?access_token="+this.corp_access_token,dict.toJson());
    }
}
