/*
 * With sound off, key presses walk the main menu and each page is checked through Univer.vmPage:
 * 10 for New game's confirm, 14 for Select level and 11 for Options. The back entry and SOFT_KEY2
 * each return to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

	@Test
	public void mainMenuOpensItsPagesAndGoesBack() {
		Emu.toMenu(Game.SOFT_KEY2);
		assertFalse(Game.sound);
		assertNull("sound off opens no sound", Snd2.snd2);
		Emu.press(Game.FIRE);
		assertEquals("New game's confirm page", 10, Univer.vmPage);
		Emu.press(Game.SOFT_KEY2);
		Emu.press(Game.DOWN);
		Emu.press(Game.FIRE);
		assertEquals("Select level", 14, Univer.vmPage);
		// Nothing reached yet: only the back entry.
		assertEquals(1, Univer.vm[14][2]);
		Emu.press(Game.FIRE);
		assertEquals(0, Univer.vmPage);
		Emu.press(Game.DOWN);
		Emu.press(Game.FIRE);
		assertEquals("Options", 11, Univer.vmPage);
		Emu.press(Game.SOFT_KEY2);
		assertEquals(0, Univer.vmPage);
		assertTrue(Game.mainMenu);
	}
}
