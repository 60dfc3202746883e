package app;

/**
 * The sound setting, kept in a record store. Sound is on when nothing is saved.
 */
public final class SoundSettings {
	private static final String STORE = "sound";
	public static boolean enabled = true;

	public SoundSettings(GameCanvas canvas) {
	}

	public void load() {
		byte[] data = GameEvents.read(STORE);
		enabled = data == null || data[0] != 0;
	}

	public void setEnabled(boolean on) {
		GameEvents.write(STORE, new byte[] { (byte) (on ? 1 : 0) });
		enabled = on;
	}
}
