package cn.torrilin.data.ex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Parse java classes, retrieve their tag mapping.
 * 
 */
class DerClassManager {

	/**
	 * All access is synchronized on the map. Lookup and insert are separate steps, so two threads
	 * may both build an entry, and the later put wins.
	 */
	private static Map<Class<?>, DerClass> CLASSES = new HashMap<Class<?>, DerClass>();

	public static DerClass getClass(Class<?> cls) {

		// if cached
		DerClass ret = null;
		synchronized (CLASSES) {
			ret = CLASSES.get(cls);
		}
		
		if (ret != null)
			return ret;

		// try to retrieve setting of this class
		DerObject def = cls.getAnnotation(DerObject.class);

		// A class without DerObject takes its superclass's mapping. Its own annotated members are
		// ignored, and the result is not cached under this class.
		if (def == null) {
			// try to get this from super class
			Class<?> father = cls.getSuperclass();
			if (father == null || father.equals(Object.class))
				throw new RuntimeException("this class has no DER support.");
			else {
				try{
					return getClass(father);
				}catch(Exception e){
					// A failure anywhere up the chain is reported with this class's name.
					throw new RuntimeException("class "+cls.getName()+" has no DER support.");
				}
			}
		}

		// try to retrieve DerMember definitions
		SortedSet<DerField> fields = new TreeSet<DerField>();

		// Only fields declared in this class are considered, not inherited ones. The TreeSet
		// orders them by DerField's comparison and drops any that compare equal.
		for (Field f : cls.getDeclaredFields()) {
			DerMember annotation = f.getAnnotation(DerMember.class);
			if (annotation != null)
				fields.add(new DerField(f, annotation, def.isChoice()));
		}

		// Annotated fields take precedence over annotated methods.
		if (fields.size() > 0) {
			// synthesising result from fields defined.
			ret = new DerClass(def, fields.toArray(new DerField[0]));
			synchronized (CLASSES) {
				CLASSES.put(cls, ret);
			}
			return ret;
		}

		// getMethods() returns public methods, inherited ones included, in no specified order. The
		// first annotated one found is used.
		for (Method m : cls.getMethods()) {
			DerMember annotation = m.getAnnotation(DerMember.class);
			if (annotation != null) {
				// use this method to do encoding and decoding
				ret = new DerClass(def, m);
				synchronized (CLASSES) {
					CLASSES.put(cls, ret);
				}
				return ret;
			}
		}

		throw new RuntimeException(cls + " has no method or field for DER support.");
	}
}
