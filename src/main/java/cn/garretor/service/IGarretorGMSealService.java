/*
 * Declares PDF stamping operations that take the seal either as a SealInfo or as a seal code with
 * sealType and arity, plus a user id and the PDF bytes, and return a byte array. Placement is
 * given by coordinates, a StampPosition, or a keyword with pageAgree and offsets. The
 * personal-signature methods also take a certificate id, a reason, a location, a contact and a
 * visibility flag.
 */
package cn.garretor.service;

import cn.garretor.pojo.StampPosition;
import cn.torrilin.seal.data.SealInfo;

public interface IGarretorGMSealService {
	/**
	 * These are the same five placement methods as IGarretorGBSealService, except that the seal is
	 * passed as a SealInfo instead of a seal code string.
	 */
	public byte[] pdfStampInFinalPage(SealInfo sealInfo,String userId,byte[] pdf,  float posX, float posY) throws Exception;

	public byte[] pdfStampAllPage(SealInfo sealInfo,String userId,byte[] pdf,  float posX, float posY) throws Exception;

	public byte[] pdfStampWithPostion(SealInfo sealInfo,String userId,byte[] pdf, StampPosition position) throws Exception;

	public byte[] pdfStampWithKeyWordBox(SealInfo sealInfo,String userId,byte[] pdf, String keyWord, int pageAgree, float offsetX, float offsetY) throws Exception;

	public byte[] pdfStampQFZ(SealInfo sealInfo,String userId,byte[] pdf, int opType, int coupon, float offsetX, boolean flag) throws Exception;

	/**
	 * The final modifier on sealType and arity in an interface declaration does not bind
	 * implementing methods. This method is overloaded by a SealInfo version further down that
	 * drops sealCode, sealType and arity.
	 */
	public byte[] pdfStampWithPersonalSignature(String sealCode, final int sealType, final int arity,
			String certId, String userId,
			byte[] pdf, StampPosition position, String reason,
			boolean visible, String location, String contact) throws Exception;

	/**
	 * The keyword form places the stamp from keyWord, pageAgree and the two offsets instead of a
	 * StampPosition.
	 */
	public byte[] pdfStampWithPersonalSignatureAndKeyWord(String sealCode, final int sealType, final int arity,
			String certId, String userId,
			byte[] pdf, String keyWord, int pageAgree, float offsetX,
			float offsetY, String reason, boolean visible, String location,
			String contact) throws Exception;

	/**
	 * Has the same parameters as pdfStampWithPersonalSignature under a separate name, so every
	 * implementation must provide both.
	 */
	public byte[] pdfStampWithPersonalSignatureTest(String sealCode, final int sealType, final int arity,
			String certId, String userId,
			byte[] pdf, StampPosition position, String reason,
			boolean visible, String location, String contact) throws Exception;

	public byte[] pdfStampWithPersonalSignatureAndKeyWordTest(String sealCode, final int sealType, final int arity,
			String certId, String userId,
			byte[] pdf, String keyWord, int pageAgree, float offsetX,
			float offsetY, String reason, boolean visible, String location,
			String contact) throws Exception;

	/**
	 * Takes a SealInfo in place of sealCode, sealType and arity. certId, reason, visible, location
	 * and contact keep the same meaning as in the code-based overload.
	 */
	public byte[] pdfStampWithPersonalSignature(SealInfo sealInfo, String certId,
			String userId, byte[] pdf, StampPosition position, String reason,
			boolean visible, String location, String contact) throws Exception;

	public byte[] pdfStampWithPersonalSignatureAndKeyWord(SealInfo sealInfo, String certId,
			String userId, byte[] pdf, String keyWord, int pageAgree,
			float offsetX, float offsetY, String reason, boolean visible,
			String location, String contact) throws Exception;

	public byte[] pdfStampWithPersonalSignatureTest(SealInfo sealInfo, String certId,
			String userId, byte[] pdf, StampPosition position, String reason,
			boolean visible, String location, String contact) throws Exception;

	/**
	 * The SealInfo keyword variant, which repeats the position and signature-detail parameters of
	 * its code-based counterpart.
	 */
	public byte[] pdfStampWithPersonalSignatureAndKeyWordTest(SealInfo sealInfo, String certId,
			String userId, byte[] pdf, String keyWord, int pageAgree,
			float offsetX, float offsetY, String reason, boolean visible,
			String location, String contact) throws Exception;
	
	
}
