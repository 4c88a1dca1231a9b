/*
 * Holds the outcome of checking one signature: coverage, pass state, certificate subject, serial
 * number, issuer, version, digest method, sign date, position, and an error code with its message.
 * Every instance field is public and also has a getter/setter pair that reads or writes it
 * directly, with no checks or copying. The TYPE_ESEAL and TYPE_ESIGN constants give two type
 * labels, though no instance field here stores a type.
 */
package com.torrilin.pdf;

/**
 * 验印结果类
 * 
 */
public class GmStampVerifyResult {

	/**
	 * 印章
	 */
	public static final String TYPE_ESEAL = "eseal";
	
	/**
	 * 签名
	 */
	public static final String TYPE_ESIGN = "esign";
	
	/**
	 * 是否签名全文
	 */
	public boolean totalProtect;
	
	/**
	 * 是否验证通过
         */
	public String success;
        /**
         * 证书主体
         */
	public String subject;
        /**
         * 签名日期
         */
	public String signDate;
        /**
         * 印章位置
         */
	public StampPosition position;
        /**
         * 证书编号
         */
	public String SN;
        /**
         * 证书颁发者
         */
	public String issure;
        /**
         * 摘要算法
         */
	public String digestMethod;
        /**
         * 证书版本号
         */
	public String version;
        
        /**
         * 返回错误码
         */
	public long errorcode;
	
	/**
	 * 返回错误信息
	 */
	public String errorMessage;

    /**
     * Prints every instance field in declaration order; position is turned into text with its own
     * toString, and a null field prints as null.
     */
    @Override
    public String toString() {
        return "GmStampVerifyResult [totalProtect=" + totalProtect + ", success=" + success + ", subject=" + subject
                + ", signDate=" + signDate + ", position=" + position + ", SN=" + SN + ", issure=" + issure
                + ", digestMethod=" + digestMethod + ", version=" + version + ", errorcode=" + errorcode
                + ", errorMessage=" + errorMessage + "]";
    }

    /**
     * 取得是否验证通过
     * @return success
     */
    public String getSuccess() {
        // success holds text, not a boolean, so callers compare it as a string; it stays null
        // until something sets it.
        return success;
    }
    /**
     * 设置是否验证通过
     * @param success
     */
    public void setSuccess(String success) {
        this.success = success;
    }
    /**
     * 取得印章位置
     * @return
     */
    public StampPosition getPosition() {
        // Returns the same StampPosition object the field holds, so changes made through it show
        // up in this result.
        return position;
    }
    /**
     * 设置印章位置
     * @param position
     */
    public void setPosition(StampPosition position) {
        this.position = position;
    }
    /**
     * 是否签名全文
     * @return
     */
    public boolean isTotalProtect() {
        // totalProtect is false until set, which reads the same as a signature that doesn't cover
        // the whole document.
        return totalProtect;
    }
    /**
     * 设置是否签名全文
     * @param totalProtect
     */
    public void setTotalProtect(boolean totalProtect) {
        this.totalProtect = totalProtect;
    }
    /**
     * 取得证书主体
     * @return
     */
    public String getSubject() {
        return subject;
    }
    /**
     * 设置证书主体
     * @param subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
   /**
    * 取得证书序列号
    * @return
    */
    public String getSN() {
        return SN;
    }
    /**
     * 设置证书序列号
     * @param sN
     */
    public void setSN(String sN) {
        // The parameter differs from the field only in the case of its first letter, so the plain
        // SN here is the field.
        SN = sN;
    }
    /**
     * 取得签发者
     * @return
     */
    public String getIssure() {
        return issure;
    }
    /**
     * 设置签发者
     * @param issure
     */
    public void setIssure(String issure) {
        this.issure = issure;
    }
    /**
     * 取得摘要算法
     * @return
     */
    public String getDigestMethod() {
        return digestMethod;
    }
    /**
     * 设置摘要算法
     * @param digestMethod
     */
    public void setDigestMethod(String digestMethod) {
        this.digestMethod = digestMethod;
    }
    /**
     * 取得证书版本
     * @return
     */
    public String getVersion() {
        return version;
    }
    /**
     * 设置证书版本
     * @param version
     */
    public void setVersion(String version) {
        this.version = version;
    }
    /**
     * 取得签名日期
     * @return
     */
    public String getSignDate() {
        return signDate;
    }
    /**
     * 设置签名日期
     * @param signDate
     */
    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }
    /**
     * 取得返回错误码
     * @return
     */
    public long getErrorcode() {
        // errorcode is 0 until set; what each code means is decided by the code that fills this
        // object.
        return errorcode;
    }
    /**
     * 设置返回错误码
     * @param errorcode
     */
    public void setErrorcode(long errorcode) {
        this.errorcode = errorcode;
    }
    /**
     * 取得返回错误信息
     * @return
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * 设置返回错误信息
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
	
}
