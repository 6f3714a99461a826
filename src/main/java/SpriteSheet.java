import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet of frames and the sequences played over them; a font is a sheet whose frames are glyphs.
// rows[0] holds offsetX, offsetY, width, height per frame; rows[1 + s] holds frame, ms pairs of
// sequence s. The art is not stored: each frame draws as a blank outlined image of its size.
final class SpriteSheet {
	// Scratch for wrapText: [0] = line count, then start and end of each line.
	static short[] lineData = new short[201];
	static int[] pixelBuffer;
	private static int textWidth;
	private static int textHeight;

	short[][] rows;
	private Image[] images;
	private short[] charMap;
	private int palette;
	private int lineSpacing;
	private int letterSpacing;
	private int locked;
	private int scale;

	SpriteSheet(short[][] rows) {
		this.rows = rows;
		this.images = new Image[rows[0].length / 4];
	}

	final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		int w = rows[0][frame * 4 + 2];
		int h = rows[0][frame * 4 + 3];
		if (w <= 0 || h <= 0) {
			return;
		}
		if (images[frame] == null) {
			images[frame] = Image.createImage(w, h);
			images[frame].getGraphics().drawRect(0, 0, w - 1, h - 1);
		}
		// Flag 1 mirrors the frame, so its x offset is taken from the other side.
		x += (flags & 1) != 0 ? -rows[0][frame * 4] - w : rows[0][frame * 4];
		g.drawImage(images[frame], x, y + rows[0][frame * 4 + 1], Graphics.LEFT | Graphics.TOP);
	}

	final void drawAnimFrame(Graphics g, int seq, int index, int x, int y, int flags) {
		drawFrame(g, rows[1 + seq][index * 2], x, y, flags);
	}

	// The blank frame is drawn at scale percent of its size.
	final void drawScaled(Graphics g, int frame, int x, int y, int flags, int scale) {
		g.drawImage(Image.createImage(getFrameWidth(frame) * scale / 100 + 1, getFrameHeight(frame) * scale / 100 + 1), x, y, Graphics.LEFT | Graphics.TOP);
	}

	// rect gets offsetX, offsetY, width and height of frame index of sequence seq.
	final void getFrameRect(int seq, int index, int[] rect, int flags) {
		int frame = rows[1 + seq][index * 2];
		for (int i = 0; i < 4; ++i) {
			rect[i] = rows[0][frame * 4 + i];
		}
	}

	final int getFrameOffsetX(int frame) {
		return rows[0][frame * 4];
	}

	final int getFrameOffsetY(int frame) {
		return rows[0][frame * 4 + 1];
	}

	final int getFrameWidth(int frame) {
		return rows[0][frame * 4 + 2];
	}

	final int getFrameHeight(int frame) {
		return rows[0][frame * 4 + 3];
	}

	final int getFrameCount(int seq) {
		return rows[1 + seq].length / 2;
	}

	final int getFrameX(int seq, int index) {
		return getFrameOffsetX(rows[1 + seq][index * 2]);
	}

	final int getFrameY(int seq, int index) {
		return getFrameOffsetY(rows[1 + seq][index * 2]);
	}

	final void release() {
		images = new Image[images.length];
	}

	// Meaning of the four values is not known; the sheet data carries nothing for them.
	final void setAnchor(int a, int b, int c, int d) {
	}

	final void setLocked(int value) {
		locked = value;
	}

	final void setScale(int value) {
		scale = value;
	}

	// Font side. table[c] is the glyph frame of character c.
	final void setData(short[] table) {
		charMap = table;
	}

	final void setPalette(int index) {
		palette = index;
	}

	final int getPalette() {
		return palette;
	}

	final void setLineSpacing(int value) {
		lineSpacing = value;
	}

	final int getLineSpacing() {
		return lineSpacing;
	}

	final void setLetterSpacing(int value) {
		letterSpacing = value;
	}

	final void reset() {
		palette = 0;
		lineSpacing = 0;
		letterSpacing = 0;
	}

	final int getLineHeight() {
		return rows[0][3];
	}

	private int glyph(char c) {
		return charMap == null || c >= charMap.length || charMap[c] < 0 ? 0 : charMap[c];
	}

	private int textWidth(String text, int start, int end) {
		int w = 0;
		for (int i = start; i < end; ++i) {
			w += getFrameWidth(glyph(text.charAt(i))) + letterSpacing;
		}
		return w;
	}

	final void setText(String text) {
		textWidth = textWidth(text, 0, text.length());
		textHeight = getLineHeight();
	}

	static int getTextWidth() {
		return textWidth;
	}

	static int getTextHeight() {
		return textHeight;
	}

	// Draws at most chars characters; returns how many are left.
	private int drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor, int chars) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth(text, start, end) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth(text, start, end);
		}
		for (int i = start; i < end && chars > 0; ++i, --chars) {
			int frame = glyph(text.charAt(i));
			drawFrame(g, frame, x, y, 0);
			x += getFrameWidth(frame) + letterSpacing;
		}
		return chars;
	}

	final void drawString(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= getLineHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getLineHeight();
		}
		drawLine(g, text, 0, text.length(), x, y, anchor, text.length());
	}

	// Breaks text from start into lines no wider than width, at spaces or '\n'.
	final short[] wrapText(String text, int width, int start) {
		int count = 0;
		int lineStart = start;
		int space = -1;
		int w = 0;
		for (int i = start; i < text.length() && count < 99; ++i) {
			char c = text.charAt(i);
			if (c == '\n') {
				lineData[1 + count * 2] = (short) lineStart;
				lineData[2 + count++ * 2] = (short) i;
				lineStart = i + 1;
				space = -1;
				w = 0;
				continue;
			}
			if (c == ' ') {
				space = i;
			}
			w += getFrameWidth(glyph(c)) + letterSpacing;
			if (w > width && space > lineStart) {
				lineData[1 + count * 2] = (short) lineStart;
				lineData[2 + count++ * 2] = (short) space;
				lineStart = space + 1;
				space = -1;
				w = textWidth(text, lineStart, i + 1);
			}
		}
		lineData[1 + count * 2] = (short) lineStart;
		lineData[2 + count++ * 2] = (short) text.length();
		lineData[0] = (short) count;
		short[] lines = new short[lineData.length];
		System.arraycopy(lineData, 0, lines, 0, lines.length);
		return lines;
	}

	final void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
		drawWrapped(g, text, lines, x, y, first, count, anchor, text.length());
	}

	// Draws count lines from line first, at most chars characters in all.
	final void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int chars) {
		if (count > lines[0] - first) {
			count = lines[0] - first;
		}
		int step = getLineHeight() + lineSpacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= count * step / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= count * step;
		}
		for (int i = first; i < first + count; ++i, y += step) {
			chars = drawLine(g, text, lines[1 + i * 2], lines[2 + i * 2], x, y, anchor, chars);
		}
	}

	// Pixel helpers of the canvas's effect code.
	static int[] allocate(int[] buffer) {
		if (pixelBuffer == null) {
			pixelBuffer = new int[240 * 320];
		}
		return buffer != null ? buffer : pixelBuffer;
	}

	// Bit 1 mirrors across, bit 0 flips down, bit 2 swaps the axes; w and h are the result's size.
	static int[] transform(int[] pixels, int w, int h, int transform) {
		int[] result = new int[w * h];
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				int sx = (transform & 2) != 0 ? w - 1 - x : x;
				int sy = (transform & 1) != 0 ? h - 1 - y : y;
				result[y * w + x] = (transform & 4) != 0 ? pixels[sx * h + sy] : pixels[sy * w + sx];
			}
		}
		return result;
	}

	static int[] reshape(int[] pixels, int w, int h) {
		return pixels;
	}
}
