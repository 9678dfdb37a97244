package ObsaLin.Core;

/**
 * Holds a certificate path and password as given; nothing is read here.
 */
public class HttpCert {
    public String path;
    public String pwd;

    /**
     * 构造函数
     * 
     * @param path  证书文件
     * @param pwd   证书密码
     */
    public HttpCert(String path, String pwd) {
        this.path = path;
        this.pwd = pwd;
    }
}
