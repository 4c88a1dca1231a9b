/*
 * Holds one typed cell value tagged by vt, which uses the column type codes; only the field that
 * matches vt is meaningful. Values come from a direct constructor, from the stream constructor
 * that decodes a column's wire form, or from the object constructor used by RowData.set, and write
 * encodes them with the same length rules the stream constructor reads.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Variant {
	private short vt;

	/**
	 * @return the vt
	 */
	public short getVT() {
		return vt;
	}

	public static final short VT_I2 = 0x2;
	public static final short VT_I4 = 0x3;

	public static final short DBTYPE_BYTES = (short) 0x80;
	public static final short DBTYPE_STR = (short) 0x81;
	public static final short DBTYPE_NUMBERIC = (short) 0x83;
	public static final short DBTYPE_DBTIMESTAMP = (short) 0x87;
	public static final short DBTYPE_HCHAPTER = (short) 0x88;
	public static final short DBTYPE_VARNUMERIC = (short) 0x8B;

	public Variant(int val) {
		intVal = val;
		vt = VT_I4;
	}

	private int intVal;

	/**
	 * @return the intVal
	 * @throws Exception
	 */
	public int getIntVal() throws Exception {
		if (vt == VT_I4) {
			return intVal;
		} else if (vt == VT_I2) {
			return shortVal;
		} else if (vt == DBTYPE_NUMBERIC || vt == DBTYPE_VARNUMERIC) {
			// Numeric values are truncated toward zero by the int cast, so 12.9 gives 12.
			return (int) numbericVal;
		} else {
			throw new Exception("Not a int value." + vt);
		}
	}

	public Variant(short val) {
		shortVal = val;
		vt = VT_I2;
	}

	private short shortVal;

	/**
	 * @return the shortVal
	 * @throws Exception
	 */
	public short getShortVal() throws Exception {
		if (vt == VT_I2) {
			return shortVal;
		} else if (vt == VT_I4) {
			return (short) intVal;
		} else if (vt == DBTYPE_NUMBERIC) {
			return (short) (int) numbericVal;
		} else {
			throw new Exception("Not a short value.");
		}
	}

	public Variant(double val) {
		numbericVal = val;
		vt = DBTYPE_NUMBERIC;
	}

	private double numbericVal;

	/**
	 * @return the numbericVal
	 * @throws Exception
	 */
	public double getNumbericVal() throws Exception {
		if (vt == VT_I2) {
			return shortVal;
		} else if (vt == VT_I4) {
			return intVal;
		} else if (vt == DBTYPE_NUMBERIC || vt == DBTYPE_VARNUMERIC) {
			return numbericVal;
		} else {
			throw new Exception("Not a short value.");
		}
	}

	public Variant(Date val) {
		dateVal = new Date(val.getTime());
		vt = DBTYPE_DBTIMESTAMP;
	}

	private Date dateVal;

	/**
	 * @return the dateVal
	 * @throws Exception
	 */
	public Date getDateVal() throws Exception {
		if (vt != DBTYPE_DBTIMESTAMP) {
			throw new Exception("Not a date value.");
		} else {
			return dateVal;
		}
	}

	public Variant(String val) {
		strVal = new String(val);
		vt = DBTYPE_STR;
	}

	private String strVal;

	/**
	 * @return the strVal
	 * @throws Exception
	 */
	public String getStrVal() throws Exception {
		if (vt != DBTYPE_STR) {
			throw new Exception("Not a string value.");
		} else {
			return strVal;
		}
	}

	public Variant(byte[] val) {
		bytesVal = new byte[val.length];
		System.arraycopy(val, 0, bytesVal, 0, val.length);
		vt = DBTYPE_BYTES;
	}

	private byte[] bytesVal;

	/**
	 * @return a copy of the bytesVal
	 * @throws Exception
	 */
	public byte[] getBytesVal() throws Exception {
		if (vt != DBTYPE_BYTES) {
			throw new Exception("Not a bytes value.");
		} else {
			if (null == bytesVal) {
				return null;
			} else {
				return Arrays.copyOf(bytesVal, bytesVal.length);
			}
		}
	}

	public Variant(DataInputStream dis, short DBTYPE, int maxLength,
			boolean fixed) throws IOException {
		switch (DBTYPE) {
		case VT_I2: {
			shortVal = dis.readShort();
			break;
		}
		case VT_I4: {
			intVal = dis.readInt();
			break;
		}
		case DBTYPE_BYTES:
		case DBTYPE_STR: {
			// Fixed-length columns take exactly maxLength bytes; variable ones carry a one-byte
			// length prefix when maxLength is at most 255, or else a four-byte int, and the length
			// must lie in 0..maxLength: with maxLength 50 and prefix 5, five bytes follow.
			if (fixed) {
				if (maxLength < 0) {
					throw new IOException("Invalid length: " + maxLength);
				}
				byte[] bytes = new byte[maxLength];
				if (bytes.length != dis.read(bytes)) {
					throw new IOException("Not enough bytes.");
				} else {
					bytesVal = bytes;
				}
			} else {
				int length = 0;
				if (maxLength <= 255) {
					length = dis.read();
				} else {
					length = dis.readInt();
				}
				if (length < 0 || length > maxLength) {
					throw new IOException("Invalid length: " + length);
				}
				byte[] bytes = new byte[length];
				if (bytes.length != dis.read(bytes)) {
					throw new IOException("Not enough bytes.");
				} else {
					bytesVal = bytes;
				}
			}
			// Strings are decoded from GBK, and only strVal is kept.
			if (DBTYPE == DBTYPE_STR) {
				strVal = new String(bytesVal, "GBK");
				bytesVal = null;
			}
			break;
		}
		case DBTYPE_NUMBERIC:
		case DBTYPE_VARNUMERIC: {
			int length = 0;
			if (fixed) {
				length = maxLength;
			} else {
				if (maxLength <= 255) {
					length = dis.read();
				} else {
					length = dis.readInt();
				}
			}
			// After the length come one skipped byte, a scale byte and a sign byte (1 positive, 0
			// negative), then length-3 value bytes, least significant first: length 19, scale 2,
			// sign 1 and value bytes 0x39 0x30 followed by zeros give 12345 / 100 = 123.45.
			dis.read();
			byte scale = (byte) dis.read();
			byte sign = (byte) dis.read();
			if (sign != 0 && sign != 1) {
				throw new IOException("Invalid numberic value.");
			}
			// Read the value bytes, least significant first
			double d = 0;
			double exp = 1;
			for (int i = 0; i < length - 3; ++i) {
				d += (double) dis.read() * exp;
				exp *= 0x100;
			}
			// Apply scale
			if (scale != 0) {
				d /= Math.pow(10, scale);
			}
			if (sign == 1) {
				numbericVal = d;
			} else {
				numbericVal = -d;
			}
			break;
		}
		case DBTYPE_DBTIMESTAMP: {
			Calendar c = Calendar.getInstance();
			// Six little-endian shorts: year, month (1-based, hence the -1 for Calendar), day,
			// hour, minute and second, then an int fraction in nanoseconds cut to milliseconds, so
			// 500000000 gives 500 ms; the default Calendar time zone applies.
			c.set(dis.readShort(), dis.readShort() - 1, dis.readShort(), dis
					.readShort(), dis.readShort(), dis.readShort());
			int nano = dis.readInt();
			c.set(Calendar.MILLISECOND, nano / 1000000);
			dateVal = c.getTime();
			break;
		}
		default:
			throw new IOException("Data type not support." + DBTYPE);
		}
		vt = DBTYPE;
	}

	public void write(DataOutputStream dos, int maxLength, boolean fixed)
			throws IOException {
		switch (vt) {
		case VT_I2: {
			dos.write(shortVal);
			break;
		}
		case VT_I4: {
			dos.write(intVal);
			break;
		}
		case DBTYPE_BYTES:
		case DBTYPE_STR: {
			byte[] bytes = bytesVal;
			// Strings are re-encoded as GBK, so the written length is a byte count, not a
			// character count.
			if (vt == DBTYPE_STR) {
				bytes = strVal.getBytes("GBK");
			}
			if (fixed) {
				if (bytes.length != maxLength) {
					throw new IOException("Fixed bytes " + maxLength
							+ " error length: " + bytes.length);
				}
				dos.write(bytes);
			} else {
				// Same prefix width rule as the reader: the (byte) cast selects the one-byte
				// overload, while a bare bytes.length selects the four-byte int one.
				if (maxLength <= 255) {
					dos.write((byte) bytes.length);
				} else {
					dos.write(bytes.length);
				}
				dos.write(bytes);
			}
			break;
		}
		case DBTYPE_NUMBERIC:
		case DBTYPE_VARNUMERIC: {
			// Values with a fraction or outside int range fail this comparison and throw.
			int n = (int) numbericVal;
			if (numbericVal != n) {
				throw new IOException("目前Numberic类型只支持整数。");
			}
			int length = 0;
			if (fixed) {
				length = maxLength;
			} else {
				if (maxLength <= 255) {
					// Variable-length numerics always declare 19 bytes: the length-1 byte, scale
					// 0, the sign and 16 value bytes, so 300 is written as 19, 18, 0, 1, then
					// 0x2C, 0x01 and fourteen zero bytes.
					length = 19;
					dos.write((byte) length);
				} else {
					length = 19;
					dos.write(length);
				}
			}
			dos.write((byte) (length - 1));
			dos.write((byte) 0);
			// Zero takes the else branch and is written with sign byte 0.
			if (n > 0) {
				dos.write((byte) 1);
			} else {
				n = -n;
				dos.write((byte) 0);
			}
			for (int i = 0; i < length - 3; ++i) {
				dos.write((byte) (n & 0xFF));
				n >>= 8;
			}
			break;
		}
		case DBTYPE_DBTIMESTAMP: {
			Calendar c = Calendar.getInstance();
			c.setTime(dateVal);
			dos.write((short) c.get(Calendar.YEAR));
			dos.write((short) (c.get(Calendar.MONTH) + 1));
			dos.write((short) c.get(Calendar.DAY_OF_MONTH));
			dos.write((short) c.get(Calendar.HOUR_OF_DAY));
			dos.write((short) c.get(Calendar.MINUTE));
			dos.write((short) c.get(Calendar.SECOND));
			// Milliseconds are turned back into nanoseconds, so precision finer than a millisecond
			// is not kept.
			dos.write(c.get(Calendar.MILLISECOND) * 1000000);
			break;
		}
		default:
			throw new IOException("Data type not support.");
		}
	}
	
	public Variant(Object obj, short DBTYPE, int maxLength,
			boolean fixed) throws Exception {
		// Integer and numeric values are parsed from obj.toString(), so the string "42" and an
		// Integer both work; strings and bytes are checked by GBK or raw length, exactly against
		// maxLength for fixed columns and as an upper bound otherwise.
		switch (DBTYPE) {
		case VT_I2: {
			shortVal = Short.parseShort(obj.toString());
			break;
		}
		case VT_I4: {
			intVal = Integer.parseInt(obj.toString());
			break;
		}
		case DBTYPE_BYTES:
		case DBTYPE_STR: {
			byte[] bytes = null;
			if (DBTYPE == DBTYPE_STR) {
				strVal = (String) obj;
				bytes = strVal.getBytes("GBK");
			} else {
				bytesVal = (byte[]) obj;
				bytes = bytesVal;
			}
			if (fixed) {
				if (bytes.length != maxLength) {
					throw new Exception("Fixed bytes " + maxLength
							+ " error length: " + bytes.length);
				}
			} else {
				if (bytes.length > maxLength) {
					throw new Exception(
							"Bytes " + maxLength + " error length: " + bytes.length);
				}
			}
			// For strings, bytesVal keeps the GBK bytes alongside strVal, unlike the stream
			// constructor, which clears it.
			bytesVal = bytes;
			break;
		}
		// Only DBTYPE_NUMBERIC is accepted here; DBTYPE_VARNUMERIC falls to the default branch and
		// throws.
		case DBTYPE_NUMBERIC: {
			numbericVal = Double.parseDouble(obj.toString());
			break;
		}
		case DBTYPE_DBTIMESTAMP: {
			// The Date is kept by reference, unlike the Date constructor, which copies it.
			dateVal = (Date) obj;
			break;
		}
		default:
			throw new IOException("Data type not support.");
		}
		vt = DBTYPE;
	}
}
