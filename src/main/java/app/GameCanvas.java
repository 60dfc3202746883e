/*
 * Runs a colour-grid puzzle on a full-screen MIDP Canvas. Each cell of `grid` holds a colour
 * index, -1 for a cell being cleared, or 99 for a cell that stays empty. The player moves a cursor
 * with keys and fires at the cursor cell through `shooter`. `startLevel` resets the state, fills
 * the grid and starts a `java.util.Timer` that ticks every 200 ms. Repaints drive play: `paint`
 * draws the HUD and board and advances the pop or fall animation one frame per call. When an
 * animation ends it runs `settleBalls`, the eraser check and the level-complete check, then moves
 * the cursor off empty cells. `keyPressed` reads the flags `levelCleared`, `outOfEraser`,
 * `confirmQuit` and `menuOpen` to decide what each key does.
 */
package app;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.SoftKeys;

public final class GameCanvas extends Canvas {
	ScreenManager screenManager;
	private LevelSetup levelSetup;
	/**
	 * Only written by sizeChanged, which sets it false.
	 */
	private static boolean needsRelayout = false;
	private Random random;
	private Timer timer;
	private GameOverScreen gameOverScreen;
	private ScoreSubmitter shooter;
	private SoundController soundController;
	private SoundSettings settings;
	private Sprite cursorSprite;
	protected int colorCount;
	protected int eraserCount;
	/**
	 * One-based level shared by all instances; `levelUnlocked[level - 1]` indexes by it, and level
	 * 12 is handled as the last level.
	 */
	public static int level;
	/**
	 * Twelve flags, refreshed from GameData.levelUnlocked on each startLevel, with the current
	 * level always set true.
	 */
	private boolean[] levelUnlocked;
	private int rowCount;
	private int columnCount;
	private Sprite[] ballSprites;
	private Sprite flashSprite;
	/**
	 * Indexed grid[row][col] with rowCount rows. Values are 0..colorCount-1 for a colour, -1 for a
	 * cell awaiting settleBalls, and 99 for a permanently empty cell; drawBoard also skips 999.
	 */
	protected int[][] grid;
	private int boardX;
	private int boardY;
	private int cellWidth;
	private int cellHeight;
	private int scoreX;
	private int scoreY;
	/**
	 * Always derived from cursorIndex in row-major order, e.g. index 19 with 8 columns gives row
	 * 2, column 3.
	 */
	private int cursorRow;
	private int cursorCol;
	/**
	 * Colour of the cell last fired at, used to draw the clearing cells; reset to -1 when the fall
	 * animation ends.
	 */
	private int shotColor;
	/**
	 * Frame 0 to 3 of the fall sprite, advanced once per paint.
	 */
	private int animFrame;
	protected int score;
	private int bonusScore;
	protected boolean shotInFlight;
	protected boolean dropping;
	protected boolean popping;
	protected boolean aimed;
	protected boolean levelCleared;
	protected boolean menuOpen;
	protected boolean outOfEraser;
	private boolean confirmQuit;
	/**
	 * Current flash frame, cycling through every frame of flashSprite.
	 */
	private int popFrame;
	/**
	 * Set by settleBalls' gap scan to pick which half of the bottom row moves on that pass.
	 */
	private boolean shiftLeft;
	private boolean shiftRight;
	private int elapsedSeconds = 0;
	private int hours;
	private int minutes;
	private int seconds; 
	/**
	 * Counts timer ticks; every fifth tick adds one second to the clock.
	 */
	private int tickCounter; 
	/**
	 * Row-major cursor position, kept in 0..rowCount*columnCount-1 by the wrap checks in
	 * keyPressed.
	 */
	private int cursorIndex = 0; 
	private int adTickCounter = 0;

	public GameCanvas(ScreenManager screenManager) { 
		this.screenManager = screenManager;
		setFullScreenMode(true);
		levelSetup = new LevelSetup(this);
		random = new Random();
		soundController = new SoundController(this);
		settings = new SoundSettings(this);
		shooter = new ScoreSubmitter(this);
		gameOverScreen = new GameOverScreen(this);
		levelUnlocked = new boolean[12];
		// GameImages must already be loaded. The cursor image is cut into two frames side by side
		// and the flash image into four, which sets flashSprite's frame count.
		cursorSprite = new Sprite(GameImages.cursorImage, GameImages.cursorImage.getWidth() / 2, GameImages.cursorImage.getHeight());
		flashSprite = new Sprite(GameImages.flashImage, GameImages.flashImage.getWidth() / 4, GameImages.flashImage.getHeight());
	}

	protected final void startLevel() { 
		screenManager.gameEvents.reset();
		settings.load();
		for (int i = 0; i < GameData.levelUnlocked.length; i++) {
			levelUnlocked[i] = GameData.levelUnlocked[i];
		}
		// level must be 1 to 12 or this index is out of range.
		levelUnlocked[level - 1] = true;
		scoreX = 3;
		scoreY = 5;
		rowCount = 8;
		columnCount = 8;
		System.out.println("HAHAHA");
		// Cell size comes from the first ball image, so every ball image is assumed to be this
		// size.
		cellWidth  = GameImages.ballImages[0].getWidth();
		cellHeight = GameImages.ballImages[0].getHeight();
		// Centres the board horizontally, e.g. a 240-pixel screen with 24-pixel cells and 8
		// columns gives (240 - 192) / 2 = 24.
		boardX = (getWidth() - cellWidth * columnCount) / 2;
		shooter.setup(rowCount, columnCount);
		levelSetup.configure(level);
		shotInFlight   = false;
		dropping       = false;
		aimed          = false;
		levelCleared   = false;
		outOfEraser    = false;
		menuOpen       = false;
		confirmQuit    = false;
		if (SoundSettings.enabled) {
			soundController.play();
		}
		// Built only after levelSetup.configure(level) has run, since colorCount is read here.
		// Each sprite has four frames, which matches the 0..3 range of animFrame in
		// drawFallAnimation.
		ballSprites = new Sprite[colorCount];
		for (int i = 0; i < colorCount; i++) {
			ballSprites[i] = new Sprite(GameImages.ballSpriteFrames[i], GameImages.ballSpriteFrames[i].getWidth() / 4, GameImages.ballSpriteFrames[i].getHeight());
		}
		initBoard(rowCount);
		// The clock is zeroed before startTimer. startTimer does nothing if a Timer already
		// exists, so a running timer simply carries on.
		seconds = 0;
		minutes = 0;
		hours = 0;
		startTimer();
	}

	private void initBoard(int rows) { 
		try {
			rowCount      = rows;
			// Places the board just above the soft-key area and the button bar, e.g. 320 - 8*24 -
			// (20 + 16) = 92.
			boardY = getHeight() - (cellHeight * rowCount) - (SoftKeys.height() + Fonts.buttonFont.getHeight());
			grid   = new int[rowCount][columnCount];
			System.out.println("ball init");

			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columnCount; c++) {
					// Every cell starts with a colour in 0..colorCount-1, so a new board has no
					// empty cells. A non-positive colorCount makes nextInt throw, which the catch
					// below prints.
					grid[r][c] = random.nextInt(colorCount);
					System.out.print(" " + grid[r][c]);
				}
				System.out.println();
			}
		} catch (Exception e) {
			System.out.println("in initBall " + e);
		}
	}

	/**
	 * Points per cell rise by tier: 1-4 cells give 20 each, 5-7 give 40, 8-10 give 60, 11-15 give
	 * 80, and 16 or more give 100. For example, 6 cells add 240, and n of 0 or less adds nothing.
	 */
	protected final void addScore(int n) { 
		if (n > 0 && n <= 4) {
			score += n * 20;
		} else if (n > 4 && n <= 7) {
			score += n * 40;
		} else if (n > 7 && n <= 10) {
			score += n * 60;
		} else if (n > 10 && n <= 15) {
			score += n * 80;
		} else if (n > 15) {
			score += n * 100;
		}
	}

	private void drawBoard(Graphics g) { 
		// count increases for every cell, empty or not, so it matches the row-major cursorIndex;
		// the cursor is drawn only when that cell holds a ball.
		int count = 0;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				if (grid[r][c] != -1 && grid[r][c] != 99 && grid[r][c] != 999) {
					g.drawImage(GameImages.ballImages[grid[r][c]], boardX + cellWidth * c, boardY + cellHeight * r, Graphics.TOP | Graphics.LEFT);
					if (count == cursorIndex) {
						cursorSprite.setRefPixelPosition(boardX + cellWidth * c, boardY + cellHeight * r);
						cursorSprite.setFrame(0);
						cursorSprite.paint(g);
					}
				}
					count++;
			}
		}
	}

	private void drawEmptyCells(Graphics g, int color) { 
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				// Paints the shot colour's still image over each -1 cell while a shot is aimed,
				// with no animation.
				if (grid[r][c] == -1 && aimed) {
					g.drawImage(GameImages.ballImages[color], boardX + cellWidth * c, boardY + cellHeight * r, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Called from paint, so the flash advances one frame per repaint. After the last frame, the
	 * board settles and the game state is rechecked.
	 */
	private void drawPopAnimation(Graphics g, int color) {
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				if (grid[r][c] == -1 && popping) {
					g.drawImage(GameImages.ballImages[color], boardX + cellWidth * c, boardY + cellHeight * r, Graphics.TOP | Graphics.LEFT);
					flashSprite.setRefPixelPosition(boardX + cellWidth * c, boardY + cellHeight * r);
					flashSprite.setFrame(popFrame);
					flashSprite.paint(g);
				}
			}
		}
		popFrame++;
		// The flash image was split into four frames, so the pop lasts four paints.
		if (popFrame > flashSprite.getFrameSequenceLength() - 1) {
			popFrame = 0;
			popping = false;
			settleBalls();
			// The no-moves check runs only once the erasers are used up, and it sets outOfEraser.
			if (eraserCount <= 0) { 
				outOfEraser = noMatchesLeft();
			}
			checkLevelComplete();
			// Moves the cursor forward to the next non-99 cell, wrapping at the end. The
			// levelCleared guard matters: once every cell is 99, the search would never end.
			while (grid[cursorIndex / columnCount][cursorIndex % columnCount] == 99  && !levelCleared) {
				cursorIndex++;
				if (cursorIndex > rowCount * columnCount - 1) {
					cursorIndex = 0;
				}
			}
			cursorRow = cursorIndex / columnCount;
			cursorCol = cursorIndex % columnCount;
		}
	}

	/**
	 * Plays the four-frame fall sprite on each -1 cell. On the fourth paint it ends the shot and
	 * runs the same settle-and-check steps as drawPopAnimation.
	 */
	private void drawFallAnimation(Graphics g, int color) {
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				if (grid[r][c] == -1) {
					ballSprites[color].setRefPixelPosition(boardX + cellWidth * c, boardY + cellHeight * r);
					ballSprites[color].setFrame(animFrame);
					ballSprites[color].paint(g);
				}
			}
		}
		animFrame = animFrame + 1;
		if (animFrame >= 4) {
			animFrame = 0;
			shotColor = -1;
			shotInFlight = false;
			settleBalls();
			if (eraserCount <= 0) {
				outOfEraser = noMatchesLeft();
			}
			checkLevelComplete();
			while (grid[cursorIndex / columnCount][cursorIndex % columnCount] == 99 && !levelCleared) {
				cursorIndex++;
				if (cursorIndex > rowCount * columnCount - 1) {
					cursorIndex = 0;
				}
			}
			cursorRow = cursorIndex / columnCount;
			cursorCol = cursorIndex % columnCount;
		}
	}

	// -1 marks a cleared cell, 99 a cell that stays empty.
	// Balls drop one row per pass until nothing can fall, then the bottom row is closed toward the centre.
	private void settleBalls() { 
		// Each pass either drops balls one row or, when nothing can fall, seals the gaps, closes
		// the bottom row and returns.
		while (true) {
			int cellsToFill = 0;

			outer:
			for (int r = rowCount - 2; r >= 0; r--) {
				for (int c = 0; c < columnCount; c++) {
					if (grid[r][c] != -1 && grid[r + 1][c] == -1) {
						cellsToFill = 1;
						break outer;
					}
				}
			}

			if (cellsToFill == 0) {
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < columnCount; c++) {
						if (grid[r][c] == -1) {
							// No ball is above any remaining -1 cell, so those cells become
							// permanently empty.
							grid[r][c] = 99;
						}
					}
				}

				boolean shrinking;

				do {
					shrinking = false;
					for (int col = 0; col < columnCount; col++) {
						// Column columnCount / 2 is tested by neither branch. For example, in the
						// bottom row [1,2,99,3,...], column 1 has a gap to its right, so shiftLeft
						// is set.
						if (col < columnCount / 2 && grid[rowCount - 1][col] != 99 && (grid[rowCount - 1][col + 1] == -1 || grid[rowCount - 1][col + 1] == 99)) {
							shrinking = true;
							System.out.println("isleftsrink" + columnCount / 2);
							shiftLeft = true; break;
						} else if (col > columnCount / 2 && grid[rowCount - 1][col] != 99 && (grid[rowCount - 1][col - 1] == -1 || grid[rowCount - 1][col - 1] == 99)) {
							shrinking = true;
							System.out.println("isrightsrink");
							shiftRight = true; break;
						}
					}

					if (shrinking) {
						System.out.println("asasas");
						// The bottom row goes first and records which columns move; the rows above
						// follow it, so each column moves whole.
						boolean[] moved = new boolean[columnCount];
						for (int row = rowCount - 1; row >= 0; row--) {
							if (shiftLeft) {
								// Descending order means a ball moved into col + 1 is not visited
								// again, so each ball moves at most one column per pass. The do
								// loop repeats until no gap remains.
								for (int col = columnCount / 2; col >= 0; col--) {
									if (grid[row][col] != 99 && (grid[row][col + 1] == -1 || grid[row][col + 1] == 99) && (row == rowCount - 1 || moved[col])) {
										grid[row][col + 1] = grid[row][col];
										grid[row][col] = 99;
										moved[col] = true;
									}
								}
							}
							if (shiftRight) {
								// Ascending order means a ball moved into col - 1 has already been
								// visited, so it is not moved again in this pass.
								for (int col = columnCount / 2; col < columnCount; col++) {
									if (grid[row][col] != 99 && (grid[row][col - 1] == -1 || grid[row][col - 1] == 99) && (row == rowCount - 1 || moved[col])) {
										grid[row][col - 1] = grid[row][col];
										grid[row][col] = 99;
										moved[col] = true;
									}
								}
							}
							repaint();
						}
						// Cleared so that the next detection pass picks its direction afresh.
						shiftLeft = false;
						shiftRight = false;
					}
				} while (shrinking);

				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < columnCount; c++) {
						if (grid[r][c] != 99) {
							System.out.print(" " + grid[r][c]);
						} else {
							System.out.print("  ");
						}
					}
					System.out.println();
				}

				System.out.println("==========================================");
				return;
			}

			// Rows are scanned bottom-up, so a ball moved into row + 1 is not seen again in this
			// pass. For example, a ball above two -1 cells takes two passes to reach the bottom.
			for (int row = rowCount - 2; row >= 0; row--) {
				for (int col = 0; col < columnCount; col++) {
					if (grid[row][col] != -1 && grid[row + 1][col] == -1) {
						grid[row + 1][col] = grid[row][col];
						grid[row][col] = -1;
					}
				}
				repaint();
			}
		}
	}

	protected final void paint(Graphics g) { 
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Recomputed on every paint, so the board follows the current canvas height.
		boardY = getHeight() - (cellHeight * rowCount) - (SoftKeys.height() + Fonts.buttonFont.getHeight());
		g.drawImage(GameImages.background, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(255, 255, 255);
		if (!levelCleared) {
			g.drawString("Score: " + score, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);
			g.drawString("Eraser" + ": " + eraserCount, getWidth(), scoreY, Graphics.TOP | Graphics.RIGHT);
			g.drawString(formatElapsedTime(), getWidth(), scoreY + Fonts.mainFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
			g.drawString("Level: " + level, scoreX, scoreY + Fonts.mainFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		if (!levelCleared && !confirmQuit) {
			drawBoard(g);
		}

		if (!confirmQuit) {
			// Only one animation runs per paint: pop first, then fall, then the static dropping
			// image.
			if (popping) {
				drawPopAnimation(g, shotColor);
			} else if (shotInFlight) {
				drawFallAnimation(g, shotColor);
			} else if (dropping) {
				drawEmptyCells(g, shotColor);
			}
		}

		// End-of-level screens wait until any pop or fall animation has finished.
		if (levelCleared && !popping && !shotInFlight) { 
			if (levelCleared && level == 12) { 
				g.drawImage(GameImages.winImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				drawButtons(g, "Play Again", "Main Menu");
				return;
			}
			Image icon = GameImages.gameOverImage;
			String line1 = "Score: " + score;
			String line2 = "Bonus Score: " + bonusScore;
			String line3 = "Time taken: " + formatElapsedTime();
			String line4 = "Total Eraser: " + (eraserCount + 1);
			// Leaves room for the icon plus five font lines; the four text lines sit one to four
			// lines below the icon.
			int boxHeight = Fonts.buttonFont.getHeight() * 5 + icon.getHeight();
			// Centres the box vertically, e.g. with a 320-pixel screen, 16-pixel font and 60-pixel
			// icon, boxHeight is 140 and boxTop is 90.
			int boxTop = getHeight() / 2 - boxHeight / 2;

			g.setColor(0xB22B09);
			g.fillRoundRect(0, boxTop, getWidth(), boxHeight, 20, 20);
			g.setColor(0xCC3333);
			g.drawRoundRect(0, boxTop, getWidth(), boxHeight, 20, 20);
			g.setColor(0xFFFFFF);
			g.setFont(Fonts.mainFont);
			g.drawString(line4, getWidth() / 2 - Fonts.mainFont.stringWidth(line4) / 2, boxTop + icon.getHeight() + 4 * Fonts.buttonFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawString(line3, getWidth() / 2 - Fonts.mainFont.stringWidth(line3) / 2, boxTop + icon.getHeight() + 3 * Fonts.buttonFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawString(line2, getWidth() / 2 - Fonts.mainFont.stringWidth(line2) / 2, boxTop + icon.getHeight() + 2 * Fonts.buttonFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawString(line1, getWidth() / 2 - Fonts.mainFont.stringWidth(line1) / 2, boxTop + icon.getHeight() + 1 * Fonts.buttonFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(icon, getWidth() / 2 - icon.getWidth() / 2, boxTop + 5, Graphics.TOP | Graphics.LEFT);
			g.setColor(255, 0, 0);
			g.setColor(16777215);
			drawButtons(g, "Play Next", "Main Menu");
		} else if (outOfEraser && !popping && !shotInFlight) {
			g.drawImage(GameImages.outOfEraserImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			drawButtons(g, "Play Again", "Main Menu");
		} else if (confirmQuit && !popping && !shotInFlight) {
			g.drawImage(GameImages.confirmQuitImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			drawButtons(g, "Yes", "No");
		} else if (menuOpen && !popping && !shotInFlight) {
			g.drawImage(GameImages.menuImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(GameImages.menuImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			screenManager.menu.paint(g);
			g.setClip(0, 0, getWidth(), getHeight());
			// While the menu is open, the soft keys are laid out and both are painted.
			SoftKeys.setLayout(getWidth(), getHeight(), Fonts.buttonFont.getHeight(), getHeight() - Fonts.buttonFont.getHeight());
			SoftKeys.setColor(0xB22B09);
			SoftKeys.paintLeft(g);
			SoftKeys.paintRight(g);
			drawButtons(g, "Ok", "Cancel");
		} else {
			g.setClip(0, 0, getWidth(), getHeight());
			SoftKeys.setLayout(getWidth(), getHeight(), getHeight() - Fonts.buttonFont.getHeight(), getHeight() - Fonts.buttonFont.getHeight());
			SoftKeys.setColor(0xB22B09);
			if (SoftKeys.isRightSelected()) {
				SoftKeys.paintRight(g);
			} else if (SoftKeys.isLeftSelected()) {
				SoftKeys.paintLeft(g);
			}
			drawButtons(g, "Go", "Options");
		}
	}

	protected final void sizeChanged(int w, int h) {
		needsRelayout = false;
	}

	/**
	 * Returns false as soon as any non-99 cell matches the cell below it or to its right. This
	 * runs after settleBalls, so no -1 cells remain, and an all-99 grid returns true.
	 */
	private boolean noMatchesLeft() {
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				if (grid[r][c] != 99) {
					if (r + 1 < rowCount && grid[r + 1][c] == grid[r][c]) {
						return false;
					}
					if (c + 1 < columnCount && grid[r][c + 1] == grid[r][c]) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The level is cleared once every cell is 99.
	 */
	private void checkLevelComplete() {
		int remaining = 0;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				if (grid[r][c] != 99) {
					remaining++;
				}
			}
		}
		if (remaining == 0) {
			int totalSeconds = hours * 60 * 60 + minutes * 60 + seconds;
			// 100 points per remaining eraser plus the seconds left out of 240, e.g. 2 erasers at
			// 1:30 give 200 + 150 = 350. Past 240 seconds the time part is negative.
			bonusScore = 100 * eraserCount + (240 - totalSeconds);
			// outOfEraser is cleared so that the cleared screen is the one shown.
			outOfEraser = false;
			levelCleared = true;
		} else {
			levelCleared = false;
		}
	}

	private void drawButtons(Graphics g, String left, String right) {
		// A label of length 0 or 1 is not drawn, and if both labels are that short the bar is not
		// drawn either. mainFont is restored afterwards.
		if (left.length() > 1 || right.length() > 1) {
			g.setColor(0xB22B09);
			g.fillRect(0, getHeight() - Fonts.buttonFont.getHeight(), getWidth(), Fonts.buttonFont.getHeight());
			g.setColor(0xffffff);
			g.setFont(Fonts.buttonFont);
			if (left.length() > 1) {
				g.drawString(left, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			}
			if (right.length() > 1) {
				g.drawString(right, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.setFont(Fonts.mainFont);
		}
	}

	protected final void tickTimer(int elapsed) {
		// The elapsed argument is not used. With the 200 ms period set in startTimer, five ticks
		// make one second, and 60 seconds carry into minutes, then minutes into hours.
		tickCounter++;
		if (tickCounter % 5 == 0) {
			seconds++;
			if (seconds == 60) {
				minutes++;
				seconds = 0;
			}
			if (minutes == 60) {
				hours++;
				minutes = 0;
			}
			tickCounter = 0;
		}
	}

    private String formatElapsedTime() {
        // Pads each part to two digits, e.g. 0 h 1 m 5 s gives "00:01:05".
        String h = hours < 10 ? "0" + hours : String.valueOf(hours);
        String m = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        String s = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        return h + ":" + m + ":" + s;
    }
   
    private void submitScore(int level) {
        // Reports only from level 2 upward, passing the erasers, unlock flags and score.
        if (level > 1) {
            screenManager.gameEvents.report(
                true, level, eraserCount, levelUnlocked, score, "Fabulous Fruits Fun");
        }
    }

    /**
     * Index -1 stands for the left soft key and items.length for the right; 0 resumes, 1 toggles
     * sound and 2 quits. The highlight reset and repaint at the end run for every index.
     */
    private void handleMenuSelection(int selectedIndex) {
        if (selectedIndex == -1) {
            SoftKeys.pressLeft();
            SoftKeys.setLeftHighlight(false);
            SoftKeys.setRightHighlight(false);
            screenManager.menu.selectedIndex = 0;
        } else if (selectedIndex == screenManager.menu.items.length) {
            SoftKeys.pressRight();
            SoftKeys.setLeftHighlight(false);
            SoftKeys.setRightHighlight(false);
            screenManager.menu.selectedIndex = 0;
        } else if (selectedIndex == 0) {
            menuOpen = false;
        } else if (selectedIndex == 1) {
            try {
                // Settings are reloaded before and after the toggle, so SoundSettings.enabled
                // reflects what was just saved.
                settings.load();
                if (SoundSettings.enabled) {
                    soundController.stop();
                    settings.setEnabled(false);
                } else {
                    settings.setEnabled(true);
                    soundController.play();
                }
                settings.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
            menuOpen = false;
        } else if (selectedIndex == 2) {
            menuOpen = false;
            submitScore(level);
            stopTimer();

            // Quitting shows the confirm screen only past level 1 with more than 500 points;
            // otherwise it goes straight to the main menu.
            if (level > 1 && score > 500) {
                confirmQuit = true;
                menuOpen    = false;
            } else {
                screenManager.openMenu();
            }
        }

        SoftKeys.setLeftHighlight(false);
        SoftKeys.setRightHighlight(false);
        repaint();
    }

	/**
	 * Each of -1 to -5 shares handling with a keypad key. -6 and -7 act for the left and right
	 * labels drawn by paint.
	 */
	protected final void keyPressed(int key) {
		switch (key) {
			// Right soft key. On the cleared screen it banks the level, adding one eraser and the
			// bonus, unlocking and reporting, before going to the confirm screen or the menu.
			case -7: 
				if (levelCleared) {
					if (level == 12) {
						submitScore(level);
						confirmQuit  = true;
						levelCleared = false;
					} else {
						try {
							level++;
							eraserCount++;
							score += bonusScore;
							levelCleared = false;
							levelUnlocked[level - 1] = true;
							submitScore(level);
							stopTimer();

							if (level > 1 && score > 500) {
								confirmQuit  = true;
								levelCleared = false;
							} else {
								stopTimer();
								screenManager.openMenu();
							}
						} catch (Exception e) {
							e.printStackTrace();
							stopTimer();
							screenManager.openMenu();
						}
					}
					repaint();
				} else if (outOfEraser) {
					outOfEraser = false;
					eraserCount = 3;
					submitScore(level);
					stopTimer();

					if (level > 1 && score > 500) {
						confirmQuit = true;
						repaint();
					} else {
						stopTimer();
						score = 0;
						screenManager.openMenu();
					}
				} else if (confirmQuit) {
					stopTimer();
					submitScore(level);
					screenManager.openMenu();
				} else if (!menuOpen) {
					if (SoundSettings.enabled) {
						screenManager.menu.
							showDialog("", GameImages.soundOnImage, getWidth(), getHeight());
					} else {
						screenManager.menu.
							showDialog("", GameImages.soundOffImage, getWidth(), getHeight());
					}
					menuOpen = true;
					repaint();
				} else {
					menuOpen = false;
					repaint();
				}
				break;

			// Left soft key. After level 12 the game restarts at level 1 with no score; otherwise
			// the next level starts with the bonus added.
			case -6: 
				if (levelCleared || menuOpen || outOfEraser || confirmQuit) {
					if (levelCleared) {
						if (level == 12) {
							submitScore(level);
							level = 1;
							score = 0;
							startLevel();
						} else {
							level++;
							eraserCount++;
							score += bonusScore;
							levelSetup.configure(level);
							levelCleared = false;
							levelUnlocked[level - 1] = true;
							submitScore(level);
							startLevel();
						}
					} else if (confirmQuit) {
						stopTimer();
						// The game-over screen receives the final score.
						gameOverScreen.show(score);
					} else if (outOfEraser) {
						// Restarting after running out keeps the level, sets the score to
						// GameData.savedScore and resets the erasers to 3.
						outOfEraser  = false;
						screenManager.gameEvents.reset();
						score       = GameData.savedScore;
						eraserCount = 3;
						startLevel();
					} else if (menuOpen) {
						handleMenuSelection(screenManager.menu.selectedIndex);
					}
				} else {
					// With no overlay, the press goes to whichever soft key SoftKeys reports as
					// selected.
					if (SoftKeys.isRightSelected()) {
						SoftKeys.pressRight();
					} else if (SoftKeys.isLeftSelected()) {
						SoftKeys.pressLeft();
					}
				}
				break;

			case -5:
			case KEY_NUM5:
				try {
					// Firing is refused while any overlay or animation is active.
					if (!confirmQuit && !levelCleared && !menuOpen && !outOfEraser && !popping && !shotInFlight) {
						dropping     = false;
						aimed        = true;
						// The colour is read from the cell before shoot runs, and the effect plays
						// only when shotInFlight is true after shoot returns.
						shotColor    = grid[cursorRow][cursorCol];
						shooter.shoot(grid[cursorRow][cursorCol], cursorRow, cursorCol);
						if (shotInFlight && SoundSettings.enabled) {
							soundController.playEffect(1);
						}
					} else if (menuOpen) {
						handleMenuSelection(screenManager.menu.selectedIndex);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case -4:
			case KEY_NUM6:
				if (shotInFlight || popping || levelCleared || menuOpen || confirmQuit) {
					break;
				}
				// Steps forward in row-major order, wrapping from the last cell to 0 and skipping
				// 99 cells; e.g. index 7 moves to 8, which is row 1, column 0.
				cursorIndex++;
				if (cursorIndex > rowCount * columnCount - 1) {
					cursorIndex = 0;
				}
				while (grid[cursorIndex / columnCount][cursorIndex % columnCount] == 99) {
					cursorIndex++;
					if (cursorIndex > rowCount * columnCount - 1) {
						cursorIndex = 0;
					}
				}
				cursorRow = cursorIndex / columnCount;
				cursorCol = cursorIndex % columnCount;
				break;

			case -3:
			case KEY_NUM4:
				if (shotInFlight || popping || levelCleared || menuOpen || confirmQuit) {
					break;
				}
				// Mirror of the right move: it steps back, wraps to the last cell and skips 99
				// cells.
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = rowCount * columnCount - 1;
				}
				while (grid[cursorIndex / columnCount][cursorIndex % columnCount] == 99) {
					cursorIndex--;
					if (cursorIndex < 0) {
						cursorIndex = rowCount * columnCount - 1;
					}
				}
				cursorRow = cursorIndex / columnCount;
				cursorCol = cursorIndex % columnCount;
				break;

			case -2:
			case KEY_NUM8:
				if (!menuOpen) {
					if (shotInFlight || popping || levelCleared || menuOpen || confirmQuit) {
						break;
					}
					if (cursorIndex >= 0 && cursorIndex < rowCount * columnCount) {
						// Moves down one row; past the last row the step is undone, e.g. 60 + 8 =
						// 68 > 63 gives 60 again. 99 cells are not skipped here.
						cursorIndex += columnCount;
						if (cursorIndex > rowCount * columnCount - 1) {
							cursorIndex -= columnCount;
						}
					}
					cursorRow = cursorIndex / columnCount;
					cursorCol = cursorIndex % columnCount;
				} else if (screenManager.menu.selectedIndex == screenManager.menu.items.length - 1) {
					if (SoftKeys.isRightSelected()) {
						SoftKeys.setRightHighlight(true);
						SoftKeys.setLeftHighlight(false);
						screenManager.menu.selectedIndex = screenManager.menu.items.length;
					} else if (SoftKeys.isLeftSelected()) {
						SoftKeys.setLeftHighlight(true);
						SoftKeys.setRightHighlight(false);
						screenManager.menu.selectedIndex = -1;
					} else {
						SoftKeys.setLeftHighlight(false);
						SoftKeys.setRightHighlight(false);
						screenManager.menu.handleKey(key);
					}
				} else if (screenManager.menu.selectedIndex == screenManager.menu.items.length) {
					if (SoftKeys.isLeftSelected()) {
						SoftKeys.setLeftHighlight(true);
						SoftKeys.setRightHighlight(false);
						screenManager.menu.selectedIndex = -1;
					} else {
						SoftKeys.setLeftHighlight(false);
						SoftKeys.setRightHighlight(false);
						screenManager.menu.selectedIndex = 0;
					}
				} else {
					SoftKeys.setRightHighlight(false);
					SoftKeys.setLeftHighlight(false);
					screenManager.menu.handleKey(key);
				}
				break;

			case -1:
			case KEY_NUM2:
				if (!menuOpen) {
					if (shotInFlight || popping || levelCleared || menuOpen || confirmQuit) {
						break;
					}
					if (cursorIndex >= 0 && cursorIndex < rowCount * columnCount) {
						// Moves up one row, undoing the step above the top row or onto a 99 cell,
						// e.g. index 10 becomes 2 unless grid[0][2] is 99.
						cursorIndex -= columnCount;
						if (cursorIndex < 0) {
							cursorIndex += columnCount;
						}
						if (grid[cursorIndex / columnCount][cursorIndex % columnCount] == 99) {
							cursorIndex += columnCount;
						}
					}
					cursorRow = cursorIndex / columnCount;
					cursorCol = cursorIndex % columnCount;
				} else if (screenManager.menu.selectedIndex == 0) {
					if (SoftKeys.isLeftSelected()) {
						screenManager.menu.selectedIndex = -1;
						SoftKeys.setLeftHighlight(true);
						SoftKeys.setRightHighlight(false);
					} else if (SoftKeys.isRightSelected()) {
						SoftKeys.setRightHighlight(true);
						SoftKeys.setLeftHighlight(false);
						screenManager.menu.selectedIndex = screenManager.menu.items.length;
					} else {
						SoftKeys.setRightHighlight(false);
						SoftKeys.setLeftHighlight(false);
						screenManager.menu.handleKey(key);
					}
				} else if (screenManager.menu.selectedIndex == -1) {
					if (SoftKeys.isRightSelected()) {
						SoftKeys.setRightHighlight(true);
						SoftKeys.setLeftHighlight(false);
						screenManager.menu.selectedIndex = screenManager.menu.items.length;
					} else {
						SoftKeys.setRightHighlight(false);
						SoftKeys.setLeftHighlight(false);
						screenManager.menu.handleKey(key);
					}
				} else {
					SoftKeys.setRightHighlight(false);
					SoftKeys.setLeftHighlight(false);
					screenManager.menu.handleKey(key);
				}
				break;

			default:
				break;
		}
		// Every key repaints, including keys the switch ignores.
		repaint();
	}

	protected final void hideNotify() { 
		// The clock stops while the canvas is hidden and restarts when it is shown again.
		stopTimer();
		super.hideNotify();
	}

	protected final void showNotify() { 
		startTimer();
		super.showNotify();
	}

	private void startTimer() { 
		if (timer == null) {
			timer = new Timer();
			// The first tick comes after 100 ms, then one every 200 ms.
			timer.schedule(new TickTask(this), 100L, 200L);
		}
	}

	public final void stopTimer() { 
		if (timer != null) {
			// A cancelled java.util.Timer cannot be rescheduled, so it is dropped and startTimer
			// builds a new one.
			timer.cancel();
			timer = null;
		}
	}

	public final void onTick() { 
		adTickCounter++;
		// Requests ads on ticks 100, 200 and so on, about every 20 seconds at the 200 ms period.
		if (adTickCounter > 50 && adTickCounter % 100 == 0) {
			System.out.println("---In gamecanvas Requesting for updated Ads----");
			SoftKeys.requestAds();
		}
		// This repaint is what moves the pop and fall animations forward, since they only advance
		// inside paint.
		repaint();
	}
}
