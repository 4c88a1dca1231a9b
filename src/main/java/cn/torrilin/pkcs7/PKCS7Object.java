/*
 * Maps a PKCS#7 ContentInfo onto fields that the DerMember annotations order by index, with the
 * content explicitly tagged [0] and optional. The public constructor wraps only signed data and
 * sets the type to SIGNED_DATA. The empty constructor leaves both fields null for a caller in this
 * package to fill.
 */
package cn.torrilin.pkcs7;

import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

/**
 * A PKCS#7 ContentInfo: SEQUENCE { contentType, content [0] EXPLICIT OPTIONAL }.
 */
@DerObject
public class PKCS7Object<T> {
	static final ObjectIdentifier DATA = ObjectIdentifier.newInternal(new int[] { 1, 2, 840, 113549, 1, 7, 1 });
	static final ObjectIdentifier SIGNED_DATA = ObjectIdentifier.newInternal(new int[] { 1, 2, 840, 113549, 1, 7, 2 });

	@DerMember(index = 0)
	ObjectIdentifier contentType;
	@DerMember(index = 1, optional = true, contextSpecific = DerMember.EXPLICIT | 0)
	private T content;

	public PKCS7Object() {
	}

	public PKCS7Object(T content) {
		// Null also fails this check, because instanceof is false for null.
		if (!(content instanceof PKCS7SignedData)) {
			throw new IllegalArgumentException("Unsupported PKCS#7 content: " + content);
		}
		this.contentType = SIGNED_DATA;
		this.content = content;
	}
}
