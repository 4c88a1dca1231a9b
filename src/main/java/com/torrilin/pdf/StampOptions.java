/*
 * Holds what one sign call needs: input and output streams, a 1-based page, the seal's left and
 * top offsets in points, and reason, location and contact text with defaults.
 */
package com.torrilin.pdf;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class StampOptions {
	private InputStream input;
	private OutputStream output;
	private int pageIndex;
	private float left;
	/**
	 * top is measured down from the page's top edge, not up from the bottom.
	 */
	private float top;
	private String reason = "保护PDF文档安全。";
	private String location = "";
	private String contact = "http://www.stamp-provider.example";
	private Calendar date;
	private String timeStampUrl;

	public InputStream getInput() {
		return input;
	}

	public OutputStream getOutput() {
		return output;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public String getReason() {
		return reason;
	}

	public String getLocation() {
		return location;
	}

	public String getContact() {
		return contact;
	}

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	/**
	 * Keeps the default reason, location and contact; date stays null.
	 */
	public StampOptions(InputStream input, OutputStream output, int pageIndex, float left, float top) {
		this.input = input;
		this.output = output;
		this.pageIndex = pageIndex;
		this.left = left;
		this.top = top;
	}
	public StampOptions(
			InputStream input, OutputStream output, int pageIndex, 
			float left, float top, Calendar date, String timeStampUrl) {
		this.input = input;
		this.output = output;
		this.pageIndex = pageIndex;
		this.left = left;
		this.top = top;
		this.date = date;
		this.timeStampUrl = timeStampUrl;
	}
	
	/**
	 * date and timeStampUrl stay null here.
	 */
	public StampOptions(
			InputStream input, OutputStream output, int pageIndex, 
			float left, float top, 
			String reason, String location, String contact) {
		this.input = input;
		this.output = output;
		this.pageIndex = pageIndex;
		this.left = left;
		this.top = top;
		this.reason = reason;
		this.location = location;
		this.contact = contact;
	}

}
