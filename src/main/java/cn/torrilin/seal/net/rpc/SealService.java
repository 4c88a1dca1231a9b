/*
 * Remote interface that make calls through a JSON-RPC proxy.
 */
package cn.torrilin.seal.net.rpc;

import cn.torrilin.seal.net.StampRequest;
import cn.torrilin.seal.net.StampResponse;

/** 印章制作的RPC Service **/
public interface SealService {
	StampResponse createUserAndSeal(StampRequest stampRequest);
}
