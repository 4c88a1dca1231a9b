package cn.torrilin.data.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * PersistField 注解类型用来标记需要持久化的域。
 * PersistField 只能和 Persist 联合使用。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PersistField {
}
