/*
 * Applies a visible or invisible PDF signature built from an SeSeal and a key index, and reads
 * back and checks every signature in a PDF. sign opens the input with iText in append mode,
 * optionally places the seal picture at a page position, and hands the signing of the byte ranges
 * to an external container. The seal and key index must both be set before sign is called, since
 * the no-argument constructor leaves them null. verify rebuilds the signed bytes of each signature
 * field, records its page rectangle and coverage, and passes them with the raw signature contents
 * to an external verifier, collecting results in the order AcroFields lists the signatures.
 */
package com.torrilin.pdf;

import cn.garretor.MySignaturnContainerWithGB;
import cn.garretor.MyVerfiyResultWithGB;
import cn.garretor.stamp.SeSeal;
import cn.garretor.stamp.SesESPictureInfo;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.torrilin.util.Base64Util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class GBStamper {

    private SeSeal seSeal;

    private String keyIndex;

    public GBStamper(SeSeal seSeal, String keyIndex) {
        this.seSeal = seSeal;
        this.keyIndex = keyIndex;
    }

    public GBStamper() {

    }

    public SeSeal getSeSeal() {
        return seSeal;
    }

    public void setSeSeal(SeSeal seSeal) {
        this.seSeal = seSeal;
    }

    public String getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(String keyIndex) {
        this.keyIndex = keyIndex;
    }

    public void sign(StampOptions options, final boolean display) throws Exception {
        // digital el signature
        PdfReader reader = new PdfReader(options.getInput());
        // Append mode (last argument true) keeps the existing revision and earlier signatures
        // intact; the null temp file means the output is built in memory, and '\0' keeps the
        // input's PDF version.
        PdfStamper stamper = PdfStamper.createSignature(reader, options.getOutput(), '\0', null, true);
        // appearance
        PdfSignatureAppearance sap = stamper.getSignatureAppearance();
        sap.setReason("保护文档安全。 ");
        sap.setContact("http://www.torrilin.cn");
        sap.setLocation("");
        if (display) {
            Rectangle rt = reader.getPageSizeWithRotation(options.getPageIndex());
            float pageHeight = rt.getHeight();

            SesESPictureInfo picture = seSeal.getEsealInfo().getPicture();
            // Width and height are parsed from their string form, so a non-numeric value throws
            // NumberFormatException before any appearance is set.
            int pixelsHeight = Integer.valueOf(picture.getHeight().toString()).intValue();
            int pixelsWidth = Integer.valueOf(picture.getWidth().toString()).intValue();
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture.getData().getOctets()));
            // 图片分辨率与实际位置的转换
            float stampWidth = (float) (pixelsWidth * 72f / 25.4); // 每英寸=72像素，a4纸210毫米*297毫米
            float stampHeight = (float) (pixelsHeight * 72f / 25.4);

            // The rectangle takes lower-left and upper-right corners in PDF space, whose origin is
            // at the bottom, so top is measured downward from the page's top edge: on an 842-point
            // page with top 100 and stamp height 113.4, y runs from 628.6 to 742.
            sap.setVisibleSignature(new Rectangle(options.getLeft(), pageHeight - stampHeight - options.getTop(),
                    options.getLeft() + stampWidth, pageHeight - options.getTop()), options.getPageIndex(), null);
            // 数字证书级别
            sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

            Image img = Image.getInstance(image, Color.WHITE);
            // A colorspace of 1 means a single gray component, so one min/max pair is given;
            // otherwise three pairs cover RGB. Each pair marks component values 0xE1 to 0xFF (225
            // to 255) as transparent, so near-white background pixels vanish.
            img.setTransparency(img.getColorspace() == 1 ? new int[] { 0xE1, 0xFF } : new int[] { 0xE1, 0xFF, 0xE1, 0xFF, 0xE1, 0xFF });
            sap.setSignatureGraphic(img);
            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
        }
        // sign
        ExternalSignatureContainer externalSignatureContainer = new MySignaturnContainerWithGB(keyIndex, seSeal);
        // The reserved /Contents space is the encoded seal size plus 8192 bytes; if the container
        // returns more than that, iText fails with a not-enough-space error.
        MakeSignature.signExternalContainer(sap, externalSignatureContainer, seSeal.getEncoded().length + 8192);
        reader.close();
    }

    private static final PdfName[] NAMES = { new PdfName("CreateDocID"), new PdfName("CreateTime"),
            new PdfName("CreateUser"), new PdfName("CreateUserCert"), new PdfName("Department"),
            new PdfName("Description"), new PdfName("HolderId"), new PdfName("SealId"), new PdfName("SealSerialNumber"),
            new PdfName("SealVerifyMsg"), new PdfName("ServerCertHash"), new PdfName("ServerIP"),
            new PdfName("SignerId"), new PdfName("Title"),
            new PdfName("WatermarkID"),
            new PdfName("SealPicture"), new PdfName("PixWidth"), new PdfName("PixHeight"), new PdfName("Certificate") };

    public static List<StampVerifyResult> verify(byte[] data, String tmpFileName, String ownerPassword) throws Exception {
        PdfReader reader = null;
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
            acroFields.getSignatureDictionary(name).get(PdfName.SUBFILTER);
            StampVerifyResult result = new StampVerifyResult();
            PdfDictionary v = acroFields.getSignatureDictionary(name);
            PdfArray b = v.getAsArray(PdfName.BYTERANGE);
            long[] gaps = b.asLongArray();
            // ByteRange holds [offset1, length1, offset2, length2]; the two spans are the whole
            // file minus the hex /Contents gap. The int casts limit offsets to files under 2 GB.
            int[] range = new int[] { (int) gaps[0], (int) gaps[1], (int) gaps[2], (int) gaps[3] };
            // signed byte ranges, without the signature contents
            byte[] buffer1 = new byte[range[1] + range[3]];
            // The first span is copied from the start of data for range[1] bytes and the second
            // span is appended right after it, so buffer1 holds exactly range[1] + range[3] bytes.
            System.arraycopy(data, 0, buffer1, 0, range[1]);
            System.arraycopy(data, range[2], buffer1, range[1], range[3]);

            PdfDictionary pdfDictionary = acroFields.getSignatureDictionary(name);
            PdfString contents = pdfDictionary.getAsString(PdfName.CONTENTS);
            byte[] signValue = contents.getOriginalBytes();

            // signature length，and get it
            byte[] lengthBytes = new byte[] { signValue[2], signValue[3] };
            int byteArrayToInt = byteArrayToInt(lengthBytes);
            byte[] signBytes = new byte[byteArrayToInt + 4];
            System.arraycopy(signValue, 0, signBytes, 0, byteArrayToInt + 4);

            // position
            StampPosition position = new StampPosition();
            AcroFields.Item item = acroFields.getFieldItem(name);
            // AcroFields pages are 1-based while the result stores a zero-based page index; only
            // the field's first widget is used.
            position.page = item.getPage(0).intValue() - 1;
            PdfArray rect = (PdfArray) item.getValue(0).get(PdfName.RECT);
            // The /Rect array is [llx, lly, urx, ury], so index 3 is the top edge and index 1 the
            // bottom, both in points from the page's lower-left corner.
            position.left = rect.getAsNumber(0).floatValue();
            position.top = rect.getAsNumber(3).floatValue();
            position.right = rect.getAsNumber(2).floatValue();
            position.bottom = rect.getAsNumber(1).floatValue();
            result.position = position;

            // is coveringAll ?
            result.totalProtect = acroFields.signatureCoversWholeDocument(name);
            // sign verify
            IGmVerifyResult verifier = new MyVerfiyResultWithGB();
            // The verifier receives Base64 of the rebuilt signed bytes and of the whole /Contents
            // value, including any zero padding after the signature, and returns the result object
            // that is collected.
            StampVerifyResult re = verifier.verify(result, Base64Util.encode(buffer1), Base64Util.encode(signValue));

            results.add(re);
        }
        return results;
    }

    /**
     * Reads b[0] as the high byte and b[1] as the low byte of an unsigned 16-bit big-endian value;
     * the masks stop sign extension, so {0x01, 0x2C} gives 256 + 44 = 300 and {0xFF, 0xFF} gives
     * 65535.
     */
    public static int byteArrayToInt(byte[] b) {
        return b[1] & 0xFF | (b[0] & 0xFF) << 8;
    }
}
