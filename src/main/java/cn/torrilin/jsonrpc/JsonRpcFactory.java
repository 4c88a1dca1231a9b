/*
 * Builds client-side JSON-RPC 2.0 proxies. getBean returns a dynamic proxy for an interface. Each
 * interface call is turned into a request whose method is the Java method name and whose params
 * are the arguments in order. The request is POSTed as UTF-8 JSON to destination plus the bean
 * name, and the reply's result is converted back to the method's return type. setDestination must
 * be called before getBean, because the address is fixed when the proxy is created.
 */
package cn.torrilin.jsonrpc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON-RPC 2.0 客户端：以接口的代理调用远程服务，byte[] 以 Base64 传送。
 */
public class JsonRpcFactory {
	/**
	 * byte[] values travel as standard Base64 strings, and replies are decoded with the MIME
	 * decoder, which also accepts line breaks.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(byte[].class, (JsonSerializer<byte[]>) (src, type, ctx) -> new JsonPrimitive(Base64.getEncoder().encodeToString(src)))
			.registerTypeAdapter(byte[].class, (JsonDeserializer<byte[]>) (json, type, ctx) -> Base64.getMimeDecoder().decode(json.getAsString()))
			.create();
	/**
	 * A single counter is shared by all factories and proxies, so request ids start at 1 and grow
	 * across every call in the JVM.
	 */
	private static final AtomicInteger s_ids = new AtomicInteger();

	private String destination;

	/**
	 * @param destination 服务地址，之后接 bean 的名称
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * @return 向 destination + beanName 发送调用的接口代理；应答有 error 时抛出 JsonRpcException
	 */
	@SuppressWarnings("unchecked")
	public <T> T getBean(String beanName, Class<T> iface) {
		// No separator is inserted, so destination must already end with one if the service
		// expects it.
		String url = destination + beanName;
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				// equals compares identity with the proxy. hashCode and toString are run on this
				// factory instead of being sent remotely.
				return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
			}
			JsonObject request = new JsonObject();
			request.addProperty("jsonrpc", "2.0");
			request.addProperty("id", s_ids.incrementAndGet());
			request.addProperty("method", method.getName());
			// A method with no parameters arrives with null args and sends an empty params array.
			request.add("params", GSON.toJsonTree(args == null ? new Object[0] : Arrays.asList(args)));
			JsonObject reply = post(url, request.toString()).getAsJsonObject();
			JsonElement error = reply.get("error");
			// An error member holding JSON null counts as success.
			if (error != null && !error.isJsonNull()) {
				throw new JsonRpcException(method.getName() + ": " + error);
			}
			// The generic return type lets replies such as List of a bean type be converted fully.
			return GSON.fromJson(reply.get("result"), method.getGenericReturnType());
		});
	}

	private static JsonElement post(String url, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 throws before the body is read, so a JSON-RPC error sent with
		// another status is never parsed.
		if (con.getResponseCode() != 200) {
			throw new JsonRpcException("HTTP " + con.getResponseCode() + " from " + url);
		}
		try (InputStream in = con.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * 远程调用失败。
	 */
	public static class JsonRpcException extends RuntimeException {
		private static final long serialVersionUID = 6404419545853426931L;

		public JsonRpcException(String message) {
			super(message);
		}
	}
}
