/*
 * Declares five PDF stamping operations keyed by a seal code string and a user id. Each takes the
 * PDF as bytes and returns a byte array. The placements are the final page, all pages, a
 * StampPosition, a keyword with page and offsets, or opType, coupon, offsetX and flag settings.
 */
package cn.garretor.service;

import cn.garretor.pojo.StampPosition;

public interface IGarretorGBSealService {
	public byte[] pdfStampInFinalPage(String sealCode,String userId,byte[] pdf,  float posX, float posY) throws Exception;

	public byte[] pdfStampAllPage(String sealCode,String userId,byte[] pdf,  float posX, float posY) throws Exception;

	public byte[] pdfStampWithPostion(String sealCode,String userId,byte[] pdf, StampPosition position) throws Exception;

	public byte[] pdfStampWithKeyWordBox(String sealCode,String userId,byte[] pdf, String keyWord, int pageAgree, float offsetX, float offsetY) throws Exception;

	public byte[] pdfStampQFZ(String sealCode,String userId,byte[] pdf, int opType, int coupon, float offsetX, boolean flag) throws Exception;

	
}
