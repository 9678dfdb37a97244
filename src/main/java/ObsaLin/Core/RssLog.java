/*
 * Appends log text to daily files under rsslog/ in the root from DirectoryExtend.Root: plain
 * entries go to the date-named file, exception entries to the file prefixed with err.
 */
package ObsaLin.Core;

import javax.servlet.http.HttpServletRequest;

/**
 * 日志相关
 */
public class RssLog {

    /**
     * 写日志，追加
     * @param request
     * @param data 
     */
    public static void log(HttpServletRequest request, String data) {
        // data is written as given, with no line break added.
        FileExtend.Write(DirectoryExtend.Root(request) + "rsslog/" + DateTimeExtend.date() + ".txt", data,true);
    }

    public static void log(HttpServletRequest request, Exception ex, String data) {
        StackTraceElement[] item = ex.getStackTrace();
        StringBuilder info = new StringBuilder(DateTimeExtend.format());
        info.append("：").append(ex.toString()).append("\n");
        for (StackTraceElement el : item) {
            // One frame a line; each frame's data appears twice because el.toString() repeats the
            // fields.
            info.append(el.getClassName()).append(",").append(el.getFileName()).append(",").append(el.getMethodName()).append(",").append(el.getLineNumber()).append(",").append(el.toString()).append("\n");
        }
        if (data != null) {
            // data follows a comma after the last frame line, and the blank line after it
            // separates entries.
            info.append(",").append(data);
        }
        info.append("\n\n");
        FileExtend.Write(DirectoryExtend.Root(request) + "rsslog/" + "err" + DateTimeExtend.date() + ".txt", info.toString(),true);
    }
}
