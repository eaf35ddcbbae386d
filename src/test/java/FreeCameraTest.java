/*
 * With god4 set on level 5, key 42 turns star on and off. While it is on, keys change g.x and g.y
 * but leave the hero's column.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FreeCameraTest {

	@Test
	public void withGod4StarGivesTheFreeCamera() {
		Game.god4 = true;
		Emu.selectLevel(5);
		Game g = Emu.game();
		int[] hero = Emu.hero();
		int x = g.x;
		int y = g.y;
		Emu.press(42);
		assertTrue(g.star);
		Emu.press(Game.LEFT);
		assertTrue(g.x > x);
		int left = g.x;
		Emu.press(51);
		assertTrue(g.x < left && g.y > y);
		Emu.press(Game.LEFT);
		assertEquals("the hero stays", 106, hero[6]);
		Emu.press(42);
		assertFalse(g.star);
		// The expected value clamps -hero[1] + 20 between g.Width less 110 columns of 20 and 0.
		assertEquals(Math.min(0, Math.max(g.Width - 110 * 20, -hero[1] + 20)), g.x);
		// # held across a frame, as a person presses it, then resume once.
		Emu.press(42);
		Emu.hold(35, "the menu", () -> Game.conMenu && !g.star && Univer.vm != null);
		Emu.press(Game.FIRE);
		Emu.waitFor("play again", () -> Game.game);
		Emu.pause(300);
		assertTrue("play goes on", Game.game && !Game.conMenu);
	}
}
