/*
 * Round-trips StandardDataObject, SigningInfo and TempSign through their binary, string and XML
 * forms and compares the results with equals. The last test rewrites each record the way a longer,
 * newer version would and checks that readers skip the extra bytes by the record's length.
 */
package cn.torrilin.seal.data;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.datatype.DataStream;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StandardDataObjectTest {

	@Test
	void binaryAndXmlRoundTrips() throws Exception {
		StandardDataObject sdo = new StandardDataObject();
		sdo.setDataValid(true);
		sdo.setDataIdentity("doc-1");
		sdo.getSignSealInfo().setSignTime(SealInfoTest.TIME);
		sdo.getSignSealInfo().setOperationDescription("盖章");
		sdo.getSignSealInfo().setSigningSignature("");
		sdo.getSignSealInfo().setExtraSignature("MIIB extra");
		sdo.getSignSealInfo().setSignerSealVerifyMsg("MIIB verify");
		sdo.getSealInfo().setXML(SealInfoTest.seal(1).getXML());

		// The formats are flags: ARRAY alone, or STRING combined with COMPRESS; loadFrom must
		// accept what each saveAs returns.
		for (int format : new int[] { StandardDataObject.SAVE_FORMAT_ARRAY,
				StandardDataObject.SAVE_FORMAT_STRING | StandardDataObject.SAVE_FORMAT_COMPRESS }) {
			StandardDataObject back = new StandardDataObject();
			back.loadFrom(sdo.saveAs(format));
			assertEquals(sdo, back);
		}

		String xml = sdo.getXML();
		assertTrue(xml.startsWith("<StandardDataObject"), xml);
		StandardDataObject fromXml = new StandardDataObject();
		fromXml.setXML(xml);
		assertEquals(sdo, fromXml);
		assertEquals(SealInfoTest.seal(1), fromXml.getSealInfo());

		StandardDataObject hand = new StandardDataObject();
		hand.setDataValid(true);
		hand.setDataIdentity("doc-2");
		hand.setSignType(StandardDataObject.SIGN_TYPE_SIGN);
		hand.getSignSealInfo().setExtraSignature("e");
		hand.getSignSealInfo().setSignerSealVerifyMsg("v");
		hand.getSignSealInfo().setSigningSignature("");
		hand.getSignSealInfo().setOperationDescription("签字");
		hand.getTempSignInfo().setCertificate("cert");
		hand.getTempSignInfo().getPictureObject().setSealPicture(new byte[] { 1, 2, 3 });
		StandardDataObject handBack = new StandardDataObject();
		handBack.setXML(hand.getXML());
		assertEquals(hand, handBack);
		// For a SIGN-type object getPicture must return the temp sign's own picture object, not a
		// copy.
		assertSame(handBack.getTempSignInfo().getPictureObject(), handBack.getPicture());

		// An Integer is not a form saveAs produces, so loadFrom must fail with IOException.
		assertThrows(IOException.class, () -> new StandardDataObject().loadFrom(42));
	}

	@Test
	void signingInfoSerialFormAndTempSign() throws Exception {
		SigningInfo si = new SigningInfo();
		si.setSignTime(SealInfoTest.TIME);
		si.setOperationDescription("op");
		si.setExtraSignature("line1\nline2");
		String text = si.saveAsString(SealInfoTest.seal(2));
		// The string form ends with CRLF, and no line is longer than 64 characters.
		assertTrue(text.endsWith("\r\n"));
		for (String line : text.split("\r\n"))
			assertTrue(line.length() <= 64);

		SigningInfo other = new SigningInfo();
		// loadFromString fills this SigningInfo and returns the seal info it carried as a new
		// SealInfo.
		SealInfo back = other.loadFromString(text, SealInfo.class);
		assertEquals(SealInfoTest.seal(2), back);
		assertEquals(SealInfoTest.TIME, other.getSignTime());
		// The newline comes back as CRLF; that form is already normalised, so saving again gives
		// identical text.
		assertEquals("line1\r\nline2", other.getExtraSignature());
		assertEquals(text, other.saveAsString(back));

		TempSign ts = new TempSign();
		ts.setCertificate("cert");
		ts.getPictureObject().setSealPicture(new byte[] { 9 });
		DataStream ds = new DataStream();
		ts.write(ds);
		TempSign tsBack = new TempSign();
		tsBack.read(new DataStream(new ByteArrayStream(ds.getAllData())));
		assertEquals(ts, tsBack);
		assertEquals("cert", tsBack.getCertificate());
	}

	/** The record as a newer version writes it, with four bytes more inside its length, followed by 7. */
	private static DataStream newer(byte[] record) throws IOException {
		DataStream ds = new DataStream();
		ds.write(record.length + 4);
		ds.getStream().write(Arrays.copyOfRange(record, 4, record.length));
		ds.write(-1);
		ds.write(7);
		return new DataStream(new ByteArrayStream(ds.getAllData()));
	}

	@Test
	void longerRecordsOfNewerVersions() throws Exception {
		TempSign ts = new TempSign();
		ts.setCertificate("cert");
		ts.getPictureObject().setSealPicture(new byte[] { 9 });
		SigningInfo si = new SigningInfo();
		si.setSignTime(SealInfoTest.TIME);
		si.setOperationDescription("op");
		si.setSigningSignature("");
		si.setExtraSignature("e");
		si.setSignerSealVerifyMsg("v");
		StandardDataObject sdo = new StandardDataObject();
		sdo.setDataValid(true);
		sdo.setDataIdentity("doc-3");
		sdo.getSealInfo().setXML(SealInfoTest.seal(1).getXML());
		// Each pair holds a written object and an empty one to read into.
		Object[][] cases = { { ts, new TempSign() }, { si, new SigningInfo() }, { SealInfoTest.seal(1), new SealInfo() },
				{ sdo, new StandardDataObject() } };
		for (Object[] c : cases) {
			DataStream out = new DataStream();
			// Reflection lets one loop call write(DataStream) and read(DataStream) on four
			// unrelated types.
			c[0].getClass().getMethod("write", DataStream.class).invoke(c[0], out);
			DataStream in = newer(out.getAllData());
			c[1].getClass().getMethod("read", DataStream.class).invoke(c[1], in);
			assertEquals(c[0], c[1]);
			// Reading 7 next shows the reader skipped the extra -1 by length and stopped at the
			// record's end.
			assertEquals(7, in.readLong(), c[0].getClass().getSimpleName());
		}
	}
}
