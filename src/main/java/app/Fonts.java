/*
 * Two shared proportional fonts, made once: bold medium, and plain small, which Menu draws with.
 */
package app;

import javax.microedition.lcdui.Font;

public final class Fonts {
	public static Font buttonFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
