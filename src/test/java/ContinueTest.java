/*
 * Starts a new game, plays to quest 2 and walks right. It then leaves through the in-game menu's
 * last entry and checks that Continue restores level 0, the quest and the hero's column.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void continueResumesTheSavedGameAndSelectLevelOffersTheLevelsReached() {
		Emu.toMenu(Game.SOFT_KEY2);
		Emu.newGame();
		Game g = Emu.game();
		Emu.playTo(2, 0);
		Emu.hold(Game.RIGHT, "a few steps", () -> Emu.hero()[6] >= 5);
		int column = Emu.hero()[6];
		Emu.openMenu(35);
		Emu.press(Game.UP);
		Emu.press(Game.FIRE);
		Emu.waitFor("the main menu", () -> Game.mainMenu && Univer.vm != null);
		// Continue is offered and chosen first; Select level lists level 0 and the back entry.
		assertArrayEquals(new byte[] { 0, -1, 7, 1, 1, 2, 3, 4, 5, 6, 7 }, Univer.vm[0]);
		// Page 14 holds two rows, 15 and 9, with its first row selected.
		assertArrayEquals(new byte[] { 0, -1, 2, 0, 15, 9 }, Univer.vm[14]);
		Emu.press(Game.FIRE);
		Emu.waitForPlay();
		assertEquals(0, Game.level);
		assertEquals(2, g.questNum);
		assertEquals(column, Emu.hero()[6]);
	}
}
