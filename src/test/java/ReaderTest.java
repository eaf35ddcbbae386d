/*
 * Opens Help, scrolls it and leaves with SOFT_KEY2, then types the digits in Credits and leaves
 * with FIRE, checking which god flags result.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ReaderTest {

	@Test
	public void helpScrollsAndCreditsCheatsSetTheirFlags() {
		Emu.toMenu(Game.FIRE);
		for (int i = 0; i < 3; i++)
			Emu.press(Game.DOWN);
		Emu.press(Game.FIRE);
		Emu.waitFor("help", () -> Game.reader && Game.help);
		Emu.press(Game.DOWN);
		// A single DOWN moves listTop above zero, so the help text has scrolled.
		assertTrue(Univer.listTop > 0);
		Emu.press(Game.SOFT_KEY2);
		Emu.waitFor("the menu again", () -> Game.mainMenu && !Game.reader);

		Emu.press(Game.DOWN);
		Emu.press(Game.FIRE);
		Emu.waitFor("credits", () -> Game.reader && Game.credits);
		// Each character is sent as its own key press.
		for (char c : "19701971".toCharArray())
			Emu.press(c);
		Emu.press(Game.FIRE);
		Emu.waitFor("the menu again", () -> Game.mainMenu && !Game.reader);
		assertTrue(Game.god2 && Game.god3);
		assertFalse(Game.god1 || Game.god4);
		// god2 lists all eight levels and the back entry in Select level.
		Emu.waitFor("Select level rewritten", () -> Univer.vm[14][2] == 9);
	}
}
