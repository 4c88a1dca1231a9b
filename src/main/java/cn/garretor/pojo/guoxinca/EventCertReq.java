/*
 * Holds a request made of a biz_type string, a pin_type string, a biz_body and a biz_ext. Each
 * value is set through the full constructor or a setter and is returned unchanged by its getter.
 */
package cn.garretor.pojo.guoxinca;

public class EventCertReq {
	private String biz_type;
	private String pin_type;
	private   biz_body biz_body;
	private biz_ext biz_ext;
	
	public String getBiz_type() {
		return biz_type;
	}
	public void setBiz_type(String biz_type) {
		this.biz_type = biz_type;
	}
	public String getPin_type() {
		return pin_type;
	}
	public void setPin_type(String pin_type) {
		this.pin_type = pin_type;
	}
	public biz_body getBiz_body() {
		return biz_body;
	}
	public void setBiz_body(biz_body biz_body) {
		this.biz_body = biz_body;
	}
	public biz_ext getBiz_ext() {
		return biz_ext;
	}
	public void setBiz_ext(biz_ext biz_ext) {
		this.biz_ext = biz_ext;
	}
	/**
	 * Leaves all four fields null until their setters are called.
	 */
	public EventCertReq() {
		super();
	}
	/**
	 * The fully qualified parameter types name the same biz_body and biz_ext classes used
	 * unqualified elsewhere in this class.
	 */
	public EventCertReq(String biz_type, String pin_type,
			cn.garretor.pojo.guoxinca.biz_body biz_body,
			cn.garretor.pojo.guoxinca.biz_ext biz_ext) {
		super();
		this.biz_type = biz_type;
		this.pin_type = pin_type;
		this.biz_body = biz_body;
		this.biz_ext = biz_ext;
	}
	
	
	
	 
	
	
}
