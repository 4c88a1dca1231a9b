/*
 * Holds a seal picture together with its pixel size and resolution. The bytes are kept as they
 * arrived and told apart by the PNG signature: PNG data is decoded with ImageIO, and raw pixels
 * are reordered by swapRB and laid out by rgbImage. When no resolution was set, it is taken from a
 * little-endian trailer on raw pixels. write and read move the object through a DataStream as a
 * version-tagged, length-prefixed record.
 */
package cn.torrilin.seal.data;

import cn.torrilin.bbf.datatype.DataStream;
import cn.torrilin.image.VirtualImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * 印章图片。sealPicture 按到达时的样子保存：PixWidth × PixHeight × 3 字节的像素（B,G,R 顺序，自上而下），
 * 可带 4 字节尾部（xdpi、ydpi，little-endian short）；或者是编码好的 PNG。
 */
public class PictureObject implements Serializable {

	private static final long serialVersionUID = -4605947036347917711L;

	private static final int s_version = 0x01000000;
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G' };

	private int pixWidth;
	private int pixHeight;
	private int xdpi;
	private int ydpi;
	private byte[] sealPicture = new byte[0];

	public PictureObject() {
	}

	public int getPixWidth() {
		return pixWidth;
	}

	public void setPixWidth(int pixWidth) {
		this.pixWidth = pixWidth;
	}

	public int getPixHeight() {
		return pixHeight;
	}

	public void setPixHeight(int pixHeight) {
		this.pixHeight = pixHeight;
	}

	/**
	 * @return 设置过的横向分辨率；没有设置时取像素数据尾部的值，没有尾部时为 0。
	 */
	public int getXDPI() {
		// Zero means unset, so the trailer value, or 0 when there is none, takes its place.
		return xdpi != 0 ? xdpi : trailer(0);
	}

	public void setXDPI(int xdpi) {
		this.xdpi = xdpi;
	}

	public int getYDPI() {
		return ydpi != 0 ? ydpi : trailer(2);
	}

	public void setYDPI(int ydpi) {
		this.ydpi = ydpi;
	}

	private int trailer(int offset) {
		int at = pixWidth * pixHeight * 3 + offset;
		// The trailer is only read when the data is exactly the pixels plus 4 bytes: a 2 by 2
		// image has 12 pixel bytes and 16 in all, with xdpi at bytes 12 and 13.
		if (isPNG() || sealPicture.length != pixWidth * pixHeight * 3 + 4) {
			return 0;
		}
		// Little-endian: bytes 0x2C 0x01 give 300.
		return (sealPicture[at] & 0xff) | (sealPicture[at + 1] & 0xff) << 8;
	}

	public byte[] getSealPicture() {
		return sealPicture;
	}

	public void setSealPicture(byte[] sealPicture) {
		this.sealPicture = sealPicture;
	}

	private boolean isPNG() {
		return sealPicture.length >= PNG_SIGNATURE.length
				&& Arrays.equals(PNG_SIGNATURE, Arrays.copyOf(sealPicture, PNG_SIGNATURE.length));
	}

	/**
	 * 交换每个像素的第一、第三字节（RGB与BGR互转），尾部保持不变。
	 */
	private byte[] swapRB(byte[] pixels) {
		byte[] out = pixels.clone();
		// The swap stops at the last whole pixel within both the array and pixWidth times
		// pixHeight times 3: a 3 by 1 image with 13 bytes stops at 9, so trailer bytes are left
		// alone.
		int end = Math.min(out.length, pixWidth * pixHeight * 3) / 3 * 3;
		for (int i = 0; i < end; i += 3) {
			out[i] = pixels[i + 2];
			out[i + 2] = pixels[i];
		}
		return out;
	}

	/**
	 * @return 自上而下、R,G,B 顺序的像素（原有的 DPI 尾部保留）。PNG 图片先解码。
	 */
	public byte[] getPixelsRGB() throws IOException {
		if (!isPNG()) {
			// Raw data is stored B,G,R, so swapping bytes one and three yields R,G,B.
			return swapRB(sealPicture);
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(sealPicture));
		// For PNG data the size comes from the decoded image, not from pixWidth and pixHeight, and
		// no trailer is added.
		byte[] rgb = new byte[image.getWidth() * image.getHeight() * 3];
		int index = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int pixel = image.getRGB(x, y);
				rgb[index++] = (byte) (pixel >> 16);
				rgb[index++] = (byte) (pixel >> 8);
				rgb[index++] = (byte) pixel;
			}
		}
		return rgb;
	}

	/**
	 * 以保存的顺序（B,G,R）存入 R,G,B 像素。
	 */
	public void setPixelsRGB(byte[] rgb) {
		sealPicture = swapRB(rgb);
	}

	/**
	 * @param transparent 是否把接近白色的像素变为透明。
	 * @return 由 sealPicture 按 R,G,B 顺序读出的图像；PNG 图片直接解码。
	 */
	public VirtualImage getImage(boolean transparent) throws IOException {
		// PNG data is decoded by ImageIO. Any other data is laid out on a pixWidth by pixHeight
		// grid by rgbImage.
		BufferedImage image = isPNG() ? ImageIO.read(new ByteArrayInputStream(sealPicture)) : rgbImage(sealPicture);
		VirtualImage vi = new VirtualImage(image);
		return transparent ? vi.makeTransparent() : vi;
	}

	/**
	 * 输出为 PNG；本身已是 PNG 时原样输出。
	 */
	public void toPNG(OutputStream os) throws IOException {
		if (isPNG()) {
			os.write(sealPicture);
			return;
		}
		// The stored order is converted to R,G,B before the image is built.
		ImageIO.write(rgbImage(getPixelsRGB()), "png", os);
	}

	/**
	 * @return 由自上而下、每像素三字节（依次为红、绿、蓝）的数据构成的图像
	 */
	private BufferedImage rgbImage(byte[] rgb) {
		// The array must hold at least pixWidth times pixHeight times 3 bytes, or the loop runs
		// past its end.
		BufferedImage image = new BufferedImage(pixWidth, pixHeight, BufferedImage.TYPE_INT_RGB);
		int index = 0;
		for (int y = 0; y < pixHeight; y++) {
			for (int x = 0; x < pixWidth; x++, index += 3) {
				image.setRGB(x, y, (rgb[index] & 0xff) << 16 | (rgb[index + 1] & 0xff) << 8 | (rgb[index + 2] & 0xff));
			}
		}
		return image;
	}

	public void write(DataStream dst) throws IOException {
		DataStream os = new DataStream();
		os.write(s_version);
		os.write(pixWidth);
		os.write(pixHeight);
		os.write(xdpi);
		os.write(ydpi);
		os.write(sealPicture);
		byte[] data = os.getAllData();
		// The length written counts the encoded data plus 4.
		dst.write(data.length + 4);
		dst.getStream().write(data);
	}

	public void read(DataStream dst) throws IOException {
		int length = dst.readLong();
		int version = dst.readLong();
		// Only the top byte of the version is checked, so 0x01000000 and 0x01xxxxxx are accepted.
		if ((version >> 24) != 1) {
			throw new IOException("过高版本数据，无法兼容。" + Integer.toHexString(version));
		}
		pixWidth = dst.readLong();
		pixHeight = dst.readLong();
		xdpi = dst.readLong();
		ydpi = dst.readLong();
		sealPicture = dst.readBytes();
		// The stored length must equal 28 plus the picture size: a 100-byte picture needs 128.
		if (length != 4 * 7 + sealPicture.length) {
			throw new IOException("印章图片数据长度不正确。");
		}
	}

	@Override
	public int hashCode() {
		// The resolution getters are used here and in equals, so a resolution set explicitly and
		// the same value read from the trailer compare equal.
		return Arrays.hashCode(new int[] { pixWidth, pixHeight, getXDPI(), getYDPI(), Arrays.hashCode(sealPicture) });
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PictureObject)) {
			return false;
		}
		PictureObject other = (PictureObject) obj;
		return pixWidth == other.pixWidth && pixHeight == other.pixHeight && getXDPI() == other.getXDPI()
				&& getYDPI() == other.getYDPI()
				&& Arrays.equals(sealPicture, other.sealPicture);
	}

	@Override
	public String toString() {
		return "PictureObject [pixWidth=" + pixWidth + ", pixHeight=" + pixHeight + ", xdpi=" + getXDPI() + ", ydpi=" + getYDPI()
				+ ", sealPicture=" + sealPicture.length + " bytes]";
	}
}
