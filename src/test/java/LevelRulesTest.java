/*
 * Each test sets questNum, moves the hero with heroTo and runs the game's quest or game_proc step
 * by name, then asserts the quest number or Game.level that follows. Kills, blows and pickups come
 * from calling UnitsDie, UnitsKick and takeSome by name. Game.level is static, so each exit's
 * level change is read from the class, not the Bench.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each quest step's condition on levels 1 to 7 and each exit rule, on a Bench with that level's
 * data.
 */
public class LevelRulesTest {

	@BeforeClass
	public static void startEmulator() {
		Emu.toPrompt();
	}

	@Test
	public void levelOneTalksGivesTheSpellsForSixKillsAndEndsAtQuestEight() {
		Bench b = new Bench(1);
		Game g = b.g;
		g.questNum = 5;
		b.run("quest");
		assertEquals(6, g.questNum);
		// Column 2 is too far for the talk, so questNum stays 6; column 11 is near enough.
		b.heroTo(2);
		b.run("quest");
		assertEquals("slot 4 is 6 columns away", 6, g.questNum);
		b.heroTo(11);
		b.run("quest");
		assertEquals(7, g.questNum);
		assertEquals(0x2, b.hero[5] & 0x2);
		assertEquals(0, g.questKillCount);
		b.call("UnitsDie", 5, 100);
		b.call("UnitsDie", 14, 100);
		assertEquals("an animal does not count", 1, g.questKillCount);
		// Six kills are set directly. The talk at column 30 raises questKillCount to 7, but
		// questNum stays 7 until the hero returns to column 5.
		g.questKillCount = 6;
		b.heroTo(30);
		b.run("quest");
		assertEquals(7, g.questKillCount);
		assertEquals(7, g.questNum);
		b.call("UnitsDie", 6, 100);
		assertEquals("a kill after the talk counts on", 8, g.questKillCount);
		b.heroTo(5);
		b.run("quest");
		assertEquals(8, g.questNum);
		assertEquals(0x4, b.hero[5] & 0x4);
		// After quest 8 the exit loads level 2 and keeps the bag and quest number in oldBag and
		// oldQuestNum.
		b.run("game_proc");
		assertEquals(2, Game.level);
		assertEquals(b.hero[5], g.oldBag);
		assertEquals(8, g.oldQuestNum);
	}

	@Test
	public void levelTwoStartsWithThreeDeadAndItsExitIsTheLastColumnAsOnLevelZero() {
		Bench b = new Bench(2);
		Game g = b.g;
		for (int i = 21; i <= 23; i++)
			assertTrue(g.Units[i][0] == 2 && g.Units[i][17] <= 0 && g.Units[i][11] == 4);
		assertEquals(112, g.Units[6][0]);
		g.questNum = 8;
		b.run("quest");
		assertEquals(9, g.questNum);
		b.heroTo(40);
		b.run("quest");
		assertEquals(9, g.questNum);
		b.heroTo(60);
		b.run("quest");
		assertEquals(10, g.questNum);
		// Column 118 is not yet the exit; 119, the last column, is.
		b.heroTo(118);
		b.run("game_proc");
		assertEquals(2, Game.level);
		b.heroTo(119);
		b.run("game_proc");
		assertEquals(3, Game.level);

		b = new Bench(0);
		b.g.questNum = 5;
		b.heroTo(119);
		b.run("game_proc");
		assertEquals(1, Game.level);
	}

	@Test
	public void levelThreeEndsWithTheItemOfTheStruckUnit() {
		Bench b = new Bench(3);
		Game g = b.g;
		int[] hero = b.hero;
		g.questNum = 10;
		b.heroTo(89);
		b.run("quest");
		assertEquals(10, g.questNum);
		b.heroTo(90);
		b.run("quest");
		assertEquals(11, g.questNum);
		b.heroTo(99);
		b.run("game_proc");
		assertEquals("no exit at the last column", 3, Game.level);

		// Unit 13, type 10 in state 7, is struck from column 93 with slots 18 and 19 at 5 and 6.
		// It moves to state 8, and a type 116 item is appended as the last unit.
		int[] unit = g.Units[13];
		assertEquals(10, unit[0]);
		assertEquals(7, unit[11]);
		b.heroTo(93);
		hero[18] = 5;
		hero[19] = 6;
		b.call("UnitsKick", 0, 10, 5, 0, false);
		assertEquals(8, unit[11]);
		int[] item = g.Units[g.un_count - 1];
		assertEquals(116, item[0]);
		// Thirty gravity and position steps let the item fall before the hero moves to its column
		// to take it.
		for (int i = 0; i < 30; i++) {
			b.call("gravity", g.un_count - 1);
			b.call("position", g.un_count - 1);
		}
		b.heroTo(item[6]);
		b.call("takeSome");
		assertEquals(0x40, hero[5] & 0x40);
		// With bit 0x40 in the bag, the quest step itself loads level 4 and stores quest 12.
		b.run("quest");
		assertEquals(4, Game.level);
		assertEquals(12, g.oldQuestNum);
	}

	@Test
	public void levelsFourAndFiveStartAtTheRightAndEndAtColumnZero() {
		Bench b = new Bench(4);
		assertEquals(106, b.hero[6]);
		b.g.questNum = 12;
		b.run("quest");
		assertEquals(13, b.g.questNum);
		b.heroTo(50);
		b.run("game_proc");
		assertEquals(4, Game.level);
		b.heroTo(0);
		b.run("game_proc");
		assertEquals(5, Game.level);

		b = new Bench(5);
		assertEquals(106, b.hero[6]);
		b.g.questNum = 13;
		b.heroTo(0);
		b.run("game_proc");
		assertEquals(6, Game.level);
	}

	@Test
	public void levelSixWantsItemEightAndATalkWithSlotTwenty() {
		Bench b = new Bench(6);
		Game g = b.g;
		int[] hero = b.hero;
		g.questNum = 13;
		hero[5] = 0x146;
		b.run("quest");
		b.run("quest");
		assertEquals(14, g.questNum);
		b.useBag(0x100);
		b.run("quest");
		assertEquals(15, g.questNum);
		b.heroTo(40);
		b.run("quest");
		assertEquals(15, g.questNum);
		b.heroTo(58);
		b.run("quest");
		assertEquals(16, g.questNum);
		assertEquals(0x86, hero[5]);
		b.run("game_proc");
		assertEquals(7, Game.level);
	}

	@Test
	public void levelSevenShowsTheDollAtColumnTwentySevenAndWaitsSixSeconds() {
		Bench b = new Bench(7);
		Game g = b.g;
		g.questNum = 16;
		b.run("quest");
		assertEquals(17, g.questNum);
		b.heroTo(26);
		b.run("quest");
		assertEquals(17, g.questNum);
		b.heroTo(27);
		b.run("quest");
		assertEquals(18, g.questNum);
		assertEquals(113, g.Units[g.questDoll][0]);
		assertEquals(26, g.Units[g.questDoll][6]);
		// Setting questTime1 7000 ms back, with the doll at type 115, makes the step move to 20.
		g.questNum = 19;
		g.questTime1 = System.currentTimeMillis() - 7000;
		g.Units[g.questDoll][0] = 115;
		b.run("quest");
		assertEquals("too late", 20, g.questNum);
	}
}
