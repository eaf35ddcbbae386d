import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {

	@Test
	public void enemiesWanderChaseAndHitAndTheHerosBlowsKillThem() {
		Emu.selectLevel(5);
		Game g = Emu.game();
		int[] hero = Emu.hero();
		int[] enemy = g.Units[4];
		int[] other = g.Units[6];
		assertEquals(1, enemy[0]);
		Emu.hold(Game.LEFT, "the first enemy", () -> hero[6] <= 87 && hero[7] == 12);
		int otherX = other[1];
		Emu.waitFor("a chase", () -> enemy[21] == 1);
		Emu.waitFor("a hit on the hero", () -> hero[17] < 100);
		// The hero's death would restart the level; this test is about his blows.
		Game.god1 = true;
		Emu.waitFor("the enemy's death", 40000, () -> {
			// A press against the facing only turns the hero; one along it steps toward the enemy.
			if (enemy[1] < hero[1] != hero[14] < 0 || Math.abs(enemy[1] - hero[1]) > 40)
				Emu.press(enemy[1] < hero[1] ? Game.LEFT : Game.RIGHT);
			Emu.press(Game.FIRE);
			return enemy[17] <= 0;
		});
		assertEquals(4, enemy[11]);
		// Killed by blows under 25, a type-1 enemy rises again later.
		assertTrue(enemy[12] < 0);
		assertNotEquals("the other enemy wanders", otherX, other[1]);
	}
}
