/*
 * Signs a PDF with an external signature container built from a PFX key, a PIN and seal data, and
 * reads back and checks every signature in a PDF. sign opens the input in append mode and stores
 * the seal's fields as an /ESeal dictionary in the signature dictionary through a signature event.
 * When asked, it also draws the seal picture at a page position, then hands hashing and signing to
 * the container. verify walks each signature field. Fields with the sm2sm3 subfilter get an SM3
 * digest over their ByteRange, which goes to an external verifier; the rest go to iText's PKCS#7
 * check.
 */
package com.torrilin.pdf;

import cn.garretor.MySignaturnContainerWithPFX;
import cn.garretor.MyVerfiyResultWithPFX;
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
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.torrilin.util.Base64Util;
import com.torrilin.util.ReflectionHelper;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import javax.imageio.ImageIO;

import org.bouncycastle.crypto.digests.SM3Digest;

public class GMStamperWithPFX {

	/**
	 * Key under which the seal dictionary sits inside the signature dictionary;
	 * setCryptoDictionary writes it and verify reads it back, so both must use this same name.
	 */
	private static final PdfName ESEAL = new PdfName("ESeal");

	/**
	 * Seal data, PFX and PIN are per instance and read when sign runs, so values changed through
	 * the setters between calls apply to the next signature.
	 */
	private SealInfo stamp;
	private String pfx;
	private String pin;

	public GMStamperWithPFX(SealInfo stamp, String pfx, String pin) {
		this.stamp = stamp;
		this.pfx = pfx;
		this.pin = pin;
	}

	/**
	 * @return stamp
	 */
	public SealInfo getStamp() {
		return this.stamp;
	}

	/**
	 * @param stamp stamp
	 */
	public void setStamp(SealInfo stamp) {
		this.stamp = stamp;
	}

	/**
	 * @return pin
	 */
	public String getPin() {
		return this.pin;
	}

	/**
	 * @param pin pin
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}

	/**
	 * @return pfx
	 */
	public String getPfx() {
		return this.pfx;
	}

	/**
	 * @param pfx pfx
	 */
	public void setPfx(String pfx) {
		this.pfx = pfx;
	}

	/**
	 * Writes a signed copy of the options' input to its output; with display false the signature
	 * gets no rectangle or picture, but the /ESeal data is still embedded.
	 */
	public void sign(StampOptions options, boolean display) throws Exception {
		// 1. 建立PdfReader的对象，获得文档的基本信息
		PdfReader reader = new PdfReader(options.getInput());
		// 2. 建立PDFStamper，在阅读器和输出流之间建立联系
		PdfStamper stamper = PdfStamper.createSignature(reader, options.getOutput(), '\0', null, true);
		// 3. 获取加签的对象
		PdfSignatureAppearance sap = stamper.getSignatureAppearance();
		// 4. 设置加签的属性
		sap.setReason("保护文档安全。 ");
		sap.setContact("http://www.contact.example");
		sap.setLocation("");

		// Only registers an event here; the /ESeal entries are added later, when MakeSignature
		// builds the signature dictionary.
		setCryptoDictionary(sap);
		// 5. 设置PDF签名外观
		if (display) {
			// The options' top and left are offsets from the page's top-left corner, while PDF
			// coordinates start bottom-left; e.g. page height 842, top 100, left 50 and a
			// 150x150-point seal give the rectangle (50, 592) to (200, 742).
			Rectangle rt = reader.getPageSizeWithRotation(options.getPageIndex());
			float pageHeight = rt.getHeight();
			PictureObject stampImage = stamp.getPictureObject();
			int pixelsHeight = stampImage.getPixHeight();
			int pixelsWidth = stampImage.getPixWidth();

			// DPI无效时按96处理
			float xdpi = stampImage.getXDPI() <= 1 ? 96 : stampImage.getXDPI();
			float ydpi = stampImage.getYDPI() <= 1 ? 96 : stampImage.getYDPI();
			// PDF中每英寸72点，将像素换算为点
			float stampWidth = pixelsWidth * 72.0F / xdpi;
			float stampHeight = pixelsHeight * 72.0F / ydpi;
			// 在页面坐标系中创建左下角的坐标和右上角的坐标
			sap.setVisibleSignature(
					new Rectangle(options.getLeft(), pageHeight - stampHeight - options.getTop(), options.getLeft() + stampWidth, pageHeight - options.getTop()),
					options.getPageIndex(), null);
			sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
			// Transparent pixels of the decoded picture are replaced with white, so the mask on
			// the next line then treats them like the white background.
			Image img = Image.getInstance(ImageIO.read(new ByteArrayInputStream(stampImage.getSealPicture())), Color.WHITE);

			// The mask is a min/max pair per color component, one pair for a single-component
			// image and three for RGB. Any pixel whose components all lie in 0xE1..0xFF, which is
			// near white, is drawn transparent.
			img.setTransparency(img.getColorspace() == 1 ? new int[] { 0xE1, 0xFF } : new int[] { 0xE1, 0xFF, 0xE1, 0xFF, 0xE1, 0xFF });
			sap.setSignatureGraphic(img);
			sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
		}
		// 6. 创建外部签名对象
		ExternalSignatureContainer externalSignatureContainer = new MySignaturnContainerWithPFX(pfx, pin, stamp);
		// 8192 is the number of bytes reserved in /Contents for the container's signature; a
		// larger signature would not fit.
		MakeSignature.signExternalContainer(sap, externalSignatureContainer, 8192);
	}

	/**
	 * Field list shared by writer and reader: setCryptoDictionary looks up each name, minus the
	 * slash, on SealInfo or PictureObject, and verify sets it with a lowercase first letter on the
	 * result, so a change here affects both sides.
	 */
	private static final PdfName[] NAMES = { new PdfName("CreateDocID"), new PdfName("CreateTime"), new PdfName("CreateUser"), new PdfName("CreateUserCert"),
			new PdfName("Department"), new PdfName("Description"), new PdfName("HolderId"), new PdfName("SealId"), new PdfName("SealSerialNumber"),
			new PdfName("SealVerifyMsg"), new PdfName("ServerCertHash"), new PdfName("ServerIP"), new PdfName("SignerId"), new PdfName("Title"),
			new PdfName("WatermarkID"), new PdfName("SealPicture"), new PdfName("PixWidth"), new PdfName("PixHeight"), new PdfName("Certificate") };

	/** 设置自定义PDF字典印章相关信息 */
	private void setCryptoDictionary(PdfSignatureAppearance sap) throws Exception {
		PdfDictionary eseal = new PdfDictionary(ESEAL);
		ReflectionHelper<SealInfo> si = new ReflectionHelper<SealInfo>(stamp);
		for (PdfName name : NAMES) {
			// These three fields are read from PictureObject instead of SealInfo, by the second
			// loop.
			if (name.toString().equals("/SealPicture") || name.toString().equals("/PixWidth") || name.toString().equals("/PixHeight"))
				continue;
			// The property name is the PdfName text without its leading slash, e.g. /SealId
			// becomes SealId; null values leave the entry out.
			Object property = si.getProperty(name.toString().substring(1));
			if (property == null)
				continue;
			PdfObject value;
			if (property instanceof Integer) {// 整数类
				value = new PdfNumber((Integer) property);
			} else if (property instanceof String) {// 字符串
				value = new PdfString(property.toString(), PdfObject.TEXT_UNICODE);
			} else if (property instanceof Date) {// 日期
				Calendar c = Calendar.getInstance();
				c.setTime((Date) property);
				value = new PdfDate(c);
			} else {
				// Any type other than Integer, String or Date makes sign fail with this exception.
				throw new Exception(name.toString() + " unsupport type: " + property.getClass());
			}
			eseal.put(name, value);
		}

		// 处理印章图片
		ReflectionHelper<PictureObject> po = new ReflectionHelper<PictureObject>(stamp.getPictureObject());
		for (PdfName name : NAMES) {
			if (name.toString().equals("/SealPicture")) {
				Object property = po.getProperty(name.toString().substring(1));
				// Picture bytes are stored as Base64 text; a value of any other type is skipped
				// without error, unlike the first loop, which throws.
				if (property instanceof byte[]) {
					PdfObject value = new PdfString(Base64Util.encode((byte[]) property), PdfObject.TEXT_UNICODE);
					eseal.put(name, value);
				}
			}
			if (name.toString().equals("/PixWidth") || name.toString().equals("/PixHeight")) {
				Object property = po.getProperty(name.toString().substring(1));
				if (property instanceof Integer) {
					PdfObject value = new PdfNumber((Integer) property);
					eseal.put(name, value);
				}
			}
		}
		PdfDictionary cryptoDictionary = new PdfDictionary();
		cryptoDictionary.put(ESEAL, eseal);
		// The lambda copies /ESeal into the signature dictionary as it is created, which is where
		// verify later finds it with getAsDict(ESEAL).
		sap.setSignatureEvent(sig -> sig.putAll(cryptoDictionary));
	}

	/**
	 * 读取并验证PDF文件中的印章
	 * 
	 * @param data
	 * @param tmpFileName
	 * @param ownerPassword
	 * @return 各印章的验证结果列表
	 */
	public static List<StampVerifyResult> verify(byte[] data, String tmpFileName, String ownerPassword) throws Exception {
		PdfReader reader = null;

		// Opens without a password first and retries with the owner password only when iText
		// reports a bad password; other parse errors propagate.
		try {
			reader = new PdfReader(data);
		} catch (BadPasswordException badPwd) {
			reader = new PdfReader(data, ownerPassword.getBytes());
		} catch (Exception e) {
			throw e;
		}

		AcroFields acroFields = reader.getAcroFields();
		List<StampVerifyResult> results = new ArrayList<StampVerifyResult>();
		for (String name : acroFields.getSignatureNames()) {
			PdfObject subfilter = acroFields.getSignatureDictionary(name).get(PdfName.SUBFILTER);
			// Only this exact subfilter takes the SM3 path; every other subfilter goes to the
			// PKCS#7 branch below.
			if (String.valueOf(subfilter).equals("/gm.x509.sm2sm3")) { // 加载印章处理逻辑
				StampVerifyResult result = new StampVerifyResult();
				PdfDictionary sigDict = acroFields.getSignatureDictionary(name);
				PdfArray byteRange = sigDict.getAsArray(PdfName.BYTERANGE);
				long[] gaps = byteRange.asLongArray();
				// ByteRange must be start/length pairs, at least two of them.
				if (gaps.length < 4 || gaps.length % 2 != 0)
					throw new Exception("invalid ByteRange");

				SM3Digest digest = new SM3Digest();
				// Example: ByteRange [0, 1000, 9192, 500] hashes bytes 0 to 999 and then 9192 to
				// 9691 in that order; each pair is checked against the data length before hashing.
				for (int i = 0; i < gaps.length; i += 2) {
					long start = gaps[i];
					long length = gaps[i + 1];
					if (start < 0 || length < 0 || start + length > data.length)
						throw new Exception("invalid ByteRange");
					digest.update(data, (int) start, (int) length);
				}
				byte[] originData = new byte[digest.getDigestSize()]; // 文档的原文摘要
				digest.doFinal(originData, 0);

				PdfDictionary pdfDictionary = acroFields.getSignatureDictionary(name);
				PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
				// Raw bytes decoded from the /Contents string, passed on to the verifier unparsed.
				byte[] signValue = contents.getOriginalBytes();// 签名值

				// 印章解析
				StampPosition position = new StampPosition();
				AcroFields.Item item = acroFields.getFieldItem(name);
				// iText numbers pages from 1, stored here from 0; Rect is [llx, lly, urx, ury], so
				// index 3 is the top and 1 the bottom.
				position.page = item.getPage(0).intValue() - 1;
				PdfArray rect = (PdfArray) item.getValue(0).get(PdfName.RECT);
				position.left = rect.getAsNumber(0).floatValue();
				position.top = rect.getAsNumber(3).floatValue();
				position.right = rect.getAsNumber(2).floatValue();
				position.bottom = rect.getAsNumber(1).floatValue();
				result.position = position;
				// True only when this signature's ByteRange reaches the end of the file, i.e. no
				// revision was appended after it.
				result.totalProtect = acroFields.signatureCoversWholeDocument(name);
				PdfDictionary sealInfo = acroFields.getSignatureDictionary(name).getAsDict(ESEAL);
				if (sealInfo != null) {
					ReflectionHelper<StampVerifyResult> rh = new ReflectionHelper<StampVerifyResult>(result);
					for (PdfName attr : NAMES) {
						PdfObject value = sealInfo.get(attr);
						String member = attr.toString().substring(1);
						// E.g. /SealId becomes sealId; names with no value in the dictionary leave
						// that member untouched.
						member = member.substring(0, 1).toLowerCase() + member.substring(1); // 首字母小写
						if (value instanceof PdfNumber)
							rh.setMember(member, ((PdfNumber) value).intValue());
						else if (value instanceof PdfString)
							rh.setMember(member, ((PdfString) value).toUnicodeString());
						else if (value instanceof PdfDate)
							rh.setMember(member, PdfDate.decode(value.toString()));
					}
					result.type = StampVerifyResult.TYPE_ESEAL;
				} else {
					// A missing /ESeal dictionary throws out of verify, so no list is returned for
					// any signature in the file.
					throw new Exception("no found Eseal point");
				}
				IGmVerifyResult verifier;// 国密电子签章原文 签名值 验证
				verifier = new MyVerfiyResultWithPFX(); // 调用户自行实现国密签名值验证
				
				// The external verifier gets the SM3 digest and the signature as Base64 text, and
				// the object it returns is the one added to the list.
				StampVerifyResult re = verifier.verify(result, Base64Util.encode(originData), Base64Util.encode(signValue));
				
				results.add(re);
			} else {
				PdfPKCS7 pkcs7 = acroFields.verifySignature(name);
				StampVerifyResult result = new StampVerifyResult();
				try {
					// A failed check is recorded in success and message instead of being thrown,
					// so one bad signature doesn't stop the loop.
					result.success = pkcs7.verify();
				} catch (Exception e) {
					result.success = false;
					result.message = e.getMessage() == null ? e + "" : e.getMessage();// 返回签名验证失败信息
				}
				// 印章解析
				StampPosition position = new StampPosition();
				AcroFields.Item item = acroFields.getFieldItem(name);
				position.page = item.getPage(0).intValue() - 1;
				PdfArray rect = (PdfArray) item.getValue(0).get(PdfName.RECT);
				position.left = rect.getAsNumber(0).floatValue();
				position.top = rect.getAsNumber(3).floatValue();
				position.right = rect.getAsNumber(2).floatValue();
				position.bottom = rect.getAsNumber(1).floatValue();
				result.position = position;
				result.totalProtect = acroFields.signatureCoversWholeDocument(name);
				// Taken from the PKCS#7 data; also copied to createTime when there is no /ESeal
				// dictionary.
				result.signTime = pkcs7.getSignDate().getTime();
				result.certificate = new StampVerifyResult.Certificate(pkcs7.getSigningCertificate());
				PdfDictionary sealInfo = acroFields.getSignatureDictionary(name).getAsDict(ESEAL);
				if (sealInfo != null) {
					ReflectionHelper<StampVerifyResult> rh = new ReflectionHelper<StampVerifyResult>(result);
					for (PdfName attr : NAMES) {
						PdfObject value = sealInfo.get(attr);
						String member = attr.toString().substring(1);
						member = member.substring(0, 1).toLowerCase() + member.substring(1); // 首字母小写
						if (value instanceof PdfNumber)
							rh.setMember(member, ((PdfNumber) value).intValue());
						else if (value instanceof PdfString)
							rh.setMember(member, ((PdfString) value).toUnicodeString());
						else if (value instanceof PdfDate)
							rh.setMember(member, PdfDate.decode(value.toString()));
					}
					result.type = StampVerifyResult.TYPE_ESEAL;
				} else {
					// Without /ESeal the result is labelled a plain signature: the subject's CN
					// fills title, signer and creator, and O fills department.
					CertificateSubject subject = new CertificateSubject(pkcs7.getSigningCertificate().getSubjectDN());
					result.title = subject.get("CN") + " 签名";
					result.department = subject.get("O");
					result.description = pkcs7.getReason();
					result.signerId = subject.get("CN");
					result.createUser = result.signerId;
					result.createTime = result.signTime;
					result.type = StampVerifyResult.TYPE_ESIGN;
				}
				results.add(result);
			}
		}
		return results;
	}
}
