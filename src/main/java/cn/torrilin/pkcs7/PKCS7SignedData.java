/*
 * Describes a certificates-only SignedData through DerMember annotations in index order. The
 * version is 1, the digest algorithm and signer info sets start empty, and the certificates are
 * supplied by the caller. The inner ContentInfo gets the data type and no content.
 */
package cn.torrilin.pkcs7;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;
import cn.torrilin.security.spec.CommonAlgorithmId;

import java.util.ArrayList;
import java.util.List;

/**
 * A certificates-only PKCS#7 SignedData: no digest algorithms, empty data
 * content, the certificates and no signer infos.
 */
@DerObject
public class PKCS7SignedData {
	@DerMember(index = 0)
	private int version = 1;
	@DerMember(index = 1, tag = DerValue.tag_SetOf)
	private List<CommonAlgorithmId> digestAlgorithms = new ArrayList<CommonAlgorithmId>();
	@DerMember(index = 2)
	private PKCS7Object<byte[]> contentInfo = new PKCS7Object<byte[]>();
	/**
	 * The certificates go under context-specific tag 0.
	 */
	@DerMember(index = 3, contextSpecific = 0)
	private List<CommonCertificate> certificates;
	@DerMember(index = 4, tag = DerValue.tag_SetOf)
	private List<CommonAlgorithmId> signerInfos = new ArrayList<CommonAlgorithmId>();

	public PKCS7SignedData(List<CommonCertificate> certificates) {
		this.certificates = certificates;
		// contentType is package-private in PKCS7Object so it can be set here, and the content
		// stays null.
		contentInfo.contentType = PKCS7Object.DATA;
	}
}
