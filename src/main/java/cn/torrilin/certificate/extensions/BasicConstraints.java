package cn.torrilin.certificate.extensions;

import cn.torrilin.certificate.Extension;
import cn.torrilin.certificate.ExtensionT;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.math.BigInteger;

/**
 * RFC 5280 BasicConstraints: cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL.
 */
@DerObject
public class BasicConstraints {
	@DerMember(index = 0, defaultValue = "false", tag = DerValue.tag_Boolean)
	private Boolean cA;
	@DerMember(index = 1, optional = true, tag = DerValue.tag_Integer)
	private BigInteger pathLenConstraint;

	public boolean isCA() {
		return cA != null && cA;
	}

	/**
	 * @return the path length constraint, or null when there is none.
	 */
	public BigInteger getPathLenConstraint() {
		return pathLenConstraint;
	}

	/**
	 * Basic constraints extension (2.5.29.19).
	 */
	public static class BasicConstraintsExtension extends ExtensionT<BasicConstraints> {
		public BasicConstraintsExtension(byte[] value) throws Exception {
			super(value, Extension.OID_BASIC_CONSTRAINTS);
		}
	}
}
