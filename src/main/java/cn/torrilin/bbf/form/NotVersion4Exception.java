/*
 * A checked exception for form data that is not version 4.0; the no-argument constructor supplies
 * a default Chinese message.
 */
package cn.torrilin.bbf.form;

/**
 * 表单数据不是 4.0 版本。
 */
public class NotVersion4Exception extends Exception {
	private static final long serialVersionUID = -6080591927536154632L;

	public NotVersion4Exception() {
		super("不是4.0版本的表单数据。");
	}

	public NotVersion4Exception(String message) {
		super(message);
	}

	public NotVersion4Exception(Throwable cause) {
		super(cause);
	}
}
