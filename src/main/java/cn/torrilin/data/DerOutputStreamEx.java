/*
 * Converts a plain Java value into DER by choosing an encoding from its runtime type and writing
 * it onto this stream. Maps and lists recurse through toDer, and each level builds its content in
 * a fresh stream before wrapping it as one SEQUENCE.
 */
package cn.torrilin.data;

import cn.torrilin.bbf.datatype.MapEntry;
import cn.torrilin.bbf.datatype.SequenceMap;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes common java values (strings, bytes, maps, lists, dates, OIDs and
 * integers) in their DER encoding.
 */
public class DerOutputStreamEx extends DerOutputStream{
	/**
	 * Types are tested in order, so SequenceMap is matched before the generic Map branch. Null
	 * reaches its own branch only after every instanceof test fails, and any other type throws.
	 */
	public void toDer(Object value) throws Exception {
		if (value instanceof String) {
			putUTF8String((String) value);
		} else if (value instanceof byte[]) {
			putBitString((byte[]) value);
		} else if (value instanceof SequenceMap) {
			DerOutputStream output = new DerOutputStream();
			SequenceMap map = (SequenceMap) value;
			// Each entry becomes SEQUENCE { UTF8String name, encoded value }, and the outer
			// SEQUENCE holds the entries in the map's iteration order.
			for (MapEntry entry : map) {
				DerOutputStreamEx der = new DerOutputStreamEx();
				der.putUTF8String(entry.getName());
				der.toDer(entry.getValue().getValue());
				output.write(DerValue.tag_Sequence, der);
				der.close();
			}
			this.write(DerValue.tag_Sequence, output);
		} else if (value instanceof Map) {
			DerOutputStream output = new DerOutputStream();
			@SuppressWarnings("rawtypes")
			Map map = (Map) value;
			for (Object o : map.entrySet()) {
				@SuppressWarnings("rawtypes")
				Map.Entry entry = ((Map.Entry) o);
				DerOutputStreamEx der = new DerOutputStreamEx();
				der.putUTF8String(entry.getKey().toString());
				der.toDer(entry.getValue());
				output.write(DerValue.tag_Sequence, der);
				der.close();
			}
			this.write(DerValue.tag_Sequence, output);
		} else if (value instanceof List) {
			DerOutputStreamEx output = new DerOutputStreamEx();
			@SuppressWarnings("rawtypes")
			List list = (List) value;
			// Elements go straight into one stream, so a list of 1 and "a" gives SEQUENCE {
			// INTEGER 1, UTF8String "a" } with no wrapper around each element.
			for (Object o : list) {
				output.toDer(o);
			}
			this.write(DerValue.tag_Sequence, output);
		} else if (value instanceof Date) {
			Date d = (Date) value;
			// The range is half-open: instants from the lower bound up to, but not including, the
			// upper bound use UTCTime, and all others use GeneralizedTime.
			if (d.getTime() >= -631152000000L && d.getTime() < 2524636800000L) {
				this.putUTCTime(d);
			} else {
				this.putGeneralizedTime(d);
			}
		} else if (value instanceof ObjectIdentifier) {
			this.putOID((ObjectIdentifier) value);
		} else if (value instanceof Integer) {
			this.putInteger((Integer) value);
		} else if (value instanceof Long) {
			this.putInteger(BigInteger.valueOf((Long) value));
		} else if (value instanceof Short) {
			this.putInteger((Short) value);
		} else if (value instanceof BigInteger) {
			this.putInteger((BigInteger) value);
		} else if (value instanceof Boolean) {
			this.putBoolean((Boolean) value);
		} else if (value == null) {
			this.putNull();
		} else {
			throw new Exception("Unsupported type: " + value.getClass());
		}
	}
}
