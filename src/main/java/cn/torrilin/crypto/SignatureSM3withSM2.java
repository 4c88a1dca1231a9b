/*
 * Signs and checks with SM2 over an SM3 digest prefixed by Za, the SM3 hash of the ID length, the
 * ID, the curve coefficients, the base point and the public key point. initSign or initVerify must
 * run first, because initCommon creates the digest and the SM2 signer and seeds the digest with
 * Za. sign and verify then pass SM3(Za || message) on to the SM2 signer.
 */
package cn.torrilin.crypto;

import cn.torrilin.data.DerValue;
import cn.torrilin.security.math.ECParameter;
import cn.torrilin.security.spec.ECPublicKey;

import java.io.ByteArrayOutputStream;

/**
 * SM3withSM2算法签名与验证签名
 */
public class SignatureSM3withSM2 implements ISignature {
	private ICryptoProvider provider;
	private IHash sm3;
	private ISignature sm2;
	private byte[] userID;

	public SignatureSM3withSM2(ICryptoProvider provider) throws Exception {
		this.provider = provider;
	}

	public void update(byte[] protectedData) throws Exception {
		sm3.update(protectedData);
	}

	public void initSign(IPrivateKey privateKey, byte[] userID) throws Exception {
		this.userID = userID;
		// Za is built from the public key held by the private key, so a verifier holding that
		// public key computes the same Za.
		initCommon(privateKey.getPublicKey());
		sm2.initSign(privateKey);
	}

	public void initSign(IPrivateKey privateKey) throws Exception {
		initSign(privateKey, null);
	}

	public void initVerify(byte[] publicKey, byte[] userID) throws Exception {
		this.userID = userID;
		initCommon(publicKey);
		sm2.initVerify(publicKey);
	}

	private void initCommon(byte[] publicKey) throws Exception {
		ECPublicKey pubKey = new ECPublicKey(new DerValue(publicKey));
		// A null ID is replaced by a fixed 16-byte default that stays in the field. Its length is
		// then 128 bits, written below as 0x00 0x80.
		if(userID == null)
			userID = "1234567812345678".getBytes();

		ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
		// Za = H256(ENTLA || IDA || a || b || xG || yG || xA || yA)
		int uidlen = userID.length * 8;
		// Only 16 bits of the bit length are written, so IDs must stay under 8192 bytes to encode
		// correctly.
		bos.write((uidlen >> 8) & 0xFF);
		bos.write(uidlen & 0xFF);
		if(userID.length > 0)
			bos.write(userID);
		ECParameter param = pubKey.getParameter();
		bos.write(param.getCurve().getA().getEncoded());
		bos.write(param.getCurve().getB().getEncoded());
		bos.write(param.getGenerator().normalize().getAffineXCoord().getEncoded());
		bos.write(param.getGenerator().normalize().getAffineYCoord().getEncoded());
		bos.write(pubKey.getP().normalize().getAffineXCoord().getEncoded());
		bos.write(pubKey.getP().normalize().getAffineYCoord().getEncoded());
		byte[] Za = bos.toByteArray();
		IHash zaHash = provider.createHash("SM3");
		zaHash.update(Za);
		Za = zaHash.doFinal();

		sm3 = provider.createHash("SM3");
		sm2 = provider.createSigner("SM2");
		sm3.update(Za);
	}

	public void initVerify(byte[] publicKey) throws Exception {
		initVerify(publicKey, null);
	}

	public byte[] sign() throws Exception {
		sm2.update(sm3.doFinal());
		return sm2.sign();
	}

	public void verify(byte[] sig) throws Exception {
		sm2.update(sm3.doFinal());
		sm2.verify(sig);
	}

	public String getAlgorithm() {
		return "SM3withSM2";
	}

	public ICryptoProvider getProvider() {
		return provider;
	}

}
