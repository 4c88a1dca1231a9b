package cn.torrilin.seal.data;

import java.io.Serializable;

/**
 * 提供签章所保护的原文。
 */
public interface ClientDataProvider extends Serializable {
	/**
	 * @param dataIdentity 原文的标识，可为 null。
	 * @return 被签名的原文。
	 */
	String getClientData(String dataIdentity) throws Exception;

	/**
	 * This interface makes implementations Serializable, so the fields they keep must be
	 * Serializable too.
	 */
	String getName();

	String getVersion();

	String getSource();
}
