/*
 * Asks a remote server over JSON-RPC to create a user and a seal, and wraps the reply. make builds
 * the endpoint from serverIP and urlPath, gets a SealService proxy named by beanName and calls
 * createUserAndSeal. A reply with status 1 becomes a Stamp; any other status throws. Setters
 * affect only later make calls, because each call builds a fresh factory.
 */
package cn.torrilin.seal.net;

import cn.torrilin.crypto.ICertificateStore;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.jsonrpc.JsonRpcFactory;
import cn.torrilin.seal.data.SealInfo;
import cn.torrilin.seal.net.rpc.SealService;

/** 
 * 从服务端制章。
 */
public class StampMaker {
	
	/** RPC Service接口的名称 **/
	private String beanName = "garretorSDKServiceForPlat";
	
	/** 印章制作控制URL **/
	private String urlPath = "/jsonrpc.action?classParam=";
	
	/** 远程服务器IP **/
	private String serverIP = "stamp-server.example";
	
	/** RPC Service的名称 **/
	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	/** 印章制作控制URL **/
	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	/** 远程服务器IP **/
	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}
	
	/** 制作的图章 **/
	public static class Stamp
	{
		private ICertificateStore store;
		private SealInfo sealInfo;
		/**
		 * Private, so only make creates a Stamp. It opens the certificate store from the PFX bytes
		 * and password through the "default" provider, then loads the seal from the returned XML.
		 */
		private Stamp(StampResponse.StampData stampData) throws Exception {
			sealInfo = new SealInfo();
			store = ICryptoProvider.getInstance("default").openStore(stampData.getPfxData(), stampData.getPfxPassword());
			//时间补充毫秒部分
			String xml = stampData.getSealInfo().replace("</CreateTime>", ".000</CreateTime>").replace("</InitDate>", ".000</InitDate>");
			sealInfo.setXML(xml);
		}
		/** 证书存储器 **/
		public ICertificateStore getStore() {
			return store;
		}
		/** 印章对象 **/
		public SealInfo getSealInfo() {
			return sealInfo;
		}
	}
	
	/**
	 * 制作图章
	 * @param request 制作请求类
	 * @return 制作的图章
	 * @throws Exception 如果服务端制章发生异常
	 */
	public Stamp make(StampRequest request) throws Exception
	{
		JsonRpcFactory factory = new JsonRpcFactory();
		factory.setDestination((serverIP.contains("://") ? "" : "https://") + serverIP + urlPath);
		SealService sealService = factory.getBean(beanName, SealService.class);
		StampResponse response = sealService.createUserAndSeal(request);
		// Any status other than 1 counts as failure; desc goes into the exception message.
		if(response.getStatus() == 1) {
			return new Stamp(response.getData());
		} else {
			throw new Exception("制章发生错误："+response.getDesc());
		}
	}
}
