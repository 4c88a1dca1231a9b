/*
 * Carries the make-seal reply: a status code, a message, and StampData holding the PFX bytes,
 * their password and the seal XML.
 */
package cn.torrilin.seal.net;

/** Stamp接口返回值 **/
public class StampResponse {
	
	/**
	 * Stamp reads these three values when it opens the store and loads the seal.
	 */
	public static class StampData
	{
		private byte[] pfxData;
		private String pfxPassword;
		private String sealInfo;
		public byte[] getPfxData(){
			return pfxData;
		}
		public String getPfxPassword(){
			return pfxPassword;
		}
		public String getSealInfo(){
			return sealInfo;
		}
	}
	
	/** 制章接口的返回值1表示制章接口的返回值正确，0表示制章出错 **/
	private int status;
	/** 制章接口返回的消息 **/
	private String desc;
	/** 制章的数据 **/
	private StampData data;
	
	/** 制章接口的返回值1表示制章接口的返回值正确，0表示制章出错 **/
	public int getStatus(){
		return status;
	}
	/** 制章接口返回的消息 **/
	public String getDesc(){
		return desc;
	}
	/** 制章的数据 **/
	public StampData getData(){
		return data;
	}
}
