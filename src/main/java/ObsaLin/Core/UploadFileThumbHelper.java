/*
 * Extends the upload helper so each image saved during upload also gets a width-scaled thumbnail
 * written beside it.
 */
package ObsaLin.Core;

import java.io.File;
import java.io.IOException;

import javax.servlet.jsp.PageContext;

/**
 * 上传图片并生成缩略图操作类
 */
public class UploadFileThumbHelper extends UploadFileHelper {

	public UploadFileThumbHelper(PageContext context) throws Exception {
		super(context);
	}

	/** 上传后事件(重写原方法) */
	@Override
	public void onUpload() {
		// contains is a substring test on the extension string, so .jpg, .png, .gif and .jpeg
		// qualify. The width defaults to 200 and the name suffix defaults to s, and form fields
		// cutwidth and ext can override both.
		if (".jpg.png.gif.jpeg".contains(this.fileInfo.ext)) {
			int value = dict.get("cutwidth") == null || dict.get("cutwidth").isEmpty() ? 200 : Integer.parseInt(dict.get("cutwidth"));
			String ext = dict.get("ext") == null || dict.get("ext").isEmpty() ? "s" : dict.get("ext");
			try {
				// The suffix goes before the extension: /up/a.jpg with suffix s gives /up/as.jpg.
				String target = this.fileInfo.path.substring(0, this.fileInfo.path.lastIndexOf(".")) + ext + this.fileInfo.ext;
				File sourceDir = new File(this.fileInfo.path).getCanonicalFile().getParentFile();
				File targetDir = new File(target).getCanonicalFile().getParentFile();
				// A suffix that would move the thumbnail into another directory is rejected.
				if (sourceDir == null || !sourceDir.equals(targetDir)) {
					this.fileInfo.error = "缩略图文件名不合法";
					return;
				}
				GraphicsExtend.Save(
						GraphicsExtend.Thumbnail(this.fileInfo.path,GraphicsExtend.ZoomMode.width,value),
						target
						);				
			} catch (IOException ex) {
				this.fileInfo.error = ex.getMessage();
			}
		}
	}
}
