/*
 * Adds seal images and digital signatures to PDF byte arrays, and each public method returns the
 * new PDF bytes. A stamp's place comes from one of four sources: a given page and coordinates,
 * every page in turn, keyword matches found by BoxKeyPosition, or a seal cut into strips across a
 * page range. Each stamping step wraps the input in streams and calls sign on a GMStamper or
 * GMStamperWithPFX. Methods that add several stamps chain their calls, so each output PDF becomes
 * the input of the next call. Personal-signature methods first make a fresh SM2 key pair, get a
 * certificate for it from a CA URL and pack both into a PKCS#12 container before signing.
 */
package cn.garretor.service.impl;

import cn.garretor.pojo.BoxKeyPosition;
import cn.garretor.pojo.StampPosition;
import cn.garretor.service.IGarretorGMSealService;
import cn.garretor.util.GuoXinEventCertUtil;
import cn.garretor.util.ParmUtil;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.seal.data.PictureObject;
import cn.torrilin.seal.data.SealInfo;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.torrilin.pdf.GMStamper;
import com.torrilin.pdf.GMStamperWithPFX;
import com.torrilin.pdf.StampOptions;
import com.torrilin.util.Base64Util;
import com.sun.xml.messaging.saaj.util.ByteInputStream;

import gmhelper.SM2Util;
import gmhelper.cert.CommonUtil;
import gmhelper.cert.SM2CertUtil;
import gmhelper.cert.SM2PfxMaker;
import gmhelper.cert.SM2PublicKey;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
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

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS12PfxPdu;

/**
 * Holds no state per request except the shared Calendar; the two percentage fields only steer how
 * sealCrossOnPages splits a seal over a page range.
 */
public class BiengGMSealServiceImpl implements IGarretorGMSealService {

	/**
	 * Takes the time when the service is built, and nothing in this class moves it forward, so
	 * every StampOptions made by this instance gets this same Calendar object.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * 在最后一页印章
	 */
	@Override
	public byte[] pdfStampInFinalPage(SealInfo info, String certificateId, byte[] pdfData, float left, float top)
			throws Exception {
		// 1. 创建GMStamper对象
		GMStamper stamper = new GMStamper(info, certificateId);
		// 2. 创建签出选项
		ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Opened only to count pages; that count is the 1-based number of the last page, which
		// becomes the target page of the single stamp.
		PdfReader reader = new PdfReader(pdfData);
		int pageNum = reader.getNumberOfPages();
		// Takes an empty string as the last argument, where the position-based methods pass null.
		StampOptions options = new StampOptions(bis, bos, pageNum, left, top, calendar, "");
		// 3. 签章
		// 4. 返回签章文件结果(bos中即为签章文件内容，可输出到文件，或其它操作)
		stamper.sign(options, true);
		return bos.toByteArray();
	}

	/**
	 * 在每一页都印
	 */
	@Override
	public byte[] pdfStampAllPage(SealInfo info, String certificateId, byte[] pdfData, float left, float top)
			throws Exception {
		// One StampPosition serves every pass; each call reads its values before the next
		// iteration overwrites them.
		StampPosition position = new StampPosition();
		PdfReader reader = new PdfReader(pdfData);
		int pageNum = reader.getNumberOfPages();
		byte[] endbyte = pdfData;
		// Pages are 1-based, and each pass signs the output of the one before, so a 3-page PDF
		// goes through three chained signing passes and ends with three stamps at the same
		// left/top.
		for (int i = 1; i <= pageNum; i++) {
			position.setLeft(left);
			position.setTop(top);
			position.setPage(i);
			endbyte = pdfStampWithPostion(info, certificateId, endbyte, position);
		}

		// With zero pages the loop never runs and the input bytes are returned as they came.
		return endbyte;
	}

	/**
	 * 在关键字位置盖章
	 */
	@Override
	public byte[] pdfStampWithKeyWordBox(SealInfo info, String certificateId, byte[] pdfData, String keyWord,
			int control, float cx, float cy) throws Exception {
		// 1.获得关键字和章的宽度高度
		String key[] = keyWord.split(";");
		// Nothing is ever written here; it is returned only when control is not 0 to 3, so that
		// case yields an empty byte array.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Collects the chosen matches; each entry is read below as {x, y, page}.
		List<float[]> Flist = new ArrayList<float[]>();
		// Maps a keyword's index in the ';'-split list to its match list, so "A;B" gives keys 0
		// and 1.
		Map<Integer, List<float[]>> map = new HashMap<Integer, List<float[]>>();
		List<float[]> list = new ArrayList<float[]>();
		for (int i = 0; i < key.length; i++) {
			// 1.1获得关键字集合
			BoxKeyPosition keyposition = new BoxKeyPosition(key[i], pdfData);
			// Every keyword is searched in the original pdfData, so stamps added later in this
			// method don't change the matches.
			list = keyposition.getPosition();
			map.put(i, list);
		}
		PictureObject stampImage = info.getPictureObject();
		int pixelsHeight = stampImage.getPixHeight();
		int pixelsWidth = stampImage.getPixWidth();
		// 当结果为0时有xdpi为0和大于1两种可能，小于1时直接使用系统分辨率计算，当大于1时直接传入前端指定的分辨率
		float xdpi = stampImage.getXDPI() <= 1 ? 96 : stampImage.getXDPI();
		float ydpi = stampImage.getYDPI() <= 1 ? 96 : stampImage.getYDPI();
		// Converts pixels to PDF points at 72 per inch: a 200 px wide picture at 96 dpi gives
		// 200*72/96 = 150 pt.
		float stampWidth = ((float) pixelsWidth * 72) / xdpi;
		float stampHeight = ((float) pixelsHeight * 72) / ydpi;
		// 2.以key值为键读取位置集合
		if (control == 0) {
			// control 0 stamps every match of every keyword, in the order the HashMap iterates its
			// keys.
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
			if (Flist.size() == 0) {
				// Thrown before any signing when no keyword matched anywhere.
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			byte[] endbyte = pdfData;
			for (int i = 0; i < Flist.size(); i++) {
				float[] b = Flist.get(i);
				float page = b[2];
				// Centres the stamp on the match point and then shifts it by cx/cy: a 150x150 pt
				// stamp at match (300, 400) with cx = cy = 0 gets left 225 and top 325.
				float x = b[0] - stampWidth / 2 - cx;
				float y = b[1] - stampHeight / 2 - cy;
				position.setLeft(x);
				position.setTop(y);
				// The page number is stored as a float and is cut to int here.
				position.setPage((int) page);
				// 3. 签章
				endbyte = pdfStampWithPostion(info, certificateId, endbyte, position);
			}
			return endbyte;
		} else if (control == 1) {
			// control 1 takes only the first match of each keyword; keywords with no match are
			// skipped, so they don't count toward the empty check.
			for (Integer k : map.keySet()) {
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(0));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPostion(info, certificateId, endbyte, position);
			}
			return endbyte;
		} else if (control == 2) {
			// control 2 takes only the last match of each keyword, again skipping keywords with no
			// match.
			for (Integer k : map.keySet()) {
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(map.get(k).size() - 1));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPostion(info, certificateId, endbyte, position);
			}
			return endbyte;
		} else if (control == 3) {
			// control 3 gathers all matches but stamps only once, at the first entry of the
			// combined list.
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
			if (Flist.size() == 0) {
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			byte[] endbyte = pdfData;
			float[] b = Flist.get(0);
			float page = b[2];
			float x = b[0] - stampWidth / 2 - cx;
			float y = b[1] - stampHeight / 2 - cy;
			position.setLeft(x);
			position.setTop(y);
			position.setPage((int) page);
			// 3. 签章
			endbyte = pdfStampWithPostion(info, certificateId, endbyte, position);
			return endbyte;
		}
		// Reached only for a control value outside 0 to 3, and returns a zero-length array.
		return bos.toByteArray();
	}

	/**
	 * 骑缝章
	 */

	@Override
	public byte[] pdfStampQFZ(SealInfo info, String certificateId, byte[] pdfData, int start, int end, float yPosition,
			boolean flag) throws Exception {
		// 1. 创建GMStamper对象
		GMStamper stamper = new GMStamper(info, certificateId);
		// When flag is set, every existing signature field is removed before the strips are drawn.
		if (flag) {
			pdfData = deleteSign(pdfData);
		}

		OutputStream os = new ByteArrayOutputStream();
		// Renders the seal picture as PNG, the format cut() reads back.
		info.getPictureObject().toPNG(os);
		byte[] img = ((ByteArrayOutputStream) os).toByteArray();

		PdfReader reader = new PdfReader(pdfData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PdfStamper stamp = new PdfStamper(reader, bos);
		Image im = Image.getInstance(img);
		im.scaleAbsolute(im.getPlainWidth(), im.getPlainHeight());
		// getOriginalData gives the bytes the Image was built from, so img stays the PNG data; the
		// scaling call above changes only the Image object's display size.
		img = im.getOriginalData();
		// A picture DPI of 1 or less falls back to 96, as in the keyword method.
		sealCrossOnPages(stamp, img, start, end, info.getPictureObject().getXDPI() <= 1 ? 96 : info.getPictureObject().getXDPI(), yPosition);
		// Closing the stamper writes the finished PDF into bos; reading bos before this point
		// would give an incomplete file.
		stamp.close();
		bos.close();
		pdfData = bos.toByteArray();

		ByteArrayOutputStream fout = new ByteArrayOutputStream();
		// The strips are plain page content; the digital signature is added here in a separate
		// pass with page 1, left 0, top -500, and false as the second sign argument where the
		// other methods pass true.
		stamper.sign(new StampOptions(new ByteArrayInputStream(pdfData), fout, 1, 0, -500, calendar, ""), false);
		return fout.toByteArray();
	}

	/**
	 * Single-stamp step used by the all-pages and keyword methods: a new GMStamper for each call
	 * reads pdfData and returns the signed bytes.
	 */
	@Override
	public byte[] pdfStampWithPostion(SealInfo info, String certificateId, byte[] pdfData, StampPosition position)
			throws Exception {
		// 1. 创建GMStamper对象
		GMStamper stamper = new GMStamper(info, certificateId);
		// 2. 创建签出选项
		ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Page, left and top are copied out of position as primitives here, so the caller may
		// change position once the call returns.
		StampOptions options = new StampOptions(bis, bos, position.getPage(), position.getLeft(), position.getTop(),
				calendar, null);
		// 3. 签章
		// 4. 返回签章文件结果(bos中即为签章文件内容，可输出到文件，或其它操作)
		stamper.sign(options, true);
		return bos.toByteArray();
	}

	/**
	 * Makes a one-time signing identity for each call (key pair, request, issued certificate,
	 * seal, PKCS#12) and then signs at position.
	 */
	@Override
	public byte[] pdfStampWithPersonalSignature(String signaturePic, int toWidth, int toHeight, String username,
			String mobile, byte[] pdfData, StampPosition position, String CAUrl, boolean isProxy, String proxyIP,
			String proxyPort) throws Exception {

		// A new SM2 key pair is made for each call, so chained keyword stamps each carry their own
		// key and certificate.
		KeyPair subKP = SM2Util.generateKeyPair();

		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		// The subject holds only CN, set to username, plus a country RDN.
		builder.addRDN(BCStyle.CN, username);
		builder.addRDN(BCStyle.C, "CN");
		X500Name subDN = builder.build();

		SM2PublicKey sm2SubPub = new SM2PublicKey(subKP.getPublic().getAlgorithm(),
				(BCECPublicKey) subKP.getPublic());

		// The request is signed with the new private key using SM3withSM2.
		PKCS10CertificationRequest csr = CommonUtil.createCSR(subDN, sm2SubPub, subKP.getPrivate(), "SM3withSM2");

		byte[] encoded = csr.getEncoded();
		// The DER request is Base64-encoded and sent with mobile to CAUrl, along with the proxy
		// settings.
		String p10 = Base64.encode(encoded);

		Map<String, String> eventCertP10 = GuoXinEventCertUtil.getEventCertP10(p10, mobile, CAUrl, isProxy, proxyIP,
				proxyPort);
		// Only the "cert" entry of the reply is used; it is decoded from Base64 just below.
		String cert = eventCertP10.get("cert");

		// 公钥证书
		X509Certificate x509Certificate = SM2CertUtil.getX509Certificate(Base64Util.decode(cert));

		// The seal is built from the decoded signature picture at toWidth x toHeight and carries
		// the issued certificate in Base64.
		SealInfo info = ParmUtil.makeSeal(Base64.decode(signaturePic), toWidth, toHeight, mobile, username,
				Base64.encode(x509Certificate.getEncoded()));

		// 创建pfx
		SM2PfxMaker pfxMaker = new SM2PfxMaker();
		// Packs the private key, public key and certificate into PKCS#12 under a password literal;
		// the stamper constructor below must get the same literal to open it.
		PKCS12PfxPdu pfx = pfxMaker.makePfx(subKP.getPrivate(), subKP.getPublic(), x509Certificate, "1234");

		// The DER bytes of the container are Base64-encoded for the GMStamperWithPFX constructor.
		byte[] pfxDER = pfx.getEncoded("DER");
		// 1. 创建GMStamperWithPFX对象
		GMStamperWithPFX stamper = new GMStamperWithPFX(info, Base64.encode(pfxDER), "1234");

		// 2. 创建签出选项
		ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StampOptions options = new StampOptions(bis, bos, position.getPage(), position.getLeft(), position.getTop(),
				calendar, null);
		// 3. 签章
		// 4. 返回签章文件结果(bos中即为签章文件内容，可输出到文件，或其它操作)
		stamper.sign(options, true);
		return bos.toByteArray();
	}

	/**
	 * Uses the same control rules as pdfStampWithKeyWordBox, but the stamp size comes from
	 * toWidth/toHeight and each stamp goes through pdfStampWithPersonalSignature, which requests a
	 * certificate each time.
	 */
	@Override
	public byte[] pdfStampWithPersonalSignatureAndKeyWord(String signaturePic, int toWidth, int toHeight,
			String username, String mobile, byte[] pdfData, String keyWord, int control, float cx, float cy,
			String CAUrl, boolean isProxy, String proxyIP, String proxyPort) throws Exception {

		// 1.获得关键字和章的宽度高度
		String key[] = keyWord.split(";");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		List<float[]> Flist = new ArrayList<float[]>();
		Map<Integer, List<float[]>> map = new HashMap<Integer, List<float[]>>();
		List<float[]> list = new ArrayList<float[]>();
		for (int i = 0; i < key.length; i++) {
			// 1.1获得关键字集合
			BoxKeyPosition keyposition = new BoxKeyPosition(key[i], pdfData);
			list = keyposition.getPosition();
			map.put(i, list);
		}
		int pixelsWidth = toWidth;
		int pixelsHeight = toHeight;
		// DPI is fixed at 96 here, so toWidth 120 px gives 120*72/96 = 90 pt.
		float xdpi = 96;
		float ydpi = 96;
		float stampWidth = ((float) pixelsWidth * 72) / xdpi;
		float stampHeight = ((float) pixelsHeight * 72) / ydpi;
		// 2.以key值为键读取位置集合
		if (control == 0) {
			// control 0 stamps every match, which means one certificate request for each match.
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignature(signaturePic, toWidth, toHeight,
						username, mobile, endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 1) {
			for (Integer k : map.keySet()) {
				// control 1 takes the first match of each keyword.
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(0));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignature(signaturePic, toWidth, toHeight,
						username, mobile, endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 2) {
			for (Integer k : map.keySet()) {
				// control 2 takes the last match of each keyword.
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(map.get(k).size() - 1));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignature(signaturePic, toWidth, toHeight,
						username, mobile, endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 3) {
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
			if (Flist.size() == 0) {
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			byte[] endbyte = pdfData;
			// control 3 signs once, on pdfData, at the first combined match.
			float[] b = Flist.get(0);
			float page = b[2];
			float x = b[0] - stampWidth / 2 - cx;
			float y = b[1] - stampHeight / 2 - cy;
			position.setLeft(x);
			position.setTop(y);
			position.setPage((int) page);
			// 3. 签章
			endbyte = pdfStampWithPersonalSignature(signaturePic, toWidth, toHeight,
					username, mobile, pdfData, position, CAUrl, isProxy, proxyIP, proxyPort);
			return endbyte;
		}
		// A control value outside 0 to 3 yields an empty array.
		return bos.toByteArray();
	}

	static {
		// Registers the BouncyCastle provider once, when the class loads, before any method of
		// this class runs.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Smallest share of the seal width the first strip may get, 20%.
	 */
	private float FIRST_MIN_PERCENT = 0.2f;

	/**
	 * Smallest share of the seal width the last strip may get, 10%.
	 */
	private float LAST_MIN_PERCENT = 0.1f;

	/**
	 * @param stp
	 *            签名对象
	 * @param img
	 *            一体化印章数据
	 * @param pageStart
	 *            骑缝开始页
	 * @param pageEnd
	 *            骑缝结束页
	 * @param Dpi
	 *            盖章的分辨率
	 */
	private void sealCrossOnPages(PdfStamper stp, byte[] img, int pageStart, int pageEnd, float Dpi, float positionY)
			throws Exception {
		float realFirstPercent = 0;
		float realLastPercent = 0;

		// 平均百分比
		float averagePercent = 1f / (pageEnd - pageStart + 1);

		// 根据骑缝页的页数计算第一页和最后一页的真实百分比
		if (averagePercent >= FIRST_MIN_PERCENT) {
			// Five pages or fewer give equal shares, e.g. 3 pages gives 1/3 each.
			realFirstPercent = averagePercent;
			realLastPercent = averagePercent;
		} else if (averagePercent < FIRST_MIN_PERCENT && averagePercent >= LAST_MIN_PERCENT) {
			// Six to ten pages: the first strip is raised to 20% and the other pages split the
			// remaining 80%; 8 pages gives 0.8/7 ≈ 0.114 each, which passes the 10% check, so the
			// last strip also gets 0.114.
			realFirstPercent = FIRST_MIN_PERCENT;

			averagePercent = (1f - realFirstPercent) / (pageEnd - pageStart);

			if (averagePercent < LAST_MIN_PERCENT) {
				// When the split share falls under 10%, the last strip is raised to 10% and only
				// the middle pages share what remains; 10 pages gives 0.8/9 ≈ 0.089, so the last
				// gets 0.1 and each middle page 0.7/8 = 0.0875.
				realLastPercent = LAST_MIN_PERCENT;

				averagePercent = (1f - realFirstPercent - realLastPercent) / (pageEnd - pageStart - 1);
			} else {
				realLastPercent = averagePercent;
			}
		} else if (averagePercent < LAST_MIN_PERCENT) {
			// More than ten pages: the first strip keeps the plain average and the last is raised
			// to 10%; 12 pages gives a first share of 1/12 ≈ 0.083, a last of 0.1 and middle
			// shares of (1-0.083-0.1)/10 ≈ 0.082.
			realFirstPercent = averagePercent;
			realLastPercent = LAST_MIN_PERCENT;

			averagePercent = (1f - realFirstPercent - realLastPercent) / (pageEnd - pageStart - 1);
		}

		Image sealImage = Image.getInstance(img);

		// Builds one share per page in page order (first, then pageEnd-pageStart-1 middle shares,
		// then last), which for a range of two or more pages is pageEnd-pageStart+1 entries.
		ArrayList<Float> percentList = new ArrayList<Float>();
		percentList.add(realFirstPercent);

		for (int i = 0; i < pageEnd - pageStart - 1; i++) {
			percentList.add(averagePercent);
		}

		percentList.add(realLastPercent);

		// 使用百分比将一体化印章分割成几个图片
		ArrayList<Image> imageList = cut(img, percentList, sealImage.getWidth(), sealImage.getHeight());
		for (int i = 0; i < imageList.size(); i++) {
			Image partImage = imageList.get(i);
			// Strip i goes onto page pageStart+i and is drawn over the page's existing content.
			PdfContentByte over = stp.getOverContent(i + pageStart);

			// 计算 印章盖在pdf上的实际宽高度
			float stampWidth = partImage.getWidth() * 72 / Dpi;
			float stampHeight = partImage.getHeight() * 72 / Dpi;

			partImage.setDpi((int) Dpi, (int) Dpi);
			partImage.scaleAbsolute(stampWidth, stampHeight);
			// Transparency takes a min/max pair for each colour component: one pair when the image
			// has a single component, three pairs otherwise.
			partImage.setTransparency(partImage.getColorspace() == 1 ? new int[] { 0xE1, 0xFF } : new int[] { 0xE1, 0xFF, 0xE1, 0xFF, 0xE1, 0xFF });
			// Right-aligned: the strip's right edge meets the page's right edge, and positionY
			// sets its lower edge in PDF units from the page bottom.
			partImage.setAbsolutePosition(over.getPdfDocument().getPageSize().getWidth() - stampWidth, positionY);
			over.addImage(partImage);
		}

	}

	/**
	 * 分割印章图片
	 * 
	 * @param img
	 *            待分割的印章图片
	 * @param percentList
	 *            百分比
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @throws Exception
	 */
	private ArrayList<Image> cut(byte[] img, ArrayList<Float> percentList, float width, float height) throws Exception {
		// Wraps the PNG bytes; each loop pass makes a new PNG reader on top of this stream.
		ByteInputStream bis = new ByteInputStream(img, img.length);
		ImageInputStream iis = null;
		ArrayList<Image> imageList = new ArrayList<Image>();
		// Running x offset, so each strip begins where the one before ended.
		int totalWidth = 0;
		for (int i = 0; i < percentList.size(); i++) {
			try {
				// Takes the first registered PNG reader; the iterator's next() throws if there is
				// none.
				Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("png");
				ImageReader reader = it.next();
				iis = ImageIO.createImageInputStream(bis);
				reader.setInput(iis, true);
				ImageReadParam param = reader.getDefaultReadParam();

				float percent = percentList.get(i);
				Rectangle rect = null;
				if (i == 0) {
					int x = totalWidth;
					// Width is cut to int: 300 px at 1/3 gives 100, so three strips cover x 0-99,
					// 100-199 and 200-299.
					int w = (int) (width * percent);
					totalWidth = totalWidth + w;
					rect = new Rectangle(x, 0, w, (int) height);
				} else {
					int x = totalWidth;
					int w = (int) (width * percent);
					totalWidth = totalWidth + w;
					rect = new Rectangle(x, 0, w, (int) height);
				}

				// Only this rectangle is decoded, and it always spans the full image height.
				param.setSourceRegion(rect);
				BufferedImage bi = reader.read(0, param);
				// White is passed as the colour used for transparent pixels when the strip becomes
				// an iText Image.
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
	 * Copies the PDF through a PdfStamper, removes each field that AcroFields lists as a
	 * signature, and returns the new bytes.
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

			// Closing the stamper writes the result into bos, which has to happen before bos is
			// read.
			mPdfStamper.close();
			reader.close();
			return bos.toByteArray();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same flow as the matching pdfStampWithPersonalSignature overload, except the certificate
	 * comes from getEventCertP10Test.
	 */
	@Override
	public byte[] pdfStampWithPersonalSignatureTest(String signaturePic, int toWidth, int toHeight, String username,
			String mobile, byte[] pdfData, StampPosition position, String CAUrl, boolean isProxy, String proxyIP,
			String proxyPort) throws Exception {

		KeyPair subKP = SM2Util.generateKeyPair();

		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		builder.addRDN(BCStyle.CN, username);
		builder.addRDN(BCStyle.C, "CN");
		X500Name subDN = builder.build();

		SM2PublicKey sm2SubPub = new SM2PublicKey(subKP.getPublic().getAlgorithm(),
				(BCECPublicKey) subKP.getPublic());

		PKCS10CertificationRequest csr = CommonUtil.createCSR(subDN, sm2SubPub, subKP.getPrivate(), "SM3withSM2");

		byte[] encoded = csr.getEncoded();
		String p10 = Base64.encode(encoded);

		// This is the single difference from the non-Test method: the certificate request goes
		// through getEventCertP10Test.
		Map<String, String> eventCertP10 = GuoXinEventCertUtil.getEventCertP10Test(p10, mobile, CAUrl, isProxy, proxyIP,
				proxyPort);
		String cert = eventCertP10.get("cert");

		// 公钥证书
		X509Certificate x509Certificate = SM2CertUtil.getX509Certificate(Base64Util.decode(cert));

		SealInfo info = ParmUtil.makeSeal(Base64.decode(signaturePic), toWidth, toHeight, mobile, username,
				Base64.encode(x509Certificate.getEncoded()));

		// 创建pfx
		SM2PfxMaker pfxMaker = new SM2PfxMaker();
		PKCS12PfxPdu pfx = pfxMaker.makePfx(subKP.getPrivate(), subKP.getPublic(), x509Certificate, "1234");

		byte[] pfxDER = pfx.getEncoded("DER");
		// 1. 创建GMStamperWithPFX对象
		GMStamperWithPFX stamper = new GMStamperWithPFX(info, Base64.encode(pfxDER), "1234");

		// 2. 创建签出选项
		ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StampOptions options = new StampOptions(bis, bos, position.getPage(), position.getLeft(), position.getTop(),
				calendar, null);
		// 3. 签章
		// 4. 返回签章文件结果(bos中即为签章文件内容，可输出到文件，或其它操作)
		stamper.sign(options, true);
		return bos.toByteArray();
	}

	/**
	 * Mirrors pdfStampWithPersonalSignatureAndKeyWord with the same control rules, but passes each
	 * stamp to pdfStampWithPersonalSignatureTest.
	 */
	@Override
	public byte[] pdfStampWithPersonalSignatureAndKeyWordTest(String signaturePic, int toWidth, int toHeight,
			String username, String mobile, byte[] pdfData, String keyWord, int control, float cx, float cy,
			String CAUrl, boolean isProxy, String proxyIP, String proxyPort) throws Exception {

		// 1.获得关键字和章的宽度高度
		String key[] = keyWord.split(";");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		List<float[]> Flist = new ArrayList<float[]>();
		Map<Integer, List<float[]>> map = new HashMap<Integer, List<float[]>>();
		List<float[]> list = new ArrayList<float[]>();
		for (int i = 0; i < key.length; i++) {
			// 1.1获得关键字集合
			BoxKeyPosition keyposition = new BoxKeyPosition(key[i], pdfData);
			list = keyposition.getPosition();
			map.put(i, list);
		}
		int pixelsWidth = toWidth;
		int pixelsHeight = toHeight;
		// Fixed 96 dpi, as in the non-Test keyword method.
		float xdpi = 96;
		float ydpi = 96;
		float stampWidth = ((float) pixelsWidth * 72) / xdpi;
		float stampHeight = ((float) pixelsHeight * 72) / ydpi;
		// 2.以key值为键读取位置集合
		if (control == 0) {
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignatureTest(signaturePic, toWidth,
						toHeight, username, mobile, endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 1) {
			for (Integer k : map.keySet()) {
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(0));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignatureTest(signaturePic, toWidth,
						toHeight, username, mobile, endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 2) {
			for (Integer k : map.keySet()) {
				// control 2 takes the last match of each keyword.
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(map.get(k).size() - 1));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignatureTest(signaturePic, toWidth,
						toHeight, username, mobile, endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 3) {
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
			if (Flist.size() == 0) {
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			byte[] endbyte = pdfData;
			// control 3 stamps once, at the first combined match.
			float[] b = Flist.get(0);
			float page = b[2];
			float x = b[0] - stampWidth / 2 - cx;
			float y = b[1] - stampHeight / 2 - cy;
			position.setLeft(x);
			position.setTop(y);
			position.setPage((int) page);
			// 3. 签章
			endbyte = pdfStampWithPersonalSignatureTest(signaturePic, toWidth, toHeight,
					username, mobile, pdfData, position, CAUrl, isProxy, proxyIP, proxyPort);
			return endbyte;
		}
		return bos.toByteArray();
	}

	/**
	 * Overload that takes a ready-made SealInfo: its picture is kept and only its certificate is
	 * replaced.
	 */
	@Override
	public byte[] pdfStampWithPersonalSignature(SealInfo info, String username, String mobile, byte[] pdfData,
			StampPosition position, String CAUrl, boolean isProxy, String proxyIP, String proxyPort) throws Exception {
		KeyPair subKP = SM2Util.generateKeyPair();

		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		builder.addRDN(BCStyle.CN, username);
		builder.addRDN(BCStyle.C, "CN");
		X500Name subDN = builder.build();

		SM2PublicKey sm2SubPub = new SM2PublicKey(subKP.getPublic().getAlgorithm(),
				(BCECPublicKey) subKP.getPublic());

		PKCS10CertificationRequest csr = CommonUtil.createCSR(subDN, sm2SubPub, subKP.getPrivate(), "SM3withSM2");

		byte[] encoded = csr.getEncoded();
		String p10 = Base64.encode(encoded);

		Map<String, String> eventCertP10 = GuoXinEventCertUtil.getEventCertP10(p10, mobile, CAUrl, isProxy, proxyIP,
				proxyPort);
		String cert = eventCertP10.get("cert");

		// 公钥证书
		X509Certificate x509Certificate = SM2CertUtil.getX509Certificate(Base64Util.decode(cert));
		// Writes the new certificate into the caller's SealInfo and replaces any earlier one; in
		// keyword loops this is overwritten on each stamp.
		info.setCertificate(Base64.encode(x509Certificate.getEncoded()));
		// 创建pfx
		SM2PfxMaker pfxMaker = new SM2PfxMaker();
		PKCS12PfxPdu pfx = pfxMaker.makePfx(subKP.getPrivate(), subKP.getPublic(), x509Certificate, "1234");

		byte[] pfxDER = pfx.getEncoded("DER");
		// 1. 创建GMStamperWithPFX对象
		GMStamperWithPFX stamper = new GMStamperWithPFX(info, Base64.encode(pfxDER), "1234");

		// 2. 创建签出选项
		ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StampOptions options = new StampOptions(bis, bos, position.getPage(), position.getLeft(), position.getTop(),
				calendar, null);
		// 3. 签章
		// 4. 返回签章文件结果(bos中即为签章文件内容，可输出到文件，或其它操作)
		stamper.sign(options, true);
		return bos.toByteArray();
	}

	/**
	 * Like the picture-based keyword method, but it takes the stamp size from info's picture in
	 * pixels.
	 */
	@Override
	public byte[] pdfStampWithPersonalSignatureAndKeyWord(SealInfo info, String username, String mobile, byte[] pdfData,
			String keyWord, int control, float cx, float cy, String CAUrl, boolean isProxy, String proxyIP,
			String proxyPort) throws Exception {
		// 1.获得关键字和章的宽度高度
		String key[] = keyWord.split(";");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		List<float[]> Flist = new ArrayList<float[]>();
		Map<Integer, List<float[]>> map = new HashMap<Integer, List<float[]>>();
		List<float[]> list = new ArrayList<float[]>();
		for (int i = 0; i < key.length; i++) {
			// 1.1获得关键字集合
			BoxKeyPosition keyposition = new BoxKeyPosition(key[i], pdfData);
			list = keyposition.getPosition();
			map.put(i, list);
		}
		int pixelsWidth = info.getPictureObject().getPixWidth();
		int pixelsHeight = info.getPictureObject().getPixHeight();
		// Fixed 96 dpi; unlike pdfStampWithKeyWordBox, the picture's own DPI values are not read.
		float xdpi = 96;
		float ydpi = 96;
		float stampWidth = ((float) pixelsWidth * 72) / xdpi;
		float stampHeight = ((float) pixelsHeight * 72) / ydpi;
		// 2.以key值为键读取位置集合
		if (control == 0) {
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignature(info, username, mobile, endbyte,
						position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 1) {
			for (Integer k : map.keySet()) {
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(0));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignature(info, username, mobile, endbyte,
						position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 2) {
			for (Integer k : map.keySet()) {
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(map.get(k).size() - 1));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignature(info, username, mobile, endbyte,
						position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 3) {
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
			if (Flist.size() == 0) {
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			byte[] endbyte = pdfData;
			// control 3 signs once, at the first combined match.
			float[] b = Flist.get(0);
			float page = b[2];
			float x = b[0] - stampWidth / 2 - cx;
			float y = b[1] - stampHeight / 2 - cy;
			position.setLeft(x);
			position.setTop(y);
			position.setPage((int) page);
			// 3. 签章
			endbyte = pdfStampWithPersonalSignature(info, username, mobile, pdfData,
					position, CAUrl, isProxy, proxyIP, proxyPort);
			return endbyte;
		}
		return bos.toByteArray();
	}

	/**
	 * Same as the SealInfo overload above, except the certificate comes from getEventCertP10Test.
	 */
	@Override
	public byte[] pdfStampWithPersonalSignatureTest(SealInfo info, String username, String mobile, byte[] pdfData,
			StampPosition position, String CAUrl, boolean isProxy, String proxyIP, String proxyPort) throws Exception {
		// 1.获取秘钥和事件证书
		KeyPair subKP = SM2Util.generateKeyPair();

		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		builder.addRDN(BCStyle.CN, username);
		builder.addRDN(BCStyle.C, "CN");
		X500Name subDN = builder.build();

		SM2PublicKey sm2SubPub = new SM2PublicKey(subKP.getPublic().getAlgorithm(),
				(BCECPublicKey) subKP.getPublic());

		PKCS10CertificationRequest csr = CommonUtil.createCSR(subDN, sm2SubPub, subKP.getPrivate(), "SM3withSM2");

		byte[] encoded = csr.getEncoded();
		String p10 = Base64.encode(encoded);

		Map<String, String> eventCertP10 = GuoXinEventCertUtil.getEventCertP10Test(p10, mobile, CAUrl, isProxy, proxyIP,
				proxyPort);
		String cert = eventCertP10.get("cert");
		// 公钥证书
		X509Certificate x509Certificate = SM2CertUtil.getX509Certificate(Base64Util.decode(cert));
		// Overwrites the certificate on the caller's SealInfo.
		info.setCertificate(Base64.encode(x509Certificate.getEncoded()));
		// 创建pfx
		SM2PfxMaker pfxMaker = new SM2PfxMaker();
		PKCS12PfxPdu pfx = pfxMaker.makePfx(subKP.getPrivate(), subKP.getPublic(), x509Certificate, "1234");

		byte[] pfxDER = pfx.getEncoded("DER");
		// 1. 创建GMStamperWithPFX对象
		GMStamperWithPFX stamper = new GMStamperWithPFX(info, Base64.encode(pfxDER), "1234");

		// 2. 创建签出选项
		ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StampOptions options = new StampOptions(bis, bos, position.getPage(), position.getLeft(), position.getTop(),
				calendar, null);
		// 3. 签章
		// 4. 返回签章文件结果(bos中即为签章文件内容，可输出到文件，或其它操作)
		stamper.sign(options, true);
		return bos.toByteArray();
	}

	/**
	 * Mirrors the SealInfo keyword overload and sends each stamp through
	 * pdfStampWithPersonalSignatureTest.
	 */
	@Override
	public byte[] pdfStampWithPersonalSignatureAndKeyWordTest(SealInfo info, String username, String mobile,
			byte[] pdfData, String keyWord, int control, float cx, float cy, String CAUrl, boolean isProxy,
			String proxyIP, String proxyPort) throws Exception {
		// 1.获得关键字和章的宽度高度
		String key[] = keyWord.split(";");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		List<float[]> Flist = new ArrayList<float[]>();
		Map<Integer, List<float[]>> map = new HashMap<Integer, List<float[]>>();
		List<float[]> list = new ArrayList<float[]>();
		for (int i = 0; i < key.length; i++) {
			// 1.1获得关键字集合
			BoxKeyPosition keyposition = new BoxKeyPosition(key[i], pdfData);
			list = keyposition.getPosition();
			map.put(i, list);
		}
		int pixelsWidth = info.getPictureObject().getPixWidth();
		int pixelsHeight = info.getPictureObject().getPixHeight();
		float xdpi = 96;
		float ydpi = 96;
		float stampWidth = ((float) pixelsWidth * 72) / xdpi;
		float stampHeight = ((float) pixelsHeight * 72) / ydpi;
		// 2.以key值为键读取位置集合
		if (control == 0) {
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignatureTest(info, username, mobile,
						endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 1) {
			for (Integer k : map.keySet()) {
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(0));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignatureTest(info, username, mobile,
						endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 2) {
			for (Integer k : map.keySet()) {
				if (!map.get(k).isEmpty()) Flist.add(map.get(k).get(map.get(k).size() - 1));
			}
			// 2.1根据关键字定位比例X,Y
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
				// 3. 签章
				endbyte = pdfStampWithPersonalSignatureTest(info, username, mobile,
						endbyte, position, CAUrl, isProxy, proxyIP, proxyPort);
			}
			return endbyte;
		} else if (control == 3) {
			for (Integer k : map.keySet()) {
				Flist.addAll(map.get(k));
			}
			// 2.1根据关键字定位比例X,Y
			if (Flist.size() == 0) {
				throw new Exception("未找到关键字!");
			}
			StampPosition position = new StampPosition();
			byte[] endbyte = pdfData;
			// control 3 signs once here; endbyte still equals pdfData at this point.
			float[] b = Flist.get(0);
			float page = b[2];
			float x = b[0] - stampWidth / 2 - cx;
			float y = b[1] - stampHeight / 2 - cy;
			position.setLeft(x);
			position.setTop(y);
			position.setPage((int) page);
			// 3. 签章
			endbyte = pdfStampWithPersonalSignatureTest(info, username, mobile, endbyte,
					position, CAUrl, isProxy, proxyIP, proxyPort);
			return endbyte;
		}
		// A control value outside 0 to 3 returns an empty array.
		return bos.toByteArray();
	}

}
