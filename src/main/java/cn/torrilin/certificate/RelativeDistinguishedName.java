/*
 * Models one RDN as a SET OF type-and-value pairs, mapped for DER encoding through annotations. It
 * can be built from a subject string by resolving each attribute name to an OID through a
 * `PrincipalName` table. It renders as a comma-separated string. Equality and hashing compare
 * pairs by OID string and value, ignoring order.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@DerObject(isChoice=true)
public class RelativeDistinguishedName {
	@DerMember(index=0, tag=DerValue.tag_SetOf)
	private List<AttributeTypeAndValue> attributeTypeAndValues;
	public RelativeDistinguishedName(List<AttributeTypeAndValue> attributeTypeAndValues) {
		this.attributeTypeAndValues = attributeTypeAndValues;
	}
	public RelativeDistinguishedName() {
		
	}
	/**
	 * Each name parsed from the subject must exist in `names`, and the first unknown one throws an
	 * exception that names it. Pairs are added in the order `getNames` returns them.
	 */
	public RelativeDistinguishedName(String subject,PrincipalName names) throws Exception{
		attributeTypeAndValues = new ArrayList<AttributeTypeAndValue>();
		CertificateSubject sub = new CertificateSubject(subject);
		for (String pair : sub.getNames()) {
			ObjectIdentifier oid = names.getOID(pair);
			if(oid==null){
				throw new Exception(pair+" not found in "+names.getName()+".");
			}
			attributeTypeAndValues.add(new AttributeTypeAndValue(oid, sub.get(pair)));
		}
	}
	public String toString(PrincipalName names){
		if(attributeTypeAndValues==null||attributeTypeAndValues.size()==0) return "";
		// A single pair is returned directly, with no separator to trim.
		if(attributeTypeAndValues.size()==1) return attributeTypeAndValues.get(0).toString(names);
		StringBuilder sb = new StringBuilder();
		for (AttributeTypeAndValue name : attributeTypeAndValues) {
			sb.append(name.toString(names));
			sb.append(", ");
		}
		// Drops the trailing ", " left by the loop, so pairs A and B give "A, B".
		sb.delete(sb.length()-2, sb.length());
		return sb.toString();
	}
	@Override
	public String toString(){
		if(attributeTypeAndValues==null||attributeTypeAndValues.size()==0) return "";
		StringBuilder sb = new StringBuilder();
		for (AttributeTypeAndValue name : attributeTypeAndValues) {
			sb.append(name.toString());
			sb.append(", ");
		}
		sb.delete(sb.length()-2, sb.length());
		return sb.toString();
	}
	/**
	 * Keys are OID strings in sorted order, so two RDNs listing the same pairs in different order
	 * yield equal maps; a repeated type keeps only its last value.
	 */
	private SortedMap<String,String> toSortedMap(){
		SortedMap<String,String> map = new TreeMap<>();
		for (AttributeTypeAndValue pair : attributeTypeAndValues) {
			map.put(pair.getType().toString(),pair.getValue());
		}
		return map;
	}
	/**
	 * Built from the same map as `equals`, so equal objects always hash alike.
	 */
	@Override
	public int hashCode() {
		return toSortedMap().hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RelativeDistinguishedName other = (RelativeDistinguishedName) obj;
		return toSortedMap().equals(other.toSortedMap());
	}
}
