/*
 * Decodes an image from bytes with ImageIO and re-encodes it as BMP, redrawing it onto a plain RGB
 * canvas once when no BMP writer accepts the original.
 */
package cn.garretor.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * @desc: 图片转成BMP格式的二进制数据
 */

public class Image2BMPUtils {
 
	public static byte[] image2Bmp(byte[] image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ImageIO.read returns null for bytes no reader recognises; the write below then throws
        // IllegalArgumentException.
        BufferedImage bfimageFile = ImageIO.read(new ByteArrayInputStream(image)); 
        
        Graphics2D g = null;
        try {
            BufferedImage current = bfimageFile;
            // 无法直接写出时，先转为RGB图像再重试一次
            while (!ImageIO.write(current, "bmp", output)) {
                if (g != null) {
                    throw new IllegalArgumentException(String.format("not found writer for '%s'", "bmp"));
                }
                current = new BufferedImage(bfimageFile.getWidth(), bfimageFile.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                g = current.createGraphics();
                g.drawImage(bfimageFile, 0, 0, null);
            }
            return output.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (g != null) {
                g.dispose();
            }
        }
    }
 
}
