/*
 * Runs SignVerifyRequestHelper and RssRequestHelper subclasses as servlets through Spring mock
 * requests. All of them share one servlet context whose rss_prikey is "secret". signed builds a
 * request signed the way a client signs it. answer calls init and then service and returns the
 * response body. Each test compares that body with the handler's printed text or with the
 * {"rsscode":"999"} refusal.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

class ServletRequestHelperTest {

    static final MockServletContext context = new MockServletContext();

    static {
        context.addInitParameter("rss_prikey", "secret");
    }

    /** signs the request as a client does: md5 of the sorted query of the other parameters + "&key=" + rss_prikey */
    static MockHttpServletRequest signed(String uri, String... pairs) {
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", uri);
        DictionaryExtend dict = new DictionaryExtend();
        // pairs alternate between name and value; an odd count would read past the end of the
        // array.
        for (int i = 0; i < pairs.length; i += 2) {
            request.addParameter(pairs[i], pairs[i + 1]);
            dict.keyvalue(pairs[i], pairs[i + 1]);
        }
        // Sorting makes the token independent of parameter order, and signtoken is added only
        // after hashing, so it is not part of the signed text.
        request.addParameter("signtoken", Encrypt.Md532(dict.sort().toQuery() + "&key=secret"));
        return request;
    }

    static String answer(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
        // init runs before service on every call so the servlet gets the shared context; each call
        // gets a new response.
        servlet.init(new MockServletConfig(context));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getContentAsString();
    }

    @Test
    void signVerifyAcceptsSignedRequestAndRefusesWrongToken() throws Exception {
        HttpServlet servlet = new SignVerifyRequestHelper() {
            @Override
            protected void request(HttpRequestHelper req) throws Exception {
                // The override calls super.request before printing; a refused request is expected
                // to answer with only the 999 body.
                super.request(req);
                req.response.getWriter().print("hello " + req.get("name") + req.get("age"));
            }
        };
        assertEquals("hello 张三3", answer(servlet, signed("/api/user", "name", "张三", "age", "3")));
        MockHttpServletRequest forged = signed("/api/user", "name", "张三");
        // Changing a value after signing makes the token no longer match.
        forged.setParameter("name", "李四");
        assertEquals("{\"rsscode\":\"999\"}", answer(servlet, forged));
    }

    @Test
    void rssRequestReadsPrefixWhereAndFields() throws Exception {
        RssRequestHelper servlet = new RssRequestHelper() {
            @Override
            protected void request(HttpRequestHelper req) throws Exception {
                super.request(req);
                req.response.getWriter().print(prefix + "|" + req.rsswhere.get("id") + "|" + req.rssfield);
            }
        };
        // The prefix is expected to be the last path segment, rsswhere is parsed from JSON into a
        // map, and " id, name " is read as "id,name".
        assertEquals("list.jsp|5|id,name", answer(servlet,
                signed("/api/list.jsp", "rsswhere", "{\"id\":\"5\"}", "rssfield", " id, name ")));
        // An unsigned GET with no parameters is refused with the same 999 body.
        assertEquals("{\"rsscode\":\"999\"}", answer(servlet, new MockHttpServletRequest(context, "GET", "/api/list.jsp")));
    }
}
