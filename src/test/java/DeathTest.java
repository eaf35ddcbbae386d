/*
 * Drops the hero's health to 5 on level 5 so that the first enemy's blows kill him, then passes
 * game over with fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {

	@Test
	public void herosDeathEndsInGameOverAndTheLevelRestarts() {
		Emu.selectLevel(5);
		Game g = Emu.game();
		int[] hero = Emu.hero();
		hero[17] = 5;
		Emu.hold(Game.LEFT, "the first enemy", () -> hero[6] <= 87 && hero[7] == 12 || hero[17] <= 0);
		Emu.waitFor("the hero's death", 40000, () -> hero[17] <= 0);
		Emu.waitFor("the hero lying", () -> hero[11] == 4);
		// Game over waits for a key after the death has played.
		Emu.waitFor("the level again", () -> {
			Emu.press(Game.FIRE);
			// A reload puts a new array in slot 0, so the old hero reference no longer matches it.
			return g.Units[0] != hero;
		});
		assertEquals(106, g.Units[0][6]);
		assertEquals(100, g.Units[0][17]);
		assertEquals(13, g.questNum);
		assertTrue(Game.game);
	}
}
