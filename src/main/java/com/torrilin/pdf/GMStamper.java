/*
 * Signs a PDF with a seal described by a SealInfo and a certificate id, and verifies every
 * signature found in a PDF. sign opens the input in append mode, registers a signature event that
 * copies the seal's metadata into an /ESeal dictionary inside the signature dictionary, optionally
 * draws the seal picture, then lets an external container produce the signature. verify picks a
 * path per signature by its /SubFilter: the two gm subfilters hash the signed byte ranges with SM3
 * and hand digest and signature to separate external verifiers, while any other subfilter is
 * checked through iText's PdfPKCS7. Every path reads the field's position and, where present, the
 * /ESeal values back into the result by reflection.
 */
package com.torrilin.pdf;

import cn.garretor.MySignaturnContainer;
import cn.garretor.MyVerfiyResult;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.crypto.digests.SM3Digest;

public class GMStamper {

    /**
     * Key under which the seal metadata dictionary sits in the signature dictionary; sign writes
     * it and verify reads it back, so both sides depend on this one name.
     */
    private static final PdfName ESEAL = new PdfName("ESeal");

    /**
     * Source of every /ESeal value and of the picture drawn in the visible appearance.
     */
    private SealInfo stamp;

    private String certificateId;

    public GMStamper(SealInfo stamp, String certificateId) {
        this.stamp = stamp;
        this.certificateId = certificateId;
    }

    public SealInfo getStamp() {
        return stamp;
    }

    public void setStamp(SealInfo stamp) {
        this.stamp = stamp;
    }

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public void sign(StampOptions options, final boolean display) throws Exception {
        // digital el signature
        PdfReader reader = new PdfReader(options.getInput());
        PdfStamper stamper = PdfStamper.createSignature(reader, options.getOutput(), '\0', null, true);
        // appearance
        PdfSignatureAppearance sap = stamper.getSignatureAppearance();
        sap.setReason("保护文档安全。 ");
        sap.setContact("http://www.torrilin.cn");
        sap.setLocation("");
        // The event must be registered before signExternalContainer, because that call creates and
        // writes the signature dictionary the event fills.
        setCryptoDictionary(sap);
        if (display) {
            Rectangle rt = reader.getPageSizeWithRotation(options.getPageIndex());
            float pageHeight = rt.getHeight();

            PictureObject stampImage = stamp.getPictureObject();
            int pixelsHeight = stampImage.getPixHeight();
            int pixelsWidth = stampImage.getPixWidth();
            // A DPI of 1 or less is treated as unset and replaced by 96, which keeps the division
            // below from producing a huge or infinite size.
            float xdpi = stampImage.getXDPI()<=1?96:stampImage.getXDPI();
            float ydpi = stampImage.getYDPI()<=1?96:stampImage.getYDPI();

            // 图片分辨率与实际位置的转换
            float stampWidth = pixelsWidth * 72f / xdpi; // 每英寸=72像素，a4纸210毫米*297毫米
            float stampHeight = pixelsHeight * 72f / ydpi;

            // Corners are lower-left and upper-right in PDF space, so the stamp's top edge sits
            // options.getTop() points below the page's top edge and its left edge at
            // options.getLeft().
            sap.setVisibleSignature(new Rectangle(options.getLeft(), pageHeight - stampHeight - options.getTop(),
                    options.getLeft() + stampWidth, pageHeight - options.getTop()), options.getPageIndex(), null);
            // 数字证书级别
            sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
            // Raw image with 3 components of 8 bits each, so getPixelsRGB must supply pixelsWidth
            // * pixelsHeight * 3 bytes.
            Image img = Image.getInstance(pixelsWidth, pixelsHeight, 3, 8, stampImage.getPixelsRGB());
            // Each min/max pair applies to one RGB component; pixels whose three components all
            // fall in 0xE1 to 0xFF (225 to 255) are masked out.
            img.setTransparency(new int[] { 0xE1, 0xFF, 0xE1, 0xFF, 0xE1, 0xFF }); // 使图片中所有接近白色的颜色变透明
            sap.setSignatureGraphic(img);
            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
        }
        // sign
        ExternalSignatureContainer externalSignatureContainer = new MySignaturnContainer(certificateId, stamp);
        // The reserved /Contents space is a fixed 8192 bytes, so the container's output must fit
        // within it or iText rejects the signature for lack of space.
        MakeSignature.signExternalContainer(sap, externalSignatureContainer, 8192);
    }

    /**
     * Keys of the /ESeal dictionary. When signing, each is read by dropping the leading slash and
     * looking up that property on SealInfo, or on its PictureObject for the last three; when
     * verifying, each is mapped to a lower-camel-case member of StampVerifyResult.
     */
    private static final PdfName[] NAMES = { new PdfName("CreateDocID"), new PdfName("CreateTime"),
            new PdfName("CreateUser"), new PdfName("CreateUserCert"), new PdfName("Department"),
            new PdfName("Description"), new PdfName("HolderId"), new PdfName("SealId"), new PdfName("SealSerialNumber"),
            new PdfName("SealVerifyMsg"), new PdfName("ServerCertHash"), new PdfName("ServerIP"),
            new PdfName("SignerId"), new PdfName("Title"),
            new PdfName("WatermarkID"),
            new PdfName("SealPicture"), new PdfName("PixWidth"), new PdfName("PixHeight"), new PdfName("Certificate") };

    /**
     * Sets a crypto dictionary based on the stamp info you set.
     * 
     * @param sap
     * @throws Exception 
     */
    private void setCryptoDictionary(PdfSignatureAppearance sap) throws Exception {

        // This constructor also sets the dictionary's /Type to /ESeal.
        PdfDictionary eseal = new PdfDictionary(ESEAL);
        ReflectionHelper<SealInfo> si = new ReflectionHelper<SealInfo>(stamp);
        for (PdfName name : NAMES) {
            // The picture and its size belong to the PictureObject rather than SealInfo, so they
            // are skipped here and handled by the second loop.
            if (!name.toString().equals("/SealPicture") && !name.toString().equals("/PixWidth") && !name.toString().equals("/PixHeight")) {
                // PdfName.toString includes the leading slash, so substring(1) turns /SealId into
                // the property name SealId; a null property leaves its key out of the dictionary.
                Object property = si.getProperty(name.toString().substring(1));
                if (property == null) {
                    continue;
                }
                PdfObject value;
                // Only Integer, String and Date values are mapped, and any other property type
                // aborts signing with an exception naming the key. Strings are stored as UTF-16BE
                // (UnicodeBig) so non-Latin text survives.
                if (property instanceof Integer) {
                    value = new PdfNumber(((Integer) property).intValue());
                } else if (property instanceof String) {
                    value = new PdfString(property.toString(), "UnicodeBig");
                } else if (property instanceof Date) {
                    Calendar c = Calendar.getInstance();
                    c.setTime((Date) property);
                    value = new PdfDate(c);
                } else {
                    throw new Exception(name.toString() + " unsupport type: " + property.getClass());
                }
                eseal.put(name, value);
            }
        }

        // The second pass scans all names again but acts only on SealPicture, stored as Base64
        // text of its bytes, and on PixWidth and PixHeight, stored as numbers; values of any other
        // type are left out without error.
        ReflectionHelper<PictureObject> po = new ReflectionHelper<PictureObject>(stamp.getPictureObject());
        for (PdfName name : NAMES) {
            if (name.toString().equals("/SealPicture")) {
                Object property = po.getProperty(name.toString().substring(1));
                if (property instanceof byte[]) {
                    PdfObject value = new PdfString(Base64Util.encode((byte[]) property), "UnicodeBig");
                    eseal.put(name, value);
                }
            }
            if (name.toString().equals("/PixWidth") || name.toString().equals("/PixHeight")) {
                Object property = po.getProperty(name.toString().substring(1));
                if (property instanceof Integer) {
                    PdfObject value = new PdfNumber(((Integer) property).intValue());
                    eseal.put(name, value);
                }
            }
        }
        PdfDictionary cryptoDictionary = new PdfDictionary();
        cryptoDictionary.put(ESEAL, eseal);
        // The event receives the signature dictionary while iText builds it, and putAll copies the
        // /ESeal entry in, so the metadata lies inside the signed byte ranges along with the rest
        // of that dictionary.
        sap.setSignatureEvent(sig -> sig.putAll(cryptoDictionary));
    }

    /**
     * Opens the PDF, falling back to the owner password on BadPasswordException, and builds one
     * result per signature name. A gm-subfilter signature without an /ESeal dictionary throws and
     * aborts the whole call, discarding results already collected.
     */
    public static List<StampVerifyResult> verify(byte[] data, String tmpFileName, String ownerPassword) throws Exception {
        PdfReader reader = null;
        try {
            reader = new PdfReader(data);
        } catch (BadPasswordException badPwd) {
            reader = new PdfReader(data, ownerPassword.getBytes());
        } catch (Exception e) {
            throw e;
        }
        AcroFields af = reader.getAcroFields();
        List<StampVerifyResult> results = new ArrayList<StampVerifyResult>();
        for (String name : af.getSignatureNames()) {
            PdfObject subfilter = af.getSignatureDictionary(name).get(PdfName.SUBFILTER);
            // String.valueOf keeps the slash of the PdfName and yields "null" when /SubFilter is
            // absent, which sends such signatures to the PdfPKCS7 branch.
            if (String.valueOf(subfilter).equals("/gm.x509.sm2sm3")) {
                StampVerifyResult result = new StampVerifyResult();
                PdfDictionary v = af.getSignatureDictionary(name);
                PdfArray b = v.getAsArray(PdfName.BYTERANGE);
                long[] gaps = b.asLongArray();
                int[] range = new int[] { (int) gaps[0], (int) gaps[1], (int) gaps[2], (int) gaps[3] };
                // The SM3 digest covers the two ByteRange spans in order, skipping the /Contents
                // gap; the 32-byte result is what the verifier receives instead of the raw signed
                // bytes.
                SM3Digest digest = new SM3Digest();
                digest.update(data, range[0], range[1]);
                digest.update(data, range[2], range[3]);
                byte[] originData = new byte[digest.getDigestSize()]; //需要计算其摘要值
                digest.doFinal(originData, 0);
                PdfDictionary pdfDictionary = af.getSignatureDictionary(name);
                PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
                // The whole /Contents value is passed on, including any zero padding left in the
                // reserved space.
                byte[] signValue = contents.getOriginalBytes();
                // position
                StampPosition position = new StampPosition();
                AcroFields.Item item = af.getFieldItem(name);
                // Field pages are 1-based while the stored page is zero-based; /Rect is [llx, lly,
                // urx, ury], so indices 3 and 1 give the top and bottom edges.
                position.page = item.getPage(0).intValue() - 1;
                PdfArray rect = (PdfArray) item.getValue(0).get(PdfName.RECT);
                position.left = rect.getAsNumber(0).floatValue();
                position.top = rect.getAsNumber(3).floatValue();
                position.right = rect.getAsNumber(2).floatValue();
                position.bottom = rect.getAsNumber(1).floatValue();
                result.position = position;
                // is coveringAll ?
                result.totalProtect = af.signatureCoversWholeDocument(name);
                // sign verify
                PdfDictionary sealInfo = af.getSignatureDictionary(name).getAsDict(ESEAL);
                if (sealInfo != null) {
                    ReflectionHelper<StampVerifyResult> rh = new ReflectionHelper<StampVerifyResult>(result);
                    for (PdfName attr : NAMES) {
                        PdfObject value = sealInfo.get(attr);
                        String member = attr.toString().substring(1);
                        // Member names are the key without its slash and with the first letter
                        // lowered, so /CreateDocID becomes createDocID and /SealId becomes sealId.
                        member = member.substring(0, 1).toLowerCase() + member.substring(1);
                        // Numbers are set as int and strings decoded to Java text; absent keys
                        // give null and match no branch, so those members keep their defaults.
                        if (value instanceof PdfNumber) {
                            rh.setMember(member, ((PdfNumber) value).intValue());
                        } else if (value instanceof PdfString) {
                            rh.setMember(member, ((PdfString) value).toUnicodeString());
                        } else if (value instanceof PdfDate) {
                            rh.setMember(member, PdfDate.decode(value.toString()));
                        }
                    }
                    // Marks the result as a seal-based signature before the external verifier
                    // fills in the outcome and returns the object added to the list.
                    result.type = StampVerifyResult.TYPE_ESEAL;
                    IGmVerifyResult verifier = new MyVerfiyResult();
                    StampVerifyResult re = verifier.verify(result, Base64Util.encode(originData), Base64Util.encode(signValue));
                    results.add(re);
                } else {
                    throw new Exception("no found Eseal point");
                }
            } else if (String.valueOf(subfilter).equals("/gm.pfx.sm2sm3")) {
                StampVerifyResult result = new StampVerifyResult();
                PdfDictionary v = af.getSignatureDictionary(name);
                PdfArray b = v.getAsArray(PdfName.BYTERANGE);
                long[] gaps = b.asLongArray();
                int[] range = new int[] { (int) gaps[0], (int) gaps[1], (int) gaps[2], (int) gaps[3] };
                SM3Digest digest = new SM3Digest();
                digest.update(data, range[0], range[1]);
                digest.update(data, range[2], range[3]);
                byte[] originData = new byte[digest.getDigestSize()];
                digest.doFinal(originData, 0);
                PdfDictionary pdfDictionary = af.getSignatureDictionary(name);
                PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
                byte[] signValue = contents.getOriginalBytes();
                // position
                StampPosition position = new StampPosition();
                AcroFields.Item item = af.getFieldItem(name);
                position.page = item.getPage(0).intValue() - 1;
                PdfArray rect = (PdfArray) item.getValue(0).get(PdfName.RECT);
                position.left = rect.getAsNumber(0).floatValue();
                position.top = rect.getAsNumber(3).floatValue();
                position.right = rect.getAsNumber(2).floatValue();
                position.bottom = rect.getAsNumber(1).floatValue();
                result.position = position;
                // is coveringAll ?
                result.totalProtect = af.signatureCoversWholeDocument(name);
                // sign verify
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
                            rh.setMember(member, PdfDate.decode(value.toString()));
                        }
                    }
                    result.type = StampVerifyResult.TYPE_ESEAL;
                    IGmVerifyResult verifier = new MyVerfiyResultWithPFX();
                    StampVerifyResult re = verifier.verify(result, Base64Util.encode(originData), Base64Util.encode(signValue));

                    results.add(re);
                } else {
                    throw new Exception("no found Eseal point");
                }
            } else {
                // Exceptions from verifySignature itself are not caught and end the whole call;
                // only failures inside pk.verify become a failed result.
                PdfPKCS7 pk = af.verifySignature(name);
                StampVerifyResult result = new StampVerifyResult();
                try {
                    result.success = pk.verify();
                } catch (Exception e) {
                    result.success = false;
                    // Falls back to the exception's toString when it has no message, so a failed
                    // result always carries some text.
                    result.message = (e.getMessage() == null ? e + "" : e.getMessage());
                }
                // postion
                StampPosition position = new StampPosition();
                AcroFields.Item item = af.getFieldItem(name);
                position.page = item.getPage(0).intValue() - 1;
                PdfArray rect = (PdfArray) item.getValue(0).get(PdfName.RECT);
                position.left = rect.getAsNumber(0).floatValue();
                position.top = rect.getAsNumber(3).floatValue();
                position.right = rect.getAsNumber(2).floatValue();
                position.bottom = rect.getAsNumber(1).floatValue();
                result.position = position;
                result.totalProtect = af.signatureCoversWholeDocument(name);
                // Sign time and signing certificate both come from the parsed PKCS#7 object.
                result.signTime = pk.getSignDate().getTime();

                result.certificate = new StampVerifyResult.Certificate(pk.getSigningCertificate());
                PdfDictionary sealInfo = af.getSignatureDictionary(name).getAsDict(ESEAL);
                // An /ESeal dictionary, when present, supplies the display fields just as in the
                // gm branches; otherwise they are derived from the signer certificate.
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
                            rh.setMember(member, PdfDate.decode(value.toString()));
                        }
                    }
                    result.type = StampVerifyResult.TYPE_ESEAL;
                } else {
                    // Without seal metadata the fields come from the certificate subject: CN
                    // serves as signer, creator and title prefix, O as department, and the
                    // signature's reason as description, with the result typed as a plain
                    // signature.
                    CertificateSubject subject = new CertificateSubject(pk.getSigningCertificate().getSubjectDN());
                    result.title = subject.get("CN") + " 签名";
                    result.department = subject.get("O");
                    result.description = pk.getReason();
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
