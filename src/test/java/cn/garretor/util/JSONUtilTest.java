/*
 * Checks the JSON-RPC 2.0 envelope that toJSONString wraps around a method name and its
 * parameters.
 */
package cn.garretor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class JSONUtilTest {

	@Test
	void jsonRpcEnvelope() {
		String text = JSONUtil.toJSONString(Arrays.asList("user", 3, Arrays.asList("a")), "getSeals");
		JsonObject o = JsonParser.parseString(text).getAsJsonObject();
		assertEquals("2.0", o.get("jsonrpc").getAsString());
		// The id is expected to be 1 for this call.
		assertEquals(1, o.get("id").getAsInt());
		assertEquals("getSeals", o.get("method").getAsString());
		// Parameters keep their order, nesting and number types as a JSON array.
		assertEquals("[\"user\",3,[\"a\"]]", o.get("params").toString());
	}
}
