/*
 * Holds one attribute as an OID paired with a raw DER-encoded value, and converts it to and from a
 * DER SEQUENCE. The parsing constructor stores the second element's full encoding, tag and length
 * included. `derEncode` writes those bytes back unchanged after the OID, so a parsed attribute
 * re-encodes to the same two-element sequence.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.DerEncoder;
import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.util.BytesUtil;

import java.io.IOException;
import java.io.OutputStream;

public class PKCS10Attribute implements DerEncoder{
	protected ObjectIdentifier attributeId = null;
	protected byte[] attributeValue = null;
	
	/**
	 * Reads exactly one SEQUENCE from the value's bytes and requires it to have exactly two
	 * elements, an OID followed by any DER value.
	 */
	public PKCS10Attribute(DerValue derVal) throws IOException {
		DerInputStream derIn = new DerInputStream(derVal.toByteArray());
    	DerValue[] val = derIn.getSequence(2);
    	// Bytes left after the sequence mean the input held more than one DER value, which is
    	// rejected.
    	if (derIn.available() != 0) {
    		throw new IOException("Excess data parsing PKCS9Attribute");
    	}
    	if (val.length != 2) {
    		throw new IOException("PKCS10Attribute doesn't have " +
    		"two components");
    	}
    	attributeId = val[0].getOID();
    	// `toByteArray` keeps the tag and length, which lets `derEncode` append these bytes
    	// directly without re-wrapping them.
    	attributeValue = val[1].toByteArray();
	}
	
    public PKCS10Attribute(ObjectIdentifier attributeId, byte[] attributeValue) {
		this.attributeId = attributeId;
        this.attributeValue = attributeValue;
	}

	public void derEncode (OutputStream out) throws IOException {
		DerOutputStream temp = new DerOutputStream();
		temp.putOID(attributeId);
		temp.write(attributeValue);
		temp.close();
		
		DerOutputStream derOut = new DerOutputStream();
		// The OID and value bytes become the content of an outer SEQUENCE, matching the layout the
		// parsing constructor expects.
		derOut.write(DerValue.tag_Sequence, temp.toByteArray());
		derOut.close();
		
		out.write(derOut.toByteArray());
	}
	public ObjectIdentifier getAttributeId() {
		return attributeId;
	}
	public byte[] getAttributeValue() {
		return attributeValue;
	}
	public String toString(){
		if(attributeValue instanceof byte[]) {
			return BytesUtil.toString(attributeValue)+"\r\n";
		} else return attributeValue.toString()+"\r\n";
	}
}
