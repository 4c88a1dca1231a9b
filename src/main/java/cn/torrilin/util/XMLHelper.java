/*
 * Builds an object of a given class from a DOM element by reflection. fromXML creates the
 * instance, then for each child element finds a matching declared field and assigns what value
 * converts from that child. value handles String, int, Base64 byte arrays and Lists, and recurses
 * into fromXML for any other type. Unmatched children are skipped.
 */
package cn.torrilin.util;

import cn.torrilin.bbf.data.Base64;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 把 XML 元素绑定到对象的域。子元素按域名匹配，不区分大小写并忽略 "_"。
 */
public class XMLHelper {

	public static <T> T fromXML(Element elt, Class<T> cls) throws Exception {
		// Needs a no-arg constructor, which may be private; only fields declared on cls itself are
		// filled.
		Constructor<T> ctor = cls.getDeclaredConstructor();
		ctor.setAccessible(true);
		T obj = ctor.newInstance();
		for (Node node = elt.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Field field = findField(cls, node.getNodeName());
			if (field != null) {
				field.setAccessible(true);
				field.set(obj, value((Element) node, field.getGenericType()));
			}
		}
		return obj;
	}

	private static Field findField(Class<?> cls, String tag) {
		String name = tag.replace("_", "");
		for (Field field : cls.getDeclaredFields()) {
			// For example, tag "Serial_No" matches field serialNo; the first match wins.
			if (field.getName().replace("_", "").equalsIgnoreCase(name)) {
				return field;
			}
		}
		return null;
	}

	private static Object value(Element elt, Type type) throws Exception {
		Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		if (cls == String.class) {
			return elt.getTextContent();
		} else if (cls == int.class || cls == Integer.class) {
			return Integer.parseInt(elt.getTextContent().trim());
		} else if (cls == byte[].class) {
			return Base64.decode(elt.getTextContent());
		} else if (List.class.isAssignableFrom(cls)) {
			// The field must declare its element type, such as List<String>; each child element
			// becomes one item.
			Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
			List<Object> list = new ArrayList<Object>();
			for (Node node = elt.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					list.add(value((Element) node, itemType));
				}
			}
			return list;
		}
		return fromXML(elt, cls);
	}
}
