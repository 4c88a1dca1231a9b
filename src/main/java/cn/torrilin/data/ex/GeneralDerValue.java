/*
 * Carries a DER encoding as raw bytes, exposed through one annotated getter.
 */
package cn.torrilin.data.ex;

@DerObject
public class GeneralDerValue {

	private byte[] encodedData; 

	public GeneralDerValue(byte[] encodedData) {
		this.encodedData = encodedData;
	}
	
	@DerMember
	public byte[] getEncodedData() {
		return encodedData;
	}
	
	
}
