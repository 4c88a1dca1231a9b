/*
 * Holds a request with a biz_type string, a biz_bodyP10 body and the shared biz_ext extension.
 * Unlike EventCertReq, it has no pin_type field.
 */
package cn.garretor.pojo.guoxinca.p10;

import cn.garretor.pojo.guoxinca.biz_ext;

public class EventCertReqP10 {
	
	private String biz_type;
	
	/**
	 * Typed as biz_bodyP10, so this request carries the body that holds CERT_PKCS10_REQUEST, not
	 * biz_body.
	 */
	private biz_bodyP10 biz_body;
	
	private biz_ext biz_ext;

	public EventCertReqP10() {
		super();
	}

	public EventCertReqP10(String biz_type, biz_bodyP10 biz_body,
			cn.garretor.pojo.guoxinca.biz_ext biz_ext) {
		super();
		this.biz_type = biz_type;
		this.biz_body = biz_body;
		this.biz_ext = biz_ext;
	}


	public String getBiz_type() {
		return biz_type;
	}

	public void setBiz_type(String biz_type) {
		this.biz_type = biz_type;
	}

	
	public biz_bodyP10 getBiz_body() {
		return biz_body;
	}

	public void setBiz_body(biz_bodyP10 biz_body) {
		this.biz_body = biz_body;
	}

	public biz_ext getBiz_ext() {
		return biz_ext;
	}

	public void setBiz_ext(biz_ext biz_ext) {
		this.biz_ext = biz_ext;
	}
	
	

}
