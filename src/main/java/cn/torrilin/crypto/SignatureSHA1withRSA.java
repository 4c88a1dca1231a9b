/*
 * Adapts the standard Java SHA1withRSA Signature to ISignature: call initSign or initVerify first,
 * then update, then sign or verify.
 */
package cn.torrilin.crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

class SignatureSHA1withRSA implements ISignature {
  private Signature sig = null;
  private ICryptoProvider provider;

  /**
   * The instance comes from the default JCA lookup; the stored provider is only handed back by
   * getProvider.
   */
  public SignatureSHA1withRSA(ICryptoProvider prov) throws Exception {
    provider = prov;
    sig = Signature.getInstance("SHA1withRSA");
  }

  public String getAlgorithm() {
    return "SHA1withRSA";
  }

  public void update(byte[] protectedData) throws Exception {
    sig.update(protectedData);
  }

  /**
   * RSA signing has no use for the user ID, so it is dropped here and in the matching initVerify
   * overload.
   */
  public void initSign(IPrivateKey privateKey, byte[] userID) throws Exception {
    initSign(privateKey);
  }

  public void initSign(IPrivateKey privateKey) throws Exception {
    // Any other IPrivateKey type fails here with a ClassCastException.
    PrivateKeyRSA key = (PrivateKeyRSA)privateKey;
    sig.initSign( (PrivateKey) key.getKey());
  }

  public void initVerify(byte[] publicKey, byte[] userID) throws Exception {
    initVerify(publicKey);
  }

  public void initVerify(byte[] publicKey) throws Exception {
    //从X.509编码的公钥构造RSA公钥
    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
    KeyFactory keyFac = KeyFactory.getInstance("RSA");
    PublicKey rsaKey = keyFac.generatePublic(x509KeySpec);
    sig.initVerify(rsaKey);
  }

  public void verify(byte[] sig) throws Exception {
    // A mismatch becomes an exception, so callers treat a normal return as a valid signature.
    if(!this.sig.verify(sig))
      throw new Exception("原文或者签名遭到篡改。");
  }

  public ICryptoProvider getProvider() {
    return provider;
  }

  public byte[] sign() throws Exception {
    return sig.sign();
  }
}
