/*
 * Converts dotted IPv4 text to a number and back, and reads the client address from a request,
 * preferring the X-Real-IP header.
 */
package ObsaLin.Core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class IpExtend {
    
    /**
     * 转换 IP
     *
     * @param request 请求
     * @return 转换结果
     */
    public static long convert(HttpServletRequest request) {
        return convert(getIp(request).replaceAll(":", "."));
    }

    /**
     * 转换IP
     *
     * @param ip IP 表达式
     * @return 转换结果
     */
    public static long convert(String ip) {
        String[] ips = ip.split("\\.");
        String hex = "";
        for (String part : ips) {
            hex += StringExtend.PadLeft(Integer.toHexString(Integer.parseInt(part)), 2);
        }
        return Long.parseLong(hex, 16);
    }

    /**
     * 转换IP
     *
     * @param value
     * @return 转换结果
     */
    public static String convert(long value) {
        // Padded to eight hex digits, then read two at a time back into decimal octets; the
        // leading dot is cut off at the end.
        String hex = StringExtend.PadLeft(Long.toHexString(value), 8);
        Pattern pattern = Pattern.compile("[a-z0-9]{2}");
        Matcher matcher = pattern.matcher(hex);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            sb.append(".");
            sb.append(Integer.parseInt(matcher.group(), 16));
        }
        return sb.toString().substring(1);
    }
    
    /**
     * 获取客户端 IP
     *
     * @return IP
     */
    public static String getIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Real-IP");
        if (ip == null) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }
}
