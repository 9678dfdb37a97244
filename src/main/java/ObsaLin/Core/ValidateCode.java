/*
 * Generates a captcha code, draws it with noise lines onto an image sent to the response, and
 * stores the MD5 of the code plus the key in a cookie. verify later recomputes that hash from the
 * submitted imgcode and compares it with imgtoken.
 */
package ObsaLin.Core;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletResponse;

/**
 * 验证码类型<p>
 * 普通模式-数字、字符数字混合版
 */
public class ValidateCode {

	/** 生成验证码用的安全随机数 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/** Cookie名称 */
	String name = "";

	/** 验证码 */
	public String code;

	/** 输出http头 */
	HttpServletResponse response;

	/** 位数 */
	int len;

	/** 图片宽度 */
	public int width = 70;

	/** 图片高度 */
	public int height = 25;

	/** 字体大小 */
	public int fontSize = 16;

	/** 签名密钥，与 verify 所用的 rss_prikey 一致 */
	String rssprikey = "";

	public ValidateCode(String name,int len, HttpServletResponse response) {
		this.response = response;
		this.len = len;
		this.name=name;
	}

	public ValidateCode(String name,int len, HttpRequestHelper request) {
		this(name, len, request.response);
		// Taking the key from the request helper lets draw and verify hash with the same key.
		this.rssprikey = request.rssprikey;
	}

	public ValidateCode Number() {
		// For len 4, nextInt(10000) gives 0 to 9999, padded to four digits, so 42 becomes 0042.
		this.code = String.format("%0" + len + "d", RANDOM.nextInt((int) Math.pow(10, len)));
		return draw();
	}

	public ValidateCode CharNumMix() {
		this.code = "";
		int tmp = 0;
		for (int i = 0; i < len; i++) {
			tmp = RANDOM.nextInt(123);
			// Only ASCII digits and letters (48-57, 65-90, 97-122) are kept. Any other draw
			// decrements i so the same position is drawn again.
			if ((tmp > 47 && tmp < 58) || (tmp > 64 && tmp < 91) || (tmp > 96 && tmp < 123)) {
				code += (char) tmp;
			} else {
				i--;
			}
		}
		return draw();
	}

	private ValidateCode draw() {
		Font font = new Font("宋体", Font.BOLD, fontSize);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		// Eighty random translucent lines add noise before the code is drawn on top in gray.
		for (int i = 0; i < 80; i++) {
			g.setColor(new Color((int) (Math.random() * 255), (int) (Math.random() * 255),
					(int) (Math.random() * 255), (int) (Math.random() * 100)));
			g.drawLine((int) (Math.random() * width), (int) (Math.random() * height), (int) (Math.random() * width),
					(int) (Math.random() * height));
		}
		g.setColor(Color.gray);
		g.setFont(font);
		g.drawString(code, 5, g.getFontMetrics().getHeight());
		g.dispose();
		CookieHelper cook = new CookieHelper(null,response);
		// The cookie holds only the hash of code plus key, so checking a code means hashing it
		// again.
		cook.Set(name, Encrypt.Md532(code + rssprikey));

		GraphicsExtend.InputWeb(image, response);

		return this;
	}

	/**
	 * 验证
	 *
	 * @param request 输入数据源
	 * @throws Exception 验证结果
	 */
	public static void verify(HttpRequestHelper request) throws Exception {
		
		// Throws 215 when MD5 of imgcode plus the key differs from the imgtoken value.
		if (!request.get("imgtoken").equals(Encrypt.Md532(request.get("imgcode") + request.rssprikey))) {
			throw new Exception("215");
		}
	}

}
