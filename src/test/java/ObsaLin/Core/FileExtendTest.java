/*
 * Exercises FileExtend, MediaHelper and RssLog on files in a JUnit temp folder: text round trips
 * in UTF-8 and GBK, appending, recursive text replacement in nested folders, extension and
 * existence checks, media attributes of a generated WAV and PNG, and daily log files. The mock
 * servlet context is rooted at the temp folder, so paths the code derives from a request land
 * there too.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

class FileExtendTest {

    @TempDir
    Path dir;

    /** a 2.25-second 8 kHz mono WAV */
    File wav() throws Exception {
        File file = dir.resolve("tone.wav").toFile();
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[36000]), format, 18000), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    void writesReadsAndReplacesInNestedFolders() throws Exception {
        String path = dir.resolve("a.txt").toString();
        FileExtend.Write(path, "甲乙");
        // The true flag appends, so the file ends as 甲乙丙; with false, Write replaces the content,
        // as the GBK write below shows.
        FileExtend.Write(path, "丙", true);
        assertEquals("甲乙丙", FileExtend.Read(path));
        FileExtend.Write(path, "汉字", false, "gbk");
        assertEquals("汉字", FileExtend.Read(path, "gbk"));
        File deep = dir.resolve("x/y/b.txt").toFile();
        FileExtend.Write(deep.getPath(), "old old");
        FileExtend.replacedir(dir.resolve("x").toFile(), "old", "new");
        assertEquals("new new", FileExtend.Read(deep.getPath()));
        FileExtend.replace(deep, "new", "旧");
        assertEquals("旧 旧", FileExtend.Read(deep.getPath()));
        assertEquals(".txt", FileExtend.GetExt(path));
        assertTrue(FileExtend.isExist(path));
        // A directory path reports false, so isExist is true only for a file.
        assertFalse(FileExtend.isExist(dir.toString()));
        // The generated name must be exactly 16 lower-case hex characters.
        assertTrue(FileExtend.MakeFileName().matches("[0-9a-f]{16}"));
    }

    @Test
    void readsMediaAttributes() throws Exception {
        File wav = wav();
        DictionaryExtend attr = MediaHelper.getAttr(wav.getPath());
        assertEquals("wav", attr.get("format"));
        // Duration is given in milliseconds, so 2.25 seconds reads as 2250.
        assertEquals("2250", attr.get("duration"));
        assertEquals("8000", attr.get("samplingRate"));
        assertEquals("36044", attr.get("size"));
        assertEquals("2250", MediaHelper.audioAttr(wav).get("time"));
        File png = dir.resolve("p.png").toFile();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        attr = FileExtend.GetAttr(png.getPath());
        assertEquals("30", attr.get("width"));
        assertEquals("20", attr.get("height"));
    }

    @Test
    void logsToDailyFiles() {
        MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + dir));
        RssLog.log(request, "第一条");
        RssLog.log(request, "第二条");
        // Plain messages go to rsslog/<today>.txt under the context root and are appended with no
        // separator between them.
        assertEquals("第一条第二条", FileExtend.Read(dir + "/rsslog/" + DateTimeExtend.date() + ".txt"));
        Exception ex = new Exception("坏了");
        RssLog.log(request, ex, "数据");
        String[] lines = FileExtend.Read(dir + "/rsslog/err" + DateTimeExtend.date() + ".txt").split("\n");
        assertTrue(lines[0].endsWith("：java.lang.Exception: 坏了"));
        // The error log holds one header line ending in the exception's toString, one line per
        // stack frame, and a last line with the extra data after a comma.
        assertEquals(ex.getStackTrace().length + 2, lines.length);
        // Each frame line lists class, file name and method, separated by commas.
        assertTrue(lines[1].startsWith("ObsaLin.Core.FileExtendTest,FileExtendTest.java,logsToDailyFiles,"));
        assertEquals(",数据", lines[lines.length - 1]);
    }
}
