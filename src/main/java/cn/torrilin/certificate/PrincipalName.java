/*
 * Holds a named, two-way table between short attribute names and object identifiers, used to turn
 * subject strings into OIDs and back. The `add` methods fill both maps together, so a lookup works
 * in either direction. The static `X509` instance is filled in a static block with the usual X.509
 * name attributes.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.ObjectIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PrincipalName {
	private String name;
	public PrincipalName(String name){
		this.name=name;
	}
	/**
	 * Field initializers run before any constructor body, so both maps exist even though they are
	 * declared after the first constructor; a repeated key in a later `add` overwrites the earlier
	 * entry.
	 */
	private Map<String, ObjectIdentifier> name2oid = new HashMap<String, ObjectIdentifier>();
	private Map<ObjectIdentifier, String> oid2name = new HashMap<ObjectIdentifier, String>();
	private void add(String name, ObjectIdentifier oid){
		name2oid.put(name, oid);
		oid2name.put(oid, name);
	}
	/**
	 * The dotted OID string is parsed first, so a malformed string throws before either map
	 * changes.
	 */
	private void add(String name, String oid) throws IOException{
		ObjectIdentifier o = new ObjectIdentifier(oid);
		add(name, o);
	}
	/**
	 * Copies each entry through `add` so the reverse OID-to-name map is built from the given
	 * forward map.
	 */
	public PrincipalName(String name,Map<String, ObjectIdentifier> name2oid){
		this.name = name;
		for (Map.Entry<String, ObjectIdentifier> entry : name2oid.entrySet()) {
			add(entry.getKey(),entry.getValue());
		}		
	}
	public String getName() {
		return name;
	}
	public String getName(ObjectIdentifier oid){
		return oid2name.get(oid);
	}
	/**
	 * Parses the dotted string into an identifier before looking it up, and throws `IOException`
	 * if it cannot be parsed.
	 */
	public String getName(String oid) throws IOException{
		return oid2name.get(new ObjectIdentifier(oid));
	}
	public ObjectIdentifier getOID(String name){
		return name2oid.get(name);
	}
	public static final PrincipalName X509 = new PrincipalName("X509");
	static {
		try{
			X509.add("CN", "2.5.4.3");
			X509.add("L", "2.5.4.7");
			X509.add("ST", "2.5.4.8");
			X509.add("O", "2.5.4.10");
			X509.add("OU", "2.5.4.11");
			X509.add("C", "2.5.4.6");
			X509.add("E", "1.2.840.113549.1.9.1");
		} catch (IOException e){
			e.printStackTrace();
		}
	}
}
