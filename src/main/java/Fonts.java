import javax.microedition.lcdui.Font;

/**
 * Shared fonts and their measured dimensions.
 */
public final class Fonts
{
	/** System face, plain style, small size. */
	public static final Font smallFont = Font.getFont(0, 0, 8);
	/** System face, bold style, medium size. */
	public static final Font mediumFont = Font.getFont(0, 1, 0);
	/** Proportional face, bold style, large size. */
	public static final Font titleFont = Font.getFont(64, 1, 16);
	/** Height of smallFont minus one pixel. */
	public static final int lineHeight = smallFont.getHeight() - 1;
	/** Width in pixels of a single CJK character in smallFont. */
	public static final int cjkWidth = smallFont.stringWidth("宽");
	/**
	 * Only textOffset uses this. With baseline 11 and lineHeight 13, textOffset is 11 - 6 = 5.
	 */
	private static final int baseline = smallFont.getBaselinePosition();
	/** Baseline position minus half the line height. */
	public static final int textOffset = baseline - (lineHeight >> 1);

}
