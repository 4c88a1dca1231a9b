package cn.garretor.pojo;

import java.util.UUID;

public class UUIDGenerator {
	/**
	 * @return 带连字符的随机 UUID 文本
	 */
	public static String getUUIDWithDesh() {
		return UUID.randomUUID().toString();
	}
}
