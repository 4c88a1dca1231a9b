package com.torrilin.pdf;

/*
 *标准verifyResult验证接口, 由调用方实现,完成对国密签名值的验证
 */
public interface IGmVerifyResult {
	
	/*
	 *originData   应用方需要验证的原文摘要
	 */
	public abstract StampVerifyResult verify(StampVerifyResult stampVerifyResult,String originData,String signedData);
	
}
