import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashBannerAndPromptLeadToTheMainMenuWithSoundOn() {
		Emu.toMenu(Game.SOFT_KEY1);
		assertTrue(Game.sound);
		// No save yet: New game, Select level, Options, Help, Credits, Exit.
		assertArrayEquals(new byte[] { 0, -1, 6, 0, 1, 3, 4, 5, 6, 7 }, Univer.vm[0]);
	}
}
