/*
 * Draws a run of characters in the small system font with a 12-bit colour and optional one-pixel
 * outlines, clipped through SpriteSheet. It also reports character widths and line height for
 * layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer
{
	Font font;

	public int baseline;

	public static short textColor;

	public static short effectFlags;

	TextRenderer(int size, int style)
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Offset from the vertical centre of a line to the font baseline.
		baseline = font.getBaselinePosition() - (font.getHeight()>>1);
	}

	public final int drawText(Graphics g, char[] chars, int offset, int len, int x, int y)
	{
		// The clip box reaches one pixel past the text on every side so the outlines fit inside
		// it.
		int x1 = x - 1;
		int y1 = y - 1;
		int x2 = x + 1 + font.charsWidth(chars, offset, len);
		int y2 = y + 1 + getLineHeight();
		g.setFont(font);
		if(SpriteSheet.setClipRect(g, x1, y1, x2 - x1, y2 - y1))
		{
			// upper bits select outline directions, lower 12 bits hold the outline colour
			if((effectFlags & 0xf000) != 0)
			{
				// Each 4-bit nibble becomes the high nibble of an 8-bit channel: 0xF80 gives red
				// 0xF0, green 0x80, blue 0.
				g.setColor(((effectFlags & 0xf00) >> 4), (effectFlags & 0xf0), ((effectFlags & 0xf) << 4));
				// Bits 12 to 15 draw copies shifted up, left, right and down beneath the main
				// text.
				if((effectFlags & (1<<12)) != 0) g.drawChars(chars, offset, len, x, y - 1, Graphics.LEFT | Graphics.TOP);
				if((effectFlags & (1<<13)) != 0) g.drawChars(chars, offset, len, x - 1, y, Graphics.LEFT | Graphics.TOP);
				if((effectFlags & (1<<14)) != 0) g.drawChars(chars, offset, len, x + 1, y, Graphics.LEFT | Graphics.TOP);
				if((effectFlags & (1<<15)) != 0) g.drawChars(chars, offset, len, x, y + 1, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(((textColor & 0xf00) >> 4), (textColor & 0xf0), ((textColor & 0xf) << 4));
			g.drawChars(chars, offset, len, x, y, Graphics.LEFT | Graphics.TOP);
		}
		// Returns x plus the text width, the pen position for the next run, even when the clip
		// test fails and nothing is drawn.
		return x2 - 1;
	}

	public final int charWidth(int c)
	{
		return font.charWidth((char)c);
	}

	public final int getLineHeight()
	{
		return font.getHeight() + 1;
	}
}//class TextRenderer
