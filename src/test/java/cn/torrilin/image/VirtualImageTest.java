/*
 * Builds a 3×1 PNG in memory and checks that makeTransparent clears near-white pixels while
 * coloured ones stay opaque, plus the IOExceptions for an unknown output format and unreadable
 * input.
 */
package cn.torrilin.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class VirtualImageTest {

	@Test
	void nearWhiteBecomesTransparent() throws IOException {
		BufferedImage rgb = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, 0xFFFFFF);
		rgb.setRGB(1, 0, 0xF0F0F0);
		rgb.setRGB(2, 0, 0xCC0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(rgb, "png", png);

		VirtualImage image = ImageUtils.getImageFactory().newInstance(new ByteArrayInputStream(png.toByteArray()));
		byte[] out = image.makeTransparent().getSealPicture();
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(out));
		// >>> 24 isolates the alpha byte: pure white and 0xF0F0F0 are expected to end with alpha
		// 1, while 0xCC0000 keeps alpha 0xFF and its colour.
		assertEquals(1, back.getRGB(0, 0) >>> 24);
		assertEquals(1, back.getRGB(1, 0) >>> 24);
		assertEquals(0xFFCC0000, back.getRGB(2, 0));

		assertThrows(IOException.class, () -> image.write("no-such-format", new ByteArrayOutputStream()));
		assertThrows(IOException.class, () -> ImageUtils.getImageFactory().newInstance(new ByteArrayInputStream(new byte[] { 1, 2 })));
	}
}
