/*
 * Maps each target type to the Persister registered for it. Registration reads the type argument
 * that the persister class declares for Persister. Lookup matches any registered type that is a
 * supertype of the given class.
 */
package cn.torrilin.data.persistence;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Persister 的支持类。该类不线程安全。
 */
class PerisistSupport {
	private Map<Class, Persister> persisters = new HashMap<Class, Persister>();
	/**
	 * 根据类型获得对应的 Persister 实现。
	 * @param cls 要获得持久化对象的对象类型。
	 * @return 持久化对象的实例，如果不存在持久化对象，则返回 null。
	 */
	Persister getPersister(Class cls) throws IOException {
		// When several registered types match, the one returned depends on HashMap iteration
		// order.
		for (Map.Entry<Class, Persister> e : persisters.entrySet())
			if (e.getKey().isAssignableFrom(cls)) return e.getValue();
		return null;
	}
	/**
	 * 注册处理时使用的持久化对象。
	 * @param persister 持久化器对象。
	 */
	void registerPersister(Persister persister) {
		Class cls = persister.getClass();
		for (Type t: cls.getGenericInterfaces()) {
			if (t instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) t;
				if (pt.getRawType().equals(Persister.class))
					persisters.put((Class) pt.getActualTypeArguments()[0], persister);
			}
		}
	}
}
