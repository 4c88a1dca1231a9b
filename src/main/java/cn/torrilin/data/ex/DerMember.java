package cn.torrilin.data.ex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or method as a DER member.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DerMember {

	// These flags sit in the high bits of contextSpecific and the index sits in the low byte. For
	// example, EXPLICIT | 3 means [3] EXPLICIT.
	static final int EXPLICIT = 0x10000000;
	static final int IMPLICIT = 0x20000000;
	// Only the sign bit is set. Any value without it counts as context specific, so 0 means [0]
	// without the explicit flag.
	static final int INVALID = Integer.MIN_VALUE;
	static final int CONTEXT_SPECIFIC_INDEX = 0x000000ff;

	/**
	 * The index of this value in the class.
	 */
	int index() default 0;

	/**
	 * ASN.1 tag of this value; 0 means the tag is taken from the value type.
	 */
	byte tag() default 0;

	/**
	 * Default value; a non-empty value makes the member optional to encode.
	 */
	String defaultValue() default "";

	/**
	 * When true, a DER value whose tag does not match is skipped for this
	 * member during decoding, and a null member is not encoded.
	 */
	boolean optional() default false;

	/**
	 * The context specific index in the low byte, combined with
	 * {@link #EXPLICIT} or {@link #IMPLICIT}; {@link #INVALID} means the
	 * member is not context specific.
	 */
	int contextSpecific() default INVALID;

}
