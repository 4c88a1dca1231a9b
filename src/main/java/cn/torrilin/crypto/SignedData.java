/*
 * Builds and parses a single-signer signed-data structure that carries a certificate and a
 * detached signature; the content-info element holds only the data OID, never the signed bytes.
 * init sets the mode. A certificate as input means signing with the given private key. A parsed
 * structure means verifying against its embedded certificate and stored signature. initSigner
 * picks SM3withSM2 or SHA1withRSA, the caller streams content through update or setStringData, and
 * then sign encodes the result or verify checks it.
 */
package cn.torrilin.crypto;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.certificate.X509Principal;
import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.security.spec.CommonAlgorithmId;

import java.io.IOException;

/**
 * 签名对象
 */
class SignedData implements ISignedData {
  /**
   * The signer certificate: in sign mode it is the input itself, and in verify mode it is the one
   * embedded in the parsed structure.
   */
  private CommonCertificate cert;
  private static ObjectIdentifier OID_SignedData;
  private static ObjectIdentifier OID_Data;

  static {
    try {
      OID_SignedData = new ObjectIdentifier("1.2.840.113549.1.7.2");
      OID_Data = new ObjectIdentifier("1.2.840.113549.1.7.1");
    }catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  //算法
  private CommonAlgorithmId hashAlg;
  private CommonAlgorithmId signAlg;
  /**
   * Null means sign mode. When parsed, it holds the signature that verify checks; after sign, it
   * holds the new signature.
   */
  private byte[] sigContent;
  //运行时
  private ICryptoProvider provider;
  public static final int SIGNED_DATA_VERSION = 1;
  public static final int SIGNER_INFO_VERSION = 1;
  /**
   * Created by initSigner and null until an init call succeeds, which verify reports as not
   * initialized.
   */
  private ISignature signer;

  public SignedData(ICryptoProvider provider) {
    this.provider = provider;
  }

  /**
   * 初始化数据:将内容置为输入数据
   * @param initialData byte[]
   * @throws Exception
   */
  public void init(byte[] initialData) throws Exception{
    init(initialData, null, null);
  }

  /**
   * 初始化数据:将签名或数字证书赋予新的内容
   * @param initialData byte[]
   * @throws Exception
   */
  private void initData(byte[] initialData) throws Exception {
    // Any failure to read the input as a certificate falls through to signed-data parsing, so a
    // broken certificate shows up as a signed-data error. Clearing hashAlg makes initSigner choose
    // algorithms from the key type.
    try {
      //尝试作为数字证书对待
      cert = new CommonCertificate(initialData);
      sigContent = null;
      hashAlg = null;
      return;
    }catch (Exception ex) {
      //不做处理
    }

    DerValue dv = new DerValue(initialData);
    DerValue dataid = dv.data.getDerValue();
    if ( (dataid.tag != DerValue.tag_ObjectId) ||
        (!dataid.getOID().equals(OID_SignedData))) {
      throw new Exception("Invalid signed data.");
    }

    // Expected layout: outer { OID, [0] { SEQUENCE { version, SET digest algs, SEQUENCE { data OID
    // }, [0] certificate, SET signer infos } } }, the same layout sign writes.
    dv = dv.data.getDerValue();
    if (!dv.isContextSpecific( (byte)0)) {
      throw new Exception("Invalid signed data top element.");
    }
    dv = dv.data.getDerValue();
    if (dv.tag != DerValue.tag_Sequence) {
      throw new Exception("Invalid signed data element.");
    }

    DerInputStream signedData = dv.data;

    if (SIGNED_DATA_VERSION != signedData.getInteger()) {
      throw new Exception("Invalid version of signed data.");
    }

    DerValue ha = signedData.getDerValue();
    if (ha.tag != DerValue.tag_SetOf) {
      throw new Exception("Invalid hash algoritm element type.");
    }
    // Only the first digest algorithm in the set is read, and it must later equal the one in the
    // signer info.
    ha = ha.data.getDerValue();
    CommonAlgorithmId algHash = new CommonAlgorithmId(ha);

    DerValue contentInfo = signedData.getDerValue();
    if (contentInfo.tag != DerValue.tag_Sequence) {
      throw new Exception("Invalid content of signed data.");
    }
    contentInfo = contentInfo.data.getDerValue();
    if ( (contentInfo.tag != DerValue.tag_ObjectId) ||
        (!contentInfo.getOID().equals(OID_Data))) {
      throw new Exception("Invalid content identifier of signed data.");
    }

    DerValue certData = signedData.getDerValue();
    if (!certData.isContextSpecific( (byte)0)) {
      throw new Exception("Invalid certificate element of signed data.");
    }
    certData = certData.data.getDerValue();
    if (certData.tag != DerValue.tag_Sequence) {
      throw new Exception("Invalid certificate content of signed data.");
    }
    cert = new CommonCertificate(certData.toByteArray());

    DerValue sigInfos = signedData.getDerValue();
    // If another element follows, the one just read is skipped and the next is taken as the signer
    // set. This tolerates one optional element between the certificate and the signer set.
    if (signedData.available() != 0) {
      sigInfos = signedData.getDerValue();
    }
    if (sigInfos.tag != DerValue.tag_SetOf) {
      throw new Exception("Invalid signature set of signed data.");
    }

    DerValue sigInfo = sigInfos.data.getDerValue();
    // Exactly one signer info is allowed.
    if (sigInfos.data.available() != 0) {
      throw new Exception("More than one signature in a signed data.");
    }
    DerInputStream stmInfo = sigInfo.data;
    if (SIGNER_INFO_VERSION != stmInfo.getInteger()) {
      throw new Exception("Invalid version of signer data.");
    }

    DerValue is = stmInfo.getDerValue();
    if (is.tag != DerValue.tag_Sequence) {
      throw new Exception("Invalid issuer tag.");
    }

    // The signer info names its certificate by issuer and serial number. Both must match the
    // embedded certificate, or parsing fails.
    X509Principal issuer = new X509Principal(is.data.getDerValue().toByteArray());
    if (!issuer.equals(cert.getIssuerDN())) {
      throw new Exception("Invalid signer.");
    }

    DerValue serial = is.data.getDerValue();
    if (serial.tag != DerValue.tag_Integer ||
        !serial.getBigInteger().equals(cert.getSerialNumber())) {
      throw new Exception("Invalid serial number.");
    }
    hashAlg = new CommonAlgorithmId(stmInfo.getDerValue());
    if (!hashAlg.equals(algHash))
      throw new Exception("正文哈希算法和签名哈希算法不一致。");
    signAlg = new CommonAlgorithmId(stmInfo.getDerValue());
    sigContent = stmInfo.getOctetString();
  }

  /**
   * 初始化数据:将内容置为输入数据
   * @param initialData byte[]
   * @throws Exception
   */
  public void init(byte[] initialData, byte[] userID) throws Exception {
    init(initialData, null, userID);
  }

  /**
   * 初始化签名器
   * @throws Exception
   */
  private void initSigner() throws Exception {
    if (hashAlg == null) {
      if (cert == null)
        throw new Exception("还没初始化。");
      String alg = cert.getPublicKey().getAlgorithm();
      if (alg.equals("SM2") || alg.equals("ECC")) {
        hashAlg = new CommonAlgorithmId("SM3"); //国密算法
        signAlg = new CommonAlgorithmId("SM2");
      } else if (alg.equals("RSA")) {
        hashAlg = new CommonAlgorithmId("SHA1"); //RSA
        signAlg = new CommonAlgorithmId("RSA");
      } else {
        throw new Exception("未知的算法：" + alg + "/" +
                            cert.getPublicKey().getAlgorithm());
      }
    }
    // Only the signature algorithm picks the signer, so SM2 always pairs with SM3 and RSA with
    // SHA1, whatever hash algorithm was parsed.
    if (signAlg.getAlgorithm().equals("SM2"))
      signer = provider.createSigner("SM3withSM2"); //国密算法
    else if (signAlg.getAlgorithm().equals("RSA"))
      signer = provider.createSigner("SHA1withRSA"); //RSA算法
    else
      throw new Exception("未知的算法：" + signAlg.getAlgorithm());
  }

  /**
   * 设置要签名的内容
   * @param protectedData byte[]
   * @throws Exception
   */
  public void update(byte[] protectedData) throws
      Exception {
    signer.update(protectedData);
  }

  public void setStringData(String content) throws Exception {
    // Example: "ab" is signed as the four bytes 61 00 62 00.
    signer.update(content.getBytes("UTF-16LE")); //按UTF-16LE编码签名
  }

  /**
   * 获取证书
   * @throws Exception
   * @return byte[]
   */
  public byte[] getCertificate() throws Exception {
    return cert == null ? null : cert.getEncoded();
  }

  /**
   * 产生签名
   * @return byte[]
   * @throws Exception
   */
  public byte[] sign() throws Exception {
    // The signer must finish first because encodeSignerInfo writes sigContent.
    sigContent = signer.sign();
    DerOutputStream signerInfo = new DerOutputStream();
    encodeSignerInfo(signerInfo);
    DerOutputStream signedDataContent = new DerOutputStream();
    encodeSignedDataContent(signedDataContent, signerInfo);

    DerOutputStream signedData = new DerOutputStream();
    signedData.putOID(OID_SignedData);
    // The 0xA0 tag wraps the content sequence, which is what the isContextSpecific(0) check in
    // initData expects.
    signedData.write
        ( (byte) 0xA0, new DerOutputStream( DerValue.tag_Sequence, signedDataContent));
    signedData = new DerOutputStream(signedData);
    return signedData.toByteArray();
  }

  /**
   * 编码SignedData内容: 版本、摘要算法集合、内容信息、证书及签名者信息集合
   *
   * @param signedDataContent DerOutputStream
   * @param signerInfo DerOutputStream
   */
  private void encodeSignedDataContent(DerOutputStream signedDataContent, DerOutputStream signerInfo) throws Exception {
    signedDataContent.putInteger(SIGNED_DATA_VERSION);
    DerOutputStream algSet = new DerOutputStream();
    hashAlg.encode(algSet);
    // The digest set holds only hashAlg, the value initData compares against the signer info.
    signedDataContent.write( DerValue.tag_SetOf, algSet);
    DerOutputStream contentInfo = new DerOutputStream();
    contentInfo.putOID(OID_Data);
    signedDataContent.write( DerValue.tag_Sequence, contentInfo);
    //put certificate
    signedDataContent.write( (byte) 0xA0,
                            cert.getEncoded());

    //put signerInfo;
    signedDataContent.write( DerValue.tag_SetOf,
                            new DerOutputStream(signerInfo));
  }

  /**
   * version - SIGNER_INFO_VERSION
   *
   * issuerAndSerialNumber:
   * The issuer's distinguished name and the issuer-specific
   * serial number of the certificate containing the public key to be used
   * to check the signature.
   *
   * digestAlgorithm - hashAlg
   *
   * digestEncryptionAlgorithm - signAlg
   *
   * encryptedDigest - sigContent
   *
   * @param signerInfo DerOutputStream
   * @throws Exception
   */
  private void encodeSignerInfo(DerOutputStream signerInfo) throws Exception {
    signerInfo.putInteger(SIGNER_INFO_VERSION);
    DerOutputStream issuerAndSerialNumber = new DerOutputStream();
    // Issuer and serial come from the certificate, which is what initData matches when reading the
    // structure back.
    issuerAndSerialNumber.write( cert.getIssuerX500Principal().
                                getEncoded());
    issuerAndSerialNumber.putInteger(cert.getSerialNumber());
    signerInfo.write( DerValue.tag_Sequence, issuerAndSerialNumber);

    hashAlg.encode(signerInfo);
    signAlg.encode(signerInfo);
    signerInfo.putOctetString(sigContent);
  }

  /**
   * 验证签名
   * @throws Exception
   */
  public void verify() throws Exception {
    if (signer == null)
      throw new Exception("尚未设置原文数据，无法验证。");
    signer.verify(sigContent);
  }

  public void init(byte[] initialData, IPrivateKey privateKey) throws Exception {
    init(initialData, privateKey, null);
  }

  public void init(byte[] initialData, IPrivateKey privateKey, byte[] userID) throws Exception {
    initData(initialData);
    initSigner();
    // No stored signature means sign with privateKey; otherwise verify with the certificate's
    // encoded public key. userID is passed through in both cases, so a verifier must use the same
    // ID the signer used.
    if(sigContent == null)
      signer.initSign(privateKey, userID);
    else
      signer.initVerify(cert.getPublicKey().getEncoded(), userID);
  }
}
