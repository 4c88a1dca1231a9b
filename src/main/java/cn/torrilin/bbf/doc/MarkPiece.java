/*
 * Holds a rectangle on one page of a document, given as a page number, left and top position,
 * width and height, plus an optional relative origin. The class has getters but no setters, and it
 * is Serializable.
 */
package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.datatype.MapItem;

import java.io.Serializable;

/**
 * 标记在某一页上的一块区域。
 */
public class MarkPiece implements Serializable {
	private static final long serialVersionUID = -2118463305706548120L;

	private int page;
	private int left;
	private int top;
	private int width;
	private int height;

	/**
	 * 相对定位的原点；为空时按绝对位置。
	 */
	@MapItem
	private String relativeOrigin;

	/**
	 * Leaves every int at zero and relativeOrigin null.
	 */
	public MarkPiece() {
	}

	/**
	 * relativeOrigin stays null here, so a piece built this way is positioned absolutely.
	 */
	public MarkPiece(int page, int left, int top, int width, int height) {
		this.page = page;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public int getPage() {
		return page;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getRelativeOrigin() {
		return relativeOrigin;
	}
}
