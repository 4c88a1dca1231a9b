/*
 * Describes one DER-encoded attribute: an OID type at index 0, and a string value encoded as
 * UTF8String at index 1. It prints as type=value.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

@DerObject
public class AttributeTypeAndValue
{
	@DerMember(index = 0)
	private ObjectIdentifier type;
	@DerMember(index = 1, tag = DerValue.tag_UTF8String)
	private String value;
	
	public AttributeTypeAndValue(ObjectIdentifier type, String value)
	{
		this.type = type;
		this.value = value;
	}
	
	public AttributeTypeAndValue()
	{
		
	}
	
	public ObjectIdentifier getType() { return type; }
	
	public String getValue() { return value; }
	
	@Override
	public String toString() { return type + "=" + value; }
	
	/**
	 * Prints the readable name that names gives for the type. It falls back to the plain
	 * toString() form when that lookup returns null.
	 */
	public String toString(PrincipalName names)
	{
		String name = names.getName(type);
		if (name == null) return this.toString();
		return name + "=" + value;
	}
	
}
