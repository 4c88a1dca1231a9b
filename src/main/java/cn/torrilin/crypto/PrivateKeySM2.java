/*
 * Holds an SM2 private scalar together with the provider it belongs to. getEncoded writes it as a
 * DER SEQUENCE of INTEGER 1 and OCTET STRING s. The DER constructor reads the same layout, checks
 * an optional tagged curve OID against SM2, and checks an optional tagged public key against G·s
 * on the default curve. getPublicKey recomputes G·s on every call and returns the encoded point.
 * main is a self-test that decrypts a sample ciphertext with a known scalar and compares the
 * result with the expected plaintext.
 */
package cn.torrilin.crypto;

import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.security.math.ECParameter;
import cn.torrilin.security.spec.ECPublicKey;
import cn.torrilin.util.BytesUtil;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2私钥
 */
class PrivateKeySM2 implements IPrivateKey {
	private ICryptoProvider provider;
	private BigInteger s;
	/**
	 * 
	 * @param s 私钥
	 */
	protected PrivateKeySM2(ICryptoProvider prov, BigInteger s) {
		this.s = s;
		this.provider = prov;
	}
	/**
	 * 取参数s - 私钥
	 * @return
	 */
	public BigInteger getS() {
		return s;
	}
	/**
	 * DER 编码
	 * @return
	 */
	public byte[] getEncoded() {
		try {
			DerOutputStream out1 = new DerOutputStream();
			byte[] val1 = {0x01};
			out1.write(DerValue.tag_Integer, val1);
			// toByteArray is two's complement and may add a leading zero byte when the top bit is
			// set; the parser reads the octets as unsigned, so it gets the same value back.
			out1.write(DerValue.tag_OctetString, s.toByteArray());
			out1.close();
			DerOutputStream out2 = new DerOutputStream();
			out2.write(DerValue.tag_Sequence, out1.toByteArray());
			out2.close();
			return out2.toByteArray();
		} catch(Exception ex) {
			// Any encoding failure returns null rather than throwing, so callers must check for
			// null.
			return null;
		}
	}
	/**
	 * 由 DER 编码初始化私钥
	 * @param der
	 * @throws Exception 编码非法时抛出异常
	 */
	public PrivateKeySM2(byte[] der) throws Exception {
		// A key parsed from DER always uses the "default" provider, not one supplied by the
		// caller.
		provider = ICryptoProvider.getInstance("default");
		DerValue val = new DerValue(der);
		ECParameter param;
		if(val.tag!=DerValue.tag_Sequence) {
			throw new Exception("Not a valid private key, Sequence need.");
		}
		DerInputStream in = val.data;
		//version三个字节，不理
		DerValue tmp = in.getDerValue();
		//private key
		tmp = in.getDerValue();
		// The first element (version) is read and ignored; the second is the scalar, read as an
		// unsigned magnitude.
		s = new BigInteger(1, tmp.getOctetString());
		// An optional context-specific element must wrap the SM2 OID; only when it is present is
		// the element after it taken as the candidate public key, otherwise tmp ends up null.
		if(in.available()>0) {
			tmp = in.getDerValue();
			if(tmp.isContextSpecific()) {
				tmp = tmp.data.getDerValue();
				if(!tmp.getOID().equals(ObjectIdentifier.getIndentifier("SM2"))) {
					throw new Exception("Not a SM2 key.");
				}
				if(in.available()>0) {
					tmp = in.getDerValue();
				} else tmp = null;
			} else tmp = null;
		} else tmp = null;
		//公钥
		if(tmp!=null && tmp.isContextSpecific()) {
			tmp = tmp.data.getDerValue();
			param = ECParameter.getParameter("default");
			// The public key is decoded from the bit string on the default curve and is only used
			// to check that G·s gives the same point; it is not stored.
			ECPoint pub = param.getCurve().decodePoint(tmp.getUnalignedBitString().toByteArray());
			if(!param.getGenerator().multiply(s).equals(pub)) {
				throw new Exception("Not a valid SM2 key.");
			}
		}
		
	}
	@Override
	public ICryptoProvider getProvider() {
		return provider;
	}

	@Override
	public String getAlgorithm() {
		return "SM2";
	}

	@Override
	public byte[] getPublicKey() throws Exception {
		ECParameter param = ECParameter.getParameter("default");
		// Derived from s on every call rather than cached.
		ECPoint q = param.getGenerator().multiply(s);
		return new ECPublicKey(q, param).getEncoded();
	}

	//测试代码
	public static void main(String[] args) throws Exception {
		//正确时应该是AEDFDCFDEDFCDEFBBBFBFBFDADFCBFD2
		String[] sample = new String[]{
				"0AA82B48F305631B8D75F49421BFE8A2F3DF5B6DA1E93F089DECB6870635CBD4",
				"044C6A801727DB5E9EB052040979109F9C6F4762930670A6D00A0345ECC98D03D692E0A22E116970083AB202070E2CA9E3C19A5DA273AD55C925E08190EC415AE18282DC2DDE9EC37DB268D26424D37C4F752F488467A6A416888983BCAD9E962677253D755691B487C75F8CB41DBFAE0D",
				"AEDFDCFDEDFCDEFBBBFBFBFDADFCBFD2"
		};
		ICryptoProvider prov = ICryptoProvider.getInstance("default");
		PrivateKeySM2 prv = new PrivateKeySM2(prov, new BigInteger(sample[0], 16));
		IAsymEncryption opr = prov.createAsymEncryption("SM2");
		byte[] enc = BytesUtil.readHex(sample[1]);
		opr.setEncryptedData(enc);
		opr.setPrivateKey(prv);
		opr.decrypt();
		byte []templ = BytesUtil.readHex(sample[2]);
		// Prints "right" only if decryption with the first sample as scalar yields exactly the
		// bytes of the third sample.
		if(Arrays.equals(templ, opr.getOriginalData()))
			System.out.println("right");
		else System.out.println("wrong");
	}
}
