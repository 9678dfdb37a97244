/*
 * Base servlet that, for every HTTP method, copies the request parameters into an
 * HttpRequestHelper and passes it to request(), which subclasses override. The response is typed
 * as UTF-8 JSON before that call, and any exception thrown there becomes a one-field JSON object
 * under rsscode holding its message.
 */
package ObsaLin.Core;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 接口 Servlet 基类：载入请求参数后调用 request(req)，异常时输出 {"rsscode":"异常信息"}
 */
public class ServletRequestHelper extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Must run before getParameterMap reads the body, otherwise form fields are decoded with
        // the container's default charset.
        request.setCharacterEncoding("utf-8");
        HttpRequestHelper req = new HttpRequestHelper(getServletContext());
        req.request = request;
        req.response = response;
        // Multi-valued parameters are joined with commas, e.g. tag=a and tag=b become "a,b".
        request.getParameterMap().forEach((key, values) -> req.keyvalue(key, String.join(",", values)));
        response.setContentType("application/json;charset=utf-8");
        try {
            request(req);
        } catch (Exception ex) {
            response.getWriter().print(new DictionaryExtend().keyvalue("rsscode", ex.getMessage()).toJson());
        }
    }

    /**
     * 处理请求，子类重写并先调用 super.request(req)
     */
    protected void request(HttpRequestHelper req) throws Exception {
    }
}
