/*
 * Signs the signature byte range with an SM2 key loaded once from a Base64 PKCS#12 blob. The
 * output has the same form and subfilter as MySignaturnContainer, because this class calls its
 * readAll, sm3 and sign helpers.
 */
package cn.garretor;

import cn.torrilin.seal.data.SealInfo;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.torrilin.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * 以 PFX 中的 SM2 钥匙签名：SM3withSM2 签名文档签名范围的 SM3 摘要。
 */
public class MySignaturnContainerWithPFX implements ExternalSignatureContainer {
	private PrivateKey key;

	/**
	 * Uses the first alias and reads its key with the same PIN. An empty key store makes
	 * nextElement throw. A first entry that holds no private key leaves key null, and sign then
	 * fails.
	 */
	public MySignaturnContainerWithPFX(String pfxBase64, String pin, SealInfo sealInfo) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(new ByteArrayInputStream(Base64Util.decode(pfxBase64)), pin.toCharArray());
		String alias = ks.aliases().nextElement();
		key = (PrivateKey) ks.getKey(alias, pin.toCharArray());
	}

	@Override
	public void modifySigningDictionary(PdfDictionary signDic) {
		signDic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
		signDic.put(PdfName.SUBFILTER, MySignaturnContainer.SUBFILTER);
	}

	@Override
	public byte[] sign(InputStream data) throws GeneralSecurityException {
		try {
			// Only the IOException from reading the stream needs wrapping; signing failures are
			// already GeneralSecurityException.
			return MySignaturnContainer.sign(key, MySignaturnContainer.sm3(MySignaturnContainer.readAll(data)));
		} catch (IOException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}
}
