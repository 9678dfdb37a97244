/*
 * Tests the image helpers: text and image watermarks at each position, thumbnails scaled by width
 * or by height, JPEG saving, Base64 round trips, streaming an image to a servlet response, QR
 * codes that must decode back to their text, and captcha images whose cookie token verifies only
 * the right code. The static helpers paint solid test images, look for red pixels in a rectangle
 * and decode QR images with ZXing.
 */
package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

class GraphicsExtendTest {

    @TempDir
    Path dir;

    /**
     * Writes a solid image in the format named by the file extension, e.g. "w.png" uses the png
     * writer, and returns its path.
     */
    static String image(Path dir, String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
        return file.getPath();
    }

    /**
     * Scans the half-open rectangle x0 to x1 by y0 to y1 and is true at the first pixel with red
     * above 150 and green below 100, which a white background never meets.
     */
    static boolean reddish(BufferedImage image, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                Color c = new Color(image.getRGB(x, y));
                if (c.getRed() > 150 && c.getGreen() < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void watermarksThumbnailsAndSaves() throws Exception {
        String path = image(dir, "w.png", 200, 100, Color.WHITE);
        // Top-left corners of a 100×50 window in the 200×100 image: the top-left quarter, the
        // centred window, the bottom-right and the top-right quarter. Rows are picked by ordinal,
        // so their order must follow the enum's constants.
        int[][] quarters = {{0, 0}, {50, 25}, {100, 50}, {100, 0}};
        for (GraphicsExtend.WaterMarkPosition position : GraphicsExtend.WaterMarkPosition.values()) {
            BufferedImage marked = GraphicsExtend.WaterMark(path, "WM", Color.RED, 30, position);
            int[] q = quarters[position.ordinal()];
            assertTrue(reddish(marked, q[0], q[1], q[0] + 100, q[1] + 50), position.name());
        }
        // A 20×10 red logo at full opacity in the bottom-right corner must leave red in the last
        // 15×5 pixels and none in the 180×90 top-left area.
        BufferedImage logo = GraphicsExtend.WaterMark(path, image(dir, "logo.png", 20, 10, Color.RED), GraphicsExtend.WaterMarkPosition.RightBottom, 1f);
        assertTrue(reddish(logo, 185, 95, 200, 100) && !reddish(logo, 0, 0, 180, 90));
        // Scaling 200×100 to width 100 keeps the 2:1 ratio, giving height 50; height 20 gives
        // width 40.
        assertEquals(50, GraphicsExtend.Thumbnail(path, GraphicsExtend.ZoomMode.width, 100).getHeight());
        assertEquals(40, GraphicsExtend.Thumbnail(path, GraphicsExtend.ZoomMode.height, 20).getWidth());
        String jpg = dir.resolve("t.jpg").toString();
        GraphicsExtend.Save(GraphicsExtend.Thumbnail(path, GraphicsExtend.ZoomMode.width, 100), jpg);
        assertEquals(100, ImageIO.read(new File(jpg)).getWidth());
        String copy = dir.resolve("copy.png").toString();
        // toBase64 returns bare Base64, so the data URL prefix is added here; base64save must
        // strip it and write bytes identical to the source file.
        GraphicsExtend.base64save("data:image/png;base64," + GraphicsExtend.toBase64(path), copy);
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(new File(copy).toPath()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        GraphicsExtend.InputWeb(ImageIO.read(new File(path)), response);
        assertEquals("image/jpeg", response.getContentType());
        assertEquals("no-cache", response.getHeader("Pragma") + response.getHeader("Cache-Control").replace("no-cache", ""));
        assertEquals(200, ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray())).getWidth());
    }

    /**
     * Reads every pixel as ARGB for ZXing; PURE_BARCODE tells the reader the image holds only the
     * code, and the UTF-8 hint decodes Chinese text.
     */
    static String decode(BufferedImage image) throws Exception {
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.PURE_BARCODE, true);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))), hints).getText();
    }

    @Test
    void qrcodesDecodeBackToTheirText() throws Exception {
        assertEquals("https://example.com/?a=1", decode(QRcodeHelper.Create("https://example.com/?a=1")));
        // 40 copies of one Chinese character test multi-byte text in a larger code.
        String chinese = new String(new char[40]).replace("\0", "码");
        assertEquals(chinese, decode(QRcodeHelper.Create(chinese)));
        String png = dir.resolve("q.png").toString();
        QRcodeHelper.Create("文件", png);
        assertEquals("文件", decode(ImageIO.read(new File(png))));
        // With a request, Create writes the image into the upfile folder under the context root
        // and returns only the file name.
        String name = QRcodeHelper.Create("上传", new MockHttpServletRequest(new MockServletContext("file:" + dir)));
        assertEquals("上传", decode(ImageIO.read(dir.resolve("upfile/" + name).toFile())));
        // Empty content is refused with the message 200.
        assertEquals("200", assertThrows(Exception.class, () -> QRcodeHelper.Create("")).getMessage());
    }

    @Test
    void captchaCookiePassesVerifyAndWrongCodeIsRefused() throws Exception {
        MockServletContext context = new MockServletContext();
        // The page that draws the captcha and the form that verifies it share this context and its
        // rss_prikey parameter.
        context.addInitParameter("rss_prikey", "secret");
        for (boolean mixed : new boolean[] {false, true}) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            // Drawing a captcha writes a JPEG 70 pixels wide into this response and sets the
            // imgtoken cookie read below.
            HttpRequestHelper page = new HttpRequestHelper(new MockPageContext(context, new MockHttpServletRequest(), response));
            ValidateCode captcha = new ValidateCode("imgtoken", 4, page);
            String code = (mixed ? captcha.CharNumMix() : captcha.Number()).code;
            assertTrue(code.matches(mixed ? "[0-9A-Za-z]{4}" : "[0-9]{4}"));
            assertEquals("image/jpeg", response.getContentType());
            assertEquals(70, ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray())).getWidth());
            HttpRequestHelper form = new HttpRequestHelper(context);
            // Sends the cookie's token with the drawn code, as a form would; verify returns
            // normally on a match.
            form.keyvalue("imgtoken", response.getCookie("imgtoken").getValue()).keyvalue("imgcode", code);
            ValidateCode.verify(form);
            form.keyvalue("imgcode", code + "x");
            // A wrong code fails with the message 215.
            assertEquals("215", assertThrows(Exception.class, () -> ValidateCode.verify(form)).getMessage());
        }
    }
}
