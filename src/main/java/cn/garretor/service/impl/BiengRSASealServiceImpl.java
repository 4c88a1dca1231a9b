/*
 * Applies digitally signed seal stamps to PDFs held as byte arrays: at given coordinates, on the
 * last page, on every page, at keyword locations, or as a seal split across a page range. Each
 * signing call goes through pdfStampWithPostion or builds its own SimpleStamper and StampOptions,
 * reading the PDF from one in-memory stream and writing to another. Methods that place several
 * stamps feed each call's output into the next, so every stamp is added to the already-signed
 * document. The cross-page seal method first draws image slices with iText's PdfStamper, then
 * signs the result once. Every signature made by one instance receives the same shared Calendar
 * object.
 */
package cn.garretor.service.impl;

import cn.garretor.pojo.BoxKeyPosition;
import cn.garretor.pojo.StampPosition;
import cn.garretor.service.IGarretorRSASealService;
import cn.torrilin.seal.data.PictureObject;
import cn.torrilin.seal.data.SealInfo;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.torrilin.pdf.SimpleStamper;
import com.torrilin.pdf.StampOptions;
import com.sun.xml.messaging.saaj.util.ByteInputStream;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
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

public class BiengRSASealServiceImpl  implements IGarretorRSASealService{

	/**
	 * Created once per instance and passed to every StampOptions, so all signatures from this
	 * object carry the same Calendar, set when the instance was built.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	@Override
	public byte[] pdfStampInFinalPage(SealInfo sealInfo, byte[] pfxData,
			String pfxPassword, byte[] pdf, float x, float y) throws Exception {
		
		SimpleStamper simpleStamper = new SimpleStamper(sealInfo, pfxData,pfxPassword);
		ByteArrayInputStream bis = new ByteArrayInputStream(pdf);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PdfReader reader = new PdfReader(pdf);
		// PdfReader pages are 1-based, so the page count is the number of the final page, which
		// becomes the target page.
		int pageNum = reader.getNumberOfPages();
		StampOptions options = new StampOptions(bis,bos,pageNum,x, y,calendar, "");
		simpleStamper.sign(options,true);
		
		return bos.toByteArray();
	}
	
	@Override
	public byte[] pdfStampAllPage(SealInfo sealInfo, byte[] pfxData,
			String pfxPassword, byte[] pdf, float xx, float yy) throws Exception {
		StampPosition position = new StampPosition();
		PdfReader reader = new PdfReader(pdf);
		int pageNum = reader.getNumberOfPages();
		
		// Each loop pass stamps the output of the previous pass; for a 3-page PDF, page 1 is
		// signed, that result gets page 2, and so on.
		byte[] endbyte = pdf;
		for(int i = 1; i <= pageNum ; i++){
			// The same StampPosition object is reused; this works because pdfStampWithPostion
			// reads its values straight into StampOptions before the next pass changes them.
			position.setLeft(xx);
			position.setTop(yy);
			position.setPage(i);
			
			 endbyte = pdfStampWithPostion(sealInfo, pfxData, pfxPassword, endbyte, position);
		}
		
		return endbyte;
	}
	@Override
	public byte[] pdfStampWithKeyWordBox(SealInfo sealInfo, byte[] pfxData,
			String pfxPassword, byte[] pdf, String keyWord,int control,float xdistance,float ydistance )
			throws Exception {

		// Several keywords are separated by semicolons, e.g. "A;B" is searched as two keywords,
		// and each one's matches are stored under its index in map.
		String[] key = keyWord.split(";");
		
		// 处理后的输出字节流
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		//存盖章信息(x,y,page)
		List<float[]> Flist = new ArrayList<float[]>();
		//存关键字指定盖章位置信息(第几个关键字，(x,y,page))
		Map<Integer, List<float[]>> map = new HashMap<Integer, List<float[]>>();
		List<float[]> list = new ArrayList<float[]>();
		for(int i = 0; i < key.length; i ++){
			BoxKeyPosition keyposition = new BoxKeyPosition(key[i], pdf);
			 list = keyposition.getPosition();
			 map.put(i,list);
		}
		// 获取印章宽高
		PictureObject stampImage = sealInfo.getPictureObject();

		int pixelsHeight = stampImage.getPixHeight();
		int pixelsWidth = stampImage.getPixWidth();

		// An image DPI of 1 or less is treated as 96 so the point conversion below never divides
		// by zero or produces a huge size.
		float xdpi = stampImage.getXDPI() <= 1 ? 96f : stampImage.getXDPI();
		float ydpi = stampImage.getYDPI() <= 1 ? 96f : stampImage.getYDPI();

		// Converts seal pixels to PDF points (72 per inch), e.g. 120 px at 96 dpi gives 90 pt
		// wide.
		float stampWidth = (pixelsWidth * 72f) / xdpi;
		float stampHeight = (pixelsHeight * 72f) / ydpi;
		
		// control selects which matches are stamped: 0 every match of every keyword, 1 the first
		// match of each keyword, 2 the last match of each keyword, 3 only the first entry of the
		// combined match list.
		if(control == 0){
			//每页的每个关键字均盖章
			for(Integer k : map.keySet()){
				Flist.addAll(map.get(k));
			}
			//当搜不到关键字抛出异常
			if(Flist.size() == 0){
				// Raised when no keyword has any match, before any signing happens.
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			
			byte[] endbyte = pdf;
			for(int i = 0; i < Flist.size(); i++){
				
				float[] b = Flist.get(i);
				float page = b[2];
				// Centres the seal on the match point and then shifts it by the caller's offsets,
				// e.g. match x 300, width 90 and xdistance 10 gives a left edge of 300 - 45 - 10 =
				// 245.
				float x = b[0] - stampWidth / 2 -xdistance;
				float y = b[1] - stampHeight / 2 -ydistance;
				
				position.setLeft(x);
				position.setTop(y);
				// The page is stored as a float in the match array and truncated to an int page
				// number here.
				position.setPage((int)page);
				
				endbyte = pdfStampWithPostion(sealInfo, pfxData, pfxPassword, endbyte, position);
				
			}
			return endbyte;
		}else if(control == 1){
			//每个关键字只盖第一处
			for(Integer k : map.keySet()){
				// Keywords with no match are skipped instead of failing, so only a fully empty
				// result throws below.
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(0));
			}
			//当搜不到关键字抛出异常
			if(Flist.size() == 0){
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			
			byte[] endbyte = pdf;
			for(int i = 0; i < Flist.size(); i++){
				
				float[] b = Flist.get(i);
				float page = b[2];
				float x = b[0] - stampWidth / 2 -xdistance;
				float y = b[1] - stampHeight / 2 -ydistance;
				
				position.setLeft(x);
				position.setTop(y);
				position.setPage((int)page);
				
				endbyte = pdfStampWithPostion(sealInfo, pfxData, pfxPassword, endbyte, position);
				
			}
			return endbyte;
		}else if(control == 2){
			//每个关键字只盖最后一处
			for(Integer k : map.keySet()){
				// Takes the final element of each keyword's match list, i.e. its last occurrence
				// in the order BoxKeyPosition returns them.
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(map.get(k).size() - 1));
			}
			//当搜不到关键字抛出异常
			if(Flist.size() == 0){
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			
			byte[] endbyte = pdf;
			for(int i = 0; i < Flist.size(); i++){
				
				float[] b = Flist.get(i);
				float page = b[2];
				float x = b[0] - stampWidth / 2 -xdistance;
				float y = b[1] - stampHeight / 2 -ydistance;
				
				position.setLeft(x);
				position.setTop(y);
				position.setPage((int)page);
				
				endbyte = pdfStampWithPostion(sealInfo, pfxData, pfxPassword, endbyte, position);
				
			}
			return endbyte;
		}else if(control == 3){
			//只盖所有关键字位置中的第一个
			for(Integer k : map.keySet()){
				Flist.addAll(map.get(k));
			}
			//当搜不到关键字抛出异常
			if(Flist.size() == 0){
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			
			byte[] endbyte = pdf;
				
				// Only one signature is made in this mode, at the first position in the combined
				// list.
				float[] b = Flist.get(0);
				float page = b[2];
				float x = b[0] - stampWidth / 2 -xdistance;
				float y = b[1] - stampHeight / 2 -ydistance;
				
				position.setLeft(x);
				position.setTop(y);
				position.setPage((int)page);
				
				endbyte = pdfStampWithPostion(sealInfo, pfxData, pfxPassword, endbyte, position);
				
			return endbyte;
		}
		
		// Reached only when control is not 0 to 3; bos is never written in this method.
		return bos.toByteArray();
	}

	@Override
	public byte[] pdfStampQFZ(SealInfo sealInfo, byte[] pfxData,
			String pfxPassword, byte[] pdf, int startPage, int endPage,
			float possition, boolean isErase) throws Exception {

		// Built before any processing so it signs the document only after the seal slices have
		// been drawn.
		SimpleStamper simpleStamper = new SimpleStamper(sealInfo, pfxData,pfxPassword);
		//去除签名域
		if(isErase){
			// Removes existing signature fields first when isErase is set, so the PDF given to
			// PdfStamper no longer holds them.
			pdf = deleteSign(pdf);
		}
		byte[] img;
		// 初始化封章图片数据
		OutputStream os = new ByteArrayOutputStream();
		// The seal picture is rendered to PNG because cut reads the slices with the PNG ImageIO
		// reader.
		sealInfo.getPictureObject().toPNG(os);
		
		img = ((ByteArrayOutputStream)os).toByteArray();
		
		PdfReader reader = new PdfReader(pdf);
		// 用于生成处理后的 Pdf
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PdfStamper stamp = new PdfStamper(reader,bos);
		// 缩放封章图片

		Image im = Image.getInstance(img);
		im.scaleAbsolute(im.getPlainWidth(), im.getPlainHeight());

		img = im.getOriginalData();

		sealCrossOnPages(stamp, img, startPage, endPage, sealInfo
				.getPictureObject().getXDPI(), possition);
		// The stamper must be closed before reading bos, since closing writes the finished PDF
		// into it.
		stamp.close();
		bos.close();
		pdf = bos.toByteArray();

		ByteArrayOutputStream fout = new ByteArrayOutputStream();
		// The single signature after drawing the slices goes to page 1 at x 0 and y -500, with
		// false as the second sign argument where the other methods pass true.
		simpleStamper.sign(new StampOptions(new ByteArrayInputStream(pdf),fout,1,0f, -500f,calendar, ""), false);
		return fout.toByteArray();
	}

	@Override
	public byte[] pdfStampWithPostion(SealInfo sealInfo, byte[] pfxData,
			String pfxPassword, byte[] pdf, StampPosition position)
			throws Exception {
		SimpleStamper simpleStamper = new SimpleStamper(sealInfo, pfxData,pfxPassword);
		ByteArrayInputStream bis = new ByteArrayInputStream(pdf);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Unlike pdfStampInFinalPage, which passes an empty string, the last StampOptions argument
		// here is null.
		StampOptions options = new StampOptions(bis,bos,position.getPage(),position.getLeft(), position.getTop(),calendar, null);
		
		simpleStamper.sign(options,true);
		
		return bos.toByteArray();
	}

	/**
	 * Smallest share of the seal width given to the first page's slice when the seal spans many
	 * pages.
	 */
	private float FIRST_MIN_PERCENT = 0.2f;
	/**
	 * Smallest share of the seal width given to the last page's slice.
	 */
	private float LAST_MIN_PERCENT = 0.1f;

	/**
	 * 骑缝章
	 * 
	 * @param stp
	 * @param img
	 * @param pageStart
	 * @param pageEnd
	 * @param Dpi
	 * @param positionY
	 * @throws Exception
	 */
	private void sealCrossOnPages(PdfStamper stp, byte[] img, int pageStart,
			int pageEnd, float Dpi, float positionY) throws Exception {

		float averagePercent = 0;
		float realFirstPercent = 0;
		float realLastPercent = 0;

		// Splits the seal width evenly over the page count; for pages 1 to 3 each page gets 1/3,
		// which is at least 0.2, so all slices are equal.
		averagePercent = (float) 1 / (pageEnd - pageStart + 1);

		if (averagePercent >= FIRST_MIN_PERCENT) {

			realFirstPercent = averagePercent;
			realLastPercent = averagePercent;

		} else if (averagePercent < FIRST_MIN_PERCENT
				&& averagePercent >= LAST_MIN_PERCENT) {

			// For pages 1 to 7, 1/7 is about 0.143, so the first slice is raised to 0.2 and the
			// other six share 0.8, 0.133 each, which also becomes the last slice.
			realFirstPercent = FIRST_MIN_PERCENT;

			averagePercent = (1 - realFirstPercent)
					/ (pageEnd - pageStart);

			if (averagePercent < LAST_MIN_PERCENT) {

				// If the remaining share is below 0.1, the last slice is fixed at 0.1 and the
				// middle pages split what is left.
				realLastPercent = LAST_MIN_PERCENT;

				averagePercent = (1 - realFirstPercent - realLastPercent)
						/ (pageEnd - pageStart - 1);

			} else {

				realLastPercent = averagePercent;

			}

		} else if (averagePercent < LAST_MIN_PERCENT) {

			// For pages 1 to 12, 1/12 is about 0.083: the first slice keeps 0.083, the last gets
			// 0.1, and the ten middle pages share the rest, about 0.082 each.
			realFirstPercent = averagePercent;
			realLastPercent = LAST_MIN_PERCENT;

			averagePercent = (1 - realFirstPercent - realLastPercent)
					/ (pageEnd - pageStart - 1);

		}

		Image sealImage = Image.getInstance(img);

		// Holds one fraction per slice in left-to-right order: the first, then one per middle
		// page, then the last.
		ArrayList<Float> percentList = new ArrayList<Float>();

		percentList.add(realFirstPercent);

		for (int i = 0; i < pageEnd - pageStart - 1; i++) {

			percentList.add(averagePercent);

		}

		percentList.add(realLastPercent);

		ArrayList<Image> imageList = cut(img, percentList, sealImage.getWidth(),
				sealImage.getHeight());

		for (int i = 0; i < imageList.size(); i++) {

			Image partImage = imageList.get(i);

			// Slice i goes on page pageStart + i, so slices follow page order.
			PdfContentByte over = stp.getOverContent(i + pageStart);

			// Slice size in points is pixels * 72 / Dpi, e.g. a 200 px slice at 96 dpi is 150 pt.
			float stampWidth = (partImage.getWidth()  * 72) / Dpi;
			float stampHeight = (partImage.getHeight()* 72) / Dpi;

			partImage.setDpi((int) Dpi, (int) Dpi);

			partImage.scaleAbsolute(stampWidth, stampHeight);
			// The colour-key range 0xE1 to 0xFF on every component masks light pixels, with one
			// range pair for a single-channel image and three for an RGB image.
			partImage.setTransparency(partImage.getColorspace() == 1 ? new int[] { 0xE1, 0xFF } : new int[] { 0xE1, 0xFF, 0xE1, 0xFF, 0xE1, 0xFF });
			// Aligns the slice's right side with the page's right edge, at height positionY.
			partImage.setAbsolutePosition(over.getPdfDocument().getPageSize()
					.getWidth()
					- stampWidth, positionY);

			over.addImage(partImage);

		}

	}

	/**
	 * Cuts the PNG into vertical strips, each as tall as the image, with widths width * percent
	 * truncated to whole pixels and placed side by side from x 0.
	 */
	private ArrayList<Image> cut(byte[] img, ArrayList<Float> percentList,
			float width, float height) throws Exception {

		ByteInputStream bis = new ByteInputStream(img, img.length);
		ImageInputStream iis = null;

		ArrayList<Image> imageList = new ArrayList<Image>();

		int totalWidth = 0;

		for (int i = 0; i < percentList.size(); i++) {

			try {

				Iterator<ImageReader> it = ImageIO
						.getImageReadersByFormatName("png");

				ImageReader reader = it.next();

				// A new ImageReader and input stream are created from the same byte stream for
				// each slice.
				iis = ImageIO.createImageInputStream(bis);
				reader.setInput(iis, true);
				ImageReadParam param = reader.getDefaultReadParam();

				float percent = percentList.get(i);

				Rectangle rect = null;

				if (i == 0) {

					int x = totalWidth;
					// Truncating each width means the strips can total a few pixels less than the
					// full image width.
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
				// Transparent areas of the strip are filled with white when it is turned into an
				// iText Image.
				imageList.add(Image.getInstance(bi, java.awt.Color.WHITE));
			} catch (Exception e) {

				throw e;

			} finally {

				if (bis != null)
					bis.close();

				if (iis != null)
					iis.close();

			}

		}

		return imageList;

	}
	/**
	 * 去除pdf文档的签名域，
	 * 
	 * @return
	 */
	private byte[] deleteSign(byte[] originalData) throws Exception {
		try {
			PdfReader reader = new PdfReader(originalData);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PdfStamper mPdfStamper = new PdfStamper(reader, bos);
			AcroFields form = mPdfStamper.getAcroFields();
			// Every signature field name from AcroFields is removed from the form before the
			// stamper writes the new PDF.
			for (String name : form.getSignatureNames()) {
				form.removeField(name);
			}
			mPdfStamper.close();
			reader.close();
			return bos.toByteArray();

		} catch (Exception e) {
			throw e;
		}

	}
}
