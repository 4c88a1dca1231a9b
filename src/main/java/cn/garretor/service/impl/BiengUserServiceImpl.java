/*
 * Builds JSON-RPC requests for a remote seal platform and returns its response text. Each method
 * creates a request string with JSONUtil.toJSONString using a named remote method, encodes it as
 * UTF-8 and posts it to the base address plus "/jsonrpc.action" through HTTPUtil. Certificate
 * (PFX) lookups go to the user service class parameter, and seal lookups go to the seal service
 * class parameter. Only getPFXfromPublicPlat takes its base address from a system property; the
 * others use the caller's url.
 */
package cn.garretor.service.impl;

import cn.garretor.service.IGarretorUserService;
import cn.garretor.util.HTTPUtil;
import cn.garretor.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiengUserServiceImpl implements IGarretorUserService{
	@Override
	public String getPFXfromPublicPlat(String mobile, String password)
			throws Exception {

		// Uses the system property cn.garretor.sealplat.url as the base address, falling back to
		// the built-in default when it is not set.
		String pfxurl = System.getProperty("cn.garretor.sealplat.url", "https://sealplat.example") + "/jsonrpc.action?classParam=garretorUserInnerService";
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("password", password);
		params.put("needVerifyCode", false);
		params.put("verifyCode", "");
		params.put("useBackupPfx", false);
		
		// The parameter map is wrapped in a one-element list, which JSONUtil sends as the argument
		// list of the remote method.
		List<Object> list = new ArrayList<Object>();
		list.add(params);
		String jsonString = JSONUtil.toJSONString(list, "syncUserPFX");
		
		byte[] data = jsonString.getBytes("utf-8");
		
		return HTTPUtil.sendRequest(data, pfxurl);
		
	
	}
	
	@Override
	public String getPFXfromPersonalPlat(String mobile, String password,
			String url) throws Exception {
		
		String pfxurl = url +"/jsonrpc.action?classParam=garretorUserInnerService";
		

		// This version sends positional arguments instead of a map: mobile, password, an empty
		// string and false, in that order, so the order must match the remote method.
		List<Object> list = new ArrayList<Object>();
		list.add(mobile);
		list.add(password);
		list.add("");
		list.add(false);
		String jsonString = JSONUtil.toJSONString(list, "syncUserPFX");
		
		byte[] data = jsonString.getBytes("utf-8");
		
		return HTTPUtil.sendRequest(data, pfxurl);
	}
	
	
	@Override
	public String getPFXfromPersonalPlat( String cert , String url) throws Exception {
		
		String pfxurl = url +"/jsonrpc.action?classParam=garretorUserInnerService";
		

		// Sends the certificate followed by an empty string and false as positional arguments to
		// syncUserPFXByCert.
		List<Object> list = new ArrayList<Object>();
		list.add(cert);
		list.add("");
		list.add(false);
		String jsonString = JSONUtil.toJSONString(list, "syncUserPFXByCert");
		
		byte[] data = jsonString.getBytes("utf-8");
		
		return HTTPUtil.sendRequest(data, pfxurl);
	}

	@Override
	public String getSealByMobile(String mobile, String url , boolean isProxy ,String proxyIP,String proxyPort)
			throws Exception {
		
		String sealurl = url + "/jsonrpc.action?classParam=garretorSealInnerService";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("requestSealSource", "getSealList");
		params.put("userLoginRatherThanMobile", "false");
		params.put("mobile", mobile);
		params.put("needData50", "true");

		List<Object> l = new ArrayList<Object>();
		l.add(params);

		String JSONString = JSONUtil.toJSONString(l, "getSeal");

		byte[] data = JSONString.getBytes("utf-8");

		// The only method that posts through sendxmlRequest, which also receives the proxy flag,
		// address and port.
		return HTTPUtil.sendxmlRequest(data, sealurl , isProxy,proxyIP,proxyPort);
	}

	@Override
	public String getSealByCert(String certificate, String url) 
			throws Exception {
		
		String sealurl = url + "/jsonrpc.action?classParam=garretorSealInnerService";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("requestSealSource", "getSealList");
		// Same request as getSealListByCert: the certificate is the lookup key and mobile is sent
		// as an empty string.
		params.put("userCert", certificate);
		params.put("userLoginRatherThanMobile", "false");
		params.put("mobile", "");
		params.put("needData50", "true");

		List<Object> l = new ArrayList<Object>();
		l.add(params);

		String JSONString = JSONUtil.toJSONString(l, "getSeal");

		byte[] data = JSONString.getBytes("utf-8");

		return HTTPUtil.sendRequest(data, sealurl);
	}


	@Override
	public String getSealListBymobile(String mobile, String url)
			throws Exception {
		
		String sealurl = url + "/jsonrpc.action?classParam=garretorSealInnerService";

		Map<String, Object> params = new HashMap<String, Object>();
		// Builds the same parameters as getSealByMobile but posts them with sendRequest, without
		// proxy settings.
		params.put("requestSealSource", "getSealList");
		params.put("userLoginRatherThanMobile", "false");
		params.put("mobile", mobile);
		params.put("needData50", "true");

		List<Object> l = new ArrayList<Object>();
		l.add(params);

		String JSONString = JSONUtil.toJSONString(l, "getSeal");

		byte[] data = JSONString.getBytes("utf-8");

		return HTTPUtil.sendRequest(data, sealurl);
	}

	@Override
	public String getSealListByCert(String certificate, String url)
			throws Exception {
		
		String sealurl = url + "/jsonrpc.action?classParam=garretorSealInnerService";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("requestSealSource", "getSealList");
		params.put("userCert", certificate);
		params.put("userLoginRatherThanMobile", "false");
		params.put("mobile", "");
		params.put("needData50", "true");

		List<Object> l = new ArrayList<Object>();
		l.add(params);

		String JSONString = JSONUtil.toJSONString(l, "getSeal");

		byte[] data = JSONString.getBytes("utf-8");

		return HTTPUtil.sendRequest(data, sealurl);
	}

	@Override
	public String getGBSealBySealCode(String sealCode, String url)
			throws Exception {
		String sealurl = url + "/jsonrpc.action?classParam=garretorSealInnerService";

		Map<String, Object> params = new HashMap<String, Object>();
		// The request carries only the seal code and calls the getGBSeal method.
		params.put("sealCode", sealCode);

		List<Object> l = new ArrayList<Object>();
		l.add(params);

		String JSONString = JSONUtil.toJSONString(l, "getGBSeal");

		byte[] data = JSONString.getBytes("utf-8");

		return HTTPUtil.sendRequest(data, sealurl);
	}
}
