package app;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Shows the final score for a few seconds, then the main menu.
 */
public final class GameOverScreen {
	private GameCanvas canvas;

	public GameOverScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void show(int score) {
		Alert alert = new Alert("Game Over", "Score: " + score, GameImages.gameOverImage, AlertType.INFO);
		alert.setTimeout(3000);
		Display.getDisplay(canvas.screenManager).setCurrent(alert, canvas.screenManager.levelList());
	}
}
