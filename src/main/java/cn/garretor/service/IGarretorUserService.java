package cn.garretor.service;

/**
 * Certificate and seal lookups for a user. Every method returns a String: the PFX calls return the
 * file Base64-encoded, and the seal calls return seal data as text. getPFXfromPersonalPlat is
 * overloaded, and its three-argument form also takes a certificate password. Request failures
 * surface as Exception.
 */
public interface IGarretorUserService {

	/**
	 * 证书绑定，公网CA证书登录
	 * 
	 * @param userId 用户ID
	 * @param passWord 用户密码
	 * @return PFX文件二进制流Base64编码串
	 * @throws Exception 请求异常时返回
	 * 
	 */
	public String getPFXfromPublicPlat(String userId, String passWord) throws Exception;

	/**
	 * 证书绑定，手机三要素生成证书
	 * @param userId 用户ID
	 * @param queryMobile 查询关键字，此处为手机号
	 * @return PFX文件二进制流Base64编码串
	 * @throws Exception 请求异常时返回
	 */
	public String getPFXfromPersonalPlat(String userId, String queryMobile) throws Exception;

	/**
	 * 证书换绑，身份证、手机号、密码绑定证书生成私钥
	 * @param userId 用户ID
	 * @param queryMobile 查询关键字，此处为手机号
	 * @param password 证书密码 
	 * @return PFX文件二进制流Base64编码串
	 * @throws Exception 请求异常时返回
	 */
	public String getPFXfromPersonalPlat(String userId, String queryMobile, String password) throws Exception;

	/**
	 * 证书绑定，手机三要素生成证书，参数补充
	 * @param userId 用户ID
	 * @param queryMobile 查询关键字，此处为手机号
	 * @param bindStatus 证书状态:true:下载；false:签章申请
	 * @param certId 证书ID
	 * @param certMpi 证书密码
	 * @return PFX文件二进制流Base64编码串
	 * @throws Exception 请求异常时返回
	 */
	public String getSealByMobile(String userId, String queryMobile, boolean bindStatus, String certId, String certMpi) throws Exception;
	
	/**
	 * 根据证书id获取绑定的印章
	 * @param userId 用户ID
	 * @param certId 证书ID
	 * @return 电子印章对象 
	 * @throws Exception 请求异常时返回
	 */
	public String getSealByCert(String userId, String certId) throws Exception;
	
	

	/**
	 * 获取绑定手机上的所有绑定证书的所有印章
	 * @param userId 用户ID
	 * @param queryMobile 查询关键字，此处为手机号
	 * @return 电子印章数组对象	
	 * @throws Exception 请求异常时返回
	 */
	public String getSealListBymobile(String userId, String queryMobile) throws Exception;

	/**
	 * 根据印章ID获取印章信息，手机号三要素
	 * @param userId 用户ID
	 * @param queryMobile 查询关键字，此处为手机号
	 * @return 电子印章对象
	 * @throws Exception 请求异常时返回
	 */
	public String getGBSealBySealCode(String userId, String queryMobile) throws Exception;
	
	/**
	 * 根据证书id获取绑定证书下的印章列表
	 * @param userId 用户ID
	 * @param certId 证书ID
	 * @return 电子印章数组对象	
	 * @throws Exception 请求异常时返回
	 */
	public String getSealListByCert(String userId, String certId) throws Exception;
	
	
}
