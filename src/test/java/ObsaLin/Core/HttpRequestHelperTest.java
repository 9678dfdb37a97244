/*
 * Checks that HttpRequestHelper, built on a JSP page context, loads form parameters and writes to
 * the page: reserved parameter names stay out of the field list and read as empty strings, a
 * multi-valued field is joined with commas, and print HTML-escapes what it lists.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

class HttpRequestHelperTest {

    @Test
    void pageKeepsFormFieldsAndWritesToThePage() throws Exception {
        MockServletContext context = new MockServletContext();
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/form.jsp");
        request.addParameter("name", "张三");
        request.addParameter("tag", "<a", "b");
        // These reserved names must not appear in fieldlist, and action must read as an empty
        // string.
        for (String key : new String[] {"action", "signtoken", "usertoken", "rsswhere", "extpost", "extdata", "rssfield", "distinct"}) {
            request.addParameter(key, "x");
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setCharacterEncoding("utf-8");
        MockPageContext page = new MockPageContext(context, request, response);
        HttpRequestHelper req = new HttpRequestHelper(page).request();
        assertEquals("[name, tag]", req.fieldlist.toString());
        assertEquals("", req.get("action"));
        req.write("name");
        // tag is cut to one character plus the ellipsis, so "<a,b" is written as "<…" without
        // escaping, while print later escapes it as &lt;.
        req.write("tag", 1, "…");
        req.rssresult("ok");
        req.print();
        // The JSP writer buffers its output, so it is flushed before the response body is read.
        page.getOut().flush();
        assertEquals("张三<…{\"result\":\"ok\"}name=张三<br />tag=&lt;a,b<br />", response.getContentAsString());
    }
}
