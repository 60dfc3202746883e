/*
 * Loads each picture from the resources into static fields, which the drawing code reads
 * afterwards. load has to run before anything is drawn, and ScreenManager.startApp calls it first,
 * turning its IOException into a failed start.
 */
package app;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Every picture of the game, loaded once at the start. Balls are 24x24; cursorImage, flashImage
 * and ballSpriteFrames are strips of 24x24 frames (2, 4 and 4 frames).
 */
public final class GameImages {
	public static Image cursorImage;
	public static Image flashImage;
	public static Image[] ballImages = new Image[6];
	public static Image[] ballSpriteFrames = new Image[6];
	public static Image background;
	public static Image winImage;
	public static Image gameOverImage;
	public static Image outOfEraserImage;
	public static Image confirmQuitImage;
	public static Image menuImage;
	public static Image soundOnImage;
	public static Image soundOffImage;

	/**
	 * A missing resource throws IOException and stops loading at that point: fields set before it
	 * keep their images, and the later ones stay null.
	 */
	public static void load() throws IOException {
		cursorImage = Image.createImage("/cursor.png");
		flashImage = Image.createImage("/flash.png");
		// Both arrays have six slots, so one loop fills both, e.g. i = 2 loads /ball2.png and
		// /fall2.png.
		for (int i = 0; i < ballImages.length; i++) {
			ballImages[i] = Image.createImage("/ball" + i + ".png");
			ballSpriteFrames[i] = Image.createImage("/fall" + i + ".png");
		}
		background = Image.createImage("/background.png");
		winImage = Image.createImage("/win.png");
		gameOverImage = Image.createImage("/gameover.png");
		outOfEraserImage = Image.createImage("/outoferaser.png");
		confirmQuitImage = Image.createImage("/confirmquit.png");
		menuImage = Image.createImage("/menu.png");
		soundOnImage = Image.createImage("/soundon.png");
		soundOffImage = Image.createImage("/soundoff.png");
	}
}
