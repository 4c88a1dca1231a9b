/*
 * Signs a PDF's signature byte range through iText's external-signature hook. The range is read in
 * full and reduced to an SM3 digest, and that digest is signed with SM3withSM2 using the private
 * key that KeyDevice returns for the certificate identifier. modifySigningDictionary marks the
 * signature dictionary with the Adobe.PPKLite filter and this class's subfilter. The static
 * readAll, sm3 and sign helpers are reused by the PFX and GB containers, so all of them read, hash
 * and sign the same way.
 */
package cn.garretor;

import cn.garretor.caservice.KeyDevice;
import cn.torrilin.seal.data.SealInfo;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 以证书标识对应的 SM2 钥匙签名：SM3withSM2 签名文档签名范围的 SM3 摘要。
 */
public class MySignaturnContainer implements ExternalSignatureContainer {
	/**
	 * Subfilter written into the signature dictionary; MySignaturnContainerWithPFX writes the same
	 * value, so the two outputs share one subfilter.
	 */
	static final PdfName SUBFILTER = new PdfName("gm.x509.sm2sm3");

	static {
		// Registers Bouncy Castle so that the "BC" lookup for SM3withSM2 in sign succeeds;
		// Security.addProvider ignores a provider already installed under the same name.
		Security.addProvider(new BouncyCastleProvider());
	}

	private String certificateId;

	public MySignaturnContainer(String certificateId, SealInfo sealInfo) {
		this.certificateId = certificateId;
	}

	@Override
	public void modifySigningDictionary(PdfDictionary signDic) {
		signDic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
		signDic.put(PdfName.SUBFILTER, SUBFILTER);
	}

	@Override
	public byte[] sign(InputStream data) throws GeneralSecurityException {
		try {
			// The key is looked up at signing time, not in the constructor. Any exception that is
			// not a GeneralSecurityException, runtime ones included, is wrapped with its message
			// and cause, because this interface method may only throw that type.
			return sign(KeyDevice.getEntry(certificateId).getPrivateKey(), sm3(readAll(data)));
		} catch (GeneralSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	/**
	 * 读出签名范围。按分块从偏移 0 读：iText 的范围流在一次读取跨越两段、且偏移不为 0 时会读错。
	 */
	static byte[] readAll(InputStream data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Each read restarts at buffer index 0, and only the n bytes returned are copied out; a
		// read of -1 or 0 ends the loop.
		for (int n = data.read(buffer, 0, buffer.length); n > 0; n = data.read(buffer, 0, buffer.length)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static byte[] sm3(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		// getDigestSize is 32 for SM3, so the result is always 32 bytes, even for empty input.
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}

	/**
	 * @return SM3withSM2 签名（DER r,s）
	 */
	static byte[] sign(PrivateKey key, byte[] message) throws GeneralSecurityException {
		// A new Signature object is created per call, so concurrent callers share no signer state.
		// SM3withSM2 digests the given message itself; here that message is the 32-byte result of
		// sm3.
		Signature signer = Signature.getInstance("SM3withSM2", "BC");
		signer.initSign(key);
		signer.update(message);
		return signer.sign();
	}
}
