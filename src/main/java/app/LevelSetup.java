package app;

/**
 * Sets the number of ball colours for a level: 3 at levels 1 to 3, one more every three levels,
 * 6 at levels 10 to 12.
 */
public final class LevelSetup {
	private GameCanvas canvas;

	public LevelSetup(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void configure(int level) {
		canvas.colorCount = 3 + (level - 1) / 3;
	}
}
