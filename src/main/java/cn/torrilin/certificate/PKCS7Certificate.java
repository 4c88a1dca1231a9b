/*
 * Packages certificates as a PKCS#7 object whose signed-data content lists them; the no-argument
 * constructor passes no content to the superclass.
 */
package cn.torrilin.certificate;

import cn.torrilin.pkcs7.PKCS7Object;
import cn.torrilin.pkcs7.PKCS7SignedData;

import java.util.Arrays;

public class PKCS7Certificate extends PKCS7Object<PKCS7SignedData>{
	public PKCS7Certificate(){}
	public PKCS7Certificate(CommonCertificate... cert){
		super(new PKCS7SignedData(Arrays.asList(cert)));
	}
}
