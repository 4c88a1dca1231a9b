/*
 * Declares the same five PDF stamping operations as IGarretorGBSealService. Each takes a SealInfo,
 * a certificate as a byte array, a user id and the PDF bytes, and returns a byte array.
 */
package cn.garretor.service;

import cn.garretor.pojo.StampPosition;
import cn.torrilin.seal.data.SealInfo;

public interface IGarretorRSASealService {
	/**
	 * In every method, cert comes right after sealInfo and ahead of userId, which is where this
	 * interface differs from IGarretorGMSealService.
	 */
	public byte[] pdfStampInFinalPage(SealInfo sealInfo, byte[] cert, String userId,
			byte[] pdf, float posX, float posY) throws Exception;

	public byte[] pdfStampAllPage(SealInfo sealInfo, byte[] cert, String userId,
			byte[] pdf, float posX, float posY) throws Exception;

	public byte[] pdfStampWithPostion(SealInfo sealInfo, byte[] cert, String userId,
			byte[] pdf, StampPosition position) throws Exception;

	public byte[] pdfStampWithKeyWordBox(SealInfo sealInfo, byte[] cert, String userId,
			byte[] pdf, String keyWord, int pageAgree, float offsetX,
			float offsetY) throws Exception;

	public byte[] pdfStampQFZ(SealInfo sealInfo,byte[] cert, String userId, byte[] pdf,
			int opType, int coupon, float offsetX, boolean flag)
			throws Exception;

	
}
