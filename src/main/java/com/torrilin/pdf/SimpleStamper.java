/*
 * Signs PDF files with a key loaded from a PKCS#12 store and an electronic seal, and verifies the
 * signatures a PDF already holds. The constructor loads the key and chain once. Each sign call
 * appends a signature whose dictionary carries an /ESeal sub-dictionary built from the SealInfo,
 * optionally draws the seal image, and signs in CMS form with SHA-256. The static verify walks
 * every signature field, using an SM3 path for the gm.x509.sm2sm3 subfilter and iText's checks
 * otherwise, and copies /ESeal entries back into StampVerifyResult objects by name.
 */
package com.torrilin.pdf;

import cn.garretor.MyVerfiyResult;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.certificate.CertificateSubject;
import cn.torrilin.seal.data.PictureObject;
import cn.torrilin.seal.data.SealInfo;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.ProviderDigest;
import com.torrilin.util.Base64Util;
import com.torrilin.util.ReflectionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SimpleStamper {

	/**
	 * Used both as the /Type of the seal dictionary and as its key in the signature dictionary.
	 * sign writes it and verify reads it under the same name, so both sides must agree.
	 */
	private static final PdfName ESEAL = new PdfName("ESeal");

	private SealInfo stamp;
	private PrivateKey key;
	private Certificate[] chain;

	public SealInfo getStamp() {
		return stamp;
	}

	/**
	 * Keys shared by writing and reading /ESeal. PdfName.toString keeps the leading slash, so the
	 * code strips it to get a property name. verify also lowercases the first letter to reach a
	 * StampVerifyResult field, so /CreateDocID becomes createDocID. The first writing loop skips
	 * the three picture names, and the second loop handles them.
	 */
	private static final PdfName[] NAMES; 
	static {
		Security.addProvider(new BouncyCastleProvider());
		NAMES =  new PdfName[]{
				new PdfName("CreateDocID"), 
				new PdfName("CreateTime"),
				new PdfName("CreateUser"), 
				new PdfName("CreateUserCert"), 
				new PdfName("Department"),
				new PdfName("Description"), 
				new PdfName("HolderId"), 
				new PdfName("SealId"),
				new PdfName("SealSerialNumber"), 
				new PdfName("SealVerifyMsg"), 
				new PdfName("ServerCertHash"),
				new PdfName("ServerIP"), 
				new PdfName("SignerId"), 
				new PdfName("Title"),
				new PdfName("WatermarkID"), 
				
				new PdfName("SealPicture"), 
				new PdfName("PixWidth"), 
				new PdfName("PixHeight"), 				
				new PdfName("Certificate"),
				};
	}
	
	/**
	 * 创建SimpleStamper实例
	 * @param stamp 电子印章
	 * @param pkcs12KeyStore 证书库
	 * @param keyStorePassword 证书密码
	 * @throws Exception
	 */
	public SimpleStamper(SealInfo stamp, byte[] pkcs12KeyStore, String keyStorePassword) throws Exception {
		// Only the first alias is used, and its key is read with the store password. An empty
		// store makes nextElement throw NoSuchElementException.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char password[] = keyStorePassword.toCharArray();
		ks.load(new ByteArrayInputStream(pkcs12KeyStore), password);
		String alias = ks.aliases().nextElement();
		this.key = (PrivateKey)ks.getKey(alias, password);
		this.chain = ks.getCertificateChain(alias);
		this.stamp = stamp;
	}
	
	/**
	 * 签署PDF
	 * @param options 签名所需数据
	 * @param display 是否显示签章
	 * @throws Exception
	 */
    public void sign(StampOptions options, boolean display) throws Exception {
        PdfReader reader = new PdfReader(options.getInput());
        // With append mode set by the last argument, the signature is written as an incremental
        // update, so earlier revisions and signatures are kept. '\0' keeps the input's PDF
        // version, and the null temp file keeps the work in memory.
        PdfStamper stamper = PdfStamper.createSignature(reader, options.getOutput(), '\0', null, true);
        PdfSignatureAppearance sap = stamper.getSignatureAppearance();
        sap.setReason(options.getReason());
        sap.setContact(options.getContact());
        sap.setLocation(options.getLocation());
        // This must run before signDetached, because it registers the event that inserts /ESeal
        // while iText builds the signature dictionary.
        setCryptoDictionary(sap);
        
        if(display){
        	// pageIndex goes straight to iText, whose page numbers start at 1.
        	Rectangle rt = reader.getPageSizeWithRotation(options.getPageIndex());
            float pageHeight = rt.getHeight();
            PictureObject stampImage = stamp.getPictureObject();
        
            int pixelsHeight = stampImage.getPixHeight();
            int pixelsWidth = stampImage.getPixWidth();
            // Pixels become PDF points at 72 per inch, and 96 dpi is assumed when the picture
            // reports 1 or less. For example, 300 pixels at 96 dpi gives 72*300/96 = 225 points.
            float xdpi = stampImage.getXDPI() <= 1 ? 96:stampImage.getXDPI();
            float ydpi = stampImage.getYDPI() <= 1 ? 96:stampImage.getYDPI();
            
            float stampWidth = 72f * pixelsWidth / xdpi;
            float stampHeight = 72f * pixelsHeight / ydpi ;

            // PDF y grows upward from the bottom edge, while top is measured down from the top
            // edge. With page height 842, top 100 and stamp height 225, the box runs from y = 517
            // to y = 742.
            sap.setVisibleSignature(new Rectangle(
            		options.getLeft(), // 左
            		pageHeight - stampHeight - options.getTop(), // 下
            		options.getLeft() + stampWidth, // 右
            		pageHeight - options.getTop() // 上
            		), options.getPageIndex(), null);
            sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
            
            // The image is raw, with 3 components of 8 bits each, so getPixelsRGB must hold
            // width*height*3 bytes.
            Image img = Image.getInstance(pixelsWidth, pixelsHeight, 3, 8, stampImage.getPixelsRGB());
            img.setTransparency(new int[] { 0xE1, 0xFF, 0xE1, 0xFF, 0xE1, 0xFF }); // 使图片中所有接近白色的颜色变透明
            sap.setSignatureGraphic(img);
            
            // GRAPHIC draws only the image, without iText's descriptive text.
            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
        }

        ExternalDigest digest = new ProviderDigest(null);
        ExternalSignature signature = new PrivateKeySignature(key, "SHA-256", null);
        // This makes a detached CMS signature with no CRL, OCSP or timestamp client, and an
        // estimate of 0 lets iText choose the reserved /Contents size. The call writes the output
        // and closes the stamper.
        MakeSignature.signDetached(sap, digest, signature, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
    }

    /**
     * Builds /ESeal from the seal. The first loop reads each non-picture name as a SealInfo
     * property: nulls are omitted, and Integer, String and Date become a number, a Unicode string
     * and a PDF date. Any other type throws before anything is signed. The second loop reads the
     * picture names from the PictureObject.
     */
    private void setCryptoDictionary(PdfSignatureAppearance sap) throws Exception {
        PdfDictionary eseal = new PdfDictionary(ESEAL);
        ReflectionHelper<SealInfo> si = new ReflectionHelper<SealInfo>(stamp);
        for (PdfName name : NAMES) {
        	if(name.toString().equals("/SealPicture") 
        			|| name.toString().equals("/PixWidth")
        			|| name.toString().equals("/PixHeight") ){
        		continue;
        	}
        	
            Object property = si.getProperty(name.toString().substring(1));
            if (property != null) {
            	PdfObject value = null;
            	if(property instanceof Integer)
            		value = new PdfNumber((Integer)property);
            	else if(property instanceof String)
            		value = new PdfString(property.toString(), PdfObject.TEXT_UNICODE);
            	else if(property instanceof Date){
            		Calendar c = Calendar.getInstance();
            		c.setTime((Date) property);
            		value = new PdfDate(c);
            		
            	}else 
            		throw new Exception(name.toString() + " unsupport type: " + property.getClass());
                
                eseal.put(name, value);
            }
        }

    	ReflectionHelper<PictureObject> po = new ReflectionHelper<PictureObject>(stamp.getPictureObject());
        for (PdfName name : NAMES) {
        	// The stored picture is the PNG rendering encoded as Base64. It is written only when
        	// the PictureObject's SealPicture property is a byte array.
        	if(name.toString().equals("/SealPicture")){
                Object property = po.getProperty(name.toString().substring(1));
        		
        		ByteArrayOutputStream oss = new ByteArrayOutputStream();
        		stamp.getPictureObject().toPNG(oss);
        		
        		if(property instanceof byte[]){
                	PdfObject value = new PdfString(Base64Util.encode(oss.toByteArray()), PdfObject.TEXT_UNICODE);
                    eseal.put(name, value);
        		}
        	}
        	if(name.toString().equals("/PixWidth") || name.toString().equals("/PixHeight")){
                Object property = po.getProperty(name.toString().substring(1));
                
            	// Width and height are stored only when the property is an Integer; other types
            	// are skipped without error.
            	if(property instanceof Integer){
                	PdfObject value = new PdfNumber((Integer)property);
            		eseal.put(name, value);
            	}
        	}
        }

        
         PdfDictionary cryptoDictionary = new PdfDictionary();
        cryptoDictionary.put(ESEAL, eseal);
        // The event runs as iText creates the signature dictionary, so /ESeal lands inside it and
        // falls within the signed byte ranges.
        sap.setSignatureEvent(sig -> sig.putAll(cryptoDictionary));
    }
    
    /**
     * 验证PDF签名
     * @param data PDF文档内容
     * @param tmpFileName
     * @param ownerPassword 文档加密时使用的所有者密码
     * @return 每个签名的验证结果
     * @throws Exception
     */
    public static List<StampVerifyResult> verify(byte[] data, String tmpFileName, String ownerPassword) throws Exception {
        // Opens the bytes without a password first, and again with ownerPassword only on
        // BadPasswordException. It then builds results in getSignatureNames order. An sm2sm3
        // signature is hashed here and handed with its raw value to MyVerfiyResult, whose return
        // value is added; every other signature goes through PdfPKCS7.
        PdfPKCS7 pk;
        String name;
    	PdfReader reader = null;
    	try{
            reader = new PdfReader(data);
    	}
    	catch(BadPasswordException badPwd){
    		reader = new PdfReader(data,ownerPassword.getBytes());
    	}
    	catch(Exception e){
    		throw e;
    	}
        AcroFields af = reader.getAcroFields();
        List<StampVerifyResult> results = new ArrayList<StampVerifyResult>();
        
        List<String> names = af.getSignatureNames();
        for (int i = 0; i < names.size(); i++) {
            name = names.get(i);

            PdfObject subfilter = af.getSignatureDictionary(name).get(PdfName.SUBFILTER);
            // The name string keeps its slash, hence /gm.x509.sm2sm3. A missing /SubFilter yields
            // "null" and takes the generic path.
            if(String.valueOf(subfilter).equals("/gm.x509.sm2sm3")){
            	StampVerifyResult result = new StampVerifyResult();
                PdfDictionary sigDict = af.getSignatureDictionary(name);
                PdfArray byteRange = sigDict.getAsArray(PdfName.BYTERANGE);
                // ByteRange is offset and length pairs around /Contents. For example, [0 1000 5000
                // 2000] hashes bytes 0–999 and then 5000–6999.
                long[] gaps = byteRange.asLongArray();
 	            int range[]={(int) gaps[0],(int) gaps[1],(int) gaps[2],(int) gaps[3]};
 	            SM3Digest digest = new SM3Digest();
                digest.update(data, range[0], range[1]);
                digest.update(data, range[2], range[3]);
                byte[] originData = new byte[digest.getDigestSize()]; // 原文哈希值
                digest.doFinal(originData, 0);
 	            System.out.println("验证值: "+Base64.encode(originData));
 	            
 	          PdfDictionary pdfDictionary = af.getSignatureDictionary(name);
 	            
 	            //签名值
 	            PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
 	            // These are the decoded bytes of /Contents, including any zero padding left in the
 	            // reserved space.
 	            byte[] signValue = contents.getOriginalBytes();
 	            System.out.println("验证值: " + Base64.encode(signValue));

 	            
 	            //公钥证书
                StampPosition position = new StampPosition();
                AcroFields.Item item = af.getFieldItem(name);
                // iText pages are 1-based, while results hold a 0-based page.
                position.page = item.getPage(0) - 1;
                // /Rect is [llx lly urx ury], so entries 0 to 3 give left, bottom, right and top.
                PdfArray rect = (PdfArray) item.getValue(0).get(PdfName.RECT);
                position.left = rect.getAsNumber(0).floatValue();
                position.top = rect.getAsNumber(3).floatValue();
                position.right = rect.getAsNumber(2).floatValue();
                position.bottom = rect.getAsNumber(1).floatValue();
    
                result.position = position;
            	// This is true only when the signed ranges reach the end of the file, with no
            	// later revision appended.
            	result.totalProtect = af.signatureCoversWholeDocument(name);


                // This branch requires /ESeal. Without it, the exception ends the whole call and
                // no results are returned.
                PdfDictionary sealInfo = af.getSignatureDictionary(name).getAsDict(ESEAL);
                if (sealInfo != null) {
                	ReflectionHelper<StampVerifyResult> rh = new ReflectionHelper<StampVerifyResult>(result);
                    for (PdfName attr : NAMES) {
                        PdfObject value = sealInfo.get(attr);
                        String member = attr.toString().substring(1);
                        // Numbers are read as int, strings as Unicode text, and dates via decode.
                        // Names absent from the dictionary give null and leave the field
                        // untouched.
                        member = member.substring(0, 1).toLowerCase() + member.substring(1);
                        if (value instanceof PdfNumber) {
                            rh.setMember(member, ((PdfNumber) value).intValue());
                        } else if (value instanceof PdfString) {
                            rh.setMember(member, ((PdfString) value).toUnicodeString());
                        } else if (value instanceof PdfDate) {
                            rh.setMember(member,  PdfDate.decode(value.toString()));
                        }
                    }

                    result.type = StampVerifyResult.getTypeEseal();
                    // signTime and certificate are not filled in this branch; the SM3 hash and
                    // signature go to MyVerfiyResult as Base64.
                    results.add(new MyVerfiyResult().verify(result, Base64Util.encode(originData), Base64Util.encode(signValue)));
                    continue;
                } else {
                    throw new Exception("no found Eseal point");
                }
            }

            // verifySignature feeds the signed byte ranges into the digest, and pk.verify compares
            // it and checks the signature. An exception sets success to false and stores its
            // message, or its toString when the message is null.
            pk = af.verifySignature(name);
            StampVerifyResult result = new StampVerifyResult();
            try {
                result.success = pk.verify();
            } catch (Exception e) {
                result.success = false;
                result.message = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
            }

            StampPosition position = new StampPosition();
            AcroFields.Item item = af.getFieldItem(name);
            position.page = item.getPage(0) - 1;
            PdfArray rect = (PdfArray) item.getValue(0).get(PdfName.RECT);
            position.left = rect.getAsNumber(0).floatValue();
            position.top = rect.getAsNumber(3).floatValue();
            position.right = rect.getAsNumber(2).floatValue();
            position.bottom = rect.getAsNumber(1).floatValue();

            result.position = position;
            result.totalProtect = af.signatureCoversWholeDocument(name);
            result.signTime = pk.getSignDate().getTime();
            result.certificate = new StampVerifyResult.Certificate(pk.getSigningCertificate());

            PdfDictionary sealInfo = af.getSignatureDictionary(name).getAsDict(ESEAL);
            if (sealInfo != null) {
                ReflectionHelper<StampVerifyResult> rh = new ReflectionHelper<StampVerifyResult>(result);
                for (PdfName attr : NAMES) {
                    PdfObject value = sealInfo.get(attr);
                    String member = attr.toString().substring(1);
                    member = member.substring(0, 1).toLowerCase() + member.substring(1);
                    if (value instanceof PdfNumber) {
                        rh.setMember(member, ((PdfNumber) value).intValue());
                    } else if (value instanceof PdfString) {
                        rh.setMember(member, ((PdfString) value).toUnicodeString());
                    } else if (value instanceof PdfDate) {
                        rh.setMember(member,  PdfDate.decode(value.toString()));
                    }
                }
                result.type = StampVerifyResult.getTypeEseal();
            } else {
                // 普通数字签名：从签名证书主题中取信息
                CertificateSubject subject = new CertificateSubject(pk.getSigningCertificate().getSubjectDN());
                result.title = subject.get("CN") + " 签名";
                result.department = subject.get("O");
                result.description = pk.getReason();
                result.signerId = subject.get("CN");
                result.createUser = result.signerId;
                result.createTime = result.signTime;
                result.type = StampVerifyResult.getTypeEsign();
            }
            results.add(result);
        }

        return results;
    }

    private class Inner {
        private void unused(){
        }
    }
}
