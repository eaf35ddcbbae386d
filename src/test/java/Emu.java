import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless, as the emulator runs it, and presses its keys.
 */
final class Emu {

	static Game game() {
		return tr.game;
	}

	static void start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "tr" });
		waitFor("the game starts", () -> tr.game != null);
	}

	/**
	 * Starts the ended MIDlet again in the same emulator, with its record stores, as its launcher
	 * would, and passes the splash and banner.
	 */
	static void relaunch() {
		tr.game = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the game starts", () -> tr.game != null);
	}

	/** Starts and passes the splash and the banner, to the sound prompt. */
	static void toPrompt() {
		if (tr.game == null)
			start();
		waitFor("the banner", () -> game().logostr != null);
		press(Game.FIRE);
		waitFor("the sound prompt", () -> game().quest != null);
		pause(300);
	}

	/** Answers the sound prompt with key, which ends at the main menu. */
	static void toMenu(int key) {
		toPrompt();
		press(key);
		waitFor("the main menu", () -> Game.mainMenu && Univer.vm != null);
	}

	static void press(int key) {
		game().keyPressed(key);
		pause(120);
		game().keyReleased(key);
		pause(120);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(50);
		}
	}
}
