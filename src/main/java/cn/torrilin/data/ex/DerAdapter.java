package cn.torrilin.data.ex;

import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;

import java.io.IOException;

/**
 * DerAdapter is a bridge between class field with its DER encoding.
 * 
 * <p>As described in the properties of {@link DerMember}, each java
 * class/field can use a special tag for its basic encoding rules.
 * 
 * <p>whenever a special tag is specified, a corresponding DerAdapter will
 * be used to translate this java object into its DER encoding.
 * 
 *
 */
interface DerAdapter<T> {

	/**
	 * A tag of 0 means no tag was configured.
	 */
	void encode(T value, DerOutputStream out, byte tag) throws IOException;

	T decode(DerValue value, byte tag) throws IOException;
	
	/**
	 * Parses the string form of a default value for the target type.
	 */
	T getDefaultValue(String strValue, byte tag);
	
	boolean supportTag(byte tag);
	
	byte getDefaultTag();

}
