/*
 * Declares signing of string content with a private key and certificate, and its verification.
 */
package cn.torrilin.seal.data;

import cn.torrilin.crypto.IPrivateKey;

public 
interface SecureAgent {
	String sign (String aid, String content, IPrivateKey key, String cert) throws Exception;
	String verify (String aid, String content, String signature) throws Exception;
}
