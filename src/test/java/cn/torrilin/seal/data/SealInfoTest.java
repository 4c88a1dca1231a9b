/*
 * Builds SealInfo objects with every field derived from a number n and round-trips them through
 * XML, the compressed data50 form, the two online answer formats and the Java platform's answer.
 * compress produces the length-prefixed bzip2 data that SealInfo.decompress reads, and the answers
 * nest it where fields or pictures arrive compressed. The other tests of this package reuse seal,
 * rgb and TIME.
 */
package cn.torrilin.seal.data;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.itadaki.bzip2.BZip2OutputStream;
import org.junit.jupiter.api.Test;

class SealInfoTest {
	static final Date TIME = new Date(1700000000000L);

	/** A 4×3 picture in R,G,B order with a DPI trailer (96, 120), as the platforms send it. */
	static byte[] rgb() {
		// i*7 runs to 245 and is cut to a byte, so i = 20 stores 140 as -116. Bytes 36 and 38 are
		// the low bytes of two little-endian 16-bit values, which xmlRoundTrip reads as XDPI 96
		// and YDPI 120.
		byte[] rgb = new byte[4 * 3 * 3 + 4];
		for (int i = 0; i < 36; i++)
			rgb[i] = (byte) (i * 7);
		rgb[36] = 96;
		rgb[38] = 120;
		return rgb;
	}

	/**
	 * Values follow n so two seals differ and the answers can rebuild the expected IDs; n = 1
	 * gives doc 11, holder 21 and seal 31.
	 */
	static SealInfo seal(int n) {
		SealInfo s = new SealInfo();
		s.setAvailableTimes(n);
		s.setCertificate("certificate " + n);
		s.setCreateDocID(10 + n);
		s.setCreateTime(TIME);
		s.setCreateUser("用户" + n);
		s.setCreateUserCert("user cert " + n);
		s.setDepartment("部门");
		s.setDescription("description");
		s.setHolderId(20 + n);
		s.setInitDate(TIME);
		s.getPictureObject().setPixWidth(4);
		s.getPictureObject().setPixHeight(3);
		s.getPictureObject().setPixelsRGB(rgb());
		s.setSealId(30 + n);
		s.setSealSerialNumber("SN-" + n);
		s.setSealVerifyMsg("verify " + n);
		s.setServerCertHash("HASH");
		s.setServerIP("localhost");
		s.setSignerId("signer");
		s.setStatus(SealInfo.ESEAL_STATUS_AVAILABLE);
		s.setTitle("合同章 " + n);
		s.setWatermarkID(5);
		return s;
	}

	/** [int32 LE length][bzip2], the compression SealInfo.decompress reads. */
	static byte[] compress(byte[] data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Writes the length low byte first, ByteArrayOutputStream.write keeping the low 8 bits of
		// each shift: 2 000 000 (0x1E8480) becomes 0x80, 0x84, 0x1E, 0x00.
		for (int i = 0; i < 4; i++)
			bos.write(data.length >> (8 * i));
		BZip2OutputStream bz = new BZip2OutputStream(bos);
		bz.write(data);
		// close finishes the bzip2 stream; without it the final block would be missing.
		bz.close();
		return bos.toByteArray();
	}

	@Test
	void xmlRoundTrip() throws Exception {
		String xml = seal(1).getXML();
		assertTrue(xml.contains("<SealSerialNumber dt:dt=\"string\">SN-1</SealSerialNumber>"), xml);
		SealInfo back = new SealInfo();
		back.setXML(xml);
		assertEquals(seal(1), back);
		assertEquals(1, back.getAvailableTimes());
		// The DPI comes back from the picture's trailer, so it survives the XML form.
		assertEquals(96, back.getPictureObject().getXDPI());
		assertEquals(120, back.getPictureObject().getYDPI());
		// An element SealInfo does not know must make setXML fail rather than be ignored.
		assertThrows(Exception.class, () -> new SealInfo().setXML("<SealInfo><Unknown>1</Unknown></SealInfo>"));
	}

	@Test
	void data50RoundTrip() throws Exception {
		SealInfo back = new SealInfo();
		back.setData50(seal(2).getData50());
		assertEquals(seal(2), back);
		assertEquals(2, back.getAvailableTimes());
		assertEquals(TIME, back.getInitDate());

		// Two million seeded random bytes hardly compress and exceed bzip2's largest 900 000-byte
		// block, so decompress must handle several blocks.
		byte[] big = new byte[2000000];
		new java.util.Random(1).nextBytes(big);
		assertArrayEquals(big, SealInfo.decompress(compress(big)));

		// 64 zero bytes decompress fine but are not data50 content, so setData50 must throw.
		byte[] other = compress(new byte[64]);
		assertThrows(Exception.class, () -> new SealInfo().setData50(other));
	}

	@Test
	void onlineVersion1() throws Exception {
		Charset gbk = Charset.forName("GBK");
		byte[] bgr = seal(1).getPictureObject().getSealPicture();
		// Version 1 answer: certificates and verify message are GBK bytes compressed and
		// Base64-encoded, the picture is compressed twice, and the IDs follow seal(1).
		String xml = "<?xml version=\"1.0\"?><Response><Description></Description><ServerInfo><Holder>signer</Holder>"
				+ "<HolderID>21</HolderID><ServerCertHash>HASH</ServerCertHash></ServerInfo><Seals><Seal>"
				+ "<CreateDocID>11</CreateDocID><CreateTime>" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TIME)
				+ "</CreateTime><CreateUser>用户1</CreateUser><CreateUser_Cert>"
				+ Base64.encode(compress("user cert 1".getBytes(gbk))) + "</CreateUser_Cert><Department>部门</Department>"
				+ "<Description>description</Description><Seal_serial_nubmber>SN-1</Seal_serial_nubmber>"
				+ "<PixHeight>3</PixHeight><PixWidth>4</PixWidth><SealPicture>" + Base64.encode(compress(compress(rgb())))
				+ "</SealPicture><SealVerifyMsg>" + Base64.encode(compress("verify 1".getBytes(gbk)))
				+ "</SealVerifyMsg><Status>0</Status><Title>合同章 1</Title><UserCert>"
				+ Base64.encode(compress("certificate 1".getBytes(gbk))) + "</UserCert><WatermarkID>5</WatermarkID>"
				+ "<SealID>31</SealID></Seal></Seals></Response>";
		List<SealInfo> seals = SealInfo.getFromOnlineVersion1(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(1, seals.size());
		SealInfo s = seals.get(0);
		// This answer carries no server IP, so it is set before comparing.
		s.setServerIP("localhost");
		assertEquals(seal(1), s);
		assertArrayEquals(bgr, s.getPictureObject().getSealPicture());
		// Whitespace text between Seals and Seal must not count as another seal.
		String indented = xml.replace("<Seals>", "<Seals>\n  ").replace("</Seals>", "\n</Seals>");
		assertEquals(1, SealInfo.getFromOnlineVersion1(new ByteArrayInputStream(indented.getBytes("UTF-8"))).size());

		String error = "<Response><Description>no seal</Description></Response>";
		Exception e = assertThrows(Exception.class,
				() -> SealInfo.getFromOnlineVersion1(new ByteArrayInputStream(error.getBytes("UTF-8"))));
		assertTrue(e.getMessage().contains("no seal"));
	}

	@Test
	void onlineVersion2RoundTrip() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SealInfo.writeAsVersion2(Arrays.asList(seal(1), seal(2)), bos);
		// The reader takes the server IP as an argument; seals come back in the order written.
		List<SealInfo> seals = SealInfo.getFromOnlineVersion2(new ByteArrayInputStream(bos.toByteArray()), "localhost");
		assertEquals(List.of(seal(1), seal(2)), seals);
		assertEquals("SN-2", seals.get(1).getSealSerialNumber());
		assertArrayEquals(rgb(), seals.get(0).getPictureObject().getPixelsRGB());

		SealInfo other = seal(3);
		other.setServerCertHash("OTHER");
		// All seals written together must share one server certificate hash, and an empty list is
		// refused.
		assertThrows(Exception.class, () -> SealInfo.writeAsVersion2(Arrays.asList(seal(1), other), new ByteArrayOutputStream()));
		assertThrows(Exception.class, () -> SealInfo.writeAsVersion2(List.of(), new ByteArrayOutputStream()));
	}

	@Test
	void javaPlatformAnswer() throws Exception {
		// An 8-byte header then the 36 RGB bytes; the bytes at 4 and 6 hold the width 4 and height
		// 3 expected back.
		byte[] pixels = new byte[8 + 36];
		pixels[0] = 12;
		pixels[4] = 4;
		pixels[6] = 3;
		System.arraycopy(rgb(), 0, pixels, 8, 36);
		// Here ServerInfo sits inside each Seal, the text is GBK-encoded, and WatermarkID -1
		// yields no watermark.
		String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?><Response><Description></Description><Seals><Seal>"
				+ "<CreateDocID>11</CreateDocID><CreateTime>2023-11-14 22:13:20</CreateTime><CreateUser>用户</CreateUser>"
				+ "<SealID>31</SealID><SealPicture>" + Base64.encode(compress(pixels)) + "</SealPicture>"
				+ "<SealSerialNubmber>SN-9</SealSerialNubmber><Status>0</Status><Title>公章</Title><WatermarkID>-1</WatermarkID>"
				+ "<ServerInfo><Holder>signer</Holder><HolderID>21</HolderID><ServerCertHash>HASH</ServerCertHash>"
				+ "<ServerIP>localhost</ServerIP></ServerInfo></Seal></Seals></Response>";
		List<SealInfo> seals = SealInfo.fromJavaOnline(xml.getBytes("GBK"));
		SealInfo s = seals.get(0);
		assertEquals("公章", s.getTitle());
		assertEquals("SN-9", s.getSealSerialNumber());
		assertEquals(SealInfo.ESEAL_STATUS_AVAILABLE, s.getStatus());
		assertEquals(21, s.getHolderId());
		assertEquals(4, s.getPictureObject().getPixWidth());
		assertEquals(3, s.getPictureObject().getPixHeight());
		assertArrayEquals(Arrays.copyOf(rgb(), 36), s.getPictureObject().getPixelsRGB());
		assertNull(s.getWatermark());

		byte[] failed = "<Response><Description>busy</Description></Response>".getBytes("GBK");
		assertThrows(Exception.class, () -> SealInfo.fromJavaOnline(failed));
	}

	@Test
	void watermarkIsBlackAndWhite() throws Exception {
		// seal(1) has watermark ID 5; the watermark keeps the seal's size and DPI, has 36 bytes
		// with no trailer, and every pixel is grey 0 or 255.
		PictureObject wm = seal(1).getWatermark();
		assertEquals(4, wm.getPixWidth());
		assertEquals(3, wm.getPixHeight());
		assertEquals(96, wm.getXDPI());
		byte[] px = wm.getSealPicture();
		assertEquals(36, px.length);
		for (int i = 0; i < px.length; i += 3) {
			assertTrue(px[i] == 0 || px[i] == (byte) 0xff);
			assertEquals(px[i], px[i + 1]);
			assertEquals(px[i], px[i + 2]);
		}
	}
}
