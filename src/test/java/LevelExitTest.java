/*
 * Plays level 5 with god1 set, walking left until the hero's column is 100 or less, then sets slot
 * 17 to 70 and walks on until level 6 starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelExitTest {

	@Test
	public void levelFivesExitAtColumnZeroLeadsToLevelSixCarryingTheHerosGoods() {
		Game.god1 = true;
		Emu.selectLevel(5);
		Game g = Emu.game();
		int[] hero = Emu.hero();
		Emu.hold(Game.LEFT, "the coin and the potion", () -> hero[6] <= 100);
		hero[17] = 70;
		Emu.hold(Game.LEFT, "level 6", 60000, () -> Game.level == 6);
		// A new hero array in slot 0 marks the reload.
		Emu.waitFor("play", () -> Game.game && g.Units[0] != hero);
		assertEquals(70, g.Units[0][17]);
		assertTrue(g.oldMoney > 0);
		assertEquals(g.oldMoney, g.Units[0][4]);
		assertEquals(0x146 | 0x1 | 0x10, g.oldBag & (0x146 | 0x1 | 0x10));
		assertEquals(g.oldBag, g.Units[0][5]);
		assertEquals(13, g.questNum);
	}
}
