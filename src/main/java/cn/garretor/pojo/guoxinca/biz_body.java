/*
 * Carries the user and certificate fields of a request body: a name, a bound mobile phone, an
 * issuer name, a numeric policy id and a key type. Each field has a getter and a setter that store
 * and return the value unchanged.
 */
package cn.garretor.pojo.guoxinca;

public class biz_body {
	
	private String USER_NAME;// 用户真实姓名
	private String USER_MOBILE_PHONE;// 绑定手机号
	private String ISSUER_CN;//"测试cn机构",电子印章系统颁发证书名称
	/**
	 * Stored as a primitive int, so an unset policy id reads as 0, unlike the String fields, which
	 * read as null.
	 */
	private int CERT_POLICY_ID;//"40203",
	private String CERT_KEY_TYPE;//"RSA"
	public String getUSER_NAME() {
		return USER_NAME;
	}
	public void setUSER_NAME(String uSER_NAME) {
		USER_NAME = uSER_NAME;
	}
	public String getUSER_MOBILE_PHONE() {
		return USER_MOBILE_PHONE;
	}
	public void setUSER_MOBILE_PHONE(String uSER_MOBILE_PHONE) {
		USER_MOBILE_PHONE = uSER_MOBILE_PHONE;
	}
	public String getISSUER_CN() {
		return ISSUER_CN;
	}
	public void setISSUER_CN(String iSSUER_CN) {
		ISSUER_CN = iSSUER_CN;
	}
	public int getCERT_POLICY_ID() {
		return CERT_POLICY_ID;
	}
	public void setCERT_POLICY_ID(int cERT_POLICY_ID) {
		CERT_POLICY_ID = cERT_POLICY_ID;
	}
	public String getCERT_KEY_TYPE() {
		return CERT_KEY_TYPE;
	}
	public void setCERT_KEY_TYPE(String cERT_KEY_TYPE) {
		CERT_KEY_TYPE = cERT_KEY_TYPE;
	}
	/**
	 * Leaves the four String fields null and CERT_POLICY_ID at 0.
	 */
	public biz_body() {
		super();
	}
	/**
	 * Arguments follow field declaration order: name, phone, issuer, policy id, key type.
	 */
	public biz_body(String uSER_NAME, String uSER_MOBILE_PHONE,
			String iSSUER_CN, int cERT_POLICY_ID, String cERT_KEY_TYPE) {
		super();
		USER_NAME = uSER_NAME;
		USER_MOBILE_PHONE = uSER_MOBILE_PHONE;
		ISSUER_CN = iSSUER_CN;
		CERT_POLICY_ID = cERT_POLICY_ID;
		CERT_KEY_TYPE = cERT_KEY_TYPE;
	}
	
	
	
	
	
	
}
