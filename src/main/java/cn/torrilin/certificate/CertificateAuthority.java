package cn.torrilin.certificate;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

public interface CertificateAuthority
{
	/**
	 * Resolves issuer certificates and CRLs by URL, and revocation time by URL and serial.
	 */
	List<byte[]> getIssuer(String url) throws Exception;
	byte[] fetchCRL(String url) throws Exception;
	
	/**
	 * 
	 * @param url
	 * @param serial
	 * @return 如果为 null 代表没有吊销，不能返回 1970 年或更早的值
	 */
	Date getCertificateRevocationTime(String url, BigInteger serial);
}
