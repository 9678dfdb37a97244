/*
 * Writes a multipart/form-data body by hand with boundary XyZ and posts it through a mock page
 * context whose web root is a JUnit temp directory. It then checks what UploadFileThumbHelper
 * stores under upfile. The file parts cover an upper-case .jpg name, a .png, a name with no
 * extension, an empty file and an .xlsx; one plain field carries Chinese text. The same helper is
 * then reused to store a stream as a .txt file.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

class UploadFileHelperTest {

    @TempDir
    Path dir;

    @Test
    void uploadsImagesWithThumbnailsAndRefusesOthers() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each pair is a field name and a file name; a null file name makes a plain form field.
        String[][] parts = {{"a", "A.jpg"}, {"b", "b.png"}, {"c", "evil"}, {"d", "empty.jpg"}, {"e", "e.xlsx"}, {"title", null}};
        for (String[] part : parts) {
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + part[0] + "\""
                    + (part[1] == null ? "" : "; filename=\"" + part[1] + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Every file part except d carries a 400×100 blue PNG from GraphicsExtendTest.image,
            // so A.jpg holds PNG bytes; part d is zero bytes long.
            body.write(part[1] == null ? "中文".getBytes(StandardCharsets.UTF_8) : part[0].equals("d") ? new byte[0]
                    : Files.readAllBytes(new File(GraphicsExtendTest.image(dir, part[0] + ".png", 400, 100, Color.BLUE)).toPath()));
            body.write("\r\n".getBytes());
        }
        body.write("--XyZ--\r\n".getBytes());
        MockServletContext context = new MockServletContext("file:" + dir);
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/upload.jsp");
        request.setContentType("multipart/form-data; boundary=XyZ");
        request.setContent(body.toByteArray());
        UploadFileThumbHelper upload = new UploadFileThumbHelper(new MockPageContext(context, request, new MockHttpServletResponse()));
        // Upload is expected to return true even though some parts are refused.
        assertTrue(upload.Upload());
        assertEquals("中文", upload.get("title"));
        // Five entries, one per file part; the plain title field is not in filelist.
        assertEquals(5, upload.filelist.size());
        for (FileInfo file : upload.filelist.subList(0, 2)) {
            assertEquals("", file.error);
            assertEquals("/" + file.filename, file.url);
            // url is relative to the upfile folder, and filesize equals the length of the stored
            // file.
            assertEquals(file.filesize, new File(dir + "/upfile" + file.url).length());
            // The form value under each file's field name is the stored file name.
            assertEquals(file.filename, upload.get(file == upload.filelist.get(0) ? "a" : "b"));
            // The thumbnail path adds "s" before the extension, so "/x.jpg" becomes "/xs.jpg"; the
            // 400 px image is scaled to 200 px wide.
            String thumb = dir + "/upfile" + file.url.replace(file.ext, "s" + file.ext);
            assertEquals(200, ImageIO.read(new File(thumb)).getWidth());
        }
        // The upper-case name A.jpg is expected to give the lower-case extension .jpg.
        assertEquals(".jpg", upload.filelist.get(0).ext);
        // Part c, with no extension, is refused for its type and part d for its zero size, each
        // with the helper's Chinese message.
        assertEquals("文件类型不匹配", upload.filelist.get(2).error);
        assertEquals("文件大小为0", upload.filelist.get(3).error);
        assertEquals("", upload.fileInfo.error);
        String list = upload.toKeyValue();
        for (FileInfo file : upload.filelist) {
            // Each file appears in toKeyValue by its url, or by its error when it was not stored.
            assertTrue(list.contains(file.url.isEmpty() ? file.error : file.url), list);
        }
        // The text arrives split across two streams; its size is 6 because each of the two
        // characters takes 3 bytes in UTF-8.
        upload.Upload(new java.io.SequenceInputStream(new ByteArrayInputStream("文".getBytes(StandardCharsets.UTF_8)), new ByteArrayInputStream("本".getBytes(StandardCharsets.UTF_8))), "txt");
        assertEquals("文本", FileExtend.Read(dir + "/upfile" + upload.fileInfo.url));
        assertEquals(6, upload.fileInfo.filesize);
        assertEquals(".txt", upload.fileInfo.ext);
    }
}
