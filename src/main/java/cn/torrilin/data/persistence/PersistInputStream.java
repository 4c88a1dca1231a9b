/*
 * Rebuilds values by recursing over the requested Type. It tries, in turn, a registered Persister,
 * primitives and their boxes, UUID, strings, byte arrays and dates, generic arrays, List, Set and
 * Map, and plain arrays. Last, it builds a bean with its constructor; the bean's fields arrive as
 * a count followed by name and value pairs. Nested values are decoded through their declared
 * generic types.
 */
package cn.torrilin.data.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PersistInputStream extends BasicInputStream {
	public PersistInputStream(InputStream stm) {
		super(stm);
	}
	private PerisistSupport support = new PerisistSupport();
	public void registerPersister(Persister persister) {
		support.registerPersister(persister);
	}
	public <E> E read(Class<E> cls) throws IOException {
		return (E) read((Type) cls);
	}
	private static Class getClass(Type type) throws IOException {
		if (type instanceof ParameterizedType)
			return (Class) ((ParameterizedType)type).getRawType();
		else if (type instanceof Class)
			return (Class) type;		
		else throw new IOException("不支持的类型：" + type);
	}
	private Object read(Type type) throws IOException {
		// Persisters are consulted only for raw classes, so a parameterized type such as
		// List<String> never reaches one.
		if (type instanceof Class) {
			Class cls = (Class) type;
			Persister persister = support.getPersister(cls);
			if (persister != null) return persister.load(this);
		}
		// Primitive and boxed types share one encoding, so int and Integer fields decode alike.
		if (type.equals(boolean.class)|| type.equals(Boolean.class))
			return new Boolean(readBoolean());
		else if (type.equals(double.class)|| type.equals(Double.class))
			return new Double(readDouble());
		else if (type.equals(int.class)|| type.equals(Integer.class))
			return new Integer(readInt());
		else if (type.equals(long.class)|| type.equals(Long.class))
			return new Long(readLong());
		else if (type.equals(short.class)|| type.equals(Short.class))
			return new Short(readShort());
		else if (type.equals(java.util.UUID.class))
			return readUUID();
		else if (type.equals(String.class))
			return readString();
		else if (type.equals(StringBuilder.class))
			return new StringBuilder(readString());
		else if (type.equals(byte[].class))
			return readBytes();
		else if (type.equals(Date.class))
			return readDate();
		else if (type instanceof GenericArrayType) {
			GenericArrayType gat = (GenericArrayType) type;
			int len = readInt();
			if (len < 0) throw new IOException("长度无效：" + len);
			Type componentType = gat.getGenericComponentType();
			// The array is created with the component's raw class, so a List<String>[] yields a
			// List[].
			Class componentClass = getClass(componentType);
			List<Object> elements = new ArrayList<Object>();
			for (int i = 0; i < len; i++) {
				elements.add(read(componentType));
			}
			Object array = Array.newInstance(componentClass, elements.size());
			for (int i = 0; i < elements.size(); i++) {
				Array.set(array, i, elements.get(i));
			}
			return array;
		}
		else if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			// Any List type is rebuilt as an ArrayList, any Set as a HashSet and any Map as a
			// HashMap; a negative count yields an empty collection.
			if (List.class.isAssignableFrom((Class) pt.getRawType())) {
				int length = readInt();
				List list = new ArrayList();
				for (int i =0; i < length; i++) {
					list.add(read(pt.getActualTypeArguments()[0]));
				}
				return list;
			}
			else if (Set.class.isAssignableFrom((Class) pt.getRawType())) {
				int length = readInt();
				Set list = new HashSet();
				for (int i =0; i < length; i++) {
					list.add(read(pt.getActualTypeArguments()[0]));
				}
				return list;
			}
			else if (Map.class.isAssignableFrom((Class) pt.getRawType())) {
				int size = readInt();
				Map map = new HashMap();
				for (int i = 0; i < size; i++) {
					map.put(read(pt.getActualTypeArguments()[0]), read(pt.getActualTypeArguments()[1]));
				}
				return map;
			}
		}
		Class cls = null;
		try {
			// Other Type kinds fail this cast and are reported as unsupported, for example type
			// variables, wildcards, or parameterized types other than List, Set and Map.
			cls = (Class) type;
		} catch (Exception ex) {
			throw new IOException ("不支持的类型。" + type);
		}
		if (cls.isArray()) {
			int len = readInt();
			if (len < 0) throw new IOException("长度无效：" + len);
			Class componentType = cls.getComponentType();
			List<Object> elements = new ArrayList<Object>();
			for (int i = 0; i < len; i++) {
				elements.add(read(componentType));
			}
			// Array.set unboxes each element, so an int[] is filled from the Integer values read
			// above.
			Object array = Array.newInstance(componentType, elements.size());
			for (int i = 0; i < elements.size(); i++) {
				Array.set(array, i, elements.get(i));
			}			
			return array;
		}
		Object obj = null;
		try {
			// Only a public no-argument constructor is used; if there is none, the read fails.
			obj = cls.getConstructor().newInstance();
		} catch (Exception e) {
			throw new IOException("无法创建对象：" + type + "。", e);
		}
		// Fields absent from the stream, such as those the writer skipped as null, keep what the
		// constructor set.
		int size = readInt();
		for (int i = size; i > 0; i--) {
			String fieldName = readString();
			Field fld;
			try {
				// Only fields declared on cls itself are found, not inherited ones, and an unknown
				// name stops the read.
				fld = cls.getDeclaredField(fieldName);
			} catch (Exception e) {
				throw new IOException("无法读取属性" + fieldName + "，因为不存在。", e);
			}
			if (fld.getAnnotation(PersistField.class) == null) {
				System.out.println("无法设置属性" + fieldName + "，因为不存在或者无法设置。");
				// The value is still read and dropped, so the stream stays aligned for the next
				// field.
				read(fld.getGenericType());
				continue;
			}
			fld.setAccessible(true);
			try {
				fld.set(obj, read(fld.getGenericType()));
			} catch (Exception e) {
				throw new IOException("设置属性" + fieldName + "出错：" + e.getClass() + "。", e);
			}			
		}
		return obj;
	}
}
