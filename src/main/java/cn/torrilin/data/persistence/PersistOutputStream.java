/*
 * Writes any supported object by dispatching on its runtime class. A registered Persister comes
 * first, then the built-in scalar types, then @Persist beans, and for unannotated objects maps,
 * arrays and collections, with each element written recursively. No type tags are written, so
 * PersistInputStream must be given the matching declared types to decode the result.
 */
package cn.torrilin.data.persistence;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PersistOutputStream extends BasicOutputStream {
	public PersistOutputStream(OutputStream stm) {
		super(stm);
	}
	private PerisistSupport support = new PerisistSupport();
	public void registerPersister(Persister persister) {
		support.registerPersister(persister);
	}
	public void writeObject(Object obj) throws IOException {
		// obj must not be null, because getClass throws NullPointerException, so null map entries
		// or elements fail.
		Persister persister = support.getPersister(obj.getClass());
		if (persister != null) {
			persister.save(obj, this);
			return;
		}
		if (obj instanceof Boolean) {
			write(((Boolean)obj).booleanValue());
			return;
		} else if (obj instanceof Integer) {
			write(((Integer)obj).intValue());
			return;
		} else if (obj instanceof Short) {
			write(((Short)obj).shortValue());
			return;
		} else if (obj instanceof Long) {
			write(((Long)obj).longValue());
			return;
		} else if (obj instanceof Double) {
			write(((Double)obj).doubleValue());
			return;
		} else if (obj instanceof String) {
			write((String)obj);
			return;
		} else if (obj instanceof UUID) {
			write((UUID) obj);
			return;
		} else if (obj instanceof StringBuilder) {
			write(((StringBuilder)obj).toString());
			return;
		} else if (obj instanceof Date) {
			write((Date) obj);
			return;
		} else if (obj instanceof byte[]) {
			// byte[] is matched before the array branch, so it is written as length-prefixed raw
			// bytes rather than element by element.
			write ((byte[]) obj);
			return;
		}
		Persist p = obj.getClass().getAnnotation(Persist.class);
		if (p == null) {
			if (obj instanceof Map) {
				Map map = (Map) obj;
				write(map.size());
				for (Object e : map.entrySet()) {
					writeObject(((Map.Entry)e).getKey());
					writeObject(((Map.Entry)e).getValue());
				}
			}
			else if (obj.getClass().isArray()) {
				// Array.get boxes the elements of primitive arrays, so an int[] writes each
				// element through the Integer branch, four bytes apiece.
				int len = Array.getLength(obj);
				write(len);
				for (int i = 0; i < len; i++)
					writeObject(Array.get(obj, i));
			}
			else if (obj instanceof Collection) {
				Collection coll = (Collection) obj;
				write(coll.size());
				for (Object elt : coll) writeObject(elt);
			} else throw new IOException("不支持的类型：" + obj.getClass());
		} else {
			if (!p.value().equals("field")) 
				throw new IOException("不支持的类型：" + p.value());
			// The fields are collected in a HashMap, so their order on the wire is unspecified;
			// the reader matches them by name.
			Map<String, Object> fields = new HashMap<String, Object>();
			for (Field fld : obj.getClass().getDeclaredFields()) {
				PersistField pf = fld.getAnnotation(PersistField.class);
				if (pf != null) {
					fld.setAccessible(true);
					Object value = null;
					try {
						value = fld.get(obj);
					} catch (Exception e) {
						throw new IOException("读取对象的属性出错：" + fld.getName(), e);
					}
					// Null values are skipped and left out of the count, so the reader leaves
					// those fields as constructed.
					if (value != null) fields.put(fld.getName(), value);
				}
			}
			write(fields.size());
			for (Map.Entry<String, Object> e : fields.entrySet()) {
				writeObject(e.getKey());
				try {
					writeObject(e.getValue());
				} catch (Exception ex) {
					throw new IOException("写入属性出错：" + e.getKey(), ex);
				}
			}
		}
	}
}
