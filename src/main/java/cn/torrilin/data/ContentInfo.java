package cn.torrilin.data;

import java.io.IOException;

/**
 * A PKCS#7 ContentInfo: SEQUENCE { contentType OID, content [0] EXPLICIT ANY OPTIONAL }.
 */
public class ContentInfo {
	public static final ObjectIdentifier DATA_OID = ObjectIdentifier.newInternal(new int[] { 1, 2, 840, 113549, 1, 7, 1 });
	public static final ObjectIdentifier ENCRYPTED_DATA_OID = ObjectIdentifier.newInternal(new int[] { 1, 2, 840, 113549, 1, 7, 6 });

	private ObjectIdentifier contentType;
	private DerValue content;

	/**
	 * Reads the ContentInfo at the cursor.
	 */
	public ContentInfo(DerInputStream in) throws IOException {
		DerValue[] values = in.getSequence(2);
		if (values.length < 1 || values.length > 2) {
			throw new IOException("Invalid ContentInfo.");
		}
		contentType = values[0].getOID();
		if (values.length == 2) {
			if (!values[1].isContextSpecific((byte) 0) || !values[1].isConstructed()) {
				throw new IOException("Invalid ContentInfo content tag: " + values[1].tag + ".");
			}
			content = values[1].data.getDerValue();
		}
	}

	public ObjectIdentifier getContentType() {
		return contentType;
	}

	/**
	 * @return the value inside [0], or null.
	 */
	public DerValue getContent() {
		return content;
	}

	/**
	 * @return the octets of a data content, or null when there is none.
	 */
	public byte[] getData() throws IOException {
		if (!contentType.equals(DATA_OID) || content == null) {
			return null;
		}
		return content.getOctetString();
	}
}
