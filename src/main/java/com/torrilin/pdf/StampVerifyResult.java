/*
 * Carries the outcome of checking one PDF signature as built by SimpleStamper.verify: whether it
 * verified, its box, whether it covers the whole file, and seal or signer details. verify passes
 * /ESeal names, with the first letter lowercased, to ReflectionHelper.setMember, so /SealId
 * reaches sealId. Those fields must keep matching names. @Expose marks fields for Gson when it is
 * set to serialize only annotated fields.
 */
package com.torrilin.pdf;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.certificate.CommonCertificate;

import com.google.gson.annotations.Expose;

import java.security.cert.X509Certificate;
import java.util.Date;

public class StampVerifyResult {
	public static final String TYPE_ESEAL = "eseal";
	public static final String TYPE_ESIGN = "esign";

	/**
	 * Keeps a certificate's issuer and subject names as strings.
	 */
	public static class Certificate {
		@Expose private String issuer;
		@Expose private String subject;
		@Expose private String base64;
		
		/**
		 * Decodes the Base64 text into a CommonCertificate and also keeps the text.
		 */
		public Certificate(String base64) throws Exception {
			CommonCertificate c = new CommonCertificate(Base64.decode(base64));
			issuer = c.getIssuerDN().toString();
			subject = c.getSubjectDN().toString();
			this.base64 = base64;
		}


		/**
		 * base64 stays null with this constructor.
		 */
		public Certificate(X509Certificate c) {
			issuer = c.getIssuerDN().toString();
			subject = c.getSubjectDN().toString();
		}
		public String getIssuer() { return issuer; }
		public String getSubject() { return subject; }
		public String getBase64() { return base64; }

		@Override
		public String toString() {
			return "Certificate: "
				+ "issuer=[" + issuer + "]"
				+ ", subject=[" + subject + "]";
		}

	}
	

	/**
	 * This is false when content was appended after this signature.
	 */
	@Expose protected boolean totalProtect;

	@Expose protected boolean success;

	/**
	 * verify fills this only when the generic check throws.
	 */
	@Expose protected String message;

	@Expose protected Date signTime;

	/**
	 * Holds TYPE_ESEAL when an /ESeal dictionary was found, and TYPE_ESIGN otherwise.
	 */
	@Expose protected String type;

	@Expose protected String title;

	@Expose protected Certificate certificate;

	@Expose protected int createDocID;

	@Expose protected Date createTime;

	@Expose protected String createUser;

	@Expose protected Certificate createUserCert;

	@Expose protected String department;

	@Expose protected String description;

	@Expose protected int holderId;

	/**
	 * This stays -1 unless a SealId number was read from /ESeal.
	 */
	@Expose protected int sealId = -1;

	@Expose protected String sealSerialNumber;

	@Expose protected String sealVerifyMsg;

	@Expose protected String serverCertHash;

	@Expose protected String serverIP;

	@Expose protected String signerId;

	@Expose protected int watermarkID;

	/**
	 * For seals, this is the Base64 PNG text that SimpleStamper writes as /SealPicture.
	 */
	@Expose protected String sealPicture;
	
	public String getSealPicture() {
		return sealPicture;
	}

	public void setSealPicture(String sealPicture) {
		this.sealPicture = sealPicture;
	}

	public int getPixWidth() {
		return pixWidth;
	}

	public void setPixWidth(int pixWidth) {
		this.pixWidth = pixWidth;
	}

	public int getPixHeight() {
		return pixHeight;
	}

	public void setPixHeight(int pixHeight) {
		this.pixHeight = pixHeight;
	}

	/**
	 * These come from /PixWidth and /PixHeight, the seal image size in pixels.
	 */
	@Expose int pixWidth;

	@Expose int pixHeight;

	public static String getTypeEseal() { return TYPE_ESEAL; }
	public static String getTypeEsign() { return TYPE_ESIGN; }

	/**
	 * The box in PDF points, with a 0-based page, read from the widget's /Rect.
	 */
	@Expose protected StampPosition position;
	public StampPosition getPosition() { return position; }


	@Expose protected String name;

	@Override
	public String toString() {
		return "StampVerifyResult [totalProtect=" + totalProtect
				+ ", success=" + success + ", message=" + message
				+ ", signTime=" + signTime + ", type=" + type + ", title="
				+ title + ", certificate=" + certificate + ", createDocID="
				+ createDocID + ", createTime=" + createTime + ", createUser="
				+ createUser + ", createUserCert=" + createUserCert
				+ ", department=" + department + ", description="
				+ description + ", holderId=" + holderId + ", sealId="
				+ sealId + ", sealSerialNumber=" + sealSerialNumber
				+ ", sealVerifyMsg=" + sealVerifyMsg + ", serverCertHash="
				+ serverCertHash + ", serverIP=" + serverIP + ", signerId="
				+ signerId + ", watermarkID=" + watermarkID + ", position="
				+ position + ", name=" + name + "]";
	}

	public boolean isSuccess(){return success;}
	public String getMessage() { return message; }
	public Date getSignTime() { return signTime; }
	public String getType() { return type; }
	public String getTitle() { return title; }
	public Certificate getCertificate(){ return certificate; }
	public void setCertificate(Certificate certificate) {this.certificate = certificate;}

	public int getCreateDocID() { return createDocID; }
	public Date getCreateTime() { return createTime; }
	public String getCreateUser() { return createUser; }
	public Certificate getCreateUserCert() { return createUserCert; }
	public String getDepartment() { return department; }
	public String getDescription() { return description; }
	public int getHolderId() { return holderId; }
	public int getSealId() { return sealId; }
	public String getSealSerialNumber() { return sealSerialNumber; }
	public String getSealVerifyMsg() { return sealVerifyMsg; }
	public String getServerCertHash() { return serverCertHash; }
	public String getServerIP() { return serverIP; }
	public String getSignerId() { return signerId; }
	public String getName(){ return name; }
	public boolean isTotalProtect() { return totalProtect; }


	public void setPosition(StampPosition position) {this.position = position;}
	public void setTotalProtect(boolean totalProtect) {this.totalProtect = totalProtect;}
	public void setSignTime(Date signTime) {this.signTime = signTime;}
	public void setType(String type) {this.type = type;}
	public void setTitle(String title) {this.title = title;}
	public void setCreateTime(Date createTime) {this.createTime = createTime;}
	public void setCreateUser(String createUser) {this.createUser = createUser;}
	public void setDepartment(String department) {this.department = department;}
	public void setSealId(int sealId) {this.sealId = sealId;}
	public void setSealSerialNumber(String sealSerialNumber) {this.sealSerialNumber = sealSerialNumber;}

	public void setSignerId(String signerId) {this.signerId = signerId;}

	public void setSuccess(boolean success) {this.success = success;}

	public void setMessage(String message) {this.message = message;}

	public void setDescription(String description) {this.description = description;}

}
