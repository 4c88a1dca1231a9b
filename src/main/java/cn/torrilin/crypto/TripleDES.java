/*
 * Encrypts or decrypts single 8-byte blocks with Triple DES in ECB mode without padding; init must
 * run before update.
 */
package cn.torrilin.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * TripleDES分组算法
 */
class TripleDES implements BlockCipher {

  public TripleDES() {
  }
  private Cipher cipher = null;

  public String getAlgorithm() {
    return "3DES";
  }

  public void init(boolean enc, byte[] key) throws Exception {
    SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
    // DESedeKeySpec reads the first 24 key bytes and throws on shorter keys.
    SecretKey skey = factory.generateSecret(new DESedeKeySpec(key));
    cipher = Cipher.getInstance("DESede/ECB/NOPADDING");
    cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skey);
  }
  public int getBlockSize() {
    return 8;
  }

  /**
   * Output overwrites the input at the same offset, so at least 8 bytes must remain from offset.
   */
  public void update(byte[] data, int offset) throws Exception {
    //原地处理一个分组
    cipher.update(data, offset, getBlockSize(), data, offset);
  }
}
