package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the progress in a record store, so that the unlocked levels and the score outlive the
 * program. GameData holds what was last saved or read.
 */
public final class GameEvents {
	private static final String STORE = "progress";

	public void report(boolean finished, int level, int eraserCount, boolean[] levelUnlocked, int score, String game) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < GameData.levelUnlocked.length; i++) {
				GameData.levelUnlocked[i] = levelUnlocked[i];
				out.writeBoolean(levelUnlocked[i]);
			}
			GameData.savedScore = score;
			out.writeInt(score);
			write(STORE, bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the saved progress into GameData; with nothing saved only level 1 is unlocked and the
	 * score is 0.
	 */
	public void reset() {
		for (int i = 0; i < GameData.levelUnlocked.length; i++) {
			GameData.levelUnlocked[i] = i == 0;
		}
		GameData.savedScore = 0;
		byte[] data = read(STORE);
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < GameData.levelUnlocked.length; i++) {
				GameData.levelUnlocked[i] = in.readBoolean();
			}
			GameData.savedScore = in.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The first record of the named store, or null when there is none. */
	static byte[] read(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Writes data as the first record of the named store. */
	static void write(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
