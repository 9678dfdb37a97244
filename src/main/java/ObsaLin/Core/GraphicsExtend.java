/*
 * Image helpers built on ImageIO and AWT. They stamp text or a logo onto an image file at one of
 * four positions, scale an image down along one side, write JPEG to a file or a servlet response,
 * and move image bytes to and from Base64. The WaterMark and Thumbnail overloads fill in defaults
 * and delegate to the fullest version. Results come back as a BufferedImage that Save or InputWeb
 * then encode as JPEG. The WaterMark methods return null when a file cannot be read.
 */
package ObsaLin.Core;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class GraphicsExtend {

    /**
     * 图像水印位置
     */
    public enum WaterMarkPosition {
        /**
         * LeftTop has no case in the position switches, so it keeps their initial 0,0 offset.
         */
        LeftTop, CenterMiddle, RightBottom, RightTop
    }
    
    /**
     * 缩放模式
     */
    public enum ZoomMode {
        width, height
    }

    /**
     * 在图像上加文字
     *
     * @param path     文件路径
     * @param text     文字
     * @param fontsize 大小
     * @return 文件图像
     */
    public static BufferedImage WaterMark(String path, String text, int fontsize) {
        return WaterMark(path, text, Color.RED, fontsize, WaterMarkPosition.CenterMiddle);
    }

    /**
     *
     * @param path     文件路径
     * @param text     文字
     * @param color    颜色
     * @param fontsize 尺寸
     * @return
     */
    public static BufferedImage WaterMark(String path, String text, Color color, int fontsize) {
        return WaterMark(path, text, color, fontsize, WaterMarkPosition.CenterMiddle);
    }

    /**
     * 在图像上加文字
     *
     * @param path     文件路径
     * @param text     文字
     * @param color    颜色
     * @param fontsize 尺寸
     * @param position 位置
     * @return
     */
    public static BufferedImage WaterMark(String path, String text, Color color, int fontsize, WaterMarkPosition position) {
        try {
            BufferedImage image = ImageIO.read(new File(path));
            Graphics g = image.getGraphics();
            g.setFont(new Font("\u5b8b\u4f53", Font.PLAIN, fontsize));
            int left = 0;
            int top = 0;
            int ow = image.getWidth();
            int oh = image.getHeight();
            // The text's pixel width and line height at the chosen font size drive the placement
            // below.
            int strwidth = g.getFontMetrics().stringWidth(text);
            int strheight = g.getFontMetrics().getHeight();
            switch (position) {
                case RightTop:
                    left = ow - strwidth;
                    break;
                case CenterMiddle:
                    // Centers the text box: on an 800-wide image with text 200 wide, left = (800 -
                    // 200) / 2 = 300.
                    left = (ow - strwidth) / 2;
                    top = (oh - strheight) / 2;
                    break;
                case RightBottom:
                    left = ow - strwidth;
                    top = oh - strheight;
                    break;
            }
            g.setColor(color);
            // drawString takes the baseline y, so adding the ascent makes top the upper edge of
            // the text.
            g.drawString(text, left, top + g.getFontMetrics().getAscent());
            g.dispose();
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 在图像上加水印
     *
     * @param sourcepath 源图像路径
     * @param logopath   水印图像路径
     * @param position   位置
     * @param alpha      透明度
     * @return
     */
    public static BufferedImage WaterMark(String sourcepath, String logopath, WaterMarkPosition position, float alpha) {
        try {
            BufferedImage logoImage = ImageIO.read(new File(logopath));
            Graphics2D lg = logoImage.createGraphics();
            // Redraws the logo onto itself with DST_ATOP at the given alpha before it is placed on
            // the source image.
            lg.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_ATOP, alpha));
            lg.drawImage(logoImage, 0, 0, null);
            BufferedImage sourceImage = ImageIO.read(new File(sourcepath));
            Graphics g = sourceImage.createGraphics();
            int left = 0;
            int top = 0;
            int ow = sourceImage.getWidth();
            int oh = sourceImage.getHeight();
            int lw = logoImage.getWidth();
            int lh = logoImage.getHeight();
            switch (position) {//确定图片水印的位置
                case RightTop:
                    // With a logo wider than the source, left goes negative and the logo's left
                    // part falls outside the image.
                    left = ow - lw;
                    break;
                case CenterMiddle:
                    left = (ow - lw) / 2;
                    top = (oh - lh) / 2;
                    break;
                case RightBottom:
                    left = ow - lw;
                    top = oh - lh;
                    break;
            }
            // The logo is drawn at its own size; nothing scales it to fit the source.
            g.drawImage(logoImage, left, top, null);//画出水印
            return sourceImage;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 快捷生成缩略图
     *
     * @param path  文件路径
     * @param mode  模式
     * @param value 尺寸
     * @return
     */
    public static BufferedImage Thumbnail(String path, ZoomMode mode, int value) throws IOException {
        return Thumbnail(ImageIO.read(new File(path)), mode, value);
    }

    /**
     *
     * @param img       图像数据
     * @param mode      模式
     * @param value     尺寸
     * @return
     */
    public static BufferedImage Thumbnail(Image img, ZoomMode mode, int value) {
        int ow = img.getWidth(null);
        int oh = img.getHeight(null);
        int width = ow;
        int height = oh;
        // Only shrinks: a value at or above the current size keeps the original dimensions.
        switch (mode) {
            case width:
                if (value < ow) {
                    width = value;
                    // Keeps the aspect ratio: 1000x600 in width mode with value 250 gives width
                    // 250 and height (int)(250.0 / 1000 * 600) = 150.
                    height = (int) (width * 1.0 / ow * oh);
                }
                break;
            case height:
                if (value < oh) {
                    height = value;
                    width = (int) (height * 1.0 / oh * ow);
                }
                break;
        }
        // TYPE_INT_RGB holds no alpha channel, so the thumbnail is always opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.drawImage(img, 0, 0, width, height, null);
        g.dispose();
        return image;
    }

    public static void Save(BufferedImage img, String path) throws IOException {
        File file = new File(path);
        // Always encodes JPEG, whatever extension path has.
        ImageIO.write(img, "jpeg", file);
    }

    public static void InputWeb(BufferedImage buffImg, HttpServletResponse response) {
        try {
            //清除缓存
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setDateHeader("Expires", 0);
            response.setContentType("image/jpeg");
            // 将图像输出到Servlet输出流中。并关闭流
            ServletOutputStream sos = response.getOutputStream();
            ImageIO.write(buffImg, "jpeg", sos);
            // Closes the response stream, so nothing more can be written to this response; an
            // IOException is ignored.
            sos.close();
        } catch (IOException e) {
        }
    }

    public static void base64save(String base64, String path) throws Exception {
        // Drops everything up to and including the first comma, so both a data URL such as
        // "data:image/png;base64,..." and bare Base64 decode; a string with no comma is decoded
        // whole.
        byte[] data = Base64.getDecoder().decode(base64.replaceFirst("[^,]+,", ""));
        FileOutputStream os = new FileOutputStream(path);
        os.write(data);
        os.flush();
        os.close();
    }

    /**
     * 图片转换为base64
     */
    public static String toBase64(String path) {
        try {
            InputStream is = new FileInputStream(path);
            // Sizes the buffer from available() and fills it with a single read call.
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            return Base64.getEncoder().encodeToString(data);
        } catch (java.io.IOException e) {
            // An unreadable or missing file gives an empty string.
            return "";
        }
    }

}
