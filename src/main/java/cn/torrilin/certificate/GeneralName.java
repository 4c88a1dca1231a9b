/*
 * Models the general-name choice: each field is one alternative under its own context tag, and the
 * IA5String alternatives are held as strings.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;
import cn.torrilin.data.ex.GeneralDerValue;

/**
 * RFC 5280
 * 
 * <pre>
 * GeneralName :: = CHOICE {
      otherName                       [0]     OtherName,
      rfc822Name                      [1]     IA5String,
      dNSName                         [2]     IA5String,
      x400Address                     [3]     ORAddress,
      directoryName                   [4]     Name,
      ediPartyName                    [5]     EDIPartyName,
      uniformResourceIdentifier       [6]     IA5String,
      iPAddress                       [7]     OCTET STRING,
      registeredID                    [8]     OBJECT IDENTIFIER
      }
 * </pre>
 */
@DerObject(isChoice = true)
public class GeneralName {
	/**
	 * Each annotated index matches its context tag number. Only the alternative that is present
	 * holds a value, and the getters return null for all the others.
	 */
	@DerMember(index = 0, contextSpecific = 0)
	private AttributeTypeAndValue otherName;

	@DerMember(index = 1, contextSpecific = 1, tag = DerValue.tag_IA5String)
	private String rfc822Name;

	@DerMember(index = 2, contextSpecific = 2, tag = DerValue.tag_IA5String)
	private String dNSName;

	/**
	 * x400Address and ediPartyName are kept as generic DER values and are not parsed into their
	 * own structures.
	 */
	@DerMember(index = 3, contextSpecific = 3)
	private GeneralDerValue x400Address;

	@DerMember(index = 4, contextSpecific = 4)
	private Name directoryName;

	@DerMember(index = 5, contextSpecific = 5)
	private GeneralDerValue ediPartyName;

	@DerMember(index = 6, contextSpecific = 6, tag = DerValue.tag_IA5String)
	private String uniformResourceIdentifier;

	/**
	 * The address bytes are stored as given, with no conversion to or from text form.
	 */
	@DerMember(index = 7, contextSpecific = 7)
	private byte[] iPAddress;

	@DerMember(index = 8, contextSpecific = 8)
	private ObjectIdentifier registeredID;

	public AttributeTypeAndValue getOtherName() {
		return otherName;
	}

	public String getRfc822Name() {
		return rfc822Name;
	}

	public String getdNSName() {
		return dNSName;
	}

	public GeneralDerValue getX400Address() {
		return x400Address;
	}

	public Name getDirectoryName() {
		return directoryName;
	}

	public GeneralDerValue getEdiPartyName() {
		return ediPartyName;
	}

	public String getUniformResourceIdentifier() {
		return uniformResourceIdentifier;
	}

	public byte[] getiPAddress() {
		return iPAddress;
	}

	public ObjectIdentifier getRegisteredID() {
		return registeredID;
	}

	public GeneralName()
	{

	}

	/**
	 * Sets only the URI alternative, which is the form DistributionPointName reads back when it
	 * collects URLs.
	 */
	public GeneralName(String uniformResourceIdentifier) {
		this.uniformResourceIdentifier = uniformResourceIdentifier;
	}
}
