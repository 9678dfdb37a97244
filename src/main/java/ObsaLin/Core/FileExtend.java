/*
 * Static helpers for file work: they generate short random names, write and read whole text files
 * in a chosen encoding (UTF-8 by default), take an extension, gather filesystem and media
 * attributes, save a fetched web page, and do literal find-and-replace in one file or a directory
 * tree. The overloads pass their arguments to the full-argument versions. replacedir recurses down
 * to replace, which rereads and rewrites each file. Read and Write catch IOException themselves,
 * while the replace methods let exceptions reach the caller.
 */
package ObsaLin.Core;

import it.sauronsoftware.jave.AudioInfo;
import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.MultimediaInfo;
import it.sauronsoftware.jave.VideoInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

public class FileExtend {

    /**
     * 生成文件名
     *
     * @return 文件名
     */
    public static String MakeFileName() {
        // Mixes the current time with a random UUID, so two calls in the same millisecond still
        // differ before hashing.
        String uuid = "" + System.currentTimeMillis() + UUID.randomUUID();
        // Keeps characters 8 to 23 of the Encrypt.Md532 result, giving a 16-character name; that
        // result must be at least 24 characters long or substring throws.
        uuid = Encrypt.Md532(uuid).substring(8, 24);
        return uuid;
    }

    public static void Write(String path, String matter) {
        Write(path, matter, false, "utf-8");
    }

    public static void Write(String path, String matter, boolean append) {
        Write(path, matter, append, "utf-8");
    }

    public static void Write(String path, String matter, boolean append, String encoding) {
        try {
            File file = new File(path);
            // Creates any missing parent directories first; the absolute path is used so that a
            // bare relative name like "a.txt" still has a parent.
            file.getAbsoluteFile().getParentFile().mkdirs();
            // append=false truncates an existing file, while true adds matter to its end. An
            // IOException here or while writing is caught below and ignored, so callers get no
            // signal of failure.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, append), encoding);
            osw.write(matter);
            osw.flush();
            osw.close();
        } catch (IOException e) {

        }
    }

    public static String Read(String path) {
        return Read(path, "utf-8");
    }

    public static String Read(String path, String encoding) {
        try {
            File file = new File(path);
            InputStreamReader isr = new InputStreamReader(new FileInputStream(file), encoding);
            StringBuilder sb = new StringBuilder();
            // Appends one char at a time for as long as the reader reports ready.
            while (isr.ready()) {
                sb.append((char) isr.read());
            }
            isr.close();
            return sb.toString();
        } catch (IOException e) {

            // A missing or unreadable file gives an empty string, the same as an empty file does.
            return "";
        }
    }

    public static String GetExt(String path) {
        // Returns everything from the last dot on, dot included: "photo.jpg" gives ".jpg", and a
        // name without a dot gives "".
        return path.lastIndexOf(".") < 0 ? "" : path.substring(path.lastIndexOf("."));
    }

    /**
     * 获取文件属性
     *
     * @param path
     * @return
     */
    public static DictionaryExtend GetAttr(String path) {
        DictionaryExtend dict = new DictionaryExtend();
        try {
            // "*" asks for every basic attribute (size, times, isDirectory and so on) as a map.
            Map<String, Object> map = Files.readAttributes(Paths.get(path), "*");
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                dict.keyvalue(entry.getKey(), entry.getValue());
            }
            // The attributes were stored through keyvalue, so the directory flag is read back as
            // text and parsed; only non-directories are probed for media info.
            if (!Boolean.valueOf(dict.get("isDirectory"))) {
                Encoder encoder = new Encoder();
                // JAVE's Encoder inspects the file; for a file it cannot read as media this
                // throws, and the catch below records it.
                MultimediaInfo info = encoder.getInfo(new File(path));
                dict.keyvalue("format", info.getFormat());
                dict.keyvalue("duration", info.getDuration());
                AudioInfo audio = info.getAudio();
                if (audio != null) {
                    dict.keyvalue("decoder", audio.getDecoder());
                    dict.keyvalue("samplingRate", audio.getSamplingRate());
                    dict.keyvalue("channels", audio.getChannels());
                    dict.keyvalue("bitRate", audio.getBitRate());
                }
                VideoInfo video = info.getVideo();
                if (video != null) {
                    dict.keyvalue("width", video.getSize().getWidth());
                    dict.keyvalue("height", video.getSize().getHeight());
                    // When a file has both audio and video, the video decoder and bitRate
                    // overwrite the audio values under the same keys.
                    dict.keyvalue("decoder", video.getDecoder());
                    dict.keyvalue("frameRate", video.getFrameRate());
                    dict.keyvalue("bitRate", video.getBitRate());
                }
            }
        } catch (Exception ex) {
            // Any failure is reported under "error"; attributes added before the failure stay in
            // the result.
            dict.keyvalue("error", ex.toString());
        }
        return dict;
    }

    /**
     * 把网页保存为HTML文件
     */
    public static void createhtml(String url, String path) {
        // Stores whatever HttpExtend.Get returns, written as UTF-8 and replacing any existing
        // file.
        String html = HttpExtend.Get(url);
        Write(path, html);
    }

    /**
     *
     * @param file
     * @param findmatter 查找
     * @param replacematter 替换
     * @throws Exception
     */
    public static void replace(File file, String findmatter, String replacematter) throws Exception {
        replace(file, findmatter, replacematter, "utf-8");
    }

    /**
     *
     * @param file
     * @param findmatter 查找
     * @param replacematter 替换
     * @throws Exception
     */
    public static void replace(File file, String findmatter, String replacematter, String encoding) throws Exception {
        // Directories and missing paths are skipped silently.
        if (!file.isFile()) {
            return;
        }
        InputStreamReader isr = new InputStreamReader(new FileInputStream(file), encoding);
        StringBuilder matter = new StringBuilder();
        while (isr.ready()) {
            matter.append((char) isr.read());
        }
        // The reader is closed before the writer opens the same file with append=false, which
        // truncates it; the full text is already held in memory.
        isr.close();
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, false), encoding);
        // String.replace swaps every literal occurrence and uses no regular expressions: replacing
        // "a" with "b" in "aXa" gives "bXb".
        osw.write(matter.toString().replace(findmatter, replacematter));
        osw.flush();
        osw.close();
    }

    /**
     *
     * @param src
     * @param findmatter 查找
     * @param replacematter 替换
     * @throws Exception
     */
    public static void replacedir(File src, String findmatter, String replacematter) throws Exception {
        replacedir(src, findmatter, replacematter, "utf-8");
    }

    /**
     *
     * @param src
     * @param findmatter 查找
     * @param replacematter 替换
     * @throws Exception
     */
    public static void replacedir(File src, String findmatter, String replacematter, String encoding) throws Exception {
        // Walks the tree depth-first and applies replace to every non-directory entry; a src that
        // is a plain file is handled directly.
        if (src.isDirectory()) {
            String[] files = src.list();
            for (String file : files) {
                File f = new File(src, file);
                if (f.isDirectory()) {
                    replacedir(f, findmatter, replacematter, encoding);
                } else {
                    replace(f, findmatter, replacematter, encoding);
                }
            }
        } else {
            replace(src, findmatter, replacematter, encoding);
        }
    }

    /**
     * 文件是否存在
     */
    public static boolean isExist(String path) {
        // True only for a regular file; a directory at the path gives false.
        return new File(path).isFile();
    }

}
