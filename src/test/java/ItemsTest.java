/*
 * On level 5 the hero walks left over a coin and a mana potion, which set bits in hero[5]. He then
 * casts the shot spell and drinks the potion from the bag, which is opened with 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest {

	@Test
	public void coinsAndPotionsArePickedUpAndTheBagCastsAndUsesThem() {
		Emu.selectLevel(5);
		Game g = Emu.game();
		int[] hero = Emu.hero();
		assertEquals(0x146, hero[5]);
		Emu.hold(Game.LEFT, "the coin and the mana potion", () -> hero[6] <= 100);
		assertTrue(hero[4] > 0);
		// Bit 0x10 belongs to the potion: using it later clears that bit and leaves 0x1 set.
		assertEquals(0x146 | 0x1 | 0x10, hero[5]);

		// The shot spell: second in the bag, 25 mana.
		Emu.waitFor("the walk's end", () -> hero[13] == 2);
		Emu.press(48);
		assertTrue(Game.bag);
		assertArrayEquals(new int[] { 1, 2, 4, 16, 64, 256, 0, 0, 0 }, g.bagIn);
		Emu.press(Game.RIGHT);
		Emu.press(Game.FIRE);
		assertFalse(Game.bag);
		assertEquals(75, hero[21]);
		Emu.waitFor("the shot", () -> {
			for (int i = 1; i < g.un_count; i++)
				if (g.Units[i][0] == 15)
					return true;
			return false;
		});

		// The mana potion, fourth: 50 back, at most 100.
		Emu.press(48);
		for (int i = 0; i < 3; i++)
			Emu.press(Game.RIGHT);
		Emu.press(Game.FIRE);
		assertEquals(100, hero[21]);
		assertEquals(0x146 | 0x1, hero[5]);
	}
}
