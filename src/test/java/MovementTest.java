import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Level 5: the hero starts at the right; left of him lie a dip with a pond and a platform one tile
 * up, with a slope on its right and an edge on its left.
 */
public class MovementTest {

	@Test
	public void heroWalksTurnsClimbsDropsThroughJumpsAndFallsWithTheCamera() {
		Game.god1 = true;
		Emu.selectLevel(5);
		Game g = Emu.game();
		int[] hero = Emu.hero();
		int camera = g.x;
		Emu.hold(Game.LEFT, "the platform", () -> hero[7] == 11 && hero[6] <= 94);
		assertEquals(-1, hero[14]);
		assertTrue(g.x > camera);
		assertEquals(220, hero[2]);

		Emu.press(Game.DOWN);
		Emu.waitFor("the ground under the platform", () -> hero[7] == 12 && hero[2] == 240 && hero[8] == 0);

		int x = hero[1];
		Emu.waitFor("the idle animation", () -> hero[13] == 2);
		Emu.press(Game.RIGHT);
		assertEquals(1, hero[14]);
		assertEquals(x, hero[1]);

		Emu.hold(Game.RIGHT, "past the pond", () -> hero[6] >= 101);
		// A jump starts once the current animation has played.
		Emu.waitFor("the idle animation", () -> hero[13] == 2);
		Emu.press(Game.UP);
		Emu.waitFor("the jump", () -> hero[2] < 240);
		Emu.waitFor("the landing", () -> hero[2] == 240 && !g.jump && hero[8] == 0);

		Emu.hold(Game.LEFT, "the fall off the platform's edge", () -> hero[6] < 90 && hero[8] < 0);
		Emu.waitFor("the landing", () -> hero[7] == 12 && hero[8] == 0);
	}
}
