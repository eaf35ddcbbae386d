/*
 * Drives the in-game menu on level 5 through resume, restart, option changes and exit. After the
 * exit, both record stores load at their expected sizes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {

	@Test
	public void inGameMenuResumesRestartsChangesOptionsAndSavesToTheMainMenu() {
		Emu.selectLevel(5);
		Game g = Emu.game();
		Emu.openMenu(35);
		Emu.press(Game.FIRE);
		Emu.waitFor("play again", () -> Game.game);

		Emu.hold(Game.LEFT, "a few steps", () -> g.Units[0][6] <= 103);
		Emu.openMenu(Game.SOFT_KEY2);
		Emu.press(Game.DOWN);
		Emu.press(Game.FIRE);
		Emu.waitFor("the level restarted", () -> Game.game && g.Units[0][6] == 106);

		// Vibration, sound and detail, then the right soft key resumes.
		Emu.openMenu(35);
		Emu.press(Game.DOWN);
		Emu.press(Game.DOWN);
		// Left and right step the selected choice row one entry either way, wrapping at its ends.
		Emu.press(Game.RIGHT);
		Emu.press(Game.DOWN);
		Emu.press(Game.RIGHT);
		Emu.press(Game.DOWN);
		Emu.press(Game.LEFT);
		Emu.press(Game.SOFT_KEY2);
		Emu.waitFor("play again", () -> Game.game);
		assertFalse(Game.vibro);
		assertTrue(Game.sound);
		assertEquals(2, g.detail);

		Emu.openMenu(35);
		Emu.press(Game.UP);
		Emu.press(Game.FIRE);
		Emu.waitFor("the main menu", () -> Game.mainMenu && Univer.vm != null);
		assertTrue(Univer.loadRms("voodoo", 2139));
		Univer.disposeRms();
		// The options record is read back from its end, so the byte taken first is the last one
		// written, and it matches the detail set above.
		assertTrue(Univer.loadRms("opt", 5));
		assertEquals(2, Univer.getFromRms((byte) 0));
		Univer.disposeRms();
	}
}
