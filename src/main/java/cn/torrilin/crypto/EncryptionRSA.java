/*
 * Holds the data, certificate and private key fields of the asymmetric-encryption interface for
 * RSA, with plain accessors. Construction throws a RuntimeException after storing the provider, so
 * no instance is ever returned. encrypt and decrypt have empty bodies, and getAlgorithm returns
 * null.
 */
package cn.torrilin.crypto;

/**
 * RSA非对称加密算法
 * 
 */
class EncryptionRSA implements IAsymEncryption {
	private byte[] originalData;
	private byte[] certificate;
	private byte[] encryptedData;
	private IPrivateKey privateKey;
	private ICryptoProvider provider;

	public byte[] getOriginalData() {
		return originalData;
	}

	public void setOriginalData(byte[] originalData) {
		this.originalData = originalData;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(byte[] encryptedData) {
		this.encryptedData = encryptedData;
	}

	public IPrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(IPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void encrypt() throws Exception {
	}

	public void decrypt() throws Exception {
	}

	public String getAlgorithm() {
		return null;
	}

	public ICryptoProvider getProvider() {
		return provider;
	}

	public EncryptionRSA(ICryptoProvider provider) {
		this.provider = provider;
		// When the constructor is invoked by reflection, this exception reaches the caller wrapped
		// in an InvocationTargetException.
		throw new RuntimeException("RSA加密还没实现。");
	}

}
