/*
 * Plays level 7 from quest 16 to the end. It checks the doll unit beside the hero, the five type-5
 * units of the wave, and the doll's change of type when the game returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {

	@Test
	public void onLevelSevenTheDollTheWaveAndAStrikeInTimeEndTheGame() {
		Emu.selectLevel(7);
		Game g = Emu.game();
		assertEquals(16, g.questNum);
		assertEquals(0x86, Emu.hero()[5]);
		Emu.playTo(18, Game.RIGHT);
		assertEquals(27, Emu.hero()[6]);
		int[] doll = g.Units[g.questDoll];
		assertEquals(113, doll[0]);
		assertEquals(26, doll[6]);
		Emu.playTo(19, 0);
		int wave = 0;
		for (int i = 0; i < g.un_count; i++)
			if (g.Units[i][0] == 5 && g.Units[i][7] == 12 && g.Units[i][6] >= 22 && g.Units[i][6] <= 26)
				wave++;
		assertEquals(5, wave);
		Emu.waitFor("the end", () -> {
			Emu.press(Game.FIRE);
			return Game.mainMenu;
		});
		assertEquals(115, doll[0]);
		Emu.waitFor("the main menu", () -> Univer.vm != null);
	}
}
