package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The options dialog over the game: 0 resume, 1 sound on/off, 2 quit. GameCanvas acts on the
 * selected item.
 */
public final class Menu {
	String[] items = { "Resume", "Sound", "Quit" };
	int selectedIndex;
	private String title;
	private Image icon;
	private int width;
	private int height;

	public void showDialog(String title, Image icon, int width, int height) {
		this.title = title;
		this.icon = icon;
		this.width = width;
		this.height = height;
		selectedIndex = 0;
	}

	/** Icon, title and items, centred on the screen; the selected item sits on a red bar. */
	public void paint(Graphics g) {
		int lineHeight = Fonts.mainFont.getHeight() + 4;
		int y = (height - icon.getHeight() - lineHeight * (items.length + 1)) / 2;
		g.drawImage(icon, width / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += icon.getHeight();
		g.setFont(Fonts.mainFont);
		g.setColor(0xFFFFFF);
		g.drawString(title, width / 2, y, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < items.length; i++) {
			y += lineHeight;
			if (i == selectedIndex) {
				g.setColor(0xB22B09);
				g.fillRect(width / 4, y, width / 2, lineHeight);
			}
			g.setColor(0xFFFFFF);
			g.drawString(items[i], width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Up (-1, 2) and down (-2, 8) move the selection, wrapping at either end. */
	public void handleKey(int key) {
		if (key == -1 || key == Canvas.KEY_NUM2) {
			selectedIndex = (selectedIndex + items.length - 1) % items.length;
		} else if (key == -2 || key == Canvas.KEY_NUM8) {
			selectedIndex = (selectedIndex + 1) % items.length;
		}
	}
}
