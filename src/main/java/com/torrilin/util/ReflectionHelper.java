/*
 * Wraps one target object so callers can read getter properties and write declared fields,
 * including private or inherited ones, by name. Lookup and conversion failures yield null or leave
 * the field unchanged.
 */
package com.torrilin.util;

import com.itextpdf.text.pdf.PdfDate;
import com.torrilin.pdf.StampVerifyResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

/**
 * 按名称读取对象的属性、设置对象的域。
 */
public class ReflectionHelper<T> {
	private T target;

	public ReflectionHelper(T target) {
		this.target = target;
	}

	/**
	 * @param name 属性名（首字母大写），通过 get&lt;Name&gt;() 或 is&lt;Name&gt;() 读取。
	 * @return 属性值（基本类型装箱），没有该属性时为 null。
	 */
	public Object getProperty(String name) {
		// "get" is tried before "is", so a class with both getters returns the get value.
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method getter = target.getClass().getMethod(prefix + name);
				return getter.invoke(target);
			} catch (NoSuchMethodException e) {
				continue;
			} catch (Exception e) {
				// A getter that throws also yields null, just like a missing property.
				return null;
			}
		}
		return null;
	}

	/**
	 * 设置本类或父类中声明的域。PDF 日期文本转为 Date，Base64 证书文本转为 StampVerifyResult.Certificate；
	 * 没有该域或无法转换时忽略。
	 */
	public void setMember(String name, Object value) {
		Field field = null;
		// Walks up from the runtime class, so a subclass field hides a superclass field of the
		// same name.
		for (Class<?> c = target.getClass(); c != null && field == null; c = c.getSuperclass()) {
			try {
				field = c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		if (field == null) {
			return;
		}
		try {
			Class<?> type = field.getType();
			if (type == Date.class && value instanceof String) {
				value = PdfDate.decode((String) value).getTime();
			} else if (type == Date.class && value instanceof Calendar) {
				value = ((Calendar) value).getTime();
			} else if (type == StampVerifyResult.Certificate.class && value instanceof String) {
				value = new StampVerifyResult.Certificate((String) value);
			}
			field.setAccessible(true);
			// A mismatched value type makes set throw, so the field keeps its old value.
			field.set(target, value);
		} catch (Exception e) {
			// 无法转换的值不影响其它域
		}
	}
}
