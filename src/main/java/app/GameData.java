package app;

/**
 * The saved progress that ScreenManager.gameEvents loads: the unlocked levels and the score that a
 * level started from the main menu, or restarted after running out of erasers, begins with.
 */
public final class GameData {
	public static boolean[] levelUnlocked = new boolean[12];
	public static int savedScore;
}
