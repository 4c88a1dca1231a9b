/*
 * Carries the user name and seal title of a server-side stamp request as a plain bean, with both
 * fields null until set.
 */
package cn.torrilin.seal.net;

/**
 * 服务端制章请求：用户和印章名称。
 */
public class StampRequest {
	private String userName;
	private String title;

	public StampRequest() {
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
