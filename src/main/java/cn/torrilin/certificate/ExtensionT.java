/*
 * Ties an extension's encoded value to a typed object. The type is taken from the type argument
 * that a concrete subclass gives ExtensionT. The object-based constructors DER-encode the object
 * into value, and the byte-based ones decode value into the object. Both paths look up the type on
 * first use and cache it.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerEncoding;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型证书扩展
 * <p>证书扩展的类型自择</p>
 */
public class ExtensionT<T> extends Extension {
	private T object;

	public T getObject() {
		return object;
	}

	private Type type;
	/**
	 * Tag passed to the encoder; it stays 0 unless the concrete class has a readable static Byte
	 * field named TAG.
	 */
	private byte tag = 0;

	private Type getType() {
		if (this.type != null) {
			return this.type;
		}

		Class<?> cls = this.getClass();
		this.type = getType(cls);

		try {
			// Any failure here, such as no TAG field, a non-static field, a value that is not a
			// Byte or a field that cannot be accessed, is swallowed and leaves tag at 0.
			Field f = cls.getDeclaredField("TAG");
			this.tag = (Byte) f.get(null);
		} catch (Exception e) {
		}
		return this.type;
	}

	private static Type getType(Class<?> thisClass) {
		// For class Foo extends ExtensionT<Bar>, the first superclass is ExtensionT<Bar> and Bar
		// is returned. For Baz extends Foo, the loop first meets Foo, climbs once and then finds
		// Bar. A plain new ExtensionT<Bar>(...) has Extension as its superclass, climbs to Object
		// and throws.
		Type type = thisClass.getGenericSuperclass();
		while (true) {
			if (type instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) type;
				if (pt.getRawType().equals(ExtensionT.class)) {
					return pt.getActualTypeArguments()[0];
				}
			}

			if (type.equals(Object.class)) {
				break;
			}
			// walk up to the next superclass
			type = (type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type).getGenericSuperclass();
		}
		throw new RuntimeException("这不可能：" + thisClass);
	}

	private byte[] encode(T value) throws Exception {
		DerOutputStream out = new DerOutputStream();
		Type type = getType();
		// getType runs before encoding so that tag has been read from TAG by the time the encoder
		// uses it.
		DerEncoding.encode(value, out, this.tag, type);
		return out.toByteArray();
	}

	/**
	 * 由给定值构造一个泛型扩展
	 * @param oid
	 *            扩展的ID对象
	 * @param obj
	 *            扩展的值
	 */
	public ExtensionT(ObjectIdentifier oid, T obj) throws Exception {
		this.object = obj;
		this.oid = oid;
		this.value = encode(obj);
	}

	public ExtensionT(ObjectIdentifier oid, T obj, boolean critical) throws Exception {
		this.object = obj;
		this.oid = oid;
		this.value = encode(obj);
		this.critical = critical;
	}

	/**
	 * 由给定值构造一个泛型扩展
	 * @param oid
	 *            扩展的ID字符串
	 * @param obj
	 *            扩展的值
	 */
	public ExtensionT(String oid, T obj) throws Exception {
		this.object = obj;
		this.oid = new ObjectIdentifier(oid);
		this.value = encode(obj);
	}

	public ExtensionT(String oid, T obj, boolean critical) throws Exception {
		this.object = obj;
		this.oid = new ObjectIdentifier(oid);
		this.value = encode(obj);
		this.critical = critical;
	}

	/**
	 * 由指定的扩展值数据构造
	 * @param value 被编码过的扩展值数据
	 * @param oid 指定的扩展元素标识符
	 * @throws Exception
	 */
	public ExtensionT(byte[] value, ObjectIdentifier oid) throws Exception {
		super(oid, value);
		// Decoding needs only the type. The same raw bytes are kept as value, and the object is
		// whatever the decoder builds from them.
		this.object = DerEncoding.decode(value, getType());
	}

	public ExtensionT(byte[] value, ObjectIdentifier oid, boolean critical) throws Exception {
		super(oid, critical, value);
		this.object = DerEncoding.decode(value, getType());
	}

	/**
	 * 由指定的扩展值数据构造
	 * @param value 被编码过的扩展值数据
	 * @param oid 指定的扩展元素标识符
	 * @throws Exception
	 */
	public ExtensionT(byte[] value, String oid) throws Exception {
		super(new ObjectIdentifier(oid), value);
		this.object = DerEncoding.decode(value, getType());
	}

	public ExtensionT(byte[] value, String oid, boolean critical) throws Exception {
		super(new ObjectIdentifier(oid), critical, value);
		this.object = DerEncoding.decode(value, getType());
	}
}
