/*
 * Choosing sound at the prompt opens Snd2.snd2 before the menu shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {

	@Test
	public void soundOnOpensTheSoundForTheMenuMusic() {
		Emu.toMenu(Game.FIRE);
		assertNotNull(Snd2.snd2);
		Emu.press(Game.UP);
		Emu.press(Game.FIRE);
		// Leaving closes it.
		Emu.waitFor("the end", () -> Snd2.snd2 == null);
	}
}
