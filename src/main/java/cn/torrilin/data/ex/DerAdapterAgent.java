/*
 * Keeps a registry from Java types to DER adapters, filled once in the constructor, and hands out
 * adapters by exact type. Every registered adapter is wrapped in AdapterWrapper, which handles two
 * tag conventions the inner adapters do not: a zero tag means the adapter's default tag, and a
 * context-specific tag is applied as an implicit tag by swapping the identifier byte on encode and
 * overwriting the value's tag on decode. The inner adapters then check that the tag they receive
 * is one they can write, and that a decoded value carries a matching tag, throwing otherwise.
 */
package cn.torrilin.data.ex;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * DerAdapterAgent support special encoding and decoding method for special data
 * type, such as putIA5String and putUTF8String for String, putInteger for int,
 * putGeneralizedTime and putUTCTime for Date.
 * 
 *
 */
class DerAdapterAgent {

	/**
	 * Keyed by exact Type, so a subclass of a registered class finds no entry.
	 */
	private Map<Type, DerAdapter<?>> adapters;

	DerAdapterAgent() {

		adapters = new HashMap<Type, DerAdapter<?>>();

		// 01. boolean
		addAdapter(new BooleanAdapter(), boolean.class, Boolean.class);

		// 02. byte
		addAdapter(new ByteAdapter(), byte.class, Byte.class);

		// 03. short
		addAdapter(new ShortAdapter(), short.class, Short.class);

		// 04. int
		addAdapter(new IntegerAdapter(), int.class, Integer.class);

		// 05. long
		addAdapter(new LongAdapter(), long.class, Long.class);

		// 06. BigInteger
		addAdapter(new BigIntegerAdapter(), BigInteger.class);

		// 07. String
		addAdapter(new StringAdapter(), String.class);

		// 08. byte[]
		addAdapter(new BytesAdapter(), byte[].class);

		// 09. oid
		addAdapter(new ObjectIdentifierAdapter(), ObjectIdentifier.class);
		
		// 10. date
		addAdapter(new DateAdapter() , Date.class);

	}

	/**
	 * Returns null when the type was never registered. No superclass or boxing fallback is tried,
	 * so primitives and their wrappers are each registered explicitly.
	 */
	DerAdapter<?> getAdapter(Type t) {
		return adapters.get(t);
	}

	private void addAdapter(DerAdapter<?> adapter, Type... types) {
		// The adapter is wrapped once, and the same wrapper instance is stored under every given
		// type, so boolean.class and Boolean.class share one object. Registering an already
		// present type replaces its entry.
		adapter = new AdapterWrapper<>(adapter);
		for (Type t : types)
			adapters.put(t, adapter);
	}

	class AdapterWrapper<T> implements DerAdapter<T> {

		private DerAdapter<T> adapter;

		public AdapterWrapper(DerAdapter<T> adapter) {
			this.adapter = adapter;
		}

		@Override
		public void encode(T value, DerOutputStream out, byte tag)
				throws IOException {
			// For implicit tagging, the value is first encoded with the adapter's own tag, then
			// everything after the first identifier byte (length and content) is copied behind the
			// context tag. For UTF8String "ab", tmp holds [default tag, 0x02, 'a', 'b'] and out
			// receives [tag, 0x02, 'a', 'b']. This depends on the default tag taking exactly one
			// byte.
			if (DerValue.isTagContextSpecific(tag)) {
				// encode with the default tag, then replace the tag byte
				DerOutputStream tmp = new DerOutputStream();
				adapter.encode(value, tmp, adapter.getDefaultTag());
				byte[] data = tmp.toByteArray();
				out.write(tag);
				out.write(data, 1, data.length - 1);
			}
			else {
				// Zero is the "no tag given" marker, so a caller passing 0 gets the adapter's
				// natural encoding.
				if(tag == (byte)0)
					tag = adapter.getDefaultTag();
				adapter.encode(value, out, tag);
			}
		}

		@Override
		public T decode(DerValue value, byte tag) throws IOException {
			// A DER NULL decodes to null for every type before the inner adapter sees it, so
			// absent values never reach its tag checks.
			if (value.tag == DerValue.tag_Null)
				return null;
			// Overwriting the value's tag with the expected universal tag lets the inner adapter's
			// value.tag check pass, and this changes the DerValue passed in. With tag 0, the value
			// keeps its context tag and the default tag is used only for the expected-tag checks.
			if (value.isContextSpecific() && tag != (byte) 0)
				value.tag = tag;
			if(tag == (byte) 0)
				tag = adapter.getDefaultTag();
			return adapter.decode(value, tag);
		}

		@Override
		public T getDefaultValue(String strValue, byte tag) {
			return adapter.getDefaultValue(strValue, tag);
		}

		@Override
		public boolean supportTag(byte tag) {
			return adapter.supportTag(tag);
		}

		@Override
		public byte getDefaultTag() {
			return adapter.getDefaultTag();
		}
	}

	// 01. boolean
	class BooleanAdapter implements DerAdapter<Boolean> {

		@Override
		public void encode(Boolean value, DerOutputStream out, byte tag)
				throws IOException {
			// Encode and decode both reject any tag except BOOLEAN, and decode also checks the tag
			// that was actually read.
			if (tag != DerValue.tag_Boolean) {
				throw new RuntimeException("Unsupported tag for byte: " + tag);
			}
			out.putBoolean(value);

		}

		@Override
		public Boolean decode(DerValue value, byte tag) throws IOException {
			if (tag != DerValue.tag_Boolean) {
				throw new RuntimeException("Unsupported tag for byte: " + tag);
			}
			if (value.tag != DerValue.tag_Boolean) {
				throw new RuntimeException("Unsupported data tag for byte: "
						+ value.tag);
			}
			return value.getBoolean();
		}
		
		@Override
		public Boolean getDefaultValue(String strValue, byte tag){
			// Boolean.parseBoolean returns true only for "true" in any letter case; every other
			// string, including null, yields false.
			return Boolean.parseBoolean(strValue);
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_Boolean)
				return true;
			else
				return false;
		}

		@Override
		public byte getDefaultTag() {
			return DerValue.tag_Boolean;
		}

	}

	// 02. byte
	class ByteAdapter implements DerAdapter<Byte> {

		@Override
		public void encode(Byte value, DerOutputStream out, byte tag)
				throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported tag for byte: " + tag);
			}
			// The byte is widened to int, so negative bytes stay negative: -1 is written as
			// INTEGER -1.
			out.putInteger(value.intValue());
		}

		@Override
		public Byte decode(DerValue value, byte tag) throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported tag for byte: " + tag);
			}
			if (value.tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported data tag for byte: "
						+ value.tag);
			}
			// The narrowing cast keeps the low eight bits, so an INTEGER of 300 decodes as 44.
			return (byte) value.getInteger();
		}
		
		@Override
		public Byte getDefaultValue(String strValue, byte tag){
			return Byte.parseByte(strValue);
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_Integer)
				return true;
			else
				return false;
		}

		@Override
		public byte getDefaultTag() {
			return DerValue.tag_Integer;
		}

	}

	// 03. short
	class ShortAdapter implements DerAdapter<Short> {

		@Override
		public void encode(Short value, DerOutputStream out, byte tag)
				throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported tag for Short: " + tag);
			}
			out.putInteger(value.intValue());
		}

		@Override
		public Short decode(DerValue value, byte tag) throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported tag for Short: " + tag);
			}
			if (value.tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported data tag for Short: "
						+ value.tag);
			}
			// Narrowing to short keeps the low 16 bits, so 70000 decodes as 4464.
			return (short) value.getInteger();
		}
		
		@Override
		public Short getDefaultValue(String strValue, byte tag){
			return Short.parseShort(strValue);
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_Integer)
				return true;
			else
				return false;
		}

		@Override
		public byte getDefaultTag() {
			return DerValue.tag_Integer;
		}

	}

	// 04. int
	class IntegerAdapter implements DerAdapter<Integer> {

		@Override
		public void encode(Integer value, DerOutputStream out, byte tag)
				throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported tag for Integer: "
						+ tag);
			}
			out.putInteger(value);
		}

		@Override
		public Integer decode(DerValue value, byte tag) throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported tag for Integer: "
						+ tag);
			}
			if (value.tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported data tag for Integer: "
						+ value.tag);
			}
			return value.getInteger();
		}
		
		@Override
		public Integer getDefaultValue(String strValue, byte tag){
			// Integer.parseInt throws NumberFormatException on non-numeric or out-of-range text,
			// and the other numeric adapters behave the same way for their own ranges.
			return Integer.parseInt(strValue);
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_Integer)
				return true;
			else
				return false;
		}

		@Override
		public byte getDefaultTag() {
			return DerValue.tag_Integer;
		}

	}

	// 05. long
	class LongAdapter implements DerAdapter<Long> {

		@Override
		public void encode(Long value, DerOutputStream out, byte tag)
				throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported tag for Long: " + tag);
			}
			// Converted to BigInteger so that all 64 bits reach putInteger.
			out.putInteger(BigInteger.valueOf(value));
		}

		@Override
		public Long decode(DerValue value, byte tag) throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported tag for Long: " + tag);
			}
			if (value.tag != DerValue.tag_Integer) {
				throw new RuntimeException("Unsupported data tag for Long: "
						+ value.tag);
			}
			// longValue keeps only the low 64 bits of a larger INTEGER.
			return value.getBigInteger().longValue();
		}
		
		@Override
		public Long getDefaultValue(String strValue, byte tag){
			return Long.parseLong(strValue);
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_Integer)
				return true;
			else
				return false;
		}
		
		@Override
		public byte getDefaultTag() {
			return DerValue.tag_Integer;
		}

	}

	// 06. BigInteger
	class BigIntegerAdapter implements DerAdapter<BigInteger> {

		@Override
		public void encode(BigInteger value, DerOutputStream out, byte tag)
				throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException(
						"Unsupported tag for BigInteger: " + tag);
			}
			out.putInteger(value);
		}

		@Override
		public BigInteger decode(DerValue value, byte tag) throws IOException {
			if (tag != DerValue.tag_Integer) {
				throw new RuntimeException(
						"Unsupported tag for BigInteger: " + tag);
			}
			if (value.tag != DerValue.tag_Integer) {
				throw new RuntimeException(
						"Unsupported data tag for BigInteger: " + value.tag);
			}
			return value.getBigInteger();
		}
		
		@Override
		public BigInteger getDefaultValue(String strValue, byte tag){
			return new BigInteger(strValue);
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_Integer)
				return true;
			else
				return false;
		}

		@Override
		public byte getDefaultTag() {
			return DerValue.tag_Integer;
		}

	}

	// 07. String
	class StringAdapter implements DerAdapter<String> {

		@Override
		public void encode(String value, DerOutputStream out, byte tag)
				throws IOException {
			// Only IA5String and UTF8String can be written, and any other tag throws.
			if (tag == DerValue.tag_IA5String)
				out.putIA5String(value);
			else if (tag == DerValue.tag_UTF8String)
				out.putUTF8String(value);
			else
				throw new RuntimeException("Unsupported tag for string: " + tag);
		}

		@Override
		public String decode(DerValue value, byte tag) throws IOException {
			// The tag parameter is ignored here; the string type is chosen from the value's own
			// tag. PrintableString, T61String, GeneralString and BMPString can be read, but
			// supportTag reports only the two writable types.
			if (value.tag == DerValue.tag_IA5String)
				return value.getIA5String();
			else if (value.tag == DerValue.tag_UTF8String)
				return value.getUTF8String();
			else if (value.tag == DerValue.tag_PrintableString)
				return value.getPrintableString();
			else if (value.tag == DerValue.tag_T61String)
				return value.getT61String();
			else if (value.tag == DerValue.tag_GeneralString)
				return value.getGeneralString();
			else if (value.tag == DerValue.tag_BMPString)
				return value.getBMPString();
			else
				throw new RuntimeException("Unsupported tag for string: " + value.tag);
		}
		
		@Override
		public String getDefaultValue(String strValue, byte tag){
			return strValue;
		}
		
		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_IA5String || tag == DerValue.tag_UTF8String)
				return true;
			else
				return false;
		}

		@Override
		public byte getDefaultTag() {
			return DerValue.tag_UTF8String;
		}

	}

	// 08.byte[]
	class BytesAdapter implements DerAdapter<byte[]> {

		@Override
		public void encode(byte[] value, DerOutputStream out, byte tag)
				throws IOException {
			// With DerEncoding.TAG_BYTES, the array is emitted as is, with no tag or length added.
			if (tag == DerValue.tag_BitString)
				out.putBitString(value);
			else if (tag == DerValue.tag_OctetString)
				out.putOctetString(value);
			else if(tag == DerEncoding.TAG_BYTES)
				out.write(value);
			else
				throw new IOException("Invalid setting tag for bytes: " + tag);
		}

		@Override
		public byte[] decode(DerValue value, byte tag) throws IOException {
			// TAG_BYTES is tested on the requested tag before the value's tag is examined, and it
			// returns value.toByteArray() directly, bypassing the BIT STRING and OCTET STRING
			// checks.
			if(tag == DerEncoding.TAG_BYTES)
				return value.toByteArray();
			if (value.tag == DerValue.tag_BitString)
				return value.getBitString();
			else if (value.tag == DerValue.tag_OctetString)
				return value.getOctetString();
			else
				throw new RuntimeException("Invalid setting tag for bytes: " + value.tag);
		}
		
		@Override
		public byte[] getDefaultValue(String strValue, byte tag){
			try {
				// Default bytes are given as Base64 text. A decoding IOException is rethrown
				// unchecked because getDefaultValue declares no checked exceptions.
				return Base64.decode(strValue);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_OctetString || tag == DerValue.tag_BitString)
				return true;
			else
				return false;
		}

		@Override
		public byte getDefaultTag() {
			return DerValue.tag_BitString;
		}
	}

	// 09.oid
	class ObjectIdentifierAdapter implements DerAdapter<ObjectIdentifier> {

		@Override
		public void encode(ObjectIdentifier value, DerOutputStream out, byte tag)
				throws IOException {
			// The tag argument is not checked; this adapter writes an OBJECT IDENTIFIER whatever
			// tag it receives.
			out.putOID(value);
		}

		@Override
		public ObjectIdentifier decode(DerValue value, byte tag)
				throws IOException {
			if (value.tag != DerValue.tag_ObjectId)
				throw new RuntimeException("Invalid setting tag for OID: " + value.tag);
			return value.getOID();
		}

		@Override
		public ObjectIdentifier getDefaultValue(String strValue, byte tag){
			try {
				// The string is passed to the ObjectIdentifier constructor, and its IOException is
				// wrapped unchecked.
				return new ObjectIdentifier(strValue);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_ObjectId)
				return true;
			else
				return false;
		}
		
		@Override
		public byte getDefaultTag() {
			return DerValue.tag_ObjectId;
		}
	}
	
	class DateAdapter implements DerAdapter<Date>
	{

		@Override
		public void encode(Date value, DerOutputStream out, byte tag)
				throws IOException {
			// An explicit UTCTime or GeneralizedTime tag forces that form, while tag 0 chooses by
			// year.
			if(tag == DerValue.tag_UtcTime)
				out.putUTCTime(value);
			else if( tag ==  DerValue.tag_GeneralizedTime)
				out.putGeneralizedTime(value);
			else if(tag == 0)
			{
				// tag == 0 -> 按系统定义的日期来 tag 数字
				Calendar c = Calendar.getInstance();
				c.setTime(value);
				// The year is read in the default time zone's calendar; years 1950 through 2049
				// inclusive use UTCTime and all others use GeneralizedTime.
				if(c.get(Calendar.YEAR) >= 1950 && c.get(Calendar.YEAR) <= 2049)
					out.putUTCTime(value);
				else
					out.putGeneralizedTime(value);
			}
			else
				throw new IOException("不支持的日期标签：" + tag +"。");
			
		}

		@Override
		public Date decode(DerValue value, byte tag) throws IOException {
			// Either time type decodes regardless of the requested tag, and anything else throws
			// IOException.
			if(value.tag == DerValue.tag_UtcTime)
				return value.getUTCTime();
			else if(value.tag ==  DerValue.tag_GeneralizedTime)
				return value.getGeneralizedTime();
			throw new IOException("Invalid value for date: "+ value.tag);
		}
		
		/**
		 * One formatter per adapter instance, which parses default values as year-month-day
		 * hours:minutes:seconds in the default time zone.
		 */
		private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		@Override
		public Date getDefaultValue(String strValue, byte tag){
			try {
				// ParseException is rethrown unchecked, so malformed default text fails at the
				// call site.
				return DATE_FORMAT.parse(strValue);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean supportTag(byte tag) {
			if(tag == DerValue.tag_UtcTime || tag == DerValue.tag_GeneralizedTime)
				return true;
			else
				return false;
		}

		@Override
		public byte getDefaultTag() {
			// GeneralizedTime is the default, so through the wrapper a zero tag encodes dates in
			// that form.
			return DerValue.tag_GeneralizedTime;
		}
		
	}

}
