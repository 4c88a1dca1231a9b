/*
 * A plain holder of five public fields. The Expose marks let a Gson configured for exposed fields
 * only serialize all of them.
 */
package com.torrilin.pdf;

import com.google.gson.annotations.Expose;

/**
 * 签章在页面上的位置：page 从 0 开始，left/bottom/right/top 依次为签名域 /Rect 的四个值（top 为上边，bottom 为下边）。
 */
public class StampPosition {
	@Expose public int page;
	@Expose public float left;
	@Expose public float top;
	@Expose public float right;
	@Expose public float bottom;

	@Override
	public String toString() {
		return "StampPosition [page=" + page + ", left=" + left + ", top=" + top + ", right=" + right + ", bottom="
				+ bottom + "]";
	}
}
