/*
 * Renders text as a QR code image of black 3-pixel modules on white; it can also save the image as
 * a PNG under the upload directory and return the path after upfile/.
 */
package ObsaLin.Core;

import com.swetake.util.Qrcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.servlet.ServletRequest;

/**
 * 二维码生成
 */
public class QRcodeHelper {

  public static BufferedImage Create(String matter) throws Exception {
    if (matter == null || matter.isEmpty()) {
      // Null or empty text is rejected with code 200.
      throw new Exception("200");
    }
    Qrcode qrcode = new Qrcode();
    byte[] code = matter.getBytes("utf-8");
    boolean[][] codes;
    // Text under 105 UTF-8 bytes is fixed at version 6; anything longer uses the library's own
    // version selection.
    if (code.length < 105) {
      qrcode.setQrcodeVersion(6);
      codes = qrcode.calQrcode(code);
    } else {
      codes = qrcode.calQrcode(code);
    }
    int length = codes.length;
    //使用BufferedImage
    int size = length * 3;
    // Each module becomes a 3x3 pixel square, so a 41-module version-6 symbol gives a 123-pixel
    // image.
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D gs = image.createGraphics();
    gs.setBackground(Color.WHITE);
    gs.clearRect(0, 0, size, size);
    // 绘制二维码
    gs.setColor(Color.BLACK);
    for (int i = 0; i < length; i++) {
      for (int j = 0; j < length; j++) {
        // codes is indexed [column][row], so j is x and i is y.
        if (codes[j][i]) {
          gs.fillRect(j * 3, i * 3, 3, 3);
        }
      }
    }
    gs.dispose();
    image.flush();
    return image;
  }

  public static void Create(String matter, String path) throws Exception {
    File file = new File(path);
    ImageIO.write(Create(matter), "png", file);
  }

  public static String Create(String matter, ServletRequest request) throws Exception {
    String path = DirectoryExtend.GetUpfile(request) + FileExtend.MakeFileName() + ".png";
    Create(matter, path);
    // Returns the part of the path after upfile/, so the upload directory path has to contain that
    // text.
    return path.split("upfile/")[1];
  }
}
