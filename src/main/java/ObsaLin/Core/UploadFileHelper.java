/*
 * Parses a multipart page request with Commons FileUpload, writes each accepted file under a
 * generated name, and records one FileInfo per file part in filelist. Form fields go into dict as
 * UTF-8 strings, and each saved file puts its generated name into dict under its field name.
 * fileInfo tracks the entry being handled, and toJson serializes only that entry. onUpload
 * overrides and toKeyValue depend on fileInfo being set before they run.
 */
package ObsaLin.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 文件上传辅助类
 */
public class UploadFileHelper extends HttpRequestHelper {

	public List<FileInfo> filelist = new ArrayList<FileInfo>();
	public FileInfo fileInfo = new FileInfo();
	public String root = null;
	/** 格式正则表达式 */
	public String allowUploadFileType = "(?:jpg|jpeg|gif|png|bmp|txt|rar|zip|mp3|mp4|wav|amr|doc|docx|xls|xlsx|ppt|pptx|jks)$";
	/** 内存缓存阈值（字节） */
	public int maxMemorySize = 500;
	/** 上传文件总大小尽最大 512M * 1024 * 1024 */
	public int maxRequestSize = 512 * 1024 * 1024;
	/** 单文件大小尽最大 4M * 1024 * 1024 */
	public int maxFileSize = 4 * 1024 * 1024;

	File tempDirectory = null;

	/**
	 * 构造方法
	 *
	 * @param context 页面上下文
	 * @throws Exception
	 */
	public UploadFileHelper(PageContext context) throws Exception {
		super(context);
		// request() runs before root is computed. root is the real path of the upfile directory,
		// and it is removed from each saved path to form that file's url.
		this.request();
		root = DirectoryExtend.getRealPath(this.request, "upfile");
	}

	/**
	 * 上传文件
	 *
	 * @return 是否成功
	 * @throws Exception
	 */
	public boolean Upload() throws Exception {
		// 创建上传文件工厂
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 新建一个内存文件的大小
		factory.setSizeThreshold(this.maxMemorySize);
		// 定义临时缓存
		factory.setRepository(tempDirectory);
		// 创建上传解析器
		ServletFileUpload upload = new ServletFileUpload(factory);
		// 定义文件尺寸
		upload.setFileSizeMax(maxFileSize);
		// 定义总上传大小
		upload.setSizeMax(maxRequestSize);
		// 解析，将每组表单元素分别封装到fileitem（类似于<input/>）
		List<FileItem> items = upload.parseRequest(request);
		Iterator<FileItem> iter = items.iterator();
		while (iter.hasNext()) {
			// Each part starts with a fresh FileInfo whose error is empty, so a file that passes
			// every check reports an empty error.
			fileInfo = new FileInfo();
			fileInfo.error = "";
			try {
				FileItem file = iter.next();
				if (file.isFormField()) { // 判断是表单字段，跳过
					dict.put(file.getFieldName(), file.getString("utf-8"));
					fileInfo.error = "是表单字段";
					// A form field is not listed. fileInfo switches back to the last file entry,
					// so it keeps pointing at a file and not at the field.
					if (!filelist.isEmpty()) fileInfo = filelist.get(filelist.size() - 1);
					continue;
				}
				// The entry is listed before validation, so rejected files stay in filelist with
				// their error text.
				this.filelist.add(fileInfo);
				fileInfo.filesize = file.getSize();
				fileInfo.sourcename = file.getName().toLowerCase();
				fileInfo.ext = FileExtend.GetExt(fileInfo.sourcename);
				fileInfo.filename = FileExtend.MakeFileName() + fileInfo.ext;
				
				System.out.println("##com333： this.fileInfo.ext ：：" + fileInfo.ext);
				
				// Empty parts and disallowed types are marked and skipped, and the rest of the
				// request keeps going.
				if (fileInfo.filesize <= 0) {
					fileInfo.error = "文件大小为0";
					continue;
				}
				// The whole name must match, and allowUploadFileType ends in $. For example,
				// photo.JPG was lowercased to photo.jpg, so it matches .+\.(?:jpg|...)$, while a
				// bare jpg with no dot before it does not.
				if (!Pattern.matches(".+\\." + this.allowUploadFileType, fileInfo.sourcename)) {
					fileInfo.error = "文件类型不匹配";
					continue;
				}
				fileInfo.path = DirectoryExtend.GetUpfile(request) + fileInfo.filename;
				fileInfo.url = fileInfo.path.replace(root, "");
				dict.put(file.getFieldName(), fileInfo.filename);
				// The file is written before onUpload runs, so subclasses can read it from
				// fileInfo.path.
				file.write(new File(fileInfo.path));
				this.onUpload();
			} catch (Exception e) {
				// Any exception stops the loop at once. Later parts are not processed, the method
				// returns false, and the exception message is kept in fileInfo.error.
				fileInfo.error = e.getMessage();
				return false;
			}
		}
		return true;
	}

	/**
	 * 上传文件-文件流
	 *
	 * @param is 输入流
	 * @param ext 文件扩展名
	 * @throws Exception
	 */
	public void Upload(InputStream is, String ext) throws Exception {
		fileInfo = new FileInfo();
		this.filelist.add(fileInfo);
		// available() is only an estimate, so filesize is replaced with the written file's length
		// once copying ends.
		fileInfo.filesize = is.available();
		fileInfo.ext = "." + ext;
		fileInfo.filename = FileExtend.MakeFileName() + fileInfo.ext;
		if (fileInfo.filesize <= 0) {
			fileInfo.error = "";
		}
		fileInfo.path = DirectoryExtend.GetUpfile(request)  + fileInfo.filename;
		fileInfo.url = fileInfo.path.replace(this.root, "");
		File file = new File(fileInfo.path);
		// try-with-resources closes both the caller's stream and the output file, even when a read
		// or write fails.
		try (InputStream in = is; FileOutputStream fos = new FileOutputStream(file)) {
			int len = 0;
			byte[] buf = new byte[1024];
			while ((len = in.read(buf, 0, 1024)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
		}
		fileInfo.filesize = file.length();
		this.onUpload();
	}

	/** 上传后事件(空实现） */
	public void onUpload() {

	}

	//#region 将当前文件信息转换成键值Json字符串
	/**
	 * 将当前文件信息转换成键值Json字符串
	 *
	 * @return String
	 */
	@Override
	public String toJson() {
		// Only the current fileInfo is serialized, not the whole filelist.
		DictionaryExtend tmp = new DictionaryExtend();
		tmp.keyvalue("url",this.fileInfo.url)
				.keyvalue("ext",this.fileInfo.ext)
				.keyvalue("error",this.fileInfo.error)
				.keyvalue("filesize",this.fileInfo.filesize);
		return tmp.toJson();
	}
	//#endregion

	//#region toKeyValue
	/**
	 * 转换成Json字符串
	 *
	 * @return String
	 */
	public String toKeyValue() {
		// Each file in turn becomes fileInfo so toJson renders it. The result is a JSON list of
		// per-file strings, and fileInfo is left pointing at the last file.
		ArrayList<String> list = new ArrayList<>();
		this.filelist.stream().map((file) -> {
			this.keyvalue("url", file.url);
			return file;
		}).map((file) -> {
			this.keyvalue("filesize", file.filesize);
			return file;
		}).map((file) -> {
			this.keyvalue("error", file.error);
			return file;
		}).map((file) -> {
			this.keyvalue("ext", file.ext);
			return file;
		}).forEachOrdered((file) -> {
			this.fileInfo = file;
			list.add(this.toJson());
		});
		return JsonExtend.toString(list);
	}
	//#endregion
}
