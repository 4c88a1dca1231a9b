/*
 * Adds issuer lookup by issuer principal and authority key identifier.
 */
package cn.torrilin.certificate;

import cn.torrilin.certificate.extensions.AuthorityKeyIdentifier;

import java.security.Principal;

public interface CertificateAuthority2 extends CertificateAuthority
{
	public byte[] getIssuer(Principal issuer, AuthorityKeyIdentifier keyIdentifier) throws Exception;
}
