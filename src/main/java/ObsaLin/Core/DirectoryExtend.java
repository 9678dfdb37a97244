/*
 * Resolves paths inside the deployed web application through the servlet context, giving the
 * application root and an upload folder, each ending in a slash.
 */
package ObsaLin.Core;

import java.io.File;

import javax.servlet.ServletRequest;

/**
 * Web 应用目录
 */
public class DirectoryExtend {

    /** 应用根目录，以 / 结尾 */
    public static String Root(ServletRequest request) {
        String root = getRealPath(request, "/");
        return root.endsWith("/") ? root : root + "/";
    }

    public static String getRealPath(ServletRequest request, String path) {
        return request.getServletContext().getRealPath(path);
    }

    /** 上传目录，以 / 结尾，不存在时创建 */
    public static String GetUpfile(ServletRequest request) {
        File dir = new File(getRealPath(request, "upfile"));
        // mkdirs also creates missing parent folders; its result is ignored, so an existing folder
        // is simply reused.
        dir.mkdirs();
        return dir.getPath() + "/";
    }
}
