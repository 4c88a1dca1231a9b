package cn.torrilin.data.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Persist 注解类型用来定义数据类型在持久化时应该如何被处理。
 * Persist 定义在类型上，并使用 PersistField 注解来描述要持久化的域。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Persist {
	/**
	 * 定义了如何编码和解码类型中的数据。
	 */
	String value() default "field";
}
