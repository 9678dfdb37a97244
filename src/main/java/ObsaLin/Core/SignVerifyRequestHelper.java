/*
 * Extends the base request handling: after req.sort(), a failed req.signverify() raises an
 * Exception with message 999.
 */
package ObsaLin.Core;

/**
 * 带签名校验的请求辅助类，校验失败抛出999
 */
public class SignVerifyRequestHelper extends ServletRequestHelper {

	@Override
	protected void request(HttpRequestHelper req) throws Exception {
		super.request(req);
		req.sort();
		if (!req.signverify()) {
			throw new Exception("999");
		}
	}
}
