/*
 * Checks how PictureObject stores pixels, converts them to and from PNG, and writes itself to a
 * DataStream, reusing the 4×3 seal picture from SealInfoTest.
 */
package cn.torrilin.seal.data;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.datatype.DataStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PictureObjectTest {

	@Test
	void pixelOrderPngAndStream() throws Exception {
		PictureObject po = SealInfoTest.seal(1).getPictureObject();
		byte[] stored = po.getSealPicture();
		byte[] rgb = SealInfoTest.rgb();
		// Stored pixels are in B,G,R order, so each pixel's first and third bytes swap, while byte
		// 36, the start of the DPI trailer, is kept as is.
		assertEquals(rgb[0], stored[2]);
		assertEquals(rgb[2], stored[0]);
		assertEquals(rgb[36], stored[36]);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		po.toPNG(png);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		assertEquals(4, image.getWidth());
		// Pixel (1,0) is the second pixel, so it must match source bytes 3 to 5 read as R, G, B.
		assertEquals((rgb[3] & 0xff) << 16 | (rgb[4] & 0xff) << 8 | (rgb[5] & 0xff), image.getRGB(1, 0) & 0xffffff);

		PictureObject fromPng = new PictureObject();
		fromPng.setPixWidth(4);
		fromPng.setPixHeight(3);
		// Given PNG bytes, the object must return the 36 pixel bytes without a trailer, report DPI
		// 0 and write the same PNG back byte for byte.
		fromPng.setSealPicture(png.toByteArray());
		assertArrayEquals(Arrays.copyOf(rgb, 36), fromPng.getPixelsRGB());
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		fromPng.toPNG(copy);
		assertArrayEquals(png.toByteArray(), copy.toByteArray());
		assertEquals(0, fromPng.getXDPI());
		assertEquals(1, fromPng.getImage(true).getWidth() / 4);

		DataStream ds = new DataStream();
		po.write(ds);
		// The 4-byte value after the record must still read as 7, so read stops at the record's
		// end; rewriting gives the stream minus those 4 bytes.
		ds.write(7);
		PictureObject back = new PictureObject();
		DataStream in = new DataStream(new ByteArrayStream(ds.getAllData()));
		back.read(in);
		assertEquals(po, back);
		assertEquals(7, in.readLong());
		DataStream again = new DataStream();
		back.write(again);
		assertArrayEquals(Arrays.copyOf(ds.getAllData(), ds.getAllData().length - 4), again.getAllData());

		byte[] newer = again.getAllData();
		newer[7] = 2;
		assertThrows(IOException.class, () -> new PictureObject().read(new DataStream(new ByteArrayStream(newer))));
	}
}
