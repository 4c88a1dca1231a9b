/*
 * Holds one tagged value: the int field vt says which kind of object sits in value, and the two
 * are always set together. Each typed constructor turns a null argument into VT_NULL, and each
 * typed getter throws unless the tag matches. equals and hashCode compare the tag first and then
 * the value, with byte arrays compared by content. writeTo and readFrom move a value through a
 * DataStream, with an optional leading tag. The s_types table and the shared date pattern convert
 * values to and from text type names.
 */
package cn.torrilin.bbf.datatype;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.bbf.data.PersistStream;
import cn.torrilin.util.BytesUtil;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/***
 * 类Variant。为流通用的变体类型。
 */
public class Variant implements Serializable {

	private static final long serialVersionUID = 2711451154148878330L;

	/**
	 * 空类型。
	 */
	public static final int VT_NULL = 0x0000;

	/**
	 * 整数类型。
	 */
	public static final int VT_I4 = 0x0003;

	/**
	 * 双精浮点类型。
	 */
	public static final int VT_DOUBLE = 0x0005;

	/**
	 * 日期时间类型。
	 */
	public static final int VT_DATE = 0x0007;

	/**
	 * 字符串类型。
	 */
	public static final int VT_BSTR = 0x0008;

	/**
	 * 对象引用。
	 */
	public static final int VT_DISPATCH = 0x0009;

	/**
	 * 布尔类型。
	 */
	public static final int VT_BOOL = 0x000B;

	/**
	 * 链表类型。
	 */
	public static final int VT_LIST = 0x008C;

	/**
	 * 二进制类型。
	 */
	public static final int VT_BYTES = 0x0091;

	/**
	 * 值。
	 */
	private Object value;

	/**
	 * 变量类型。
	 */
	private int vt;

	/**
	 * 获取本类的变量类型。
	 * 
	 * @return 返回变量类型，VT_为前缀的常量。
	 */
	public int getVT() {
		return vt;
	}

	/**
	 * 获取变量内保存的值。
	 * 
	 * @return 返回变量保存的值。
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * NULL值构造。
	 */
	public Variant() {
		vt = VT_NULL;
	}

	/**
	 * 整数构造函数。
	 * 
	 * @param number
	 *            整数。
	 */
	public Variant(int number) {
		// The value is boxed so that getIntVal, equals and writeTo can cast it straight back to
		// Integer.
		value = (Integer) number;
		vt = VT_I4;
	}

	/**
	 * 布尔值构造函数。
	 * 
	 * @param flag
	 *            布尔值
	 */
	public Variant(boolean flag) {
		value = (Boolean) flag;
		vt = VT_BOOL;
	}

	/**
	 * 日期构造函数。
	 * 
	 * @param date
	 *            日期。
	 */
	public Variant(Date date) {
		if (date == null) {
			this.setNull();
			return;
		}

		// Stores a new Date with the same millisecond time, so later changes to the caller's Date
		// do not alter this value; getDateVal, however, hands out the stored instance itself.
		value = new Date(date.getTime());
		vt = VT_DATE;
	}

	/**
	 * 浮点数构造函数。
	 * 
	 * @param number
	 *            浮点数
	 */
	public Variant(double number) {
		value = (Double) number;
		vt = VT_DOUBLE;
	}

	/**
	 * 字符串构造函数。
	 * 
	 * @param text
	 *            串。
	 */
	public Variant(String text) {
		if (text == null) {
			this.setNull();
			return;
		}

		value = text;
		vt = VT_BSTR;
	}

	/**
	 * 构造函数。
	 * 
	 * @param bytes
	 *            设置二进制数据。
	 */
	public Variant(byte[] bytes) {
		if (bytes == null) {
			this.setNull();
			return;
		}

		// Copied so that later edits to the caller's array do not reach this value; getBytesVal
		// copies again on the way out.
		value = Arrays.copyOf(bytes, bytes.length);
		vt = VT_BYTES;
	}

	/**
	 * 构造函数。
	 * 
	 * @param list
	 *            链表。
	 */
	public Variant(TypedList list) {
		if (list == null) {
			this.setNull();
			return;
		}

		// Kept by reference, so later changes to the TypedList show through this Variant and
		// change its equals and hashCode results.
		value = list;
		vt = VT_LIST;
	}

	/**
	 * 构造函数。
	 * 
	 * @param PersistStream
	 *            持久化流对象。
	 */
	public Variant(PersistStream PersistStream) {
		if (PersistStream == null) {
			this.setNull();
			return;
		}

		value = PersistStream;
		vt = VT_DISPATCH;
	}

	/**
	 * 判断是否为空值。
	 * 
	 * @return 返回是否为空值。
	 */
	public boolean isNull() {
		if (vt == VT_NULL) {
			return true;
		}

		return false;
	}

	/**
	 * 获取整数值。
	 * 
	 * @return 返回整数值。
	 * @throws Exception
	 *             异常。
	 */
	public int getIntVal() throws Exception {
		// No conversion is tried: a VT_DOUBLE holding 3.0 still makes getIntVal throw.
		if (vt != VT_I4) {
			throw new Exception("Not a int value.");
		}

		return (Integer) value;
	}

	/**
	 * 获取布尔值。
	 * 
	 * @return 返回布尔值。
	 * @throws Exception
	 *             异常。
	 */
	public boolean getBoolVal() throws Exception {
		if (vt != VT_BOOL) {
			throw new Exception("Not a boolean value.");
		}

		return (Boolean) value;
	}

	/**
	 * 获取日期值。
	 * 
	 * @return 返回日期值。
	 * @throws Exception
	 *             异常。
	 */
	public Date getDateVal() throws Exception {
		if (vt != VT_DATE) {
			throw new Exception("Not a date value.");
		}

		return (Date) value;
	}

	/**
	 * 获取浮点值。
	 * 
	 * @return 返回浮点值。
	 * @throws Exception
	 *             出错时。
	 */
	public double getDoubleVal() throws Exception {
		if (vt != VT_DOUBLE) {
			throw new Exception("Not a double value.");
		}

		return (Double) value;
	}

	/**
	 * 获取字符串值。
	 * 
	 * @return 返回字符串值。
	 * @throws Exception
	 *             出错时。
	 */
	public String getStrVal() throws Exception {
		if (vt != VT_BSTR) {
			throw new Exception("Not a string value.");
		}

		return (String) value;
	}

	/**
	 * 获取二进制值。
	 * 
	 * @return 返回二进制值的副本。
	 * @throws Exception
	 *             出错时。
	 */
	public byte[] getBytesVal() throws Exception {
		if (vt != VT_BYTES) {
			throw new Exception("Not a bytes value.");
		}

		// Each call returns a fresh copy, so callers can edit the result freely.
		return Arrays.copyOf((byte[]) value, ((byte[]) value).length);
	}

	/**
	 * 获取链表值。
	 * 
	 * @return 返回链表值。
	 * @throws Exception
	 *             出错时。
	 */
	public TypedList getListVal() throws Exception {
		if (vt != VT_LIST) {
			throw new Exception("Not a list value.");
		}

		return (TypedList) value;
	}

	/**
	 * 获取PersistStream对象值。
	 * 
	 * @return 返回PersistStream对象值。
	 * @throws Exception
	 *             出错时。
	 */
	public PersistStream getDispVal() throws Exception {
		if (vt != VT_DISPATCH) {
			throw new Exception("Not a dispatch value.");
		}

		return (PersistStream) value;
	}

	/**
	 * 从一个对象构造。支持的对象类有： <br>
	 * Variant <br>
	 * Integer <br>
	 * Boolean <br>
	 * Double <br>
	 * Date <br>
	 * String <br>
	 * byte[] <br>
	 * TypedList <br>
	 * PersistStream 。
	 * 
	 * @param obj
	 *            对象。
	 * @throws Exception
	 *             当对象类型不支持时。
	 */
	public Variant(Object obj) throws Exception {
		// Builds a temporary Variant through the matching typed constructor and then takes over
		// its tag and value; a Variant argument is not rebuilt, so the two instances end up
		// sharing one value object.
		Variant other = null;

		if (obj instanceof Variant) {
			other = (Variant) obj;
		} else if (obj instanceof Integer) {
			other = new Variant((int) (Integer) obj);
		} else if (obj instanceof Boolean) {
			other = new Variant((boolean) (Boolean) obj);
		} else if (obj instanceof Double) {
			other = new Variant((double) (Double) obj);
		} else if (obj instanceof Date) {
			other = new Variant((Date) obj);
		} else if (obj instanceof String) {
			other = new Variant((String) obj);
		} else if (obj instanceof byte[]) {
			other = new Variant((byte[]) obj);
		} else if (obj instanceof TypedList) {
			other = new Variant((TypedList) obj);
		} else if (obj instanceof PersistStream) {
			other = new Variant((PersistStream) obj);
		} else {
			// Any other class is rejected here, for example Long or Float.
			throw new Exception("Unsupported data type: " + obj.getClass().toString() + ".");
		}

		copy(other);
	}

	/**
	 * 设置为NULL。
	 */
	private void setNull() {
		vt = VT_NULL;
	}

	/**
	 * 复制另一个值类型。
	 * 
	 * @param src
	 *            来源对象。
	 */
	private void copy(Variant src) {
		// Takes the reference only; for VT_BYTES both Variants then share one array.
		vt = src.vt;
		value = src.value;
	}

	/**
	 * 静态方法进行比较。
	 * 
	 * @param obj1
	 *            对象1。
	 * @param obj2
	 *            对象2。
	 * @return 返回相等或者不等。
	 */
	public static boolean equals(Variant obj1, Variant obj2) {
		// A null first argument counts as equal to null or to any VT_NULL Variant, which mirrors
		// how the instance equals treats a null argument.
		if (obj1 == null) {
			if (obj2 == null) {
				return true;
			} else if (obj2.vt == VT_NULL) {
				return true;
			}

			return false;
		}

		return obj1.equals(obj2);
	}

	/**
	 * 比较相等。
	 * 
	 * @param obj
	 *            比较的对象。
	 * @return 返回相等或者不等。
	 */
	public boolean equals(Object obj) {
		Variant var = null;

		if (obj == null) {
			return vt == VT_NULL;
		}

		if (obj instanceof Variant) {
			var = (Variant) obj;
		} else {
			try {
				// A plain object is wrapped first, so new Variant(5).equals(Integer.valueOf(5)) is
				// true; a class the Object constructor rejects gives false instead of an
				// exception.
				var = new Variant(obj);
			} catch (Exception ex) {
				return false;
			}
		}

		// Tags must match, so new Variant(1) and new Variant(1.0) are unequal (VT_I4 against
		// VT_DOUBLE).
		if (vt != var.vt) {
			return false;
		}

		switch (vt) {
		case VT_NULL:
			return true;
		case VT_BYTES:
			return Arrays.equals((byte[]) value, (byte[]) var.value);
		default:
			// Every other tag defers to the stored object's own equals, so VT_LIST and VT_DISPATCH
			// values follow TypedList's or the PersistStream implementation's rules.
			return value.equals(var.value);
		}
	}

	/**
	 * 计算哈希值。
	 * 
	 * @return 返回哈希值。
	 */
	public int hashCode() {
		if (vt == VT_NULL) {
			// All VT_NULL values are equal, so they share one fixed hash.
			return 0xCCCCCCCC;
		}
		if (vt == VT_BYTES) {
			// Hashes the array content to stay consistent with the Arrays.equals test in equals.
			return Arrays.hashCode((byte[]) value);
		}

		return value.hashCode();
	}

	/**
	 * 日期时间格式，为yyyy-MM-dd'T'HH:mm:ss.SSS。其中的T按文本输出。
	 */
	private static final ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
		// SimpleDateFormat instances are not thread-safe, so each thread gets its own instance
		// with the same pattern.
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		}
	};

	/**
	 * 转换输出。
	 * 
	 * @return 返回字符串。
	 */
	public String toString() {
		// String values are quoted and inner double quotes escaped: the text a"b prints as "a\"b"
		// with the surrounding quotes included.
		switch (vt) {
		case VT_I4:
		case VT_DOUBLE:
		case VT_BOOL:
		case VT_DISPATCH:
		case VT_LIST:
			return value.toString();
		case VT_DATE:
			return df.get().format((Date) value);
		case VT_NULL:
			return "null";
		case VT_BYTES:
			return BytesUtil.toString((byte[]) value);
		case VT_BSTR:
			return "\"" + ((String) value).replace("\"", "\\\"") + "\"";
		default:
			return "";
		}
	}

	/**
	 * 将本数据写入DataStream。
	 * 
	 * @param dos
	 *            数据流。
	 * @param typed
	 *            是否要写入类型信息。
	 * @param clearDirty
	 *            是否要清除Dirty标识。
	 * @throws IOException
	 *             当IO异常时。
	 */
	public void writeTo(DataStream dos, boolean typed, boolean clearDirty) throws IOException {
		// When typed is true the tag goes out before the payload; readFrom(DataStream) reads it
		// back with one read() call, so these two methods must change together.
		if (typed) {
			dos.getStream().write(vt);
		}

		switch (vt) {
		case VT_I4:
			dos.write((int) (Integer) this.value);
			break;
		case VT_DOUBLE:
			dos.write((double) (Double) this.value);
			break;
		case VT_BOOL:
			dos.write((boolean) (Boolean) this.value);
			break;
		case VT_BSTR:
			dos.write((String) this.value);
			break;
		case VT_DATE:
			dos.write((Date) this.value);
			break;
		case VT_BYTES:
			dos.write((byte[]) this.value);
			break;
		case VT_LIST:
			dos.write((TypedList) this.value, clearDirty);
			break;
		case VT_DISPATCH:
			dos.write((PersistStream) this.value, clearDirty);
			break;
		// A null value writes no payload, so a typed null takes up only its tag.
		case VT_NULL:
		default:
			break;
		}
	}

	/**
	 * 从流中读取值。
	 * 
	 * @param dis
	 *            数据流。
	 * @param vt
	 *            要读取的数据类型。
	 * @throws IOException
	 *             当IO异常时。
	 */
	public static Variant readFrom(DataStream dis, int vt) throws IOException {
		// Reads only the payload for a tag the caller already knows; the order of reads must match
		// what writeTo wrote for that tag.
		switch (vt) {
		case VT_NULL:
			return new Variant();
		case VT_I4:
			return new Variant(dis.readLong());
		case VT_DOUBLE:
			return new Variant(dis.readDouble());
		case VT_BOOL:
			return new Variant(dis.readBoolean());
		case VT_BSTR:
			return new Variant(dis.readString());
		case VT_DATE:
			return new Variant(dis.readDate());
		case VT_BYTES:
			return new Variant(dis.readBytes());
		case VT_LIST:
			return new Variant(dis.readArray());
		case VT_DISPATCH:
			// Any Exception from reading or wrapping the object is rethrown as an IOException that
			// keeps the original cause.
			try {
				return new Variant(dis.readObject());
			} catch (Exception e) {
				throw new IOException("Fail to read object.", e);
			}
		// An unknown tag raises a RuntimeException rather than an IOException, so callers catching
		// only IOException will not see it.
		default:
			throw new RuntimeException("Unknown data type.");
		}
	}

	/**
	 * 从流中读取值。
	 * 
	 * @param dis
	 *            数据流。
	 * @throws IOException
	 *             当IO异常时。
	 */
	public static Variant readFrom(DataStream dis) throws IOException {
		int vt = dis.getStream().read();

		// read() returns a negative number at end of stream, which is reported here instead of
		// being treated as a tag.
		if (vt < 0) {
			throw new IOException("End of stream reached.");
		}

		return readFrom(dis, vt);
	}

	/**
	 * Only the five names registered below are known; any other name makes the (String, String)
	 * constructor and toString(String, Object) throw.
	 */
	private static Map<String, Integer> s_types = new HashMap<String, Integer>();

	/**
	 * getDataType returns null for tags without an entry here, such as VT_NULL, VT_DOUBLE or
	 * VT_LIST.
	 */
	private static Map<Integer, Class> s_classes;

	/**
	 * 初始化。
	 */
	static {
		s_types.put("string", VT_BSTR);
		s_types.put("int", VT_I4);
		s_types.put("boolean", VT_BOOL);
		s_types.put("datetime", VT_DATE);
		s_types.put("bin.base64", VT_BYTES);

		s_classes = new HashMap<Integer, Class>();
		s_classes.put(VT_BSTR, String.class);
		// Registered as the primitive int.class, not Integer.class.
		s_classes.put(VT_I4, int.class);
		s_classes.put(VT_BOOL, boolean.class);
		s_classes.put(VT_DATE, Date.class);
		s_classes.put(VT_BYTES, byte[].class);
	}

	/**
	 * 获取数据类型。
	 * 
	 * @return 返回数据类型。
	 */
	public Class<?> getDataType() {
		return s_classes.get(vt);
	}

	/**
	 * 字符串构造。
	 * 
	 * @param datatype
	 *            数据类型。
	 * @param data
	 *            数据。
	 */
	public Variant(String datatype, String data) throws Exception {
		// Parses text according to its type name; for example ("int", "42") gives VT_I4 holding
		// 42, and a number parse failure throws from Integer.parseInt.
		Integer type = s_types.get(datatype);

		if (type == null) {
			throw new Exception("Unknown data type: " + datatype);
		}

		switch (type) {
		case VT_BSTR:
			value = data;
			break;
		case VT_I4:
			value = Integer.parseInt(data);
			break;
		case VT_BOOL:
			// Only "0" and "1" are accepted, so "true" throws.
			if (data.equals("0")) {
				value = false;
			} else if (data.equals("1")) {
				value = true;
			} else {
				throw new Exception("Invalid boolean value: " + data);
			}
			break;
		case VT_DATE:
			// Dates must match the same thread-local pattern that toString uses.
			value = df.get().parse(data);
			break;
		case VT_BYTES:
			value = Base64.decode(data);
			break;
		case VT_DOUBLE:
			value = Double.parseDouble(data);
			break;
		default:
			throw new Exception("Invalid data type: " + datatype);
		}

		vt = type;
	}

	/**
	 * 字符串转换。
	 * 
	 * @param datatype
	 *            数据类型。
	 * @param data
	 *            数据。
	 * @return 返回数据。
	 */
	public static String toString(String datatype, Object data) throws Exception {
		// Performs the reverse of the (String, String) constructor, for example ("boolean", true)
		// gives "1". A null value returns an empty string before the type name is even looked up.
		if (data == null) {
			return "";
		}
		Date d;
		Integer type = s_types.get(datatype);

		if (type == null) {
			throw new Exception("Unknown data type: " + datatype);
		}

		switch (type) {
		case VT_BSTR:
		case VT_I4:
		case VT_DOUBLE:
			return data.toString();
		case VT_BOOL:
			return ((boolean) (Boolean) data) ? "1" : "0";
		case VT_DATE:
			d = (Date) data;
			return df.get().format(d);
		case VT_BYTES:
			return Base64.encode((byte[]) data);
		default:
			throw new Exception("Invalid data type: " + datatype);
		}
	}
}
