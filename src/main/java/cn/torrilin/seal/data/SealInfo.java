/*
 * Models one electronic seal record and converts it between several encodings. These are an XML
 * platform response, a binary stream holding a header and an ADTG tablegram, a bzip2 blob with a
 * length prefix, a DataStream record with a size header, and an XML form shaped by a bundled
 * template. Static readers parse a response into SealInfo objects, filling each one from an XML
 * element or a table row. Per-server fields come from a shared server entry or the stream header.
 * writeAsVersion2 and toRowData run the row path in reverse, and getData50 builds the
 * prefix-plus-bzip2 layout that decompress undoes.
 */
package cn.torrilin.seal.data;

import org.itadaki.bzip2.BZip2InputStream;
import org.itadaki.bzip2.BZip2OutputStream;
import cn.torrilin.ado.AdtgTablegram;
import cn.torrilin.ado.DataInputStream;
import cn.torrilin.ado.DataOutputStream;
import cn.torrilin.ado.RowData;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.data.XMLElement;
import cn.torrilin.seal.net.JavaPlatformResponse;
import cn.torrilin.util.DateUtil;
import cn.torrilin.util.StringUtils;
import cn.torrilin.util.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SealInfo implements Serializable {

	private static final long serialVersionUID = 3110672769091327598L;

	/**
	 * Zeroes the millisecond part through a default Calendar and returns a new Date, so
	 * 12:00:00.750 becomes 12:00:00.000; the input Date is left as it was.
	 */
	private static Date clearMilliSecond(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	// Keeps parsers of untrusted XML from resolving external entities or DTDs.
	private static void disableExternalEntities(DocumentBuilderFactory factory)
			throws ParserConfigurationException {
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Assembles the uncompressed length from the first four bytes, low byte first, then inflates
	 * the rest with bzip2 into a buffer of exactly that size. For example, prefix bytes 10 00 00
	 * 00 give 16. If the stream ends before 16 bytes, readNBytes returns fewer and an exception is
	 * thrown; compressed data beyond the announced size is not read. With under four input bytes,
	 * read returns -1, the sum goes negative and the array allocation throws.
	 */
	public static byte[] decompress(byte[] bs) throws Exception {
		// The first 4 bytes hold the uncompressed length, little-endian.
		InputStream is = new ByteArrayInputStream(bs);
		int len = is.read();
		len += (is.read() << 8);
		len += (is.read() << 16);
		len += (is.read() << 24);
		bs = new byte[len];
		InputStream bz = new BZip2InputStream(is, false);
		len = bz.readNBytes(bs, 0, bs.length);
		bz.close();
		if (len != bs.length) {
			throw new Exception("compressed data length not correct.");
		}
		return bs;
	}

	/**
	 * Parses an XML reply. It requires a Response child holding a Description child, and a
	 * non-empty description is raised as a platform error. ServerInfo supplies the shared server
	 * fields. Each element child of Seals becomes one seal through getSeal(XMLElement, SealInfo),
	 * while text and comment nodes between them are skipped by the node-type test.
	 */
	@SuppressWarnings("unused")
	public static List<SealInfo> getFromOnlineVersion1(InputStream uis) throws Exception {
		DocumentBuilder docBuilder = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		disableExternalEntities(docBuilderFactory);
		docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(uis);

		XMLElement root = new XMLElement(doc).getChild("Response");
		if (root == null) {
			throw new Exception("应答中缺乏Response节点。");
		}
		XMLElement descNode = root.getChild("Description");
		if (descNode == null) {
			throw new Exception("应答中缺乏Description节点。");
		}
		String desc = descNode.getText();
		if (desc != null && desc.length() > 0) {
			throw new Exception("印章平台报错：" + desc);
		}
		SealInfo server = SealInfo.getServerInfo(root.getChild("ServerInfo"));
		XMLElement sealsNode = root.getChild("Seals");
		List<SealInfo> seals = new ArrayList<SealInfo>();
		NodeList children = sealsNode.getNode().getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				seals.add(SealInfo.getSeal(new XMLElement(children.item(i)), server));
		}
		return seals;
	}

	/**
	 * Reads an int length, then length minus 2 bytes of UTF-16LE server certificate hash, then a
	 * 16-bit value that is discarded, then an ADTG tablegram. The length counts the hash bytes
	 * plus that 16-bit field, so 10 means 8 bytes, or four characters. Each row becomes one seal
	 * carrying this hash and the caller's serverIP.
	 */
	public static List<SealInfo> getFromOnlineVersion2(InputStream uis,
			String serverIP) throws Exception {
		DataInputStream dis = new DataInputStream(uis);
		int length = dis.readInt();
		byte[] bs = new byte[length - 2];
		// A single read may return fewer bytes than requested, and any shortfall is treated as a
		// failed header.
		if (length - 2 != dis.read(bs)) {
			throw new Exception("读取头部失败。");
		}
		String serverCertHash = new String(bs, "UTF-16LE");
		dis.readShort();
		AdtgTablegram table = new AdtgTablegram(dis);
		List<SealInfo> ret = new ArrayList<SealInfo>();
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; ++i) {
			ret.add(getSeal(table.getRow(i), serverCertHash, serverIP));
		}
		return ret;
	}

	/**
	 * Takes the size from PixHeight and PixWidth and decodes SealPicture from Base64. It then
	 * decompresses once and compares the result with 3 bytes per pixel. An exact match, or 4 bytes
	 * more (the same allowance toRowData makes for its two 16-bit DPI values), is kept as RGB; any
	 * other length is treated as a second compressed layer. Example: 10 by 20 gives 600, so 600 or
	 * 604 bytes are kept and 700 are decompressed again.
	 */
	private static void getPixels(XMLElement sealNode, PictureObject picture)
			throws Exception {
		picture.setPixHeight(Integer.parseInt(sealNode.getChild("PixHeight")
				.getText()));

		picture.setPixWidth(Integer.parseInt(sealNode.getChild("PixWidth")
				.getText()));
		byte[] pixels = SealInfo.decompress(Base64.decode(sealNode
				.getChild("SealPicture").getText()));
		int area = 3 * picture.getPixHeight() * picture.getPixWidth();
		int left = pixels.length - area;
		if (left != 0 && left != 4) {
			pixels = SealInfo.decompress(pixels);
		}
		picture.setPixelsRGB(pixels);
	}

	/**
	 * Maps a tablegram row to a seal by fixed column index 0 to 16, in the order toRowData writes
	 * them. Every seal from this path gets availableTimes 1, an initDate of now, status available,
	 * and a create time truncated to whole seconds.
	 */
	private static SealInfo getSeal(RowData row, String serverCertHash,
			String serverIP) throws Exception {
		SealInfo si = new SealInfo();
		si.setAvailableTimes(1);
		si.setCertificate(row.get(0).getStrVal());
		si.setCreateDocID(row.get(1).getIntVal());

		si.setCreateTime(SealInfo.clearMilliSecond((row.get(2).getDateVal())));
		si.setCreateUser(row.get(3).getStrVal());
		si.setCreateUserCert(row.get(4).getStrVal());
		si.setDepartment(row.get(5).getStrVal());
		si.setDescription(row.getString(6));
		si.setHolderId(row.get(7).getIntVal());
		si.setInitDate(new Date());

		byte[] pic = row.get(8).getBytesVal();
		// Column 8 holds the picture. getSealImage first tries the layout that carries its own
		// size header; when that header does not match, columns 9 and 10 give height and width and
		// the decompressed bytes become the pixels.
		if (!getSealImage(si, pic)) {
			si.getPictureObject().setPixHeight(row.get(9).getIntVal());
			si.getPictureObject().setPixWidth(row.get(10).getIntVal());
			si.getPictureObject().setPixelsRGB(decompress(pic));
		}

		si.setSealId(row.get(11).getIntVal());
		si.setSealSerialNumber(row.get(12).getStrVal());
		si.setSealVerifyMsg(row.get(13).getStrVal());
		si.setServerCertHash(serverCertHash);
		si.setServerIP(serverIP);
		si.setSignerId(row.get(14).getStrVal());
		si.setStatus(ESEAL_STATUS_AVAILABLE);
		si.setTitle(row.get(15).getStrVal());
		si.setWatermarkID(row.get(16).getIntVal());
		return si;
	}

	/**
	 * Reads one seal element by child name. CreateUser_Cert, SealVerifyMsg and UserCert are Base64
	 * text over the length-prefixed bzip2 layout, and each is decoded to GBK text. Server IP,
	 * signer, holder and certificate hash come from the shared server entry rather than from the
	 * element.
	 */
	private static SealInfo getSeal(XMLElement sealNode, SealInfo server)
			throws Exception {
		SealInfo seal = new SealInfo();
		seal.setCreateDocID(Integer.parseInt(sealNode.getChild("CreateDocID")
				.getText()));
		Date ct = DateUtil.parse(sealNode.getChild("CreateTime").getText());
		seal.setCreateTime(ct);
		seal.setCreateUser(sealNode.getChild("CreateUser").getText());
		byte[] cert = Base64.decode(sealNode.getChild("CreateUser_Cert")
				.getText());
		seal.setCreateUserCert(new String(decompress(cert), "GBK"));
		seal.setDepartment(sealNode.getChild("Department").getText());
		seal.setDescription(sealNode.getChild("Description").getText());
		seal.setSealSerialNumber(sealNode.getChild("Seal_serial_nubmber")
				.getText());
		getPixels(sealNode, seal.getPictureObject());
		cert = Base64
				.decode(sealNode.getChild("SealVerifyMsg").getText());
		seal.setSealVerifyMsg(new String(decompress(cert), "GBK"));
		int status = Integer
				.parseInt(sealNode.getChild("Status").getText());
		// A status of 0 in the reply is stored as ESEAL_STATUS_AVAILABLE; other values are kept
		// unchanged.
		if (status == 0) {
			status = ESEAL_STATUS_AVAILABLE;
		}
		seal.setStatus(status);
		seal.setTitle(sealNode.getChild("Title").getText());
		cert = Base64.decode(sealNode.getChild("UserCert").getText());
		seal.setCertificate(new String(decompress(cert), "GBK"));
		seal.setWatermarkID(Integer.parseInt(sealNode.getChild("WatermarkID")
				.getText()));
		seal.setSealId(Integer.parseInt(sealNode.getChild("SealID").getText()));
		seal.setServerIP(server.getServerIP());
		seal.setSignerId(server.getSignerId());
		seal.setHolderId(server.getHolderId());
		seal.setServerCertHash(server.getServerCertHash());
		return seal;
	}

	/**
	 * Decompresses, then reads two 32-bit values: a pixel count and a packed size with width in
	 * the low 16 bits and height in the high 16. The layout is accepted only when both values are
	 * non-zero and the count equals width times height; the bytes after the 8-byte header then
	 * become the pixels. Example: size 0x00200010 gives width 16 and height 32, so the count must
	 * be 512. On a mismatch nothing is set and the method returns false.
	 */
	private static boolean getSealImage(SealInfo si, byte[] bs)
			throws Exception {
		bs = decompress(bs);
		DataStream ds = new DataStream(new ByteArrayStream(bs));
		int pixelCount = ds.readLong();
		int widthHeight = ds.readLong();
		if (pixelCount != 0
				&& widthHeight != 0
				&& pixelCount == ((widthHeight & 0xffff) * (widthHeight >> 16))) {
			byte[] pixels = new byte[bs.length - 8];
			System.arraycopy(bs, 8, pixels, 0, pixels.length);
			si.getPictureObject().setPixWidth(widthHeight & 0xffff);
			si.getPictureObject().setPixHeight(widthHeight >> 16);
			si.getPictureObject().setPixelsRGB(pixels);
			return true;
		}
		return false;
	}

	/**
	 * Builds a carrier object holding only the server fields that getSeal copies into each seal.
	 * These are a fixed host name, Holder as the signer id, HolderID parsed as an int, and
	 * ServerCertHash.
	 */
	private static SealInfo getServerInfo(XMLElement serverNode)
			throws Exception {
		SealInfo server = new SealInfo();
		server.setServerIP("www.stamp-platform.example");
		server.setSignerId(serverNode.getChild("Holder").getText());
		server.setHolderId(Integer.parseInt(serverNode.getChild("HolderID").getText()));
		server.setServerCertHash(serverNode.getChild("ServerCertHash").getText());
		return server;
	}

	/**
	 * Writes the layout getFromOnlineVersion2 reads. The header holds a single hash, so every seal
	 * must share one server certificate hash, which is checked on each neighbouring pair. The
	 * header is the hash byte count plus 2, the UTF-16LE hash and a zero 16-bit value, followed by
	 * a tablegram with one row per seal. An empty list throws.
	 */
	public static void writeAsVersion2(List<SealInfo> seals, OutputStream os)
			throws Exception {
		if (seals.size() == 0) {
			throw new Exception("没有印章。");
		}
		for (int i = 1; i < seals.size(); ++i) {
			SealInfo s1 = seals.get(i - 1);
			SealInfo s2 = seals.get(i);
			if (!s1.getServerCertHash().equals(s2.getServerCertHash())) {
				throw new Exception("Server certificate hash must be the same.");
			}
		}
		DataOutputStream dos = new DataOutputStream(os);
		byte[] bs = seals.get(0).getServerCertHash().getBytes("UTF-16LE");
		dos.write(bs.length + 2);
		dos.write(bs);
		dos.write((short) 0);
		AdtgTablegram table = new AdtgTablegram();
		// A fresh tablegram is used through row 0 directly, so the first seal fills that row and
		// each later seal adds one.
		seals.get(0).toRowData(table.getRow(0));
		for (int i = 1; i < seals.size(); ++i) {
			seals.get(i).toRowData(table.addRow());
		}
		table.write(dos);
	}

	/**
	 * Status codes stored in status; ESEAL_STATUS_AVAILABLE is also the field default and the
	 * value that the XML path stores for a received 0.
	 */
	public static final int ESEAL_STATUS_AVAILABLE = 1;
	public static final int ESEAL_STATUS_DESTORYED = 2;
	public static final int ESEAL_STATUS_LIMIT = 3;
	public static final int ESEAL_STATUS_REVOKE = 4;
	public static final int ESEAL_STATUS_UNAVAILABLE = 5;
	public static final int ESEAL_STATUS_UNISSUED = 6;
	/**
	 * Character table that getWatermark indexes with unsigned channel bytes, XOR-combining three
	 * entries per pixel.
	 */
	private static byte[] s_wmTable;
	static {
		s_wmTable = "0011110001110011110000011000011100011100011100000111110000110111111001100011001111111100000001111110000000110011100111011111011111111100001111000111000001110000110011000111110000000111000111111100011101110000111100111000011111000111000011110000001110011101"
				.getBytes();
	}
	/**
	 * Identifier that getData50 writes first and setData50 checks, so blobs of another kind are
	 * rejected before any field is read.
	 */
	private static UUID CLSID = UUID
			.fromString("1C0615E2-DBB8-49C5-A8FA-A46AF18AEFC9");

	private class Marker {
		@SuppressWarnings("unused")
		private void unused() {
		}
	}

	/**
	 * Version that write stores; read accepts a record only when the top byte of the stored
	 * version is 1, as here.
	 */
	private static final int s_version = 0x01000000;
	private int availableTimes;
	private String certificate;
	private int createDocID;
	private Date createTime = new Date();
	private String createUser;
	private String createUserCert;
	private String department;
	private String description;
	private int holderId;
	private Date initDate = new Date();
	private PictureObject pictureObject = new PictureObject();
	/**
	 * Stays at -1 until a reader or setSealId assigns an id.
	 */
	private int sealId = -1;
	private String sealSerialNubmber;
	private String sealSerialNumber;

	private String sealVerifyMsg;
	private String serverCertHash;

	private String serverIP;
	private String signerId;
	private int status = ESEAL_STATUS_AVAILABLE;
	private String title;

	private int watermarkID;
	/**
	 * Neither value is written by write or toRowData or compared by equals and hashCode.
	 */
	private String pub;
	private String type;

	public int getAvailableTimes() {
		return availableTimes;
	}

	public String getCertificate() {
		return certificate;
	}

	public int getCreateDocID() {
		return createDocID;
	}

	public Date getCreateTime() {
		return (createTime);
	}

	public String getCreateUser() {
		return createUser;
	}

	public String getCreateUserCert() {
		return createUserCert;
	}

	/**
	 * Builds the blob that setData50 reads: CLSID, availableTimes and initDate, then the record
	 * from write, all bzip2-compressed behind a 4-byte placeholder. The placeholder is then
	 * overwritten low byte first with the uncompressed length, which is the prefix decompress
	 * expects. Example: 300 bytes of data give the prefix 2C 01 00 00.
	 */
	public byte[] getData50() throws Exception {
		DataStream ds = new DataStream();
		ds.write(CLSID);
		ds.write(availableTimes);
		ds.write(initDate);
		write(ds);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(new byte[4]);
		BZip2OutputStream bz = new BZip2OutputStream(data);
		byte[] allData = ds.getAllData();
		bz.write(allData);
		// The bzip2 stream is finished before the buffer is read so that all compressed bytes are
		// present.
		bz.finish();
		bz.close();
		byte[] bs = data.toByteArray();
		int length = allData.length;
		for (int i = 0; i < 4; ++i) {
			bs[i] = (byte) (length & 0xff);
			length >>= 8;
		}
		return bs;
	}

	public String getDepartment() {
		return department;
	}

	public String getDescription() {
		return description;
	}

	public int getHolderId() {
		return holderId;
	}

	public Date getInitDate() {
		return initDate;
	}

	public PictureObject getPictureObject() {
		return pictureObject;
	}

	public void setPictureObject(PictureObject pictureObject) {
		this.pictureObject = pictureObject;
	}

	public int getSealId() {
		return sealId;
	}

	public String getSealSerialNubmber() {
		return sealSerialNubmber;
	}

	public void setSealSerialNubmber(String sealSerialNubmber) {
		this.sealSerialNubmber = sealSerialNubmber;
	}

	public void setSealSerialNumber(String sealSerialNumber) {
		this.sealSerialNumber = sealSerialNumber;
	}

	public String getSealSerialNumber() {
		return sealSerialNumber;
	}

	public String getSealVerifyMsg() {
		return sealVerifyMsg;
	}

	public String getServerCertHash() {
		return serverCertHash;
	}

	public String getServerIP() {
		return serverIP;
	}

	public String getSignerId() {
		return signerId;
	}

	public int getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns null for a negative watermarkID. Otherwise each pixel's three bytes index s_wmTable
	 * and the three characters are XORed: a result equal to '0' gives a black pixel and anything
	 * else a white one. The new picture keeps the size and DPI. The source pixel array must hold
	 * at least width times height times 3 bytes.
	 */
	public PictureObject getWatermark() {
		if (watermarkID < 0) {
			return null;
		}
		byte[] pixels = pictureObject.getSealPicture();
		int w = pictureObject.getPixWidth();
		int h = pictureObject.getPixHeight();
		byte[] wmPixels = new byte[w * h * 3];
		int index = 0;
		for (int i = 0; i < h; ++i) {
			for (int j = 0; j < w; ++j) {
				int grey = s_wmTable[pixels[index + 2] & 0xff]
						^ s_wmTable[pixels[index + 1] & 0xff]
						^ s_wmTable[pixels[index] & 0xff];
				if (grey == '0') {
					wmPixels[index] = 0;
					wmPixels[index + 1] = 0;
					wmPixels[index + 2] = 0;
				} else {
					wmPixels[index] = (byte) 0xff;
					wmPixels[index + 1] = (byte) 0xff;
					wmPixels[index + 2] = (byte) 0xff;
				}
				index += 3;
			}
		}
		PictureObject po = new PictureObject();
		po.setPixHeight(h);
		po.setPixWidth(w);
		po.setSealPicture(wmPixels);
		po.setXDPI(pictureObject.getXDPI());
		po.setYDPI(pictureObject.getYDPI());
		return po;
	}

	public int getWatermarkID() {
		return watermarkID;
	}

	/**
	 * Parses the bundled sealformat.xml template anew on each call, lets
	 * StandardDataObject.buildXML fill its root from this object, and serializes that root without
	 * an XML declaration.
	 */
	public String getXML() throws Exception {
		DocumentBuilder docBuilder = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		docBuilder = docBuilderFactory.newDocumentBuilder();
		Document format = docBuilder.parse(getClass().getResourceAsStream(
				"/cn/torrilin/resource/sealformat.xml"));
		Element formatRoot = format.getDocumentElement();
		StandardDataObject.buildXML(this, formatRoot);
		TransformerFactory transFactory = TransformerFactory.newInstance();
		Transformer transformer = transFactory.newTransformer();
		StringWriter buffer = new StringWriter();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(formatRoot), new StreamResult(
				buffer));
		return buffer.toString();
	}

	/**
	 * Reads the record write produces. A seek with mode 1 and offset 0 is used to get the current
	 * position, and the length read next counts itself plus the body. The version check throws
	 * IOException for any top byte other than 1.
	 */
	public void read(DataStream dst) throws IOException {
		int pos = dst.getStream().seek(1, 0);
		int length = dst.readLong();
		this.createTime = dst.readDate();
		this.initDate = dst.readDate();
		this.createDocID = dst.readLong();
		this.holderId = dst.readLong();
		this.sealId = dst.readLong();
		this.status = dst.readLong();
		int version = dst.readLong();
		if ((version >> 24) != 1) {
			throw new IOException("过高版本数据，无法兼容。"
					+ Integer.toHexString(version));
		}
		this.watermarkID = dst.readLong();
		this.certificate = dst.readOld();
		this.createUser = dst.readOld();
		this.createUserCert = dst.readOld();
		this.department = dst.readOld();
		this.description = dst.readOld();
		this.sealSerialNumber = dst.readOld();
		this.sealVerifyMsg = dst.readOld();
		this.serverCertHash = dst.readOld();
		this.serverIP = dst.readOld();
		this.signerId = dst.readOld();
		this.title = dst.readOld();
		this.pictureObject.read(dst);
		// Realigns on the record end whether the fields used fewer or more bytes than the length
		// states. Example: with pos 100 and length 500, stopping at 560 moves forward 40.
		int pos2 = dst.getStream().seek(1, 0);
		if (pos + length != pos2) {
			dst.getStream().seek(1, pos + length - pos2);
		}
	}

	public void setAvailableTimes(int availableTimes) {
		this.availableTimes = availableTimes;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setCreateDocID(int createDocID) {
		this.createDocID = createDocID;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public void setCreateUserCert(String createUserCert) {
		this.createUserCert = createUserCert;
	}

	/**
	 * Inverse of getData50: decompresses, compares the leading UUID with CLSID, then reads
	 * availableTimes, initDate and the record through read. A wrong UUID throws before any field
	 * changes.
	 */
	public void setData50(byte[] data50) throws Exception {
		byte[] allData = decompress(data50);
		DataStream ds = new DataStream(new ByteArrayStream(allData));
		UUID uuid = ds.readUUID();
		if (!uuid.equals(CLSID)) {
			throw new Exception("不是合理的5.0印章数据。");
		}
		availableTimes = ds.readLong();
		initDate = ds.readDate();
		read(ds);
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHolderId(int holderId) {
		this.holderId = holderId;
	}

	public void setInitDate(Date initDate) {
		this.initDate = initDate;
	}

	public void setSealId(int sealId) {
		this.sealId = sealId;
	}

	public void setSealVerifyMsg(String sealVerifyMsg) {
		this.sealVerifyMsg = sealVerifyMsg;
	}

	public void setServerCertHash(String serverCertHash) {
		this.serverCertHash = serverCertHash;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public void setSignerId(String signerId) {
		this.signerId = signerId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setWatermarkID(int watermarkID) {
		this.watermarkID = watermarkID;
	}

	/**
	 * Parses the template and the given string with external entities and DTD loading turned off;
	 * the string is encoded to UTF-8 bytes first. StandardDataObject.loadXML then copies values
	 * from the data root into this object, guided by the template root.
	 */
	public void setXML(String xml) throws Exception {
		DocumentBuilder docBuilder = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		disableExternalEntities(docBuilderFactory);
		docBuilder = docBuilderFactory.newDocumentBuilder();
		Document format = docBuilder.parse(getClass().getResourceAsStream(
				"/cn/torrilin/resource/sealformat.xml"));
		Element formatRoot = format.getDocumentElement();
		Document data = docBuilder.parse(new ByteArrayInputStream(xml
				.getBytes("UTF-8")));
		Element dataRoot = data.getDocumentElement();
		StandardDataObject.loadXML(this, formatRoot, dataRoot);
	}

	/**
	 * Writes columns 0 to 16 in the order getSeal(RowData, ...) reads them. Column 8 gets the
	 * picture as bzip2 data holding a pixel count, two 16-bit size values and the pixels. When the
	 * pixel array is exactly 3 bytes per pixel, two 16-bit DPI values follow. The compressed data
	 * sits behind an int holding its uncompressed size. Example: a 10 by 20 RGB picture has area
	 * 600, plus 4 for DPI, so the prefix is 8 + 604 = 612.
	 */
	private void toRowData(RowData row) throws Exception {
		row.set(0, certificate);
		row.set(1, createDocID);

		row.set(2, createTime);
		row.set(3, createUser);
		row.set(4, createUserCert);
		row.set(5, department);
		row.set(6, description);
		row.set(7, holderId);
		int w = pictureObject.getPixHeight();
		int h = pictureObject.getPixWidth();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BZip2OutputStream bz = new BZip2OutputStream(baos);
		DataOutputStream dos = new DataOutputStream(bz);
		dos.write(w * h);
		dos.write((short) h);
		dos.write((short) w);
		byte[] pixels = pictureObject.getPixelsRGB();
		dos.write(pixels);
		int area = w * h * 3;
		if (pixels.length == area) {
			dos.write((short) pictureObject.getXDPI());
			dos.write((short) pictureObject.getYDPI());
			area += 4;
		} else {
			area = pixels.length;
		}
		// Closing the bzip2 stream before reading baos makes sure the compressed data is complete.
		bz.close();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		dos = new DataOutputStream(compressed);
		byte[] data = baos.toByteArray();
		dos.write(8 + area);
		dos.write(data);
		row.set(8, compressed.toByteArray());

		row.set(9, pictureObject.getPixHeight());

		row.set(10, pictureObject.getPixWidth());
		row.set(11, sealId);
		row.set(12, sealSerialNumber);
		row.set(13, sealVerifyMsg);
		row.set(14, signerId);
		row.set(15, title);
		row.set(16, watermarkID);
	}

	/**
	 * Serializes the fields into a temporary DataStream first so that the size is known, then
	 * writes the size plus 4 for the length field itself, followed by the body. The field order
	 * must match read exactly, with s_version placed between status and watermarkID.
	 */
	public void write(DataStream dst) throws IOException {
		DataStream os = new DataStream();
		os.write(createTime);
		os.write(initDate);
		os.write(createDocID);
		os.write(holderId);
		os.write(sealId);
		os.write(status);
		os.write(s_version);
		os.write(watermarkID);
		os.writeOld(certificate);
		os.writeOld(createUser);
		os.writeOld(createUserCert);
		os.writeOld(department);
		os.writeOld(description);
		os.writeOld(sealSerialNumber);
		os.writeOld(sealVerifyMsg);
		os.writeOld(serverCertHash);
		os.writeOld(serverIP);
		os.writeOld(signerId);
		os.writeOld(title);
		pictureObject.write(os);
		byte[] data = os.getAllData();
		dst.write(data.length + 4);
		dst.getStream().write(data);
	}

	/**
	 * Combines the same fields equals compares; availableTimes, initDate, sealSerialNubmber, pub
	 * and type are left out of both, so two seals differing only in those count as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((certificate == null) ? 0 : certificate.hashCode());
		result = prime * result + createDocID;
		result = prime * result
				+ ((createTime == null) ? 0 : createTime.hashCode());
		result = prime * result
				+ ((createUser == null) ? 0 : createUser.hashCode());
		result = prime * result
				+ ((createUserCert == null) ? 0 : createUserCert.hashCode());
		result = prime * result
				+ ((department == null) ? 0 : department.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + holderId;
		result = prime * result
				+ ((pictureObject == null) ? 0 : pictureObject.hashCode());
		result = prime * result + sealId;
		result = prime * result
				+ ((sealSerialNumber == null) ? 0 : sealSerialNumber.hashCode());
		result = prime * result
				+ ((sealVerifyMsg == null) ? 0 : sealVerifyMsg.hashCode());
		result = prime * result
				+ ((serverCertHash == null) ? 0 : serverCertHash.hashCode());
		result = prime * result
				+ ((serverIP == null) ? 0 : serverIP.hashCode());
		result = prime * result
				+ ((signerId == null) ? 0 : signerId.hashCode());
		result = prime * result + status;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + watermarkID;
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a SealInfo. A null field
	 * matches only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SealInfo other = (SealInfo) obj;
		if (certificate == null) {
			if (other.certificate != null) {
				return false;
			}
		} else if (!certificate.equals(other.certificate)) {
			return false;
		}
		if (createDocID != other.createDocID) {
			return false;
		}
		if (createTime == null) {
			if (other.createTime != null) {
				return false;
			}
		} else if (!createTime.equals(other.createTime)) {
			return false;
		}
		if (createUser == null) {
			if (other.createUser != null) {
				return false;
			}
		} else if (!createUser.equals(other.createUser)) {
			return false;
		}
		if (createUserCert == null) {
			if (other.createUserCert != null) {
				return false;
			}
		} else if (!createUserCert.equals(other.createUserCert)) {
			return false;
		}
		if (department == null) {
			if (other.department != null) {
				return false;
			}
		} else if (!department.equals(other.department)) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}
		if (holderId != other.holderId) {
			return false;
		}
		if (pictureObject == null) {
			if (other.pictureObject != null) {
				return false;
			}
		} else if (!pictureObject.equals(other.pictureObject)) {
			return false;
		}
		if (sealId != other.sealId) {
			return false;
		}
		if (sealSerialNumber == null) {
			if (other.sealSerialNumber != null) {
				return false;
			}
		} else if (!sealSerialNumber.equals(other.sealSerialNumber)) {
			return false;
		}
		if (sealVerifyMsg == null) {
			if (other.sealVerifyMsg != null) {
				return false;
			}
		} else if (!sealVerifyMsg.equals(other.sealVerifyMsg)) {
			return false;
		}
		if (serverCertHash == null) {
			if (other.serverCertHash != null) {
				return false;
			}
		} else if (!serverCertHash.equals(other.serverCertHash)) {
			return false;
		}
		if (serverIP == null) {
			if (other.serverIP != null) {
				return false;
			}
		} else if (!serverIP.equals(other.serverIP)) {
			return false;
		}
		if (signerId == null) {
			if (other.signerId != null) {
				return false;
			}
		} else if (!signerId.equals(other.signerId)) {
			return false;
		}
		if (status != other.status) {
			return false;
		}
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}
		if (watermarkID != other.watermarkID) {
			return false;
		}
		return true;
	}

	/**
	 * StringUtils.maxSize with limit 10 shortens the certificate, the creator certificate and the
	 * verify message in the output.
	 */
	@Override
	public String toString() {
		return "SealInfo [availableTimes=" + availableTimes + ", certificate="
				+ StringUtils.maxSize(certificate, 10) + ", createDocID="
				+ createDocID + ", createTime=" + createTime
				+ ", createUser=" + createUser + ", createUserCert="
				+ StringUtils.maxSize(createUserCert, 10) + ", department="
				+ department + ", description=" + description + ", holderId="
				+ holderId + ", pictureObject=" + pictureObject + ", sealId="
				+ sealId + ", sealSerialNubmber=" + sealSerialNumber
				+ ", sealVerifyMsg=" + StringUtils.maxSize(sealVerifyMsg, 10)
				+ ", serverCertHash=" + serverCertHash + ", serverIP="
				+ serverIP + ", signerId=" + signerId + ", status=" + status
				+ ", title=" + title + ", watermarkID=" + watermarkID + "]";
	}

	/**
	 * Decodes the bytes as GBK text and parses them. Leading non-element nodes are skipped to
	 * reach the root element, which is mapped to JavaPlatformResponse. A non-empty description is
	 * raised as an error; otherwise each response seal converts itself through toSealInfo. A parse
	 * failure is reported as a reply that is not GBK XML, and an IOException is wrapped.
	 */
	public static List<SealInfo> fromJavaOnline(byte[] content) throws Exception {
		InputSource src = new InputSource(new StringReader(new String(content,
				"GBK")));
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		disableExternalEntities(builderFactory);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		Node root = null;
		try {
			root = builder.parse(src).getFirstChild();
		} catch (SAXException e) {
			throw new Exception("Java印章平台返回的值不是GBK编码的XML。");
		} catch (IOException e) {
			throw new Exception(e);
		}
		while (!(root instanceof Element)) {
			root = root.getNextSibling();
		}
		JavaPlatformResponse response = XMLHelper.fromXML((Element)root, JavaPlatformResponse.class);
		if (!StringUtils.isEmpty(response.getDescription())) {
			throw new Exception("Java印章平台取章返回错误：" + response.getDescription());
		}
		List<SealInfo> seals = new ArrayList<SealInfo>();
		for (cn.torrilin.seal.net.JavaPlatformResponse.Seal seal : response.getSeals()) {
			seals.add(seal.toSealInfo());
		}
		return seals;
	}


	public void setPub(String pub) {
		this.pub = pub;
	}
	
	public String getPub() {
		return this.pub;
	}

}
