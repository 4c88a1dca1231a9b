/*
 * Decrypts SM2 ciphertext laid out as C1, C2, C3 using the private key set through setPrivateKey.
 * C1 multiplied by the private scalar gives the shared point p2. SM3 over p2's x, p2's y and a
 * 4-byte counter produces 32-byte keystream blocks that are XORed into C2. C3 is then checked
 * against SM3 over x, the plaintext and y. decrypt must set p2 before init and nextKey run, and
 * encrypt throws.
 */
package cn.torrilin.crypto;

import cn.torrilin.security.math.ECParameter;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2非对称加密算法，密文结构：C1C2C3
 * C1 = rG - 随机椭圆曲线点；
 * C2 = M xor KDF(x2||y2||klen); (x2,y2)= rPb;
 * C3 = Hash(x2||M||y2).
 */
public class EncryptionSM2 implements IAsymEncryption {

	private byte[] originalData;
	private byte[] encryptedData;
	private PrivateKeySM2 privateKey;

	private ICryptoProvider provider;
	private byte[] certificate;	
	
	//SM2密文中的哈希长度
	private static final int HASH_LENGTH = 32;		
	private static final String HASH_ALGORITHM = "SM3";
	
	//加解密过程中的内部变量
	private ECPoint p2;
	/**
	 * KDF counter, which starts at 1 and is appended big-endian to each keystream block's hash
	 * input.
	 */
	private int ct;
	private IHash sm3keybase;
	private IHash sm3c3;	
	/**
	 * Current 32-byte keystream block, consumed from position keyOff.
	 */
	private byte[] key;
    
    public ICryptoProvider getProvider() {
		return provider;
	}

	public EncryptionSM2(ICryptoProvider provider) throws Exception {
		this.provider = provider;
		this.sm3c3 = this.provider.createHash(HASH_ALGORITHM);
		this.key = new byte[HASH_LENGTH];
	}
	
	public byte[] getOriginalData() {
		return originalData;
	}

	public void setOriginalData(byte[] originalData)throws Exception {
		this.originalData = originalData;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) throws Exception {
		this.certificate = certificate;
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(byte[] encryptedData) throws Exception {
		this.encryptedData = encryptedData;
	}

	public IPrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(IPrivateKey privateKey) throws Exception {
		if (!(privateKey instanceof PrivateKeySM2)) {
			throw new Exception("不是SM2私钥。");
		}
		this.privateKey = (PrivateKeySM2)privateKey;
	}

	public void encrypt() throws Exception  {
		throw new Exception("SM2加密尚未实现。");
	}

	public void decrypt() throws Exception  {
		ECParameter param = ECParameter.getParameter("default");
		ByteArrayInputStream bis = new ByteArrayInputStream(encryptedData);
		// The first byte fixes the length of C1: 0x04 marks an uncompressed point of 65 bytes
		// (1+32+32), and anything else is read as a 33-byte compressed point.
		ECPoint c1 = param.getGenerator().getCurve().decodePoint(bis.readNBytes(encryptedData[0] == 4 ? 65 : 33));
		
		// The remaining bytes are C2 plus the 32-byte C3; for example, a 107-byte ciphertext with
		// a 65-byte C1 leaves 42, so C2 is 10 bytes.
		int bytes = bis.available();
		if (bytes < HASH_LENGTH) {
			throw new Exception("不是有效的密文，没有哈希验证。");
		}
		// Requires the private key to have been set; normalize puts the point in affine form so
		// that its x and y coordinates can be read.
		p2 = c1.multiply(privateKey.getS()).normalize();
		
		// 初始化
		this.init();
		byte[] c2 = new byte[bytes-HASH_LENGTH];
		if (c2.length > 0) {
			bis.read(c2);
			for (int i = 0; i  < c2.length; i++) {
				// A new block is derived once all 32 bytes are used, so a 40-byte C2 uses counters
				// 1 and 2.
				if (keyOff == key.length) {
					nextKey();
				}
				c2[i] ^= key[keyOff++];
			}
			// C3 is hashed in the order x, M, y: x was fed in init, the plaintext is fed here, and
			// y is fed next.
			this.sm3c3.update(c2);
		}

		// 验证
		this.sm3c3.update(p2.getAffineYCoord().getEncoded());		
		byte[] c3 = this.sm3c3.doFinal();
		byte[] _c3 = new byte[HASH_LENGTH];
		// The final 32 bytes of the stream are the C3 carried in the ciphertext.
		bis.read(_c3);
		if (!Arrays.equals(c3, _c3 )) {	
			throw new Exception("SM2密文验证失败。");
		}
		
		this.originalData = c2;
	}

	public String getAlgorithm() {
		return "SM2";
	}
	
	/**
	 * Offset into key, ranging from 0 to 32, which fits in a byte.
	 */
	private byte keyOff;
    private void init() throws Exception {
		
		sm3keybase = this.provider.createHash(HASH_ALGORITHM);
		// x goes to both the KDF base and the C3 hash, while y goes only to the KDF base here,
		// because C3 needs y after the plaintext.
		byte[] bs = p2.getAffineXCoord().getEncoded();
		sm3keybase.update(bs);
		sm3c3.update(bs);
		bs = p2.getAffineYCoord().getEncoded();
		sm3keybase.update(bs);
		
		ct = 1;
        nextKey();
	}

    private void nextKey() throws Exception 
    {
    	// Hashing from a copy keeps the base state at x||y, so each block adds only its counter.
    	IHash sm3keycur = this.sm3keybase.copy();
    	
        // Big-endian counter bytes; for example ct=1 gives 00 00 00 01.
        byte[] bs = new byte[]{
            (byte)(ct >> 24 & 0xff),
            (byte)(ct >> 16 & 0xff),
            (byte)(ct >> 8 & 0xff),
            (byte)(ct & 0xff)
        };
        
        sm3keycur.update(bs);
        key = sm3keycur.doFinal();
        keyOff = 0;
        ct++;
    }
}
