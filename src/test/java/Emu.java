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
	 * would.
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

	/**
	 * A tap: released before the game's next 100 ms frame, so the game acts on it exactly once.
	 */
	static void press(int key) {
		game().keyPressed(key);
		game().keyReleased(key);
		pause(240);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** From the main menu to play: New game and its confirm page. */
	static void newGame() {
		press(Game.FIRE);
		press(Game.FIRE);
		waitForPlay();
	}

	/**
	 * Waits until a level plays. The loader sets game before it clears loader, and keys are
	 * dropped while loader is set.
	 */
	static void waitForPlay() {
		waitFor("play", () -> Game.game && !Game.loader && game().Units != null);
	}

	/** Sets god2, as its Credits code does, and starts level n from Select level, sound off. */
	static void selectLevel(int n) {
		Game.god2 = true;
		toMenu(Game.SOFT_KEY2);
		press(Game.DOWN);
		press(Game.FIRE);
		for (int i = 0; i < n; i++)
			press(Game.DOWN);
		press(Game.FIRE);
		waitForPlay();
	}

	/** Opens the in-game menu with key (# or the right soft key). */
	static void openMenu(int key) {
		press(key);
		waitFor("the in-game menu", () -> Game.conMenu && Univer.vm != null);
	}

	static int[] hero() {
		return game().Units[0];
	}

	/**
	 * Until questNum reaches quest: walks while key is given, and presses 5, which skips each
	 * speech bubble.
	 */
	static void playTo(int quest, int key) {
		waitFor("quest " + quest, 40000, () -> {
			if (game().questNum >= quest)
				return true;
			if (key != 0 && !game().speak) {
				game().keyPressed(key);
				pause(200);
				game().keyReleased(key);
			} else
				press(53);
			return false;
		});
	}

	/** Holds key down until done. */
	static void hold(int key, String what, BooleanSupplier done) {
		hold(key, what, 20000, done);
	}

	static void hold(int key, String what, long ms, BooleanSupplier done) {
		game().keyPressed(key);
		try {
			waitFor(what, ms, done);
		} finally {
			game().keyReleased(key);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		waitFor(what, 20000, done);
	}

	static void waitFor(String what, long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(50);
		}
	}
}
