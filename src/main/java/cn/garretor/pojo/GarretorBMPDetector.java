/*
 * Validates a BMP by file extension and header fields, then converts pixel sizes to centimetres
 * using the header's pixels-per-metre values. detect should succeed first, since the size methods
 * read header bytes at offsets 38 and 42 without checking the length.
 */
package cn.garretor.pojo;

/**
 * 检查印章图片是否为合格的 24 位 BMP，并按其分辨率换算实际大小。
 */
public class GarretorBMPDetector {
	public enum DetectResult {
		RESULT_SUCCESS, RESULT_NOT_BMP, RESULT_BAD_HEADER, RESULT_NOT_24_BITS
	}

	private String fileName;
	private byte[] data;

	private GarretorBMPDetector(String fileName, byte[] data) {
		this.fileName = fileName;
		this.data = data;
	}

	public static GarretorBMPDetector getInstance(String fileName, byte[] data) {
		return new GarretorBMPDetector(fileName, data);
	}

	/**
	 * Little-endian 32-bit read, the byte order BMP headers use.
	 */
	private int intAt(int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
				| (data[offset + 3] & 0xff) << 24;
	}

	public DetectResult detect() {
		if (fileName == null || !fileName.toLowerCase().endsWith(".bmp") || data == null || data.length < 54
				|| data[0] != 'B' || data[1] != 'M') {
			return DetectResult.RESULT_NOT_BMP;
		}
		// 文件头：文件大小、像素数据偏移；信息头：大小、宽、高
		if (intAt(2) != data.length || intAt(10) < 54 || intAt(10) > data.length || intAt(14) < 40 || intAt(18) <= 0
				|| intAt(22) == 0) {
			// Width must be positive, while any nonzero height passes, because a negative BMP
			// height marks rows stored top-down.
			return DetectResult.RESULT_BAD_HEADER;
		}
		// Bits per pixel is the 16-bit field at offset 28.
		if (((data[28] & 0xff) | (data[29] & 0xff) << 8) != 24) {
			return DetectResult.RESULT_NOT_24_BITS;
		}
		return DetectResult.RESULT_SUCCESS;
	}

	/**
	 * @return 像素宽度对应的实际宽度（厘米），头中没有分辨率时按 96 dpi
	 */
	public float getRealWidth(int pxWidth) {
		// The horizontal resolution is at offset 38; getRealHeight uses the vertical one at 42.
		return toCentimetres(pxWidth, intAt(38));
	}

	public float getRealHeight(int pxHeight) {
		return toCentimetres(pxHeight, intAt(42));
	}

	private static float toCentimetres(int pixels, int pixelsPerMetre) {
		// For example, 120 px at 3780 pixels per metre gives 120 × 100 / 3780 ≈ 3.17 cm; with no
		// resolution, 120 × 2.54 / 96 = 3.175 cm.
		return pixelsPerMetre > 0 ? pixels * 100f / pixelsPerMetre : pixels * 2.54f / 96;
	}
}
