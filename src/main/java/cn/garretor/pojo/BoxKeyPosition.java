/*
 * Finds every occurrence of a keyword in a PDF's extracted text and reports the centre of each
 * match, measured from the page's top. For each page, iText's parser feeds a fresh CharCollector.
 * The collector builds the page text and one bounding box per Java char at the same index, so a
 * match index in the text is also an index into the boxes. The boxes of the matched chars are
 * merged, and the centre of the merged box is converted to top-based coordinates.
 */
package cn.garretor.pojo;

import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 在 PDF 中查找关键字的位置。
 */
public class BoxKeyPosition {
	private String keyword;
	private byte[] pdf;

	public BoxKeyPosition(String keyword, byte[] pdf) {
		this.keyword = keyword;
		this.pdf = pdf;
	}

	/**
	 * 收集一页上每个字符的文字和外框。
	 */
	private static class CharCollector implements RenderListener {
		private StringBuilder text = new StringBuilder();
		private List<Rectangle2D> boxes = new ArrayList<Rectangle2D>();

		@Override
		public void renderText(TextRenderInfo info) {
			for (TextRenderInfo c : info.getCharacterRenderInfos()) {
				String s = c.getText();
				// The box spans from the ascent line to the descent line, so it covers the glyph's
				// full height.
				Rectangle2D box = c.getAscentLine().getBoundingRectange();
				box.add(c.getDescentLine().getBoundingRectange());
				// The same box is added once per char of the chunk, which keeps text and boxes the
				// same length even when one glyph yields several chars.
				for (int i = 0; i < s.length(); i++) {
					text.append(s.charAt(i));
					boxes.add(box);
				}
			}
		}

		@Override
		public void beginTextBlock() {
		}

		@Override
		public void endTextBlock() {
		}

		@Override
		public void renderImage(ImageRenderInfo info) {
		}
	}

	/**
	 * @return 关键字每次出现的位置，按文档顺序：{中心的 x，中心线到页面上边的距离，页码（从 1 开始）}；没有时为空。
	 */
	public List<float[]> getPosition() throws Exception {
		List<float[]> positions = new ArrayList<float[]>();
		PdfReader reader = new PdfReader(pdf);
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			CharCollector chars = parser.processContent(page, new CharCollector());
			Rectangle size = reader.getPageSizeWithRotation(page);
			String text = chars.text.toString();
			// Matches never overlap, because the search resumes after each match, and an empty
			// keyword yields none. Text from separate blocks is joined with no separator, so a
			// match may span blocks.
			for (int i = text.indexOf(keyword); i >= 0 && !keyword.isEmpty(); i = text.indexOf(keyword, i + keyword.length())) {
				// Cloned because add changes the box in place, and the same instance can sit at
				// several indexes.
				Rectangle2D box = (Rectangle2D) chars.boxes.get(i).clone();
				for (int j = i + 1; j < i + keyword.length(); j++) {
					box.add(chars.boxes.get(j));
				}
				// PDF y grows upward, so the distance from the top is page height minus centre y;
				// on an 842-point page, a centre at y 700 gives 142.
				positions.add(new float[] { (float) box.getCenterX(), size.getHeight() - (float) box.getCenterY(), page });
			}
		}
		reader.close();
		return positions;
	}
}
