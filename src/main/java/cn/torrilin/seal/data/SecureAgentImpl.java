/*
 * Signs string content and verifies signatures over it, returning the signer certificate as Base64
 * on success. verify accepts two forms. The first is a Base64 blob checked by the "default"
 * provider's data signer in verifyStd. The second is an XML document whose sig element holds pure,
 * cert, algorithm and encoding, checked with a JCA Signature against the embedded X.509
 * certificate. When SignatureLogger.s_publicLogger is set, a failing check is recorded there
 * before the exception is rethrown. sign produces the Base64 form that verifyStd consumes.
 */
package cn.torrilin.seal.data;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.IPrivateKey;
import cn.torrilin.crypto.ISignedData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class SecureAgentImpl 
implements SecureAgent{

	@Override
	public String verify (String id, String content, String signature) throws Exception {
		// Input starting with "M" goes straight to the provider path. Other input is parsed as
		// XML, and input that isn't well-formed XML also falls back to verifyStd through the
		// SAXException handler.
		if ( signature.startsWith("M") )
			return verifyStd(id, content, signature);
		
		String pureSig = "", strCert = "", algorithm = "", encoding = "";
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance(); 
			// no external entities or DTDs in the signature document
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder(); 
			Document sigdoc = docBuilder.parse(new ByteArrayInputStream(signature.getBytes()));
			// Only the first sig element and the first of each child are read. A missing element
			// makes item(0) null and raises a NullPointerException, which the SAXException handler
			// does not catch.
			Element root = (Element)sigdoc.getElementsByTagName("sig").item(0);
			pureSig = root.getElementsByTagName("pure").item(0).getTextContent();
			strCert = root.getElementsByTagName("cert").item(0).getTextContent();
			algorithm = root.getElementsByTagName("algorithm").item(0).getTextContent();
			encoding = root.getElementsByTagName("encoding").item(0).getTextContent();
		} catch ( SAXException e ) {
			return verifyStd(id, content, signature);
		}
				
		// CR, LF, tab and space characters are all removed before the bytes are checked, so
		// content "a b\n" is verified as "ab". The signer must have signed the same stripped text.
		content = content.replace("\r", "").replace("\n", "").replace("\t", "").replace(" ", "");
		
		PublicKey pubKey; Signature sig=null;
		try { // PublicKey
			byte[] signerCertBytes = Base64.decode(strCert);
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			InputStream signerCertStream = new ByteArrayInputStream(signerCertBytes);
			X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(signerCertStream);
			signerCertStream.close();
			pubKey = cert.getPublicKey();
		} catch (Exception ex) {
			throw new Exception("无法解析X509证书。", ex);
		}
		try {  // Signature
			sig = Signature.getInstance(algorithm);
		}catch (Exception ex){
			throw new Exception("无法创建相应算法" + algorithm + "的签名对象。", ex);
		}
		byte[] bsSource;
		try {
			// The charset name comes from the XML encoding element, and an unknown name surfaces
			// as the wrapped exception below.
			bsSource = content.getBytes(encoding);
		}catch (Exception ex){
			throw new Exception("无法得到对应编码" + encoding + "的验证内容。", ex);
		}
		byte[] sigBytes = Base64.decode(pureSig);
		
		// initVerify must come before update, because Signature rejects update in its
		// uninitialised state.
		sig.initVerify(pubKey);
		sig.update(bsSource);
		
		try
		{
			// A false result falls through to the invalid-signature exception at the end without
			// logging. Only an exception thrown by verify is logged.
			if( sig.verify(sigBytes) )
				return strCert;
		}
		catch (Exception ex)
		{
			if( SignatureLogger.s_publicLogger != null )
			{
				try {
					SignatureLogger.s_publicLogger.logFailedInformation(bsSource, sigBytes, pubKey.getEncoded());				
				}
				catch (Exception ex2)
				{
				}
			}
			throw new Exception("验证签名出现问题："+ex.getMessage(), ex);
		}
		
		throw new Exception("无效的数字签名。");
	}

	/**
	 * Decodes the whole signature string from Base64 and hands it to the provider's signer
	 * together with the content. On success it returns the certificate held by the signer,
	 * Base64-encoded, matching what the XML path returns.
	 */
	private String verifyStd(String id, String content, String signature) throws Exception {
		ICryptoProvider prov = ICryptoProvider.getInstance("default");
		ISignedData signer = prov.createDataSigner();
		signer.init(Base64.decode(signature));
		signer.setStringData(content);
		try
		{
			signer.verify();
		}
		catch (Exception ex)
		{
			System.out.println("----------111111111111111111--------------");
			ex.printStackTrace();
			
			if( SignatureLogger.s_publicLogger != null )
			{
				try {
					SignatureLogger.s_publicLogger.logFailedInformation(	id, content, signature );				
				}
				catch (Exception ex2)
				{
					System.out.println("----------2222222222222222--------------");
					ex2.printStackTrace();
				}
			}
			throw new Exception("验证签名出现问题："+ex.getMessage(), ex);
		}
		return Base64.encode(signer.getCertificate());
	}

	/**
	 * The certificate arrives Base64-encoded and is decoded before init. The signer's output is
	 * Base64-encoded again, giving the form that verify routes to verifyStd.
	 */
	@Override
	public String sign(String id, String content, IPrivateKey key, String certificate) throws Exception {
		ICryptoProvider prov = ICryptoProvider.getInstance("default");
		ISignedData signer = prov.createDataSigner();
		signer.init(Base64.decode(certificate), key);
		signer.setStringData(content);
		return Base64.encode(signer.sign());
	}
	
		
}
