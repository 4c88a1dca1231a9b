/*
 * Presents an X.509 distinguished name as a `Principal`, built from a subject string through the
 * `PrincipalName.X509` table or decoded from DER. It is rendered with that table and re-encoded on
 * demand.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerEncoding;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class X509Principal extends Name implements Principal{
	public X509Principal(){}
	public X509Principal(String subject) throws Exception {
		super(subject,PrincipalName.X509);
	}
	public X509Principal(byte[] encoded) throws Exception{
		// Decodes the DER bytes straight into this instance's annotated fields.
		DerEncoding.setData(new DerValue(encoded),this);
	}
	@Override
	public String toString(){
		return super.toString(PrincipalName.X509);
	}
	public String getName(){
		return toString();
	}
	/**
	 * Builds the JDK principal from this object's own DER encoding.
	 */
	public X500Principal getX500Principal() {
		return new X500Principal(getEncoded());
	}
	public byte[] getEncoded(){
		try {
			return DerEncoding.encode(this);
		} catch (Exception e) {
			// `getEncoded` declares no checked exceptions, so encoding failures are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
}
