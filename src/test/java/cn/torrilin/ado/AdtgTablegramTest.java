/*
 * Round-trips the tablegram through its own writer and reader, and checks numeric values,
 * timestamps and error handling. A new AdtgTablegram comes with one template row of 17 typed
 * columns. Rows are filled through RowData.set, written with write and parsed back by the stream
 * constructor. value turns each Variant into a comparable Java value.
 */
package cn.torrilin.ado;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class AdtgTablegramTest {

	/**
	 * Builds the 17 column values for one row in template order, mixing strings, ints, a Date and
	 * a byte array at index 8. n keeps rows 1 and 2 distinct, and the date's 123 ms show that
	 * fractions of a second survive.
	 */
	private static Object[] seal(int n) {
		return new Object[] { "cert" + n, n, new Date(1700000000123L + n * 1000L), "用户" + n, "usercert" + n,
				"部门" + n, "desc" + n, 10 + n, new byte[] { 1, 2, (byte) n }, 20 + n, 30 + n, 40 + n, "SN" + n,
				"verify" + n, "signer" + n, "印章" + n, 50 + n };
	}

	private static byte[] write(AdtgTablegram table) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		table.write(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	/**
	 * Byte arrays become Arrays.toString text so assertEquals compares contents rather than array
	 * identity; any other type tag also lands in that branch.
	 */
	private static Object value(RowData row, int i) throws Exception {
		Variant v = row.get(i);
		switch (v.getVT()) {
		case Variant.VT_I4: return v.getIntVal();
		case Variant.DBTYPE_STR: return v.getStrVal();
		case Variant.DBTYPE_DBTIMESTAMP: return v.getDateVal();
		default: return Arrays.toString(v.getBytesVal());
		}
	}

	@Test
	void templateRowsRoundTrip() throws Exception {
		AdtgTablegram table = new AdtgTablegram();
		// The template row already exists, so row 0 is filled in place and only the second row is
		// added.
		assertEquals(1, table.getRowCount());
		Object[][] seals = { seal(1), seal(2) };
		RowData[] rows = { table.getRow(0), table.addRow() };
		for (int r = 0; r < 2; r++)
			for (int i = 0; i < 17; i++)
				rows[r].set(i, seals[r][i]);

		AdtgTablegram back = new AdtgTablegram(new DataInputStream(new ByteArrayInputStream(write(table))));
		assertEquals(2, back.getRowCount());
		for (int r = 0; r < 2; r++)
			for (int i = 0; i < 17; i++) {
				// Expected byte arrays are turned into text the same way value does it.
				Object expected = seals[r][i] instanceof byte[] ? Arrays.toString((byte[]) seals[r][i]) : seals[r][i];
				assertEquals(expected, value(back.getRow(r), i), "row " + r + " column " + i);
			}
		// getString reads the text column directly, without going through the Variant.
		assertEquals("desc2", back.getRow(1).getString(6));
	}

	@Test
	void numericAndTimestampValues() throws Exception {
		// Bytes 4 and 5 hold 0x39 and 0x30, read little-endian as 12345. With byte 2 set to 2 the
		// value is 123.45; with 0 it is 12345.
		byte[] numeric = new byte[20];
		numeric[0] = 19;
		numeric[1] = 18;
		numeric[2] = 2;
		numeric[3] = 1;
		numeric[4] = 0x39;
		numeric[5] = 0x30;
		Variant scaled = new Variant(new DataInputStream(new ByteArrayInputStream(numeric)), Variant.DBTYPE_NUMBERIC, 19, false);
		assertEquals(123.45, scaled.getNumbericVal(), 1e-9);
		numeric[2] = 0;
		Variant whole = new Variant(new DataInputStream(new ByteArrayInputStream(numeric)), Variant.DBTYPE_VARNUMERIC, 19, false);
		assertEquals(12345, whole.getNumbericVal());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		whole.write(new DataOutputStream(bos), 19, false);
		// Writing the value back reproduces the 20 input bytes exactly.
		assertArrayEquals(numeric, bos.toByteArray());

		Date date = new Date(1700000000123L);
		bos.reset();
		new Variant(date).write(new DataOutputStream(bos), 16, true);
		byte[] stamp = bos.toByteArray();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Byte 2 of the written timestamp holds the month, one-based, in the default time zone
		// that Calendar.getInstance uses; Calendar months count from 0, hence the plus one.
		assertEquals(c.get(Calendar.MONTH) + 1, stamp[2]);
		// The read-back date equals the original to the millisecond.
		assertEquals(date, new Variant(new DataInputStream(new ByteArrayInputStream(stamp)), Variant.DBTYPE_DBTIMESTAMP, 16, true).getDateVal());
	}

	@Test
	void rowSetChecksColumnType() throws Exception {
		// Column 1 takes numbers and column 8 takes bytes, so set fails when given the wrong kind
		// of value.
		RowData row = new AdtgTablegram().getRow(0);
		assertThrows(NumberFormatException.class, () -> row.set(1, "not a number"));
		assertThrows(ClassCastException.class, () -> row.set(8, "not bytes"));
	}

	@Test
	void brokenStreamsFail() throws Exception {
		AdtgTablegram table = new AdtgTablegram();
		table.getRow(0).set(0, "a certificate text");
		byte[] bytes = write(table);
		// cut inside the values of the row
		byte[] cut = Arrays.copyOf(bytes, bytes.length - 60);
		// Dropping the last 60 bytes cuts into the row values, and the reader throws IOException
		// rather than returning a partial table.
		assertThrows(IOException.class, () -> new AdtgTablegram(new DataInputStream(new ByteArrayInputStream(cut))));

		byte[] badSignature = bytes.clone();
		// Byte 18 lies in the header signature, so changing it gives the signature error.
		badSignature[18] = 'X';
		IOException e = assertThrows(IOException.class,
				() -> new AdtgTablegram(new DataInputStream(new ByteArrayInputStream(badSignature))));
		assertEquals("Invalid AdtgHeader signature.", e.getMessage());
	}
}
