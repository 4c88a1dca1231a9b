/*
 * Verifies a plain SM3withSM2 signature: the Base64 signed value is checked over the
 * Base64-decoded original data with the certificate already on the result, and the outcome is
 * written back into that same result.
 */
package cn.garretor;

import cn.garretor.caservice.GMSigner;

import com.torrilin.pdf.IGmVerifyResult;
import com.torrilin.pdf.StampVerifyResult;
import com.torrilin.util.Base64Util;

/**
 * 用 /ESeal 中的证书验证签名范围摘要的 SM3withSM2 签名。
 */
public class MyVerfiyResult implements IGmVerifyResult {
	@Override
	public StampVerifyResult verify(StampVerifyResult result, String originData, String signedData) {
		try {
			// A missing certificate becomes a failed result through the catch below, not an
			// exception to the caller.
			if (result.getCertificate() == null || result.getCertificate().getBase64() == null) {
				throw new Exception("签章中没有证书。");
			}
			boolean valid = GMSigner.VerifyX509(Base64Util.decode(originData), Base64Util.decode(signedData),
					Base64Util.decode(result.getCertificate().getBase64()));
			result.setSuccess(valid);
			result.setMessage(valid ? "签名验证成功。" : "签名验证失败。");
		} catch (Exception e) {
			result.setSuccess(false);
			// Falls back to toString when the exception has no message, so the message set on the
			// result is never null.
			result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return result;
	}
}
