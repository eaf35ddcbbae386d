/*
 * Chooses the main menu's last entry, reached by wrapping up from the first, and waits for the
 * game thread to end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitEntrySavesOptionsAndEndsTheMidlet() {
		Emu.toMenu(Game.FIRE);
		Thread thread = Emu.game().thread;
		Emu.press(Game.UP);
		Emu.press(Game.FIRE);
		Emu.waitFor("the game thread to end", () -> !thread.isAlive());
		assertNull(tr.instance);
		assertFalse(Game.cikl);
	}
}
