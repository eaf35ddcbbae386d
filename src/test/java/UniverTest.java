/*
 * Drives Univer's record buffer, vertical menu and text list directly through its static methods.
 * The results are read back from its static fields, such as vmPage, vmStr, maxW and listH.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Univer's rules, with the emulator started (fonts and record stores need it) and the game held at
 * its sound prompt.
 */
public class UniverTest {

	@BeforeClass
	public static void startEmulator() {
		Emu.toPrompt();
	}

	@Test
	public void recordStoreReadsBackLastWrittenFirstWithSignedTwoByteInts() {
		// Writes a negative int, a three-int array, a byte and a boolean, then reads them back in
		// the reverse order of writing.
		Univer.createRms(10);
		Univer.addToRms(Univer.getByteArr(-300));
		Univer.addToRms(Univer.getByteArr(new int[] { 7, -1, 999 }));
		Univer.addToRms((byte) 5);
		Univer.addToRms(Univer.getByteArr(true));
		Univer.saveRms("test");
		Univer.disposeRms();
		// Loading fails for a size other than the 10 the record was created with, and for an
		// unknown name.
		assertFalse(Univer.loadRms("test", 11));
		assertFalse(Univer.loadRms("none", 10));
		assertTrue(Univer.loadRms("test", 10));
		assertTrue(Univer.getFromRms(false));
		assertEquals(5, Univer.getFromRms((byte) 0));
		assertArrayEquals(new int[] { 7, -1, 999 }, Univer.getFromRms(0, 3));
		assertEquals(-300, Univer.getFromRms(0));
		// A second save replaces the record.
		Univer.createRms(10);
		// Ten zero bytes read back as 0 once this save replaces the first record.
		Univer.addToRms(new byte[10]);
		Univer.saveRms("test");
		assertTrue(Univer.loadRms("test", 10));
		assertEquals(0, Univer.getFromRms(0));
	}

	@Test
	public void menuMovesFollowsLinksCyclesChoicesAndGoesBack() {
		byte[][] rows = { { 0, -1, 3, 0, 1, 2, 3 }, { 1, 0, 1 }, { 3, 0, 4, 1 }, { 1, 0, 1 },
				{ 0, -1, 2, 1, 5, 2 }, { 2, 3, 0, 1, 0, 0, 0 } };
		Univer.createVertMenu(rows, new String[] { "a" }, 0, 0, 100, 100, 20, 0, 0, 0, 0, null, null, null, null,
				false);
		// UP from the first of page 0's three entries wraps the cursor, kept in rows[0][3], to 2.
		assertEquals(-2, Univer.vmAction(Game.UP));
		assertEquals(2, rows[0][3]);
		assertEquals(3, Univer.vmAction(Game.FIRE));
		// Key 56 moves down and wraps back to 0; key 53 below opens the linked page 4.
		assertEquals(-2, Univer.vmAction(56));
		assertEquals(0, rows[0][3]);
		Univer.vmAction(Game.DOWN);
		assertEquals(-2, Univer.vmAction(53));
		assertEquals(4, Univer.vmPage);
		// Row 5 is a choice of three: right, fire and left move it, wrapping.
		Univer.vmAction(Game.UP);
		Univer.vmAction(Game.RIGHT);
		Univer.vmAction(Game.FIRE);
		assertEquals(2, Univer.vmListIndex((byte) 5));
		Univer.vmAction(Game.RIGHT);
		assertEquals(0, rows[5][2]);
		// Key 52 moves the choice left, wrapping from 0 to 2.
		Univer.vmAction(52);
		assertEquals(2, rows[5][2]);
		assertEquals(-2, Univer.vmAction(Game.SOFT_KEY2));
		assertEquals(0, Univer.vmPage);
		// On page 0 there is no page to go back to, so SOFT_KEY2 returns -1.
		assertEquals(-1, Univer.vmAction(Game.SOFT_KEY2));
		Univer.disposeVertMenu();
		assertNull(Univer.vmStr);
	}

	@Test
	public void listWrapsAtSpacesAndFitsItsBoxToTheText() {
		String text = "aaa bbb ccc ddd eee fff\n\nWWWWWWWWWWWWWWWWWWWWWWWW";
		Univer.createList(text, 100, 0, 0, 60, 200, false, true, true, null, 0xffffff, 0, 0);
		String[] lines = Univer.wrap(text, 60 - Univer.ltl - Univer.ltr);
		int widest = 0;
		for (int i = 0; i < lines.length; i++)
			widest = Math.max(widest, Univer.stringWidth(lines[i]));
		assertTrue(lines.length > 4);
		assertEquals("", lines[lines.length - 2]);
		assertEquals("WWWWWWWWWWWWWWWWWWWWWWWW", lines[lines.length - 1]);
		for (int i = 0; i < lines.length - 2; i++)
			assertTrue(lines[i], Univer.stringWidth(lines[i]) <= 52 && lines[i].indexOf(' ') != 0);
		// Joining the lines with spaces gives back the text, so wrapping drops no word.
		assertEquals(text.replace('\n', ' ').replace("  ", " "), String.join(" ", lines).replace("  ", " "));
		assertEquals(widest, Univer.maxW);
		assertEquals(lines.length * Univer.getHeight() + 4, Univer.listH);
		// maxLength cuts the text before wrapping.
		Univer.createList(text, 3, 0, 0, 60, 200, false, true, true, null, 0, 0, 0);
		assertEquals(Univer.stringWidth("aaa"), Univer.maxW);
		Univer.disposeList();
	}
}
