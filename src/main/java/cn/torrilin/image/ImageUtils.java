/*
 * Decodes image bytes into a VirtualImage through one shared factory, using the ImageIO readers
 * that are installed.
 */
package cn.torrilin.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageUtils {
	/**
	 * 从编码的图像数据创建 VirtualImage。
	 */
	public static class ImageFactory {
		public VirtualImage newInstance(InputStream is) throws IOException {
			BufferedImage image = ImageIO.read(is);
			// ImageIO.read returns null when no reader recognizes the data, so that case becomes
			// an exception.
			if (image == null) {
				throw new IOException("Unknown image format.");
			}
			return new VirtualImage(image);
		}
	}

	private static final ImageFactory s_factory = new ImageFactory();

	public static ImageFactory getImageFactory() {
		return s_factory;
	}
}
