/*
 * Picks up the type-8 animal on level 5 by walking left and pressing 0, then drops it with a
 * second 0 press.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AnimalTest {

	@Test
	public void anAnimalIsCarriedAndReleasedWithZero() {
		Emu.selectLevel(5);
		Game g = Emu.game();
		int[] hero = Emu.hero();
		int[] animal = g.Units[1];
		assertEquals(8, animal[0]);
		Emu.waitFor("the animal on the hero's back", () -> {
			Emu.press(Game.LEFT);
			Emu.press(48);
			return hero[12] == 2;
		});
		assertEquals(-1, animal[0]);
		Emu.waitFor("the carrying animation", () -> hero[18] >= 24 && hero[18] < 36);
		Emu.press(48);
		assertEquals(0, hero[12]);
		// The released animal takes the last unit slot in use, at the hero's column.
		int[] released = g.Units[g.un_count - 1];
		assertEquals(8, released[0]);
		assertEquals(hero[6], released[6]);
	}
}
