/*
 * A per-request string dictionary of form values for JSP and servlet code, with helpers to write
 * output and JSON replies. The PageContext constructor chains to the ServletContext one, which
 * loads the rss_prikey and rss_prefix init parameters, and then takes request, response and
 * JspWriter from the page. request() then copies the submitted parameters in and strips control
 * keys. get turns missing keys into "", while has checks the raw inherited lookup. Writes go to
 * the JspWriter, and rsscode collects a status or error message that outinfo can render as a
 * script.
 */
package ObsaLin.Core;

import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class HttpRequestHelper extends DictionaryExtend {

    public HttpServletRequest request;
    public HttpServletResponse response;
    /**
     * Stays null when only a ServletContext was given; print(String) checks for that, but the
     * other write methods do not.
     */
    private JspWriter out;
    public PageContext pageContext;
    public ServletContext servletContext;
    /**
     * Status text for outinfo; it starts as "0" and is replaced with an exception message by
     * rsscode(Exception).
     */
    public String rsscode = "0";
    public String rssprikey = "";
    public String rssprefix = "";

    protected HttpRequestHelper() {

    }

    public HttpRequestHelper(PageContext pageContext) {
        // Runs first, so servletContext and the two rss init parameters are set before the page
        // objects.
        this(pageContext.getServletContext());
        this.pageContext = pageContext;
        request = (HttpServletRequest) pageContext.getRequest();
        response = (HttpServletResponse) pageContext.getResponse();
        out = pageContext.getOut();
    }

    public HttpRequestHelper(ServletContext servletContext) {
        this.servletContext = servletContext;
        rssprikey = getParams("rss_prikey");
        rssprefix = getParams("rss_prefix");
    }

    /**
     * 取 web 应用初始化参数
     * 
     * @param key 参数名
     * @return 参数值
     */
    public final String getParams(String key) {
        // getInitParameter gives null for a parameter not configured in the web application.
        return this.servletContext.getInitParameter(key);
    }

    @Override
    public String get(String key) {
        String value = super.get(key);
        if (value == null) {
            // Missing keys read as "", so callers can call string methods on the result without a
            // null check.
            value = "";
        }
        return value;
    }

    public String get(String key, int len) {
        return get(key, len, "");
    }

    public String get(String key, int len, String pad) {
        String value = get(key);
        // Cuts to len characters and adds pad only when the value is longer: "abcdef" with len 4
        // and pad "..." gives "abcd...".
        return value.length() > len ? value.substring(0, len) + pad : value;
    }

    /**
     * POST数据辅助器
     * 
     * @param request
     * @param response 
     */
    protected HttpRequestHelper request(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        return request();
    }

    /**
     * 参数
     * 
     * @param helper
     */
    public HttpRequestHelper request(HttpRequestHelper helper) {
        // Copies every field of helper through its get, so a key holding null arrives here as "".
        helper.fieldlist.forEach(key -> {
            keyvalue(key, helper.get(key));
        });
        return this;
    }

    /**
     * POST数据辅助器
     */
    public HttpRequestHelper request() {
        try {
            // Must come before getParameterMap, since the container decodes parameters on first
            // access and ignores a later encoding change.
            request.setCharacterEncoding("utf-8");
        } catch (UnsupportedEncodingException ex) {
        }
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            // Multi-valued parameters are joined with commas: a=1&a=2 stores "1,2".
            keyvalue(entry.getKey(), String.join(",", entry.getValue()));
        }
        remove();
        return this;
    }

    /**
     * 移除POST非表单参数
     */
    public HttpRequestHelper remove() {
        // These keys carry control data rather than form fields, so they are dropped from the
        // dictionary.
        remove("action", "signtoken", "usertoken", "rsswhere", "extpost", "extdata", "rssfield", "distinct");
        return this;
    }

    public HttpRequestHelper keyvalue() {
        return this;
    }

    @Override
    public boolean has(String name) {
        // Uses the parent lookup, because this class's get never returns null and would make every
        // key look present.
        return super.get(name) != null;
    }

    public void write(String key) throws Exception {
        out.print(get(key));
    }

    public void imgsmall(String key) throws Exception {
        // Replaces every dot with "s.": "a.jpg" becomes "as.jpg".
        out.print(get(key).replace(".", "s."));
    }

    public void write(String key, int len) throws IOException {
        out.print(get(key, len));
    }

    public void write(String key, int len, String pad) throws IOException {
        out.print(get(key, len, pad));
    }

    public void print() throws Exception {
        for (Map.Entry<String, String> item : dict.entrySet()) {
            // Both key and value are escaped, and each pair goes on its own line.
            out.print(html(item.getKey()) + "=" + html(item.getValue()) + "<br />");
        }
    }

    private static String html(String text) {
        // & is replaced first so that the entities added by the later steps are not escaped twice.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public void print(String str) {
        try {
            if (out != null) {
                out.print(str);
                // Flushes each write so it reaches the client at once; an IOException is kept in
                // rsscode instead of being thrown.
                out.flush();
            }
        } catch (IOException e) {
            rsscode(e);
        }
    }

    /**
     * rsscode提示信息
     */
    public void outinfo() throws IOException {
        if (!rsscode.isEmpty()) {
            // Removes line breaks so the value stays on one script line; with the default "0" the
            // script tests if(0) and shows nothing.
            rsscode = rsscode.replaceAll("\n|\r", "");
            out.print("<script type=\"text/javascript\">if(" + rsscode + "){alert(dictdata.rsscode['" + rsscode + "']||'" + rsscode + "');}</script>");
        }
    }

    /**
     * 读取 POST 请求体
     */
    public String getPostData() {
        return getPostData("utf-8");
    }

    /**
     * 读取 POST 请求体
     */
    public String getPostData(String encoding) {
        try {
            ServletInputStream inputStream = request.getInputStream();
            int size = request.getContentLength();
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream dataByte = new ByteArrayOutputStream();
            int count = 0;
            // Reads exactly Content-Length bytes in chunks of at most 8192, or reads until end of
            // stream when the length is unknown (-1). A 10000-byte body is read as 8192 and then
            // 1808.
            while (size < 0 || count < size) {
                int max = size < 0 ? buffer.length : Math.min(buffer.length, size - count);
                int rbyte = inputStream.read(buffer, 0, max);
                if (rbyte == -1) {
                    break;
                }
                dataByte.write(buffer, 0, rbyte);
                count += rbyte;
            }
            // Any failure returns "" rather than partial data.
            return new String(dataByte.toByteArray(), encoding).trim();
        } catch (Exception e) {
            return "";
        }
    }

    public void rssresult(String msg) {
        // JsonPrimitive quotes and escapes msg, so "ok" becomes {"result":"ok"}.
        print("{\"result\":" + new JsonPrimitive(msg) + "}");
    }

    public void rssresult(Long id) {
        print("{\"result\":" + id + "}");
    }

    public void rssid(Long id) {
        print("{\"id\":" + id + "}");
    }
    
    public void rsscode() {
        print("{\"rsscode\":100}");
    }

    public void rsscode(Exception ex) {
        rsscode = ex.getMessage();
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    public String getUrl() {
        // Returns the request protocol, e.g. "HTTP/1.1".
        return request.getProtocol() + "";
    }

    /**
     * Filter conditions parsed from the rsswhere parameter by getRssWhere.
     */
    public DictionaryExtend rsswhere = new DictionaryExtend();
    public String rssfield = "*";

    /**
     * 解析
     */
    public HttpRequestHelper getRssWhere() {
        return getRssWhere(this.get("rsswhere"));
    }

    /**
     * 解析
     * 
     * @param rsswhere
     */
    public HttpRequestHelper getRssWhere(String rsswhere) {
        // Uses a fresh dictionary so entries from an earlier parse do not carry over.
        this.rsswhere = new DictionaryExtend();
        this.rsswhere.parseJson(rsswhere);
        return this;
    }

    /**
     * 签名校验
     */
    public boolean signverify() {
        String signtoken = get("signtoken");
        // Taken out before signing so the token is not part of the signed content.
        dict.remove("signtoken");
        // md5sign is inherited; the private key from rss_prikey is passed in as a trailing
        // "&key=..." part, and the result must equal the submitted token exactly.
        return md5sign("&key=" + rssprikey).equals(signtoken);
    }

}
