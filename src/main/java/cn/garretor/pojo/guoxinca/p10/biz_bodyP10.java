/*
 * Carries a request body with a CERT_PKCS10_REQUEST string, a bound mobile phone, a key type, an
 * issuer name and a numeric policy id. Unlike biz_body, it has no user name field.
 */
package cn.garretor.pojo.guoxinca.p10;

public class biz_bodyP10 {

	private String CERT_PKCS10_REQUEST;
	private String USER_MOBILE_PHONE;// 绑定手机号
	private String CERT_KEY_TYPE;// "RSA"
	private String ISSUER_CN;// "测试cn机构",电子印章系统颁发证书名称
	/**
	 * A primitive int, so a policy id that was never given reads as 0.
	 */
	private int CERT_POLICY_ID;// "40203",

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

	public String getCERT_PKCS10_REQUEST() {
		return CERT_PKCS10_REQUEST;
	}

	public void setCERT_PKCS10_REQUEST(String cERT_PKCS10_REQUEST) {
		CERT_PKCS10_REQUEST = cERT_PKCS10_REQUEST;
	}

	/**
	 * This is the only constructor, so every instance receives all five values when it is created.
	 * Its argument order differs from biz_body: CERT_PKCS10_REQUEST comes first, and CERT_KEY_TYPE
	 * comes before ISSUER_CN.
	 */
	public biz_bodyP10(String cERT_PKCS10_REQUEST, String uSER_MOBILE_PHONE,
			String cERT_KEY_TYPE, String iSSUER_CN, int cERT_POLICY_ID) {
		super();
		CERT_PKCS10_REQUEST = cERT_PKCS10_REQUEST;
		USER_MOBILE_PHONE = uSER_MOBILE_PHONE;
		CERT_KEY_TYPE = cERT_KEY_TYPE;
		ISSUER_CN = iSSUER_CN;
		CERT_POLICY_ID = cERT_POLICY_ID;
	}
	
	

	
}
