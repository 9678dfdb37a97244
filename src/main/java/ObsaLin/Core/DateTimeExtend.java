/*
 * Formats the current local time as text in two fixed patterns; each call builds its own
 * SimpleDateFormat, so no instance of that non-thread-safe class is shared between threads.
 */
package ObsaLin.Core;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间
 */
public class DateTimeExtend {

    /** 今天 yyyy-MM-dd */
    public static String date() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** 现在 yyyy-MM-dd HH:mm:ss */
    public static String format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
