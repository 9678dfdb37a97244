/*
 * Plain public-field holder describing one stored file; only url has a default, the empty string.
 */
package ObsaLin.Core;

/**
 * 文件信息类
 */
public class FileInfo {

    public String path;
    public String url = "";
    public long fileid;
    public String sourcename;
    public String filename;
    public long filesize;
    public String error;
    public String ext;

}
