/*
 * Carries where a stamp goes. Every field defaults to zero, so callers must set the page, which
 * counts from 1, as well as the offsets.
 */
package cn.garretor.pojo;

/**
 * 盖章位置：page 从 1 开始；left、top 为章的左上角到页面左边、上边的距离（PDF 点）。
 */
public class StampPosition {
	private int page;
	private float left;
	private float top;

	public StampPosition() {
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public float getLeft() {
		return left;
	}

	public void setLeft(float left) {
		this.left = left;
	}

	public float getTop() {
		return top;
	}

	public void setTop(float top) {
		this.top = top;
	}
}
