/*
 * Before each test a level 0 Bench is built and cleared, the hero is placed and questNum is set to
 * 5. Tests then invoke Game's methods by name through call and read the results from the unit
 * arrays that place returns.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, run on a second Game with level 0 loaded while the running game
 * waits at its sound prompt. Level 0: ground on row 14, a platform on row 13 over columns 33-39
 * with a rising slope at 33, a pond (tile 135) at 55-57 between slopes at 54 and 58.
 */
public class RulesTest {

	Bench b;
	Game g;
	int[] hero;

	@BeforeClass
	public static void startEmulator() {
		Emu.toPrompt();
	}

	@Before
	public void loadLevelZero() {
		b = new Bench(0);
		b.clear();
		g = b.g;
		hero = b.hero;
		place(0, 0, 90, 12);
		g.questNum = 5;
	}

	Object call(String name, Object... args) {
		return b.call(name, args);
	}

	int[] place(int n, int type, int col, int row) {
		return b.place(n, type, col, row);
	}

	void quest() {
		b.run("quest");
	}

	@Test
	public void unitsStandOnSolidTilesAndSlopesFallElsewhereAndPondsHoldOnlyAnimals() {
		// At column 90, row 14 is ground and refuses the move, while row 13 accepts it. The slope
		// at 33 accepts the plain move but holds when the extra 0 is passed.
		assertFalse((Boolean) call("move", 90, 14));
		assertTrue((Boolean) call("move", 90, 13));
		assertTrue((Boolean) call("move", 33, 13));
		assertFalse("a slope holds", (Boolean) call("move", 33, 13, 0));
		assertFalse((Boolean) call("UnitsCanDown", 0, 0, 0));
		place(0, 0, 33, 11);
		assertFalse((Boolean) call("UnitsCanDown", 0, 0, 0));
		// Halfway across the rising slope the hero stands half a tile up.
		call("UnitsOnUpWay", 0);
		assertEquals(11 * 20 + 9, hero[2]);

		place(0, 0, 56, 12);
		assertTrue("the hero sinks into the pond", (Boolean) call("UnitsCanDown", 0, 0, 0));
		place(1, 7, 56, 12);
		assertFalse("an animal stands on it", (Boolean) call("UnitsCanDown", 1, 0, 0));

		place(0, 0, 90, 9);
		// The loop runs at least once and then until slot 8 is zero, capped at 30 steps.
		for (int i = 0; i < 30 && (i == 0 || hero[8] != 0); i++) {
			call("gravity", 0);
			call("position", 0);
		}
		assertEquals("fallen onto the ground", 240, hero[2]);
	}

	@Test
	public void potionsStackUpToFiveAndCoinsOpenThePurse() {
		// Five type 123 pickups leave bit 0x1000 and the sixth is refused. Two type 122 pickups
		// add 0x2000, and a type 120 coin sets bit 0x1 and puts 1 to 5 in slot 4.
		for (int i = 0; i < 6; i++) {
			place(1, 123, 90, 12);
			call("takeSome");
		}
		assertEquals(0x1000, hero[5]);
		assertEquals("a sixth stays on the ground", 123, g.Units[1][0]);
		place(1, 122, 90, 12);
		call("takeSome");
		place(1, 122, 90, 12);
		call("takeSome");
		assertEquals(0x1000 | 0x2000, hero[5]);
		place(1, 120, 90, 12);
		call("takeSome");
		assertTrue(hero[4] >= 1 && hero[4] <= 5);
		assertEquals(0x1000 | 0x2000 | 0x1, hero[5]);
		place(1, 112, 91, 12);
		call("takeSome");
		assertEquals("only on the hero's tile", 112, g.Units[1][0]);
	}

	@Test
	public void bagUsesPotionsAndItemsAndSpellsNeedMana() {
		hero[5] = 0x4000 | 0x100 | 0x2;
		hero[17] = 30;
		hero[21] = 20;
		// Using 0x4000 raises slot 17 from 30 to 80 and leaves 0x2000 in its place; using 0x100
		// turns it into 0x8.
		useBag(0x4000);
		assertEquals(80, hero[17]);
		assertEquals(0x2000 | 0x100 | 0x2, hero[5]);
		useBag(0x100);
		assertEquals(0x2000 | 0x8 | 0x2, hero[5]);
		// With slot 21 at 20 the spell leaves it unchanged and only sets manaAnim to 16. At 60 it
		// costs 25, leaving 35, and puts the hero in state 7.
		useBag(0x2);
		assertEquals(16, g.manaAnim);
		assertEquals(20, hero[21]);
		hero[21] = 60;
		useBag(0x2);
		assertEquals(35, hero[21]);
		assertEquals(7, hero[11]);
	}

	void useBag(int bit) {
		b.useBag(bit);
		assertFalse(Game.bag);
	}

	@Test
	public void heroBlowHitsOnlyTheUnitInFrontWithinReach() {
		// Row 5, the hero's attack; its seventh frame, 22, deals the blow.
		hero[18] = 5;
		hero[19] = 6;
		int[] near = place(1, 1, 91, 12);
		int[] behind = place(2, 1, 89, 12);
		int[] far = place(3, 1, 93, 12);
		for (int i = 0; i < 4; i++)
			call("UnitsGetSize", i);
		call("UnitsKick", 0, 10, 5, 0, false);
		assertEquals(20, near[17]);
		// The near unit, one column ahead, drops from 30 to 20 and is pushed to x 1835, 15 px into
		// column 91.
		assertEquals("knocked back", 91 * 20 + 15, near[1]);
		assertEquals(30, behind[17]);
		assertEquals(30, far[17]);
		// A unit in state 7 or 8 is not hit.
		near[11] = 8;
		call("UnitsKick", 0, 10, 5, 0, false);
		assertEquals(20, near[17]);
	}

	@Test
	public void enemiesDropItemsAndAnAnimalDyingOnThePondGivesMana() {
		// A fixed nextInt of 10 makes the drop roll the same on every run; a fresh Random is
		// restored at the end.
		Game.rand = new Random() {
			public int nextInt() {
				return 10;
			}
		};
		int[] enemy = place(1, 2, 80, 12);
		call("UnitsDie", 1, 100);
		call("UnitsAnime", 1);
		assertEquals(120, g.Units[2][0]);

		hero[21] = 70;
		// An animal of type 7 dying on the pond at column 56 raises slot 21 from 70 to 100; at
		// column 60 nothing changes.
		place(3, 7, 56, 12);
		call("UnitsDie", 3, 100);
		assertEquals(100, hero[21]);
		place(3, 7, 60, 12);
		hero[21] = 10;
		call("UnitsDie", 3, 100);
		assertEquals(10, hero[21]);
		Game.rand = new Random();
	}

	@Test
	public void levelZeroQuestsWaitForTheirItemAndUnit() {
		// Quest 2 advances only once the type 125 item is on column 91, and taking it sets the
		// item's type to -1.
		g.questNum = 2;
		int[] item = place(1, 125, 92, 12);
		quest();
		assertEquals("40 px away", 2, g.questNum);
		place(1, 125, 91, 12);
		quest();
		assertEquals(3, g.questNum);
		assertEquals(-1, item[0]);

		// A type 2 unit in slot 3, or a type 1 unit in slot 4, leaves quest 3 as it is; a type 2
		// unit in slot 4 advances it.
		place(3, 2, 91, 12);
		quest();
		assertEquals("slot 3 does not count", 3, g.questNum);
		place(4, 1, 91, 12);
		quest();
		assertEquals("nor type 1", 3, g.questNum);
		place(4, 2, 91, 12);
		quest();
		assertEquals(4, g.questNum);

		place(5, 124, 91, 12);
		quest();
		assertEquals(5, g.questNum);
		assertEquals(124, g.takeSome);
	}
}
