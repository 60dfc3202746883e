package app;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The background music (a MIDI loop) and the shot sound. A player that cannot be made or started,
 * as on a machine without a sound device, is reported and left silent.
 */
public final class SoundController {
	private Player music;
	private Player shot;

	public SoundController(GameCanvas canvas) {
	}

	public void play() {
		try {
			if (music == null) {
				music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
				music.setLoopCount(-1);
			}
			music.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (music != null) {
				music.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Effect 1 is the shot, the only one there is. */
	public void playEffect(int effect) {
		try {
			if (shot == null) {
				shot = Manager.createPlayer(getClass().getResourceAsStream("/shot.wav"), "audio/x-wav");
			}
			shot.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
