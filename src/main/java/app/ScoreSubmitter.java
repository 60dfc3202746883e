package app;

/**
 * The shot. It clears the group of same-coloured balls joined to the shot ball up, down, left or
 * right; a lone ball takes an eraser instead.
 */
public final class ScoreSubmitter {
	private GameCanvas canvas;
	private boolean[][] group;

	public ScoreSubmitter(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void setup(int rows, int cols) {
		group = new boolean[rows][cols];
	}

	/**
	 * A group of two or more becomes -1 and scores, and starts the fall animation. A lone ball
	 * with an eraser left uses it and starts the flash animation; with none left nothing happens.
	 * A cell holding no ball changes nothing.
	 */
	public void shoot(int color, int row, int col) {
		if (color == -1 || color == 99 || color == 999) {
			return;
		}
		for (int r = 0; r < group.length; r++) {
			for (int c = 0; c < group[r].length; c++) {
				group[r][c] = false;
			}
		}
		int size = mark(color, row, col);
		if (size >= 2) {
			for (int r = 0; r < group.length; r++) {
				for (int c = 0; c < group[r].length; c++) {
					if (group[r][c]) {
						canvas.grid[r][c] = -1;
					}
				}
			}
			canvas.addScore(size);
			canvas.shotInFlight = true;
		} else if (canvas.eraserCount > 0) {
			canvas.eraserCount--;
			canvas.grid[row][col] = -1;
			canvas.popping = true;
		}
	}

	/** Marks the unmarked cells of the group that reaches row, col and returns their count. */
	private int mark(int color, int row, int col) {
		if (row < 0 || col < 0 || row >= group.length || col >= group[row].length || group[row][col] || canvas.grid[row][col] != color) {
			return 0;
		}
		group[row][col] = true;
		return 1 + mark(color, row - 1, col) + mark(color, row + 1, col) + mark(color, row, col - 1) + mark(color, row, col + 1);
	}
}
