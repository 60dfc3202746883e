package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ad library that shows ads on the soft keys; the ad service is not rebuilt.
 * No ad is ever loaded: neither key is selected, the ad bar has no height, and every other call
 * changes nothing.
 */
public final class SoftKeys {
	public static int height() {
		return 0;
	}

	public static boolean isLeftSelected() {
		return false;
	}

	public static boolean isRightSelected() {
		return false;
	}

	public static void pressLeft() {
	}

	public static void pressRight() {
	}

	public static void setLeftHighlight(boolean on) {
	}

	public static void setRightHighlight(boolean on) {
	}

	public static void setLayout(int width, int height, int leftY, int rightY) {
	}

	public static void setColor(int color) {
	}

	public static void paintLeft(Graphics g) {
	}

	public static void paintRight(Graphics g) {
	}

	public static void requestAds() {
	}
}
