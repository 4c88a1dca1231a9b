/*
 * Converts annotated bean objects to and from DER bytes by reflection. Encoding checks, in order:
 * null (written as DER NULL), an OCTET STRING wrapper, a type adapter from the shared registry, a
 * List, a class with its own encode method, a CHOICE, and otherwise a bean whose fields are
 * written inside one SEQUENCE or the given tag. Decoding follows the same order. An OwnerTypes
 * chain records the enclosing declared types so that type variables in fields can be resolved.
 * DerField.set and DerField.encode call back into these methods for each member, so the recursion
 * passes through both classes.
 */
package cn.torrilin.data.ex;

import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "rawtypes" })
public class DerEncoding {

	public static final byte TAG_BYTES = -1;

	/**
	 * Encode value from a bean object.
	 */
	public static byte[] encode(Object obj) throws Exception {
		DerOutputStream out = new DerOutputStream();
		// Tag 0 means the tag is chosen by the value's type, and the runtime class serves as the
		// declared type.
		encode(obj, out, (byte) 0, obj.getClass());
		return out.toByteArray();
	}

	// Shared by encode, decode and isTagAssignable, and looked up by declared type, so an adapter
	// takes priority over List and bean handling.
	private static final DerAdapterAgent adapters = new DerAdapterAgent();

	@SuppressWarnings("unchecked")
	public static void encode(Object obj, DerOutputStream out, byte tag, Type t) throws Exception {
		// Null optional or defaulted fields are filtered out in DerField.encode, so a null that
		// reaches this point becomes an explicit DER NULL.
		if (obj == null) {
			out.putNull();
			return;
		}

		// OCTET STRING wrapping a non-byte[] value: encode the value inside it
		if (tag == DerValue.tag_OctetString && !(obj instanceof byte[])) {
			// For example, a bean tagged OCTET STRING is first written with its own tag (a
			// SEQUENCE) and then wrapped, giving 04 len 30 len ...; decode reverses this by
			// parsing the octet content again.
			DerOutputStream inner = new DerOutputStream();
			encode(obj, inner, (byte) 0, t);
			out.write(tag, inner);
			return;
		}

		DerAdapter<Object> adapter = (DerAdapter<Object>) adapters.getAdapter(t);
		if (adapter != null) {
			// The adapter receives the requested tag and is responsible for applying it.
			adapter.encode(obj, out, tag);
			return;
		}

		Class<?> cls = null;
		if (t instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) t;
			cls = (Class<?>) pt.getRawType();
			if (List.class.isAssignableFrom(cls)) {
				// The element type argument is passed on, so each item is encoded with its
				// declared element type.
				encodeList(obj, out, tag, pt.getActualTypeArguments()[0]);
				return;
			}
		}

		if (t instanceof Class) {
			cls = (Class<?>) t;
		}
		// A type variable or other non-class type falls back to the object's runtime class.
		if (cls == null)
			cls = obj.getClass();

		DerClass dc = DerClassManager.getClass(cls);
		if (dc.isUseMethod()) {
			// The method's bytes are written unchanged, so it must return a complete TLV; the tag
			// argument is not applied here.
			out.write((byte[]) dc.getEncodeMethod().invoke(obj));
			return;
		}

		if (dc.isChoice()) {
			// Fields are tried in order, and DerField.encode returns false for a null member that
			// may be skipped, so only the first present alternative is written, with no wrapper.
			for (DerField f : dc) {
				if (f.encode(obj, out))
					break;
			}
			return;
		}

		DerOutputStream inner = new DerOutputStream();
		for (DerField f : dc) {
			f.encode(obj, inner);
		}
		// Each field writes its complete TLV into inner, and the result is wrapped once; tag 0
		// gives a SEQUENCE.
		if (tag == (byte) 0) {
			tag = DerValue.tag_Sequence;
		}
		out.write(tag, inner);
	}

	// Used by DerField.set to check whether an optional field with tag 0 can take a value. Without
	// an adapter, only SEQUENCE or SET tags match, which are the tags of beans and lists.
	protected static boolean isTagAssignable(byte tag, Type type) {
		DerAdapter<?> adapter = adapters.getAdapter(type);
		if (adapter != null)
			return adapter.supportTag(tag);

		if (tag == DerValue.tag_Sequence || tag == DerValue.tag_SetOf) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static void encodeList(Object obj, DerOutputStream out, byte tag, Type t)
			throws IOException, Exception {

		if (tag == (byte) 0)
			tag = DerValue.tag_Sequence;

		// a tag other than SEQUENCE/SET or context specific applies to each item
		boolean explicit = tag != DerValue.tag_Sequence && tag != DerValue.tag_SetOf && !DerValue.isTagContextSpecific(tag);

		List list = (List) obj;
		if (list != null) {
			DerOutputStream tmp = new DerOutputStream();
			for (Object item : list) {
				encode(item, tmp, explicit ? tag : (byte) 0, t);
			}
			out.write(explicit ? DerValue.tag_Sequence : tag, tmp);
		} else {
			out.write(tag, new byte[0]);
		}
	}

	/**
	 * Decode value to bean object.
	 */
	public static <T> T decode(byte[] data, Class<T> cls) throws Exception {
		// Tag 0 lets the data's own tag decide, and the owner chain starts with the requested
		// type.
		return (T) decode(new DerValue(data), (byte) 0, new OwnerTypes(cls));
	}

	public static <T> T decode(byte[] data, Type type) throws Exception {
		return (T) decode(new DerValue(data), (byte) 0, new OwnerTypes(type));
	}

	public static <T> T decode(InputStream is, Class<T> cls) throws Exception {
		return (T) decode(new DerValue(is), (byte) 0, new OwnerTypes(cls));
	}

	public static <T> List<T> decodeList(byte[] input, Class<T> cls) throws Exception {
		return (List<T>) getList(new DerValue(input), new OwnerTypes(cls));
	}

	public static <T> List<T> decodeList(DerValue input, Class<T> cls) throws Exception {
		return (List<T>) getList(input, new OwnerTypes(cls));
	}

	protected static Object decode(DerValue data, byte tag, OwnerTypes ownerType) throws Exception {

		Type t = ownerType.getCurrentType();
		// Mirrors encode: OCTET STRING content is parsed as a nested DER value unless the target
		// is byte[] itself.
		if ((tag == (byte) 0 || tag == DerValue.tag_OctetString) && data.tag == DerValue.tag_OctetString
				&& !(t.equals(byte[].class))) {
			return decode(new DerValue(data.getOctetString()), (byte) 0, ownerType);
		}

		DerAdapter<?> adapter = adapters.getAdapter(t);
		if (adapter != null) {
			return adapter.decode(data, tag);
		}

		Class<?> cls = null;
		if (t instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) t;
			cls = (Class<?>) pt.getRawType();
			if (List.class.isAssignableFrom(cls)) {
				// The element type is appended to the owner chain, so an element like T in List<T>
				// can still be resolved against enclosing types.
				return getList(data, new OwnerTypes(ownerType, pt.getActualTypeArguments()[0]));
			}
		} else if (t instanceof Class<?>) {
			cls = (Class<?>) t;
		} else if (t instanceof TypeVariable) {
			// The variable must resolve to a plain class through the owner chain; if it does not
			// resolve, an exception is thrown.
			Type rt = ownerType.getGenericType((TypeVariable) t);
			if (rt == null) {
				throw new Exception("Unsupport type: " + t);
			} else {
				cls = (Class<?>) rt;
			}
		} else {
			throw new Exception("Unsupport type: " + t);
		}

		DerClass dc = DerClassManager.getClass(cls);
		if (dc.isUseMethod()) {
			Constructor<?> c = null;

			// Constructors are tried in the order DerInputStream, DerValue, byte[], and the first
			// that exists wins; lookup failures are swallowed so the next candidate is tried.
			try {
				c = cls.getConstructor(DerInputStream.class);
			} catch (Exception e) {
			}

			if (c != null)
				return c.newInstance(data.toDerInputStream());

			try {
				c = cls.getConstructor(DerValue.class);
			} catch (Exception e) {
			}

			if (c != null)
				return c.newInstance(data);

			try {
				c = cls.getConstructor(byte[].class);
			} catch (Exception e) {
			}

			if (c != null)
				return c.newInstance(new Object[] { data.toByteArray() });

			throw new RuntimeException(cls + " no constructor support DER.");
		}

		// Other classes need a public no-argument constructor, because getConstructor only finds
		// public ones; their fields are then filled by setData.
		Object obj = cls.getConstructor().newInstance();
		setData(data, dc, obj, tag, ownerType);
		return obj;
	}

	private static List<?> getList(DerValue data, OwnerTypes ownerType) throws Exception {

		// Elements are read until the content stream is empty, each decoded with tag 0 under the
		// same owner chain; empty content gives an empty list.
		if (!data.isConstructed()) {
			throw new RuntimeException("Invalid data tag for sequence-of: " + data.tag);
		}

		List list = new ArrayList<>();
		while (data.data.available() > 0) {
			list.add(decode(data.data.getDerValue(), (byte) 0, ownerType));
		}

		return list;
	}

	public static void setData(DerValue data, Object container) throws Exception {
		DerClass dc = DerClassManager.getClass(container.getClass());

		// Classes that encode through a method cannot be filled in place and raise an exception.
		if (dc.isUseMethod()) {
			throw new RuntimeException("通过函数设置DER数据还没做。");
		} else {
			setData(data, dc, container, (byte) 0, new OwnerTypes(container.getClass()));
		}
	}

	private static void setData(DerValue data, DerClass setting, Object container, byte tag,
			OwnerTypes ownerType) throws Exception {

		if (setting.isChoice()) {
			// No tag check is made for a CHOICE. The first field that accepts the value is set,
			// and if none accepts it the container stays unchanged.
			for (DerField f : setting) {
				if (f.set(data, container, ownerType)) {
					break;
				}
			}
			return;
		}

		// Tag 0 accepts any constructed value; any other tag must match exactly.
		if (!((tag == (byte) 0 && data.isConstructed()) || (tag != 0 && tag == data.tag))) {
			throw new Exception("Invalid data for tag.");
		}

		// assign each value to the next field that accepts it
		int fieldIndex = 0;
		// Fields that reject a value (wrong context number, or an optional tag mismatch) are
		// skipped and left unset. Example: fields [a optional INTEGER, b SEQUENCE] with one
		// SEQUENCE value: a returns false, b takes it. Values left after the last field are
		// ignored, as is a value rejected by the last field.
		int total = setting.getFieldCount();
		while (fieldIndex < total && data.data.available() > 0) {
			DerValue v = data.data.getDerValue();
			DerField f = setting.getField(fieldIndex++);
			while (!f.set(v, container, ownerType) && fieldIndex < total) {
				f = setting.getField(fieldIndex++);
			}
		}

	}
}
