/*
 * Applies GB-format electronic seals to PDF documents held as byte arrays. GBStamper does the
 * signing, and iText reads pages and places images. Every fixed-position and keyword path ends in
 * pdfStampWithPostion, which decodes the Base64 seal and signs at one position. Methods that stamp
 * several times feed each output into the next call, so the stamps build up in one document.
 * Cross-page stamping cuts the seal picture into vertical strips, draws one strip at the right
 * edge of each page in a range, and then signs the result once.
 */
package cn.garretor.service.impl;

import cn.garretor.pojo.BoxKeyPosition;
import cn.garretor.pojo.StampPosition;
import cn.garretor.service.IGarretorGBSealService;
import cn.garretor.stamp.SeSeal;
import cn.garretor.stamp.SesESPictureInfo;
import cn.garretor.util.SealUtil;
import cn.torrilin.bbf.data.Base64;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.torrilin.pdf.GBStamper;
import com.torrilin.pdf.StampOptions;
import com.sun.xml.messaging.saaj.util.ByteInputStream;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 使用GBStamper实现的GB签章
 *
 */
public class GarretorGBSealServiceImpl implements IGarretorGBSealService {

    /**
     * Created once when the service is constructed and passed unchanged to every StampOptions
     * built here, so all signing calls on one instance share this Calendar object.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Reading the PDF once to count its pages gives the last page's 1-based number, which becomes
     * the target page for a single stamp.
     */
    @Override
    public byte[] pdfStampInFinalPage(String seal, String keyIndex, byte[] pdfData, float left, float top) throws Exception {
        StampPosition position = new StampPosition();
        position.setPage(new PdfReader(pdfData).getNumberOfPages());
        position.setLeft(left);
        position.setTop(top);
        return pdfStampWithPostion(seal, keyIndex, pdfData, position);
    }

    /**
     * Stamps every page from 1 to the page count. Each call signs the output of the previous one,
     * so the returned bytes hold one stamp per page. One StampPosition object is reused, with only
     * its page changing between rounds.
     */
    @Override
    public byte[] pdfStampAllPage(String seal, String keyIndex, byte[] pdfData, float left, float top) throws Exception {
        StampPosition position = new StampPosition();
        int pageNum = new PdfReader(pdfData).getNumberOfPages();
        byte[] endbyte = pdfData;
        for (int i = 1; i <= pageNum; i++) {
            position.setLeft(left);
            position.setTop(top);
            position.setPage(i);
            endbyte = pdfStampWithPostion(seal, keyIndex, endbyte, position);
        }
        return endbyte;
    }

    /**
     * Decodes the seal on each call, builds a GBStamper from it and the key index, and signs the
     * given page and coordinates into a fresh buffer. Any failure is printed and then rethrown
     * unchanged to the caller.
     */
    @Override
    public byte[] pdfStampWithPostion(String seal, String keyIndex, byte[] pdfData, StampPosition position) throws Exception {
        try {
            byte[] sealBytes = Base64.decode(seal);
            SeSeal seSeal = SeSeal.getInstance(sealBytes);
            GBStamper stamper = new GBStamper(seSeal, keyIndex);
            ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StampOptions options = new StampOptions(bis, bos, position.getPage(), position.getLeft(), position.getTop(), calendar, null);
            stamper.sign(options, true);
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Semicolons split keyWord into separate keywords. The control argument picks which text hits
     * get a stamp: 0 stamps every hit, 1 the first hit of each keyword, 2 the last hit of each
     * keyword, and 3 only the first entry of the combined list. Any other control value returns an
     * empty array without stamping.
     */
    @Override
    public byte[] pdfStampWithKeyWordBox(String seal, String keyIndex, byte[] pdfData, String keyWord, int control, float cx, float cy) throws Exception {

        String[] key = keyWord.split(";");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        List<float[]> Flist = new ArrayList<float[]>();
        Map<Integer, List<float[]>> map = new HashMap<Integer, List<float[]>>();
        List<float[]> list = new ArrayList<float[]>();

            // Each hit array is read as x at index 0, y at index 1 and page at index 2. Hits are
            // stored under the keyword's index, so a keyword with no matches leaves an empty list.
            for (int i = 0; i < key.length; i++) {
                BoxKeyPosition keyposition = new BoxKeyPosition(key[i], pdfData);
                list = keyposition.getPosition();
                map.put(i, list);
            }
        SeSeal seSeal  = SealUtil.checkAndGetSeal(Base64.decode(seal));
        // 读取图片长度高度
        SesESPictureInfo picture = seSeal.getEsealInfo().getPicture();
        // The picture's height and width are read as decimal strings of the stored values.
        int pixelsHeight = Integer.valueOf(picture.getHeight().toString());
        int pixelsWidth = Integer.valueOf(picture.getWidth().toString());
        ImageIO.read(new ByteArrayInputStream(picture.getData().getOctets()));
        // 印章宽度、高度
        float stampWidth = (float) (((float) pixelsWidth * 72) / 25.4);
        float stampHeight = (float) (((float) pixelsHeight * 72) / 25.4);
        if (control == 0) {
            for (Integer k : map.keySet()) {
                Flist.addAll(map.get(k));
            }
            if (Flist.size() == 0) {
                throw new Exception("未找到关键字!");
            }
            StampPosition position = new StampPosition();
            byte[] endbyte = pdfData;
            for (int i = 0; i < Flist.size(); i++) {
                float[] b = Flist.get(i);
                float page = b[2];
                // Subtracting half the stamp size centres the seal on the hit, and cx and cy shift
                // it further. For example, a hit at x 300 with a 113.4-point stamp and cx 0 gives
                // a left of about 243.3.
                float x = b[0] - stampWidth / 2 - cx;
                float y = b[1] - stampHeight / 2 - cy;
                position.setLeft(x);
                position.setTop(y);
                position.setPage((int) page);
                endbyte = pdfStampWithPostion(seal, keyIndex, endbyte, position);
            }
            return endbyte;
        } else if (control == 1) {
            for (Integer k : map.keySet()) {
                // Keywords with no hits are skipped here, so only the combined emptiness check
                // below can fail.
                if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(0));
            }
            if (Flist.size() == 0) {
                throw new Exception("未找到关键字!");
            }
            StampPosition position = new StampPosition();
            byte[] endbyte = pdfData;
            for (int i = 0; i < Flist.size(); i++) {
                float[] b = Flist.get(i);
                float page = b[2];
                float x = b[0] - stampWidth / 2 - cx;
                float y = b[1] - stampHeight / 2 - cy;
                position.setLeft(x);
                position.setTop(y);
                position.setPage((int) page);
                endbyte = pdfStampWithPostion(seal, keyIndex, endbyte, position);
            }
            return endbyte;
        } else if (control == 2) {
            for (Integer k : map.keySet()) {
                if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(map.get(k).size() - 1));
            }
            if (Flist.size() == 0) {
                throw new Exception("未找到关键字!");
            }
            StampPosition position = new StampPosition();
            byte[] endbyte = pdfData;
            for (int i = 0; i < Flist.size(); i++) {
                float[] b = Flist.get(i);
                float page = b[2];
                float x = b[0] - stampWidth / 2 - cx;
                float y = b[1] - stampHeight / 2 - cy;
                position.setLeft(x);
                position.setTop(y);
                position.setPage((int) page);
                endbyte = pdfStampWithPostion(seal, keyIndex, endbyte, position);
            }
            return endbyte;
        } else if (control == 3) {
            for (Integer k : map.keySet()) {
                Flist.addAll(map.get(k));
            }
            if (Flist.size() == 0) {
                throw new Exception("未找到关键字!");
            }
            StampPosition position = new StampPosition();
            byte[] endbyte = pdfData;
            // Only the first collected hit is stamped, even when more hits exist.
            float[] b = Flist.get(0);
            float page = b[2];
            float x = b[0] - stampWidth / 2 - cx;
            float y = b[1] - stampHeight / 2 - cy;
            position.setLeft(x);
            position.setTop(y);
            position.setPage((int) page);
            endbyte = pdfStampWithPostion(seal, keyIndex, endbyte, position);
            return endbyte;
        }
        return bos.toByteArray();
    }

    /**
     * Optionally strips existing signature fields first. It then draws the seal picture cut across
     * pages start to end at height yPosition, and finally applies one GB signature to the result.
     */
    @Override
    public byte[] pdfStampQFZ(String seal, String keyIndex, byte[] pdfData, int start, int end, float yPosition, boolean flag) throws Exception {

        byte[] sealBytes = Base64.decode(seal);
        SeSeal seSeal = SealUtil.checkAndGetSeal(sealBytes);

        GBStamper stamper = new GBStamper(seSeal, keyIndex);

        byte[] bos = pdfData;
        if (flag) {
            bos = deleteSign(bos);
        }
        SesESPictureInfo picture = seSeal.getEsealInfo().getPicture();
        byte[] img = picture.getData().getOctets();
        PdfReader reader = new PdfReader(bos);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfStamper stp = new PdfStamper(reader, baos);
        Image im = Image.getInstance(img);
        // Resets the image to its own plain size and takes back the raw bytes it was built from,
        // which cut later decodes.
        im.scaleAbsolute(im.getPlainWidth(), im.getPlainHeight());
        img = im.getOriginalData();

        //计算DPI
        BigInteger bi = picture.getWidth().getValue();
        float plainWidth = im.getPlainWidth();
        // Derives dots per inch from the image's pixel width and the seal's stored width, taken as
        // millimetres. For example, 472 pixels over a width of 40 gives floor(299.72) = 299.
        float dpi = (float)Math.floor(plainWidth / bi.intValue() * 25.4);

        sealCrossOnPages(stp, img, start, end, dpi, yPosition);

        // The stamper writes its output only on close, so closing must come before baos is read.
        stp.close();
        baos.close();
        bos = baos.toByteArray();

        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // Signs the strip-bearing document with page 1, left 0 and top -500, passing false where
        // pdfStampWithPostion passes true.
        stamper.sign(new StampOptions(new ByteArrayInputStream(bos), f, 1, 0, -500, calendar, ""), false);
        return f.toByteArray();
    }


    /**
     * Smallest share of the picture width the first page's strip may get.
     */
    private float FIRST_MIN_PERCENT = 0.2f;
    /**
     * Smallest share the last page's strip may get.
     */
    private float LAST_MIN_PERCENT = 0.1f;

    /**
     * Splits the picture width into shares, with the first share for pageStart, the last for
     * pageEnd and equal shares between them. For 3 pages each share is 1/3. For 6 pages the first
     * gets 0.2, and the rest, 0.8/5 = 0.16, fills both the middle and the last. For 12 pages the
     * first keeps 1/12 ≈ 0.083, the last gets 0.1, and the middle pages split (1 - 0.083 - 0.1)/10
     * ≈ 0.082.
     */
    private void sealCrossOnPages(PdfStamper stp, byte[] img, int pageStart, int pageEnd, float Dpi, float positionY) throws Exception {

        float realFirstPercent = 0f; //结果：首页的占比
        float realLastPercent = 0f; //结果：最后页的占比
        float averagePercent = (float) 1 / (pageEnd - pageStart + 1); //首页、最后页 ,  正好取到的 小数值(0.xx)
        // 计算
        if (averagePercent >= FIRST_MIN_PERCENT) {
            realFirstPercent = averagePercent;
            realLastPercent = averagePercent;
        } else if (averagePercent < FIRST_MIN_PERCENT && averagePercent >= LAST_MIN_PERCENT) {
            realFirstPercent = FIRST_MIN_PERCENT;
            averagePercent = (1f - realFirstPercent) / (pageEnd - pageStart);
            if (averagePercent < LAST_MIN_PERCENT) {
                realLastPercent = LAST_MIN_PERCENT;
                averagePercent = (1f - realFirstPercent - realLastPercent) / (pageEnd - pageStart - 1);
            } else {
                realLastPercent = averagePercent;
            }
        } else if (averagePercent < LAST_MIN_PERCENT) {
            realFirstPercent = averagePercent;
            realLastPercent = LAST_MIN_PERCENT;
            averagePercent = (1 - realFirstPercent - realLastPercent) / (pageEnd - pageStart - 1);
        }

        Image sealImage = Image.getInstance(img);
        ArrayList<Float> percentList = new ArrayList<Float>();
        percentList.add(realFirstPercent);
        // The list ends up with pageEnd - pageStart + 1 entries, one per page, in page order.
        for (int i = 0; i < pageEnd - pageStart - 1; i++) {
            percentList.add(averagePercent);
        }
        percentList.add(realLastPercent);
        ArrayList<Image> imageList = cut(img, percentList,
                sealImage.getWidth(),
                sealImage.getHeight());
        for (int i = 0; i < imageList.size(); i++) {
            Image partImage = imageList.get(i);
            // The i-th strip goes on page pageStart + i.
            PdfContentByte over = stp.getOverContent(pageStart + i);
            // Converts the strip's pixel size to points at the computed DPI.
            float stampWidth = partImage.getWidth() * 72 / Dpi;
            float stampHeight = partImage.getHeight() * 72 / Dpi;
            partImage.setDpi((int)Dpi, (int)Dpi);
            partImage.scaleAbsolute(stampWidth, stampHeight);
            // A colour-key mask over the range 0xE1 to 0xFF makes near-white pixels transparent.
            // One-component images get one range, and others get one range per RGB component.
            partImage.setTransparency(partImage.getColorspace() == 1 ? new int[] { 0xE1, 0xFF } : new int[] { 0xE1, 0xFF, 0xE1, 0xFF, 0xE1, 0xFF });
            //set to right margin
            partImage.setAbsolutePosition(
                    over.getPdfDocument().getPageSize().getWidth()  - stampWidth
                    , positionY);
            over.addImage(partImage);
        }
    }

    //图片按照percent，截成不同大小的多片。
    private ArrayList<Image> cut(byte[] img, ArrayList<Float> percentList, float width, float height) throws Exception {
        // Decodes with the first PNG reader, so the bytes must be PNG data. Each strip starts
        // where the previous one ended, and its width is truncated to an int. For example, a
        // 300-pixel width with shares 0.2 and 0.16 gives strips starting at 0 and 60 with widths
        // 60 and 48.
        ByteInputStream bis = new ByteInputStream(img, img.length);
        ImageInputStream iis = null;
        ArrayList<Image> imageList = new ArrayList<Image>();
        int totalWidth = 0;
        for (int i = 0; i < percentList.size(); i++) {
            try {
                Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("png");
                ImageReader reader = it.next();
                iis = ImageIO.createImageInputStream(bis);
                reader.setInput(iis, true);
                ImageReadParam param = reader.getDefaultReadParam();
                float percent = percentList.get(i);
                Rectangle rect = null;
                if (i == 0) {
                    int x = totalWidth;
                    int w = (int) (width * percent);
                    totalWidth += w;
                    rect = new Rectangle(x, 0, w, (int) height);
                } else {
                    int x = totalWidth;
                    int w = (int) (width * percent);
                    totalWidth += w;
                    rect = new Rectangle(x, 0, w, (int) height);
                }
                param.setSourceRegion(rect);
                BufferedImage bi = reader.read(0, param);
                // The white colour is passed to iText's image conversion together with the decoded
                // region.
                imageList.add(Image.getInstance(bi, java.awt.Color.WHITE));
            } catch (Exception e) {
                throw e;
            } finally {
                if (bis != null) {
                    bis.close();
                }
                if (iis != null) {
                    iis.close();
                }
            }
        }
        return imageList;
    }

    /**
     * Opens the PDF in a stamper and removes every field that AcroFields reports as a signature.
     * Closing the stamper writes the result into the buffer returned. Failures are printed and
     * rethrown.
     */
    private byte[] deleteSign(byte[] originalData) throws Exception {

        try {
            PdfReader reader = new PdfReader(originalData);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            PdfStamper mPdfStamper = new PdfStamper(reader, bos);
            AcroFields form = mPdfStamper.getAcroFields();

            for (String name : form.getSignatureNames()) {
                form.removeField(name);
            }

            mPdfStamper.close();
            reader.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
