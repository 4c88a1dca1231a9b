/*
 * Carries the seal picture as a type string, the raw image bytes, a width and a height, encoded as
 * a DER sequence in that order.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;
import cn.torrilin.image.ImageUtils;
import cn.torrilin.image.VirtualImage;

import java.io.ByteArrayInputStream;

@DerObject
public class SesPictureInfo {
	@DerMember(index = 0)
	private String type;
	@DerMember(index = 1, tag = DerValue.tag_OctetString)
	private byte[] data;
	@DerMember(index = 2)
	private int width;
	@DerMember(index = 3)
	private int height;
	public String getType() {
		return type;
	}
	public byte[] getData() {
		return data;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public SesPictureInfo(){}
	public SesPictureInfo(String type, byte[] data, int width, int height){
		this.type = type;
		this.data = data;
		this.width = width;
		this.height = height;
	}
	/**
	 * Decodes data through the image factory on every call, so each call builds a new image; when
	 * tranparent is true, the result of makeTransparent replaces it.
	 */
	public VirtualImage getImage(boolean tranparent) throws Exception{
		VirtualImage img = ImageUtils.getImageFactory().newInstance(new ByteArrayInputStream(data));
		if(tranparent)
			img = img.makeTransparent();
		return img;
	}
}
