/*
 * Reads and writes the [0] SET OF Attribute block of a PKCS#10 request. Encoding wraps the
 * attributes back in the same constructed [0] tag that decoding requires.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The attributes of a PKCS#10 request: [0] IMPLICIT SET OF Attribute.
 */
public class PKCS10Attributes {
	private List<PKCS10Attribute> attributes = new ArrayList<PKCS10Attribute>();

	public PKCS10Attributes() {
	}

	public PKCS10Attributes(PKCS10Attribute[] attributes) {
		this.attributes.addAll(Arrays.asList(attributes));
	}

	/**
	 * Reads the attributes at the cursor.
	 */
	public PKCS10Attributes(DerInputStream in) throws IOException {
		// Consumes one value from the stream and accepts it only if it has the context tag 0.
		DerValue set = in.getDerValue();
		if (!set.isContextSpecific((byte) 0)) {
			throw new IOException("Not PKCS#10 attributes: tag " + set.tag + ".");
		}
		// Each inner value becomes one attribute until the set's data runs out, so an empty set
		// gives an empty list.
		while (set.data.available() > 0) {
			attributes.add(new PKCS10Attribute(set.data.getDerValue()));
		}
	}

	public void encode(OutputStream out) throws IOException {
		// Each attribute's DER goes into one buffer, which is then written under a constructed
		// context tag 0.
		DerOutputStream set = new DerOutputStream();
		for (PKCS10Attribute attribute : attributes) {
			attribute.derEncode(set);
		}
		DerOutputStream tagged = new DerOutputStream();
		tagged.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), set);
		out.write(tagged.toByteArray());
	}

	/**
	 * @return the attribute with the dotted identifier, or null.
	 */
	public PKCS10Attribute getAttribute(String oid) {
		for (PKCS10Attribute attribute : attributes) {
			if (attribute.getAttributeId().toString().equals(oid)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Entries are appended with no separator between them.
		for (PKCS10Attribute attribute : attributes) {
			sb.append(attribute.getAttributeId()).append(": ").append(attribute);
		}
		return sb.toString();
	}
}
