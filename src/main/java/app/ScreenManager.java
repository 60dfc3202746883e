package app;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts. It holds the progress keeper, the options dialog and the one game
 * screen, and shows the main menu: one entry per playable level, and Exit.
 */
public final class ScreenManager extends MIDlet implements CommandListener {
	GameEvents gameEvents;
	Menu menu;
	private GameCanvas canvas;

	protected void startApp() throws MIDletStateChangeException {
		if (canvas != null) {
			// Resumed after a pause: the clock goes on if the game is on screen.
			if (Display.getDisplay(this).getCurrent() == canvas) {
				canvas.showNotify();
			}
			return;
		}
		try {
			GameImages.load();
		} catch (IOException e) {
			throw new MIDletStateChangeException(e.toString());
		}
		gameEvents = new GameEvents();
		gameEvents.reset();
		menu = new Menu();
		canvas = new GameCanvas(this);
		openMenu();
	}

	protected void pauseApp() {
		canvas.stopTimer();
	}

	protected void destroyApp(boolean unconditional) {
	}

	void openMenu() {
		Display.getDisplay(this).setCurrent(levelList());
	}

	/** Level 1, each level GameData marks unlocked, and Exit. */
	List levelList() {
		List list = new List("Levels", List.IMPLICIT);
		for (int i = 0; i < GameData.levelUnlocked.length; i++) {
			if (i == 0 || GameData.levelUnlocked[i]) {
				list.append("Level " + (i + 1), null);
			}
		}
		list.append("Exit", null);
		list.setCommandListener(this);
		return list;
	}

	/** A level starts with the saved score and 3 erasers. */
	public void commandAction(Command c, Displayable d) {
		List list = (List) d;
		String entry = list.getString(list.getSelectedIndex());
		if (entry.equals("Exit")) {
			notifyDestroyed();
			return;
		}
		GameCanvas.level = Integer.parseInt(entry.substring("Level ".length()));
		canvas.score = GameData.savedScore;
		canvas.eraserCount = 3;
		canvas.startLevel();
		Display.getDisplay(this).setCurrent(canvas);
	}
}
