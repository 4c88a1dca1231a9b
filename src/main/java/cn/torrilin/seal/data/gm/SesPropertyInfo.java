/*
 * Holds seal properties: a type, a name, the certificates allowed to sign with the seal, a
 * creation date and a validity window. SESeal reads the window in its dated verify and the
 * certificate list in isValidSigner.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.Date;
import java.util.List;

@DerObject
public class SesPropertyInfo {
	/**
	 * Values meant for type; the constructor stores type without checking it against them.
	 */
	public static final int ESEAL_TYPE_ORGANIZATIONAL = 1;
	public static final int ESEAL_TYPE_PERSONAL = 2;
	@DerMember(index = 0)
	private int type;
	@DerMember(index = 1)
	private String name;
	/**
	 * Each certificate is encoded under the octet-string tag.
	 */
	@DerMember(index = 2, tag = DerValue.tag_OctetString)
	private List<CommonCertificate> certList;
	@DerMember(index = 3)
	private Date createDate;
	@DerMember(index = 4)
	private Date validStart;
	@DerMember(index = 5)
	private Date validEnd;
	public SesPropertyInfo(){}
	public SesPropertyInfo(int type, String name, List<CommonCertificate> certList, Date createDate, Date validStart, Date validEnd){
		this.type = type;
		this.name = name;
		this.certList = certList;
		this.createDate = createDate;
		this.validStart = validStart;
		this.validEnd = validEnd;
	}
	public int getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public List<CommonCertificate> getCertList() {
		return certList;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public Date getValidStart() {
		return validStart;
	}
	public Date getValidEnd() {
		return validEnd;
	}
}
