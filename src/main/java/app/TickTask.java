package app;

import java.util.TimerTask;

/**
 * Runs every 200 ms: advances the canvas's clock and redraws it.
 */
public final class TickTask extends TimerTask {
	private GameCanvas canvas;

	public TickTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.tickTimer(200);
		canvas.onTick();
	}
}
