/*
 * Holds the record of one signing act: version, time, status code, operation description and
 * several signature strings, with a binary form written and read through DataStream. write emits a
 * length-prefixed block, and read uses the stored length to reposition the stream after reading
 * its fields, so a block with extra trailing bytes is skipped as a whole. saveAsString and
 * loadFromString wrap another object's own write and read, found by reflection. Each then adds the
 * time, description and extra signature and uses Base64.
 */
package cn.torrilin.seal.data;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.datatype.DataStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public 
class SigningInfo 
implements Serializable{
	private static final long serialVersionUID = 1828147351113816483L;

	/**
	 * Status codes run from 0 to 5. setStatus stores any int without checking it against them.
	 */
	public static final int ESEAL_STATUS_IN_DOCUMENT_VALID = 0;		// 数据合法
	public static final int ESEAL_STATUS_IN_DOCUMENT_COPY = 1;		// 数据合法，但是是拷贝签名
	public static final int ESEAL_STATUS_IN_DOCUMENT_INVALID_COPY = 2;		// 数据不合法，是拷贝签名
	public static final int ESEAL_STATUS_IN_DOCUMENT_FAIL = 3;		// 签名数据不合法，签名无效
	public static final int ESEAL_STATUS_IN_DOCUMENT_UNAUTHORIZED = 4;	// 没有授权
	public static final int ESEAL_STATUS_IN_DOCUMENT_NO_CLIENT_FOUND = 5;
	
	private int version;
	private Date signTime;
	private String operationDescription;
	private String signingSignature;
	private String extraSignature;
	private String signerSealVerifyMsg;
	private int status;
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public SigningInfo(){
		version = 0x01010000;

		Calendar c = Calendar.getInstance();
		// Milliseconds are cleared, so the default sign time is the current time truncated to the
		// second. equals and hashCode compare it exactly.
		c.set(Calendar.MILLISECOND, 0);
		signTime = c.getTime();
	}
	public Date getSignTime() {
		return signTime;
	}
	public void setSignTime(Date signTime) {
		this.signTime = signTime;
	}
	public String getOperationDescription() {
		return operationDescription;
	}
	public void setOperationDescription(String operationDescription) {
		this.operationDescription = operationDescription;
	}
	public String getSigningSignature() {
		return signingSignature;
	}
	public void setSigningSignature(String signingSignature) {
		this.signingSignature = signingSignature;
	}
	public String getExtraSignature() {
		return extraSignature;
	}
	public void setExtraSignature(String extraSignature) {
		// Line endings are normalised to CRLF, so "a\nb\r\nc" becomes "a\r\nb\r\nc". Collapsing
		// CRLF to LF first keeps an existing CRLF from turning into "\r\r\n". A null argument
		// throws.
		this.extraSignature = extraSignature
			.replace("\r\n", "\n")
			.replace("\n", "\r\n");
	}
	public String getSignerSealVerifyMsg() {
		return signerSealVerifyMsg;
	}
	public void setSignerSealVerifyMsg(String signerSealVerifyMsg) {
		this.signerSealVerifyMsg = signerSealVerifyMsg;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}


	public String saveAsString(Object obj) throws Exception {
		DataStream os = new DataStream();
		// obj must expose a public write(DataStream) method. Its bytes come first, followed by
		// signTime, description and extraSignature, which loadFromString reads back in the same
		// order.
		obj.getClass().getMethod("write", os.getClass()).invoke(obj, os);
		os.write( signTime );
		os.writeOld(operationDescription);
		os.writeOld(extraSignature);
		return Base64.encodePadCrlf( os.getAllData() );
	}
	
	public <T> T loadFromString(String toVerify, Class<T> cls) throws Exception {
		DataStream os = new DataStream(new ByteArrayStream(Base64.decode(toVerify)));
		// cls needs an accessible no-argument constructor and a public read(DataStream). Reading
		// also overwrites this object's signTime, operationDescription and extraSignature from the
		// trailing fields.
		T t = cls.newInstance();
		cls.getMethod("read", os.getClass()).invoke(t, os);
		
		signTime = os.readDate();
		operationDescription = os.readOld();
		extraSignature = os.readOld();
		
		return t;
	}

	/**
	 * Fields go into a separate buffer first so their total size is known before the length prefix
	 * is written.
	 */
	public void write (DataStream dst) throws IOException {
		DataStream os = new DataStream();
		os.write(version);
		os.write( signTime );
		os.write(status);
		os.writeOld(operationDescription);
		os.writeOld(signingSignature);
		os.writeOld(extraSignature);
		os.writeOld(signerSealVerifyMsg);
		
		byte []data = os.getAllData();
		// The stored length is the field bytes plus 4, so 60 bytes of fields are recorded as 64.
		// read measures against this value from the position before the prefix.
		dst.write(data.length + 4);
		dst.getStream().write(data);
	}
	public void read(DataStream dst) throws IOException {
		// pos is what seek(1, 0) returns before the length field is read. After the fields, the
		// same call gives pos2.
		int pos = dst.getStream().seek(1, 0);
		
		int length = dst.readLong();
		version = dst.readLong();
		signTime = dst.readDate();
		status = dst.readLong();
		operationDescription = dst.readOld();
		signingSignature = dst.readOld();
		extraSignature = dst.readOld();
		signerSealVerifyMsg = dst.readOld();
		
		int pos2 = dst.getStream().seek(1, 0);
		// When the bytes consumed differ from the stored length, seek(1, pos + length - pos2) is
		// applied. For example, pos 100, length 64 and pos2 150 give seek(1, 14). Field order here
		// must match write exactly.
		if (pos + length != pos2)
			dst.getStream().seek(1, pos + length - pos2);
	}

	@Override
	public int hashCode() {
		// Mixes the same seven fields that equals compares, treating null as 0, so equal instances
		// always hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((extraSignature == null) ? 0 : extraSignature.hashCode());
		result = prime
				* result
				+ ((operationDescription == null) ? 0
						: operationDescription.hashCode());
		result = prime * result + ((signTime == null) ? 0 : signTime.hashCode());
		result = prime
				* result
				+ ((signerSealVerifyMsg == null) ? 0 : signerSealVerifyMsg
						.hashCode());
		result = prime
				* result
				+ ((signingSignature == null) ? 0 : signingSignature.hashCode());
		result = prime * result + status;
		result = prime * result + version;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals a SigningInfo, even when
		// every field matches.
		if (getClass() != obj.getClass())
			return false;
		SigningInfo other = (SigningInfo) obj;
		if (extraSignature == null) {
			if (other.extraSignature != null)
				return false;
		} else if (!extraSignature.equals(other.extraSignature))
			return false;
		if (operationDescription == null) {
			if (other.operationDescription != null)
				return false;
		} else if (!operationDescription.equals(other.operationDescription))
			return false;
		if (signTime == null) {
			if (other.signTime != null)
				return false;
		} else if (!signTime.equals(other.signTime))
			return false;
		if (signerSealVerifyMsg == null) {
			if (other.signerSealVerifyMsg != null)
				return false;
		} else if (!signerSealVerifyMsg.equals(other.signerSealVerifyMsg))
			return false;
		if (signingSignature == null) {
			if (other.signingSignature != null)
				return false;
		} else if (!signingSignature.equals(other.signingSignature))
			return false;
		if (status != other.status)
			return false;
		if (version != other.version)
			return false;
		return true;
	}
	
		
}
