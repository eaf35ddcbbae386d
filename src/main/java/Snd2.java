import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects 0 to 6 and the menu music 7, each the resource /s<id>.wav played through MIDP's
 * media API, and vibration.
 */
public final class Snd2 {

	/**
	 * Null until soundStart opens the sound, and again after soundClose.
	 */
	static Snd2 snd2 = null;
	private final Game game;
	private Player player = null;

	private Snd2(Game game) {
		this.game = game;
	}

	static void soundStart(Game game) {
		snd2 = new Snd2(game);
	}

	/**
	 * Stops what plays and plays sound id.
	 */
	static void sound(int id) {
		if (snd2 == null)
			return;
		snd2.closePlayer();
		try {
			InputStream in = snd2.game.getClass().getResourceAsStream("/s" + id + ".wav");
			Player p = Manager.createPlayer(in, "audio/x-wav");
			snd2.player = p;
			p.start();
		} catch (Exception e) {
		}
	}

	static void soundStop() {
		if (snd2 != null && snd2.player != null)
			try {
				snd2.player.stop();
			} catch (Exception e) {
			}
	}

	/**
	 * Closing also stops it.
	 */
	private void closePlayer() {
		if (player != null)
			player.close();
		player = null;
	}

	static void soundClose() {
		if (snd2 != null)
			snd2.closePlayer();
		snd2 = null;
	}

	static void vibro() {
		vibro(0, 200);
	}

	/**
	 * MIDP vibrates for a duration only: freq is not used.
	 */
	static void vibro(int freq, int durat) {
		try {
			Display.getDisplay(tr.instance).vibrate(durat);
		} catch (Exception e) {
		}
	}
}
