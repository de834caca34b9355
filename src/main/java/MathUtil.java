import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: text and number drawing, images, random numbers and
 * simple geometry.
 */
public final class MathUtil
{
	// Vertical scroll offset of drawParagraph; GameMenu2 resets it on cursor moves.
	public static int scrollY;

	private static final int PARAGRAPH_LINES = 3;

	private static final Random random = new Random();

	private static Image overlay;
	private static int overlayColor;

	public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		GameMenu.drawText(g, text, x, y, color, outline, anchor);
	}

	// Wrapped text in rect {id,x,y,w,h}; '&' breaks a line. Returns the drawn height.
	public static final int drawWrapped(Graphics g, String text, int yOffset, int[] rect, int anchor) {
		return GameMenu2.drawTextInRect(g, text, yOffset, rect, anchor);
	}

	// Wraps text to w and draws it from (x,y) at pitch lineH in the current colour,
	// inside a box PARAGRAPH_LINES lines high. Text taller than the box scrolls up
	// 1 px per call (scrollY) and starts again from the bottom once it has passed.
	public static final void drawParagraph(Graphics g, String text, int x, int y, int w, int lineH) {
		g.setFont(Fonts.smallFont);
		Vector lines = wrapLines(Fonts.smallFont, text, w);
		int boxH = lineH * PARAGRAPH_LINES;
		int height = lines.size() * lineH;
		int offset = 0;
		if (height > boxH) {
			offset = scrollY--;
			if (-scrollY > height) {
				scrollY = boxH;
			}
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, boxH);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x, y + offset + i * lineH, 20);
		}
		g.setClip(cx, cy, cw, ch);
	}

	// Splits text into lines no wider than w ('&' breaks a line); at least one character per line.
	private static Vector wrapLines(Font font, String text, int w) {
		Vector lines = new Vector();
		int start = 0;
		int width = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '&') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
				continue;
			}
			int cw = font.charWidth(c);
			if (width + cw > w && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				width = 0;
			}
			width += cw;
		}
		if (start < length) {
			lines.addElement(text.substring(start));
		}
		return lines;
	}

	public static final void drawTextBox(Graphics g, String text, int yOffset, int x, int y, int w, int h, int anchor) {
		GameMenu2.drawPanelFrame(g, new int[]{0, x, y, w, h}, 1319269, new int[]{604242, 10878975, 4414433}, false, false, false, false, 0);
		g.setFont(Fonts.smallFont);
		GameMenu2.drawWrappedText(g, text, yOffset, x + 4, y, w - 8, h, anchor);
	}

	// Draws a number string with the digit strip "0123456789/" (11 equal glyphs),
	// left-aligned at the rect's x and centred vertically in rect {id,x,y,w,h}.
	public static final void drawNumber(Graphics g, Image digits, String text, int[] rect) {
		int glyphW = digits.getWidth() / 11;
		int glyphH = digits.getHeight();
		int x = rect[1];
		int y = rect[2] + (rect[4] - glyphH) / 2;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int index = c == '/' ? 10 : c - '0';
			if (index >= 0 && index <= 10) {
				g.drawRegion(digits, index * glyphW, 0, glyphW, glyphH, 0, x, y, 20);
			}
			x += glyphW;
		}
	}

	// Blends an ARGB colour over the area (0x80000000 = 50% black). Drawn as an
	// alpha image: MicroEmulator's drawRGB overwrites pixels instead of blending.
	public static final void fillOverlay(Graphics g, int x, int y, int w, int h, int argb) {
		if (overlay == null || overlay.getWidth() != w || overlay.getHeight() != h || overlayColor != argb) {
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = argb;
			}
			overlay = Image.createRGBImage(rgb, w, h, true);
			overlayColor = argb;
		}
		g.drawImage(overlay, x, y, 20);
	}

	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/img/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	public static final int randomInt(int n) {
		return random.nextInt(n);
	}

	public static final int random(int n) {
		return randomInt(n);
	}

	public static final boolean chance(int pct) {
		return randomInt(100) < pct;
	}

	public static final boolean rollChance(int pct) {
		return chance(pct);
	}

	public static final boolean roll(int pct) {
		return chance(pct);
	}

	public static final boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	// Boxes {x1,y1,x2,y2} overlap (touching edges do not count).
	public static final boolean intersects(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	// Direction of (dx,dy) in 1/256 turns: 0 = +x, 64 = +y (down), 128 = -x, 192 = -y.
	// atan(t) ~ t*pi/4 + 0.273*t*(1-t) for 0 <= t <= 1 (error under 1 unit).
	public static final int angle(int dx, int dy) {
		int ax = dx < 0 ? -dx : dx;
		int ay = dy < 0 ? -dy : dy;
		if (ax == 0 && ay == 0) {
			return 0;
		}
		int a;
		if (ay <= ax) {
			a = atan8(ay * 256 / ax);
		} else {
			a = 64 - atan8(ax * 256 / ay);
		}
		if (dx < 0) {
			a = 128 - a;
		}
		if (dy < 0) {
			a = 256 - a;
		}
		return a & 255;
	}

	// atan of t/256 (0..256) in 1/256 turns (0..32).
	private static int atan8(int t) {
		return (32 * t + 11 * t * (256 - t) / 256 + 128) / 256;
	}

	public static final void translate(short[] box, int x, int y) {
		for (int i = 0; i < box.length; i++) {
			box[i] += (i & 1) == 0 ? x : y;
		}
	}
}
