/*
 * Computes and checks SM2 signatures directly on curve points. Every byte passed to update is
 * buffered. At sign or verify time the buffer is read as one unsigned big-endian integer e, which
 * must be smaller than the curve order, so it suits a short value such as a digest. Nothing clears
 * the buffer, so each instance covers one message.
 */
package cn.torrilin.crypto;

import cn.torrilin.data.DerValue;
import cn.torrilin.security.math.ECParameter;
import cn.torrilin.security.spec.ECPublicKey;
import cn.torrilin.security.spec.ECSignature;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

class SignatureSM2 implements ISignature {
  private ICryptoProvider provider;
  private ByteArrayOutputStream content = new ByteArrayOutputStream();
  private PrivateKeySM2 prvKey;
  private ECPublicKey pubKey;

  public SignatureSM2(ICryptoProvider provider) {
    this.provider = provider;
  }

  public void update(byte[] protectedData) throws Exception {
    content.write(protectedData);
  }

  /**
   * The user ID is not used by this class.
   */
  public void initSign(IPrivateKey privateKey, byte[] userID) throws Exception {
    prvKey = (PrivateKeySM2)privateKey;
  }

  public void initSign(IPrivateKey privateKey) throws Exception {
    prvKey = (PrivateKeySM2)privateKey;
  }

  public void initVerify(byte[] publicKey, byte[] userID) throws Exception {
    initVerify(publicKey);
  }

  public void initVerify(byte[] publicKey) throws Exception {
    pubKey = new ECPublicKey(new DerValue(publicKey));
  }

  public byte[] sign() throws Exception {
    // Signing always uses the curve named "default", while verify takes its curve from the public
    // key.
    ECParameter param = ECParameter.getParameter("default");
    BigInteger ecc_n = param.getOrder();
    BigInteger e = new BigInteger(1, content.toByteArray());
    if(e.compareTo(ecc_n) >= 0)
        throw new Exception("被签名数据太长。");

    BigInteger k = null;
    ECPoint kp = null;
    BigInteger r = null;
    BigInteger s = null;
    BigInteger userD = prvKey.getS();

    // Each pass draws a fresh k and repeats until r and s pass every check.
    while (true) {
      //3 用随机数发生器产生随机数
      k = param.randomSeed(provider);
      //4 计算椭圆曲线的点(x1, y1)=[k]G
      ECPoint g = param.getGenerator();
      kp = g.multiply(k);
      //5 计算
      //r = (e + x1) mod n
      r = e.add(kp.normalize().getAffineXCoord().toBigInteger());
      // Example with n = 11: e = 3 and x1 = 9 give r = 12 mod 11 = 1. If k were 10, r + k = 11 = n
      // and the loop would retry.
      r = r.mod(ecc_n);
      //6 判断 r 是否等于 0 或 n-k 若成立则重新执行3
      if (!r.equals(BigInteger.ZERO) && !r.add(k).equals(ecc_n)) {
        //7 计算(1 + userD)^-1
        BigInteger da_1 = userD.add(BigInteger.ONE);
        da_1 = da_1.modInverse(ecc_n);
        //8 计算s = (da_1 * (k - r * userD)) mod n
        s = r.multiply(userD);
        // Reducing first turns a negative k - r*d into a residue in 0..n-1 before it is multiplied
        // by the inverse.
        s = k.subtract(s).mod(ecc_n);
        s = da_1.multiply(s).mod(ecc_n);
        //9 若s = 0 转去第3 步
        if (!s.equals(BigInteger.ZERO))
        {
          ECSignature sigObj = new ECSignature(r, s);
          return sigObj.getEncoded();
        }
      }
    }
  }

  public void verify(byte[] sig) throws Exception {
    ECSignature sigObj = new ECSignature(sig);
    BigInteger r = sigObj.getR();
    BigInteger s = sigObj.getS();

    // r is rebuilt from e and the x coordinate of [s]G + [t]P and then compared. A zero t or any
    // mismatch throws, so returning normally means the signature is valid.
    BigInteger ecc_n = pubKey.getParameter().getOrder();
    BigInteger e = new BigInteger(1, content.toByteArray());
    if(e.compareTo(ecc_n) >= 0)
        throw new Exception("被签名数据太长。");

    //4 计算t = (r + s) mod n
    BigInteger t = r.add(s).mod(ecc_n);
    //5 判断t 是否等于 0, 若t 等于 0, 则验证失败
    if (t.equals(BigInteger.ZERO))
      throw new Exception("签名验证失败。");

    //6 计算椭圆曲线点
    //x1y1 = [s]G + [t]Q
    ECPoint g = pubKey.getParameter().getGenerator();
    ECPoint x1y1 = g.multiply(s);
    x1y1 = x1y1.add(pubKey.getP().multiply(t));
    //7 r' = (e + x) mod n
    BigInteger R = e.add(x1y1.normalize().getAffineXCoord().toBigInteger()).mod(ecc_n);
    //8 判断 r' == r 是否成立
    if(!R.equals(r))
        throw new Exception("原文签名验证失败。");
  }

  public String getAlgorithm() {
    return "SM2";
  }

  public ICryptoProvider getProvider() {
    return provider;
  }
}
