package cn.torrilin.crypto;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.data.ContentInfo;
import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 容错空口令密钥库
 *
 */
class EmptyPasswordStore extends CertificateStore {
    /**
     * Version 3
     */
	public static final int VERSION_3 = 3;

	/**
	 * Standard PKCS#12 OIDs: the shrouded key bag, the certificate bag, and the X.509 certificate
	 * type inside a certificate bag.
	 */
	private static ObjectIdentifier OID_KEY;
    private static ObjectIdentifier OID_CERT;
    private static ObjectIdentifier OID_X509CERT;	
    
    static {
    	// The ObjectIdentifier constructor declares IOException, so initialisation is wrapped
    	// here.
    	try {
			OID_KEY = new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 12, 10, 1, 2});
	    	OID_CERT = new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 12, 10, 1, 3});
	    	OID_X509CERT = new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 9, 22, 1});
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	public EmptyPasswordStore(byte[] storeData, ICryptoProvider provider) throws Exception {
		super(provider);
		// The whole store is parsed and keys are paired with certificates during construction;
		// format errors propagate to the caller.
		load(new ByteArrayInputStream(storeData));
	}

    
    /**
     * Loads the keystore from an input stream.
     *
     * @param stream the input stream from which the keystore is loaded
     *
     * @exception Exception if there is an I/O or format problem with the
     * keystore data.
     */
	private void load(InputStream stream) throws Exception {
		// Read the entire contents of the keystore
        DerValue val = new DerValue(stream);

        DerInputStream s = val.toDerInputStream();

        // Only version 3 PFX structures are accepted.
        int version = s.getInteger();
        if (version != VERSION_3) {
            throw new Exception("PKCS12 keystore not in version 3 format");
        }

		ContentInfo authSafe = new ContentInfo(s);
		ObjectIdentifier contentType = authSafe.getContentType();

        List<DerValue> list = new ArrayList<DerValue>();
		if (contentType.equals(ContentInfo.DATA_OID)) {
            // Load the signed keystore without integrity checking
        	
            byte[] authSafeData = authSafe.getData();

            DerInputStream as = new DerInputStream(authSafeData);
            // authSafe holds a sequence of ContentInfo; each is plain data or encrypted data, and
            // both yield a SafeContents sequence of bags.
            DerValue[] safeContentsArray = as.getSequence(2);
            int count = safeContentsArray.length;
            
            // Spin over the ContentInfos.
            for (int i = 0; i < count; i++) {
                byte[] safeContentsData = null;

                DerInputStream sci =
                    new DerInputStream(safeContentsArray[i].toByteArray());
                ContentInfo safeContents = new ContentInfo(sci);
                contentType = safeContents.getContentType();
                if (contentType.equals(ContentInfo.DATA_OID)) {
                    safeContentsData = safeContents.getData();
                } else if (contentType.equals(ContentInfo.ENCRYPTED_DATA_OID)) {
                    DerInputStream edi = safeContents.getContent().toDerInputStream();
                    // EncryptedData must be version 0. The next value is the EncryptedContentInfo.
                    int edVersion = edi.getInteger();
                    if (edVersion != 0) {
                        throw new Exception("Unknown encrypted data version: " +
                                edVersion + ".");
                    }
                    
                    safeContentsData = edi.getDerValue().toByteArray();
                    
                    byte[][] encrypted = new byte[1][];
                    // The algorithm and key are derived from the encrypted content with no
                    // password. encrypted[0] receives the ciphertext; when it stays null, this
                    // whole ContentInfo is skipped.
                    SecureKey key = SecureKey.analyseEncryptedData(
                    		new ByteArrayInputStream(safeContentsData), null, provider, encrypted);
                    if (encrypted[0] == null) continue;
                    IEncryption  enc = key.createCipher(ICryptoProvider.MODE_DECRYPT, provider);
                    // The decrypted bytes replace safeContentsData and are parsed exactly like an
                    // unencrypted SafeContents.
                    safeContentsData = enc.update(true, encrypted[0]);
                    
                } else {
                    // Unsupported.
                    throw new IOException("public key protected PKCS12" +
                        " not supported");
                }
                
                DerInputStream sc = new DerInputStream(safeContentsData);
                loadSafeContents(list, sc);
            }
		} else {
			throw new Exception("PFX keystore invalid content oid.");
		}
		// Bags from all ContentInfos are collected first, so pairing sees every key and
		// certificate regardless of order.
		load(list);
	}

	private void load(List<DerValue> list) throws Exception {
		List<CommonCertificate> certs = new ArrayList<CommonCertificate>();
		List<IPrivateKey> keys = new ArrayList<IPrivateKey>();
		for (DerValue item: list) {
			Object obj = load(item);
			if (obj == null) continue;
			if (obj instanceof IPrivateKey) {
				keys.add((IPrivateKey)obj);
			} else {
				certs.add((CommonCertificate)obj);
			}
		}
		
		// 配对
		for (IPrivateKey key: keys) {
			// A key is kept only alongside a certificate whose encoded public key equals the
			// key's. Unmatched keys and certificates are dropped. A key matching two certificates
			// is added twice, so keys and certificates stay the same length and share indexes.
			for (CommonCertificate cert: certs) {
				if (Arrays.equals(key.getPublicKey(), cert.getPublicKey().getEncoded())) {
					this.keys.add(key);
					this.certificates.add(cert);
				}
			}
		}
	}
	
	private static void loadSafeContents(List<DerValue> list, DerInputStream stream) throws Exception 
    {
        DerValue[] safeBags = stream.getSequence(1);

        int count = safeBags.length;

        for (int i = 0; i < count; i++) {
        	list.add(safeBags[i]);
        }
    }
	private Object load(DerValue item) throws Exception  {
		DerInputStream sbi = item.toDerInputStream();
        ObjectIdentifier bagId = sbi.getOID(); 
        DerValue bagValue = sbi.getDerValue();
        // Every bag value must be wrapped in explicit context tag [0]; the next line unwraps it.
        if (!bagValue.isContextSpecific((byte) 0)) {
            throw new Exception("unsupported PKCS12 bag value type "
                                + bagValue.tag);
        }
        bagValue = bagValue.data.getDerValue();

		if (bagId.equals(OID_KEY)) {
			// A shrouded key bag is decrypted with the empty password through the inherited
			// restore.
			return restore("", bagValue.toByteArray());       
        } else if (bagId.equals(OID_CERT)) {
            DerInputStream cs = new DerInputStream(bagValue.toByteArray());
            // A CertBag is certId followed by a [0]-tagged value holding an OCTET STRING with the
            // DER certificate.
            DerValue[] certValues = cs.getSequence(2);
            ObjectIdentifier certId = certValues[0].getOID();
            // We only support X.509 certificate type
            if (!certId.equals(OID_X509CERT) || !certValues[1].isContextSpecific((byte) 0)) {
                throw new Exception("unsupported PKCS12 cert value type "
                                    + certValues[1].tag);
            }
            DerValue certValue = certValues[1].data.getDerValue();
            return new CommonCertificate(certValue.getOctetString());
		} else {
			// Other bag types are logged to standard output and skipped; load(List) ignores the
			// null.
			System.out.println("Unknown item type: " + bagId + ".");
			return null;
		}
	}

}
