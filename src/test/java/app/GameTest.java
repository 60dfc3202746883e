/*
 * Plays the game end to end in a headless emulator: the class start launches ScreenManager, and
 * each test first returns to the main menu. Helpers send keys through the emulator's event queue
 * and then wait for it to drain, so assertions see the state after the handlers have run. Boards
 * are written as eight strings of digits and read back with a slash after each row, and private
 * cursor fields are set by reflection. All tests share the running MIDlet and its record stores,
 * so saved progress carries from one test into the next unless a test deletes it.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator as a phone does and plays it through ScreenManager and the
 * GameCanvas it shows. The emulator paints on its own thread, which runs the animations.
 */
public class GameTest {
	/**
	 * Key codes the emulator passes on: negative values for the soft keys, fire and arrows. Digit
	 * keys are sent as their characters, as in the cursor tests.
	 */
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * The running MIDlet; restart replaces it, so helpers read it afresh on each call.
	 */
	private static ScreenManager midlet;

	@BeforeClass
	public static void startEmulator() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// user.home points at a new temporary directory, so whatever the emulator keeps under the
		// home directory starts out empty for each run.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		restart();
	}

	@Before
	public void backToMenu() {
		// Only the screen is reset here; saved progress and the static game data stay as the
		// previous test left them.
		midlet.openMenu();
	}

	/** Chooses Exit on the main menu when the program runs, then starts it anew. */
	private static void restart() throws Exception {
		// The old MIDlet is kept so that the wait below can tell the new start apart from it.
		ScreenManager old = midlet;
		if (old != null) {
			choose("Exit");
			// Exit makes commandAction call notifyDestroyed; waiting until the emulator drops the
			// old context keeps the next start from overlapping it.
			waitFor(() -> MIDletBridge.getMIDletContext(old) == null);
		}
		// Record stores are kept in files, which lets saved data outlive the restart.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--device", "org/microemu/device/large/device.xml", "app.ScreenManager" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != old);
		// The new MIDlet's startApp shows the main menu, a List, once it is ready.
		midlet = (ScreenManager) MIDletBridge.getCurrentMIDlet();
		shown(List.class);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 25 ms for up to 200 tries, about 5 seconds, then checks once more so that a
		// timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Displayable shown(Class<?> type) throws InterruptedException {
		waitFor(() -> type.isInstance(Display.getDisplay(midlet).getCurrent()));
		return Display.getDisplay(midlet).getCurrent();
	}

	private static String[] entries() throws InterruptedException {
		List list = (List) shown(List.class);
		String[] entries = new String[list.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = list.getString(i);
		}
		return entries;
	}

	private static void choose(String entry) throws InterruptedException {
		List list = (List) shown(List.class);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				// FIRE on the IMPLICIT list makes ScreenManager.commandAction run, and it reads
				// the selected entry.
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
				return;
			}
		}
		fail("no entry " + entry);
	}

	/** Starts level 1 from the main menu, then moves to the given level as the game would. */
	private static GameCanvas play(int level, int score) throws InterruptedException {
		choose("Level 1");
		GameCanvas canvas = (GameCanvas) shown(GameCanvas.class);
		if (level != 1) {
			// Only level 1 is always on the menu, so another level is set directly and startLevel
			// runs on the event thread; sync waits for it.
			GameCanvas.level = level;
			Display.getDisplay(midlet).callSerially(canvas::startLevel);
			sync();
		}
		// The score is set after the start, so the given value holds whatever the start did.
		canvas.score = score;
		return canvas;
	}

	/** Rows of colours, 9 for an empty cell (99). */
	private static void board(GameCanvas canvas, String... rows) {
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				// Each digit becomes the cell's colour and '9' becomes 99, e.g. "09901201" gives
				// 0, 99, 99, 0, 1, 2, 0, 1. Eight rows of eight characters are needed.
				int cell = rows[r].charAt(c) - '0';
				canvas.grid[r][c] = cell == 9 ? 99 : cell;
			}
		}
	}

	private static String rows(GameCanvas canvas) {
		StringBuilder text = new StringBuilder();
		for (int[] row : canvas.grid) {
			for (int cell : row) {
				// 99 prints as 9 and any other value as its decimal, so a cell of -1 shows as
				// "-1".
				text.append(cell == 99 ? 9 : cell);
			}
			text.append('/');
		}
		return text.toString();
	}

	private static Field declared(String name) throws Exception {
		// A renamed field fails here with NoSuchFieldException.
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object field(GameCanvas canvas, String name) throws Exception {
		return declared(name).get(canvas);
	}

	/** Puts the cursor on a cell, as moves would. */
	private static void aim(GameCanvas canvas, int row, int col) throws Exception {
		// The index is row * 8 + col on the 8-column board, e.g. row 7, column 4 gives 60; all
		// three fields are set so they agree.
		declared("cursorIndex").setInt(canvas, row * 8 + col);
		declared("cursorRow").setInt(canvas, row);
		declared("cursorCol").setInt(canvas, col);
	}

	/** Keys go through the emulator's event queue, as a player's do; each press waits for it. */
	private static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
			// Waiting after each key lets its handler and repaint finish before the next key
			// arrives.
			sync();
		}
	}

	/** Waits until the emulator has handled every event and paint queued so far. */
	private static void sync() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch opens once those are
		// done; five seconds bound the wait.
		Display.getDisplay(midlet).callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Waits for the timer's redraws to play the running animation to its end. */
	private static void settle(GameCanvas canvas) throws InterruptedException {
		// Up to 250 checks, 20 ms apart, about 5 seconds; sync lets each timer redraw land before
		// the next check.
		for (int i = 0; i < 250 && (canvas.shotInFlight || canvas.popping); i++) {
			Thread.sleep(20);
			sync();
		}
		assertFalse(canvas.shotInFlight || canvas.popping);
	}

	/**
	 * Colours cycle 0, 1, 2 and shift by one each row, so no cell shares a colour with a neighbour
	 * up, down, left or right, and any shot hits a lone ball.
	 */
	private static final String[] NO_GROUP = { "01201201", "12012012", "20120120", "01201201", "12012012", "20120120", "01201201", "12012012" };
	/**
	 * All 64 cells have colour 0, so one shot anywhere clears the whole board.
	 */
	private static final String[] ONE_COLOUR = { "00000000", "00000000", "00000000", "00000000", "00000000", "00000000", "00000000", "00000000" };

	@Test
	public void startShowsMainMenuWithOnlyLevelOneWhenNothingIsSaved() throws Exception {
		restart();
		// Deleting the store between two starts makes the second start read nothing, which leaves
		// only level 1 unlocked.
		RecordStore.deleteRecordStore("progress");
		restart();
		assertArrayEquals(new String[] { "Level 1", "Exit" }, entries());
		GameCanvas canvas = play(1, 0);
		assertEquals(0, canvas.score);
		assertEquals(3, canvas.eraserCount);
		assertEquals(3, canvas.colorCount);
		// Level 1 has three colours, so each filled cell holds 0, 1 or 2.
		for (int[] row : canvas.grid) {
			for (int cell : row) {
				assertTrue(cell >= 0 && cell < 3);
			}
		}
	}

	@Test
	public void cursorMovesWrapsAndSkipsEmptyCells() throws Exception {
		GameCanvas canvas = play(1, 0);
		board(canvas, "09901201", "12912012", "20120120", "01201201", "12012012", "20120120", "01201201", "12012012");
		aim(canvas, 0, 0);
		// Each pair is a key and the cursorIndex expected after it. Left and right step through
		// the cells in order, skip the empty 1, 2 and 10, and wrap between 0 and 63; '4' and '6'
		// act as left and right, '2' and '8' as up and down. Up on row 0 stays put, and so does up
		// from 9, as cell 1 above it is empty.
		int[][] moves = { { RIGHT, 3 }, { LEFT, 0 }, { LEFT, 63 }, { RIGHT, 0 }, { '6', 3 }, { '4', 0 }, { DOWN, 8 }, { '8', 16 },
				{ UP, 8 }, { '2', 0 }, { UP, 0 }, { RIGHT, 3 }, { DOWN, 11 }, { LEFT, 9 }, { UP, 9 } };
		for (int[] move : moves) {
			press(move[0]);
			assertEquals(move[1], field(canvas, "cursorIndex"));
		}
		aim(canvas, 7, 4);
		press(DOWN);
		// Down on the bottom row keeps the cursor at 60 instead of wrapping.
		assertEquals(60, field(canvas, "cursorIndex"));
	}

	@Test
	public void shotClearsGroupScoresAndSettles() throws Exception {
		GameCanvas canvas = play(1, 0);
		// Column 3 is all 0 and joins the 0 at row 7, column 2, a group of nine.
		board(canvas, "12101212", "21202121", "12101212", "21202121", "12101212", "21202121", "12101212", "21002121");
		aim(canvas, 7, 3);
		press(FIRE);
		assertTrue(canvas.shotInFlight);
		settle(canvas);
		assertEquals(9 * 60, canvas.score);
		// A group shot spends no eraser.
		assertEquals(3, canvas.eraserCount);
		// Balls above the cleared cell drop one row, and columns 0 to 2 move one place right into
		// the emptied column 3, leaving column 0 empty.
		assertEquals("91291212/92112121/91221212/92112121/91221212/92112121/91221212/92112121/", rows(canvas));

		// Emptied columns close in whole; the shorter columns beside taller ones stay as they are.
		board(canvas, "10299192", "10299192", "10299192", "10299192", "10299192", "10299192", "10212192", "10221192");
		aim(canvas, 7, 1);
		press(FIRE);
		settle(canvas);
		assertEquals("91299129/91299129/91299129/91299129/91299129/91299129/91212129/91221129/", rows(canvas));
	}

	/** Erases the lone ball at the bottom left of a board that has no group left. */
	private static void useLastEraser(GameCanvas canvas) throws Exception {
		board(canvas, NO_GROUP);
		canvas.eraserCount = 1;
		aim(canvas, 7, 0);
		// The ball at row 7, column 0 has no same-coloured neighbour, so the shot spends the last
		// eraser.
		press(FIRE);
		assertTrue(canvas.popping);
		settle(canvas);
		assertEquals(0, canvas.eraserCount);
		assertTrue(canvas.outOfEraser);
	}

	@Test
	public void lastEraserLeadsToOutOfEraserScreen() throws Exception {
		GameCanvas canvas = play(1, 900);
		useLastEraser(canvas);
		// Column 0 lost its bottom ball, so the balls above drop one row and its top cell is
		// empty.
		assertEquals("91201201/02012012/10120120/21201201/02012012/10120120/21201201/02012012/", rows(canvas));
		// LEFT_SOFT on that screen restarts level 1 from the saved score with three erasers and a
		// full board.
		press(LEFT_SOFT);
		assertFalse(canvas.outOfEraser);
		assertEquals(GameData.savedScore, canvas.score);
		assertEquals(3, canvas.eraserCount);
		assertEquals(1, GameCanvas.level);
		assertFalse(rows(canvas).contains("9"));
		useLastEraser(canvas);
		// RIGHT_SOFT there leads to the main menu instead.
		press(RIGHT_SOFT);
		shown(List.class);
	}

	/** Clears a board of one colour with one shot. */
	private static void clearLevel(GameCanvas canvas) throws Exception {
		board(canvas, ONE_COLOUR);
		// FIRE hits whatever cell the cursor is on, and each one joins the single group.
		press(FIRE);
		settle(canvas);
		assertTrue(canvas.levelCleared);
	}

	@Test
	public void clearedLevelLeadsToNextLevelOrMenuAndSavesIt() throws Exception {
		GameCanvas canvas = play(3, 0);
		clearLevel(canvas);
		assertEquals(64 * 100, canvas.score);
		// Going on to level 4 gives four colours and four erasers, unlocks index 3, saves the
		// score, and ends above the 64 * 100 earned.
		press(LEFT_SOFT);
		assertEquals(4, GameCanvas.level);
		assertEquals(4, canvas.eraserCount);
		assertEquals(4, canvas.colorCount);
		assertTrue(canvas.score > 64 * 100);
		assertTrue(GameData.levelUnlocked[3]);
		assertEquals(canvas.score, GameData.savedScore);
		assertFalse(canvas.levelCleared);

		clearLevel(canvas);
		// The first RIGHT_SOFT leaves level 5 unlocked, and a second one leads to the main menu,
		// which now lists it.
		press(RIGHT_SOFT);
		assertTrue(GameData.levelUnlocked[4]);
		press(RIGHT_SOFT);
		assertTrue(Arrays.asList(entries()).contains("Level 5"));

		canvas = play(12, 0);
		clearLevel(canvas);
		// Going on from the last level starts level 1 again with a score of 0.
		press(LEFT_SOFT);
		assertEquals(1, GameCanvas.level);
		assertEquals(0, canvas.score);
	}

	@Test
	public void progressAndSoundSettingOutliveRestart() throws Exception {
		GameCanvas canvas = play(1, 0);
		clearLevel(canvas);
		press(LEFT_SOFT);
		int saved = canvas.score;
		// RIGHT_SOFT opens the options dialog, DOWN selects Sound and LEFT_SOFT toggles it, which
		// saves the setting.
		press(RIGHT_SOFT, DOWN, LEFT_SOFT);
		boolean sound = SoundSettings.enabled;
		midlet.openMenu();
		GameData.levelUnlocked = new boolean[12];
		GameData.savedScore = 0;
		// The static values are wiped and the sound flag inverted, so only the record stores can
		// bring back what is checked after the restart.
		SoundSettings.enabled = !sound;
		restart();
		assertTrue(Arrays.asList(entries()).contains("Level 2"));
		choose("Level 2");
		canvas = (GameCanvas) shown(GameCanvas.class);
		assertEquals(saved, canvas.score);
		assertEquals(sound, SoundSettings.enabled);
	}

	@Test
	public void optionsDialogMovesWrapsResumesAndCancels() throws Exception {
		GameCanvas canvas = play(1, 0);
		press(RIGHT_SOFT);
		assertTrue(canvas.menuOpen);
		// Up from 0 wraps to 2 and down from 2 wraps to 0; '8' and '2' act as down and up.
		int[][] moves = { { UP, 2 }, { DOWN, 0 }, { DOWN, 1 }, { '8', 2 }, { '2', 1 }, { UP, 0 } };
		for (int[] move : moves) {
			press(move[0]);
			assertEquals(move[1], midlet.menu.selectedIndex);
		}
		press(LEFT_SOFT);
		assertFalse(canvas.menuOpen);
		// RIGHT_SOFT inside the dialog closes it even with Sound selected, and reopening resets
		// the selection to 0, where FIRE resumes.
		press(RIGHT_SOFT, DOWN, RIGHT_SOFT);
		assertFalse(canvas.menuOpen);
		press(RIGHT_SOFT);
		assertEquals(0, midlet.menu.selectedIndex);
		press(FIRE);
		assertFalse(canvas.menuOpen);
	}

	@Test
	public void quitAsksPastLevelOneThenShowsGameOverAndMenu() throws Exception {
		GameCanvas canvas = play(1, 600);
		// Up from Resume wraps to Quit; at level 1 quitting goes straight to the main menu.
		press(RIGHT_SOFT, UP, LEFT_SOFT);
		shown(List.class);

		canvas = play(2, 600);
		press(RIGHT_SOFT, UP, LEFT_SOFT);
		assertEquals(true, field(canvas, "confirmQuit"));
		// At level 2 quitting asks first, and RIGHT_SOFT on the question goes to the main menu.
		press(RIGHT_SOFT);
		shown(List.class);

		canvas = play(2, 600);
		press(RIGHT_SOFT, UP, LEFT_SOFT, LEFT_SOFT);
		assertEquals("Score: 600", ((Alert) shown(Alert.class)).getString());
		// LEFT_SOFT on the question shows the score alert, which gives way to the main menu after
		// its 3-second timeout.
		shown(List.class);
	}

	@Test
	public void pauseStopsTheClockAndResumeRestartsIt() throws Exception {
		GameCanvas canvas = play(1, 0);
		assertTrue(field(canvas, "timer") != null);
		// pauseApp stops the clock and clears the timer; startApp, finding the game on screen,
		// calls showNotify, after which a timer exists again.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertEquals(null, field(canvas, "timer"));
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertTrue(field(canvas, "timer") != null);
	}

	@Test
	public void shotRulesForGroupsEmptyCellsAndErasers() throws Exception {
		GameCanvas canvas = play(1, 0);
		board(canvas, "00001201", "12012012", "20120120", "01201201", "12012012", "20120120", "01201201", "12012012");
		// -1 marks a cell with no ball, so this shot changes nothing.
		canvas.grid[0][1] = -1;
		aim(canvas, 0, 1);
		press(FIRE);
		assertEquals(0, canvas.score);
		assertEquals(3, canvas.eraserCount);
		assertFalse(canvas.shotInFlight || canvas.popping);
		canvas.grid[0][1] = 0;
		// Restored to 0, the cell joins the other three 0s of row 0 and the 0 at row 1, column 2:
		// a group of five.
		press(FIRE);
		assertEquals(5 * 40, canvas.score);
		settle(canvas);

		board(canvas, NO_GROUP);
		// Cell 0,1 now pairs with the 0 at 0,0, a group of two that scores without spending an
		// eraser.
		canvas.grid[0][1] = 0;
		aim(canvas, 0, 1);
		press(FIRE);
		assertEquals(5 * 40 + 2 * 20, canvas.score);
		assertEquals(3, canvas.eraserCount);
		settle(canvas);

		board(canvas, NO_GROUP);
		// With no eraser left, a lone ball stays: no score, no animation and an unchanged board.
		canvas.eraserCount = 0;
		aim(canvas, 7, 0);
		press(FIRE);
		assertEquals(5 * 40 + 2 * 20, canvas.score);
		assertEquals("01201201/12012012/20120120/01201201/12012012/20120120/01201201/12012012/", rows(canvas));
		assertFalse(canvas.shotInFlight || canvas.popping);
	}
}
