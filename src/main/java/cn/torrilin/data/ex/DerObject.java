package cn.torrilin.data.ex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DER object class annotation.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface DerObject {

	/**
	 * Whether this object is a CHOICE: only the first member that can be
	 * encoded is written, and decoding sets the first member that accepts
	 * the value.
	 */
	boolean isChoice() default false;
}
