/*
 * Wraps a BufferedImage that can be measured, made partly transparent in place and encoded with
 * ImageIO, for example to PNG bytes for a seal picture.
 */
package cn.torrilin.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * 内存中的图像。
 */
public class VirtualImage {
	private BufferedImage image;

	public VirtualImage(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * 把接近白色的像素变为透明（alpha 为 1）。
	 * 
	 * @return 本对象。
	 */
	public VirtualImage makeTransparent() {
		// A new ABGR image is needed, because the source type may have no alpha channel to hold
		// the change.
		BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				int R = (rgb & 0xff0000) >> 16;
				int G = (rgb & 0xff00) >> 8;
				int B = (rgb & 0xff);
				// A pixel counts as near white when each channel is above 225: (240, 235, 250)
				// qualifies, and (240, 200, 250) does not.
				if (((255 - R) < 30) && ((255 - G) < 30) && ((255 - B) < 30)) {
					// Alpha becomes 1 of 255 while the colour is kept. Other pixels keep the alpha
					// that getRGB reports.
					rgb = (1 << 24) | (rgb & 0x00ffffff);
				}
				argb.setRGB(x, y, rgb);
			}
		}
		// The wrapped image is replaced, so later getWidth, write and getSealPicture calls see the
		// transparent version.
		image = argb;
		return this;
	}

	/**
	 * 按格式（如 "png"）编码输出。
	 */
	public void write(String format, OutputStream os) throws IOException {
		if (!ImageIO.write(image, format, os)) {
			throw new IOException("No writer for image format " + format + ".");
		}
	}

	/**
	 * @return PNG 编码的图像，用作印章图片。
	 */
	public byte[] getSealPicture() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		write("png", bos);
		return bos.toByteArray();
	}
}
