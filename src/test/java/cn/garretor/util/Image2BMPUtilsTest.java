/*
 * Converts a PNG with an alpha channel to BMP, then reads it back to check the signature, size and
 * colour.
 */
package cn.garretor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class Image2BMPUtilsTest {

	@Test
	void pngWithAlphaBecomesBmp() throws Exception {
		// Every pixel starts fully transparent except the opaque red one set at (3, 2).
		BufferedImage png = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
		png.setRGB(3, 2, 0xFFFF0000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(png, "png", bos);

		byte[] bmp = Image2BMPUtils.image2Bmp(bos.toByteArray());
		// A BMP file begins with the two bytes B and M.
		assertEquals('B', bmp[0]);
		assertEquals('M', bmp[1]);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(bmp));
		assertEquals(7, back.getWidth());
		assertEquals(5, back.getHeight());
		// Alpha is masked off, since only the red colour has to survive the conversion.
		assertEquals(0xFF0000, back.getRGB(3, 2) & 0xFFFFFF);
	}
}
