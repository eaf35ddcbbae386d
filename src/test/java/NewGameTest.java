import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameLoadsLevelZeroBehindTheLoadingBarAndPlaysItsQuests() {
		Emu.toMenu(Game.SOFT_KEY2);
		Emu.press(Game.FIRE);
		Emu.game().keyPressed(Game.FIRE);
		Emu.waitFor("the loading screen", () -> Game.loader);
		Emu.game().keyReleased(Game.FIRE);
		Emu.waitFor("level 0", () -> Game.game);
		Game g = Emu.game();
		assertEquals(0, Game.level);
		// Quest 0 speaks over the hero, who stands on the ground with full life and mana.
		Emu.waitFor("quest 0's speech", () -> g.speak && g.speakUn == 0);
		int[] hero = Emu.hero();
		assertEquals(0, hero[8]);
		assertEquals(hero[7] * 20, hero[2]);
		assertEquals(4, g.map3[hero[6]][hero[7] + 2]);
		assertEquals(0, g.minLife);
		assertEquals(0, g.minMana);
		assertEquals(10, g.Units[2][0]);
		// Before quest 3 the hero does not attack; the bag opens from quest 5.
		Emu.playTo(2, 0);
		assertTrue(g.Units[3][17] <= 0);
		Emu.press(Game.FIRE);
		assertTrue(hero[11] != 5 && hero[11] != 6);
		Emu.press(48);
		assertFalse(Game.bag);
		Emu.playTo(3, Game.RIGHT);
		Emu.waitFor("quest 2's item taken", () -> !g.speak);
		for (int i = 0; i < g.un_count; i++)
			assertNotEquals(125, g.Units[i][0]);
		Emu.press(Game.FIRE);
		Emu.waitFor("an attack", () -> hero[11] == 5 || hero[11] == 6 || g.questNum > 3);
		Emu.playTo(5, Game.RIGHT);
		Emu.waitFor("quest 4's talk", () -> !g.speak);
		Emu.press(48);
		assertTrue(Game.bag);
	}
}
