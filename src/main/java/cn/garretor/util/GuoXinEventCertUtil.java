/*
 * Requests an SM2 event certificate from a CA over HTTP by posting JSON that carries a PKCS#10
 * request and a mobile number. The two public methods differ only in business type and share
 * request. request serialises the body with Gson, sends it through HTTPUtil and flattens the
 * top-level JSON reply into a string map.
 */
package cn.garretor.util;

import cn.garretor.pojo.guoxinca.biz_ext;
import cn.garretor.pojo.guoxinca.p10.EventCertReqP10;
import cn.garretor.pojo.guoxinca.p10.biz_bodyP10;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 向国信 CA 申请事件证书（以 PKCS#10 提交公钥）。
 */
public class GuoXinEventCertUtil {
	public static final String BIZ_TYPE = "P10_EVENT_CERT";
	public static final String BIZ_TYPE_TEST = "P10_EVENT_CERT_TEST";
	private static final String ISSUER_CN = "测试cn机构";
	private static final int CERT_POLICY_ID = 40203;

	/**
	 * @return CA 应答的各字段，"cert" 为 Base64 DER 证书
	 */
	public static Map<String, String> getEventCertP10(String p10, String mobile, String caUrl, boolean isProxy,
			String proxyIP, String proxyPort) throws Exception {
		return request(BIZ_TYPE, p10, mobile, caUrl, isProxy, proxyIP, proxyPort);
	}

	/**
	 * 同 getEventCertP10，向 CA 的测试环境申请。
	 */
	public static Map<String, String> getEventCertP10Test(String p10, String mobile, String caUrl, boolean isProxy,
			String proxyIP, String proxyPort) throws Exception {
		return request(BIZ_TYPE_TEST, p10, mobile, caUrl, isProxy, proxyIP, proxyPort);
	}

	private static Map<String, String> request(String bizType, String p10, String mobile, String caUrl, boolean isProxy,
			String proxyIP, String proxyPort) throws Exception {
		// The key algorithm, issuer name and policy ID are the same for every request.
		EventCertReqP10 req = new EventCertReqP10(bizType,
				new biz_bodyP10(p10, mobile, "SM2", ISSUER_CN, CERT_POLICY_ID), new biz_ext());
		String reply = HTTPUtil.sendJsonRequest(new Gson().toJson(req).getBytes(StandardCharsets.UTF_8), caUrl, isProxy,
				proxyIP, proxyPort);
		// An empty reply, or a reply that is not a JSON object, is treated as no answer.
		JsonElement json = reply.isEmpty() ? null : JsonParser.parseString(reply);
		if (json == null || !json.isJsonObject()) {
			throw new Exception("CA 没有应答：" + caUrl);
		}
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
			// Strings, numbers and booleans keep their plain text; nested objects and arrays are
			// stored as JSON text.
			result.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
		}
		// A reply without a cert key counts as a refusal, and its message field is put in the
		// exception.
		if (result.get("cert") == null) {
			throw new Exception("CA 没有签发证书：" + result.get("message"));
		}
		return result;
	}
}
