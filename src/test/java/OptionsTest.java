/*
 * Sets the choice on menu row 13 to index 1 with RIGHT, exits through the menu and waits for the
 * game thread to die before relaunching.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void vibrationChoiceOutlivesARestartOfTheMidlet() {
		Emu.toMenu(Game.FIRE);
		Emu.press(Game.DOWN);
		Emu.press(Game.DOWN);
		Emu.press(Game.FIRE);
		Emu.press(Game.DOWN);
		Emu.press(Game.RIGHT);
		assertEquals(1, Univer.vmListIndex((byte) 13));
		Emu.press(Game.SOFT_KEY2);
		for (int i = 0; i < 3; i++)
			Emu.press(Game.UP);
		Emu.press(Game.FIRE);
		Thread thread = Emu.game().thread;
		Emu.waitFor("the end", () -> !thread.isAlive());

		// A new start loads the classes afresh: their statics are back at their defaults.
		Game.cikl = true;
		Game.mainMenu = false;
		Game.vibro = true;
		Emu.relaunch();
		Emu.toMenu(Game.SOFT_KEY2);
		assertFalse(Game.vibro);
		assertEquals(1, Univer.vmListIndex((byte) 13));
	}
}
