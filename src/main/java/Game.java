/*
 * Runs a side-scrolling platform game on a full-screen canvas, using one worker thread. run()
 * shows the splash and sound-prompt screens, then loops over the static mode flags. Each pass
 * opens the main menu, the in-game menu, the level loader or the text reader, or plays one game
 * frame. A frame in game_proc steps the scripted quest, hero input, gravity, enemy behaviour and
 * animation over the shared Units table. It then moves the camera offset (x, y) and repaints
 * through screen(), and paint() draws tile layers, units and HUD. Levels are rebuilt from packed
 * resources into the tables ll, ca, cc, cu and the map layers before units exist, and options and
 * progress go to records through Univer.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * keyPressed, keyReleased and paint run on the display's event thread while run() drives every
 * mode on the worker thread; they meet through key, keyP, keyR, the static mode flags and the game
 * state that paint reads.
 */
public class Game extends FullCanvas implements Runnable {

	public Game() {
		// Rows are unit animations: UnitsAnime uses row 12 * u[12] + action for the hero and 12 *
		// (type + 2) + action for other units, so each owner has 12 consecutive rows. Every entry
		// but the last is a frame index into the columns of ca; the last is a control code checked
		// when the animation ends: 0 returns to action 0, 2 loops to frame 0, -2 removes the unit,
		// and -1 matches no check, so the last frame holds. An empty row makes UnitsAnime fall
		// back to action 0.
		ANIMATIONS = new short[][] { { 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 7, 7, 8, 8, 9, 9, 10, 10, 0 },
				{ 34, 35, 36, 37, 37, 38, 38, 39, 39, 40, 40, -1 }, { 84, 84, 0 },
				{ 83, 83, 83, 84, 84, 84, 85, 85, 85, 86, 86, 86, 87, 87, 88, 88, 89, -1 },
				{ 19, 19, 20, 20, 21, 21, 22, 23, 23, 0 }, { 90, 90, 91, 91, 92, 92, 93, 94, 94, 0 },
				{ 61, 61, 62, 62, 63, 63, 64, 64, 65, 65, 66, 66, 67, 67, 68, 0 },
				{ 72, 72, 73, 73, 74, 74, 75, 75, 76, 76, 77, 77, 78, 78, 79, 79, 76, 76, 77, 77, 78, 78, 79, 80, 80, 81,
						81, 0 }, new short[0], { 41, 42, 42, 0 }, { 41, 41, -1 },
				{ 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 2 }, { 11, 11, 12, 12, 13, 13, 14, 14, 0 },
				{ 46, 46, 47, 47, 48, 48, 49, 49, -1 }, { 84, 84, 0 }, new short[0],
				{ 24, 24, 25, 25, 26, 26, 27, 28, 28, 0 }, { 95, 95, 96, 96, 97, 97, 98, 99, 99, 0 }, new short[0],
				new short[0], new short[0], { 50, 51, 51, 0 }, { 50, 50, -1 },
				{ 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 2 }, { 15, 15, 16, 16, 17, 17, 18, 18, 0 },
				{ 55, 55, 56, 56, 57, 57, 58, 58, -1 }, { 84, 84, 0 }, new short[0],
				{ 29, 29, 30, 30, 31, 31, 32, 33, 33, 0 }, { 100, 100, 101, 101, 102, 102, 103, 104, 104, 0 }, new short[0],
				new short[0], new short[0], { 59, 60, 60, 0 }, { 59, 59, -1 },
				{ 136, 136, 136, 136, 136, 137, 137, 137, 137, 137, 2 }, { 138, 138, 139, 139, 140, 140, 0 }, new short[0],
				new short[0], { 147, 147, 148, 148, 149, 149, 150, 150, 151, 151, 152, 152, 153, 153, -1 },
				{ 141, 141, 142, 142, 143, 143, 144, 145, 145, 146, 146, 0 }, new short[0], new short[0],
				{ 153, 153, 152, 152, 151, 151, 150, 150, 149, 149, 148, 148, 147, 147, 0 }, { 153, 153, -1 }, new short[0],
				new short[0], { 154, 154, 154, 155, 155, 155, 156, 156, 156, 2 },
				{ 157, 157, 158, 158, 159, 159, 160, 160, 0 }, new short[0],
				{ 123, 123, 124, 124, 125, 125, 126, 126, 127, 127, -1 },
				{ 161, 161, 162, 162, 163, 163, 164, 164, 165, 165, 166, 166, 167, 167, 168, 168, 169, 169, 170, 170,
						171, -1 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], { 105, 105, 105, 106, 106, 106, 107, 107, 107, 2 },
				{ 108, 108, 109, 109, 110, 110, 111, 111, 0 }, new short[0],
				{ 131, 131, 132, 132, 133, 133, 134, 134, 135, 135, -1 },
				{ 112, 112, 113, 113, 114, 114, 115, 115, 116, 116, 117, 117, 118, 118, 119, 119, 120, 120, 121, 121,
						122, -1 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], { 128, 128, 128, 129, 129, 129, 130, 130, 130, 2 },
				{ 253, 253, 254, 254, 255, 255, 256, 256, 0 }, new short[0], new short[0],
				{ 257, 257, 258, 258, 259, 259, 260, 260, 261, 261, 262, 262, 263, 263, 264, 264, 265, 265, 266, 266,
						267, -1 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], { 172, 172, 172, 173, 173, 173, 174, 174, 174, 2 }, { 175, 175, 176, 176, 177, 177, 0 },
				new short[0], new short[0], { 185, 185, 186, 186, 187, 187, 188, 188, 189, 189, 0, -2 },
				{ 178, 178, 179, 179, 180, 180, 181, 181, 182, 182, 183, 184, 184, 0 }, new short[0], new short[0],
				{ 189, 189, 188, 188, 187, 187, 186, 186, 185, 185, 0 }, new short[0], new short[0], new short[0],
				{ 190, 190, 190, 190, 191, 191, 191, 191, 2 }, { 192, 192, 193, 193, 194, 194, 0 }, new short[0],
				new short[0], { 208, 208, 209, 209, 210, 210, 211, 211, 212, 212, 213, 213, 214, 214, 0, -2 },
				{ 195, 195, 196, 196, 197, 198, 198, 0 }, new short[0],
				{ 199, 199, 200, 200, 201, 201, 202, 202, 203, 203, 204, 204, 205, 205, 206, 206, 207, 207, 0 },
				{ 207, 207, 206, 206, 205, 205, 204, 204, 203, 203, 202, 202, 201, 201, 200, 200, 199, 199, -1 },
				new short[0], new short[0], new short[0], { 217, 217, 218, 218, 217, 218, 218, 218, 218, 217, 217, 2 },
				{ 215, 215, 216, 216, 0 }, new short[0], new short[0],
				{ 219, 219, 220, 220, 221, 221, 222, 222, 223, 223, 224, 224, 225, 225, 226, 226, -1 }, new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				{ 227, 227, 227, 228, 228, 228, 2 }, { 229, 229, 230, 230, 0 }, new short[0], new short[0],
				{ 231, 231, 232, 232, 233, 233, 234, 234, 235, 235, 236, 236, 237, 237, 238, 238, -1 }, new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 239, 239, -1 },
				{ 240, 240, 241, 241, 0 }, new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0],
				{ 242, 242, 242, 243, 243, 244, 244, 2 }, new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], { 245, 245, -1 }, { 246, 246, -1 }, new short[0], new short[0], new short[0],
				{ 247, 247, 247, 248, 248, 249, 249, 2 }, new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				{ 250, 250, 250, 251, 251, 252, 252, 2 }, new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				{ 273, 273, 273, 274, 274, 275, 275, 276, 276, 2 }, new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], { 275, 275, 275, 276, 276, 273, 273, 274, 274, 2 }, new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], { 272, 272, 277, 0 }, new short[0], new short[0],
				{ 268, 268, 269, 269, 270, 270, 271, 271, -2 }, new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0] };
		// Assigned to a static field because the static random() helper draws from it.
		rand = new Random();
		// Created here but started only by game_start(); a Thread can be started once, so
		// game_start must not be called twice.
		thread = new Thread(this);
	}

	/**
	 * run() checks game, mainMenu, conMenu, loader and reader in that order and acts on the first
	 * that is true; paint() tests them in its own order, and clearing cikl ends run()'s loop.
	 */
	static boolean conMenu = false;
	static boolean mainMenu = false;
	static boolean game = false;
	static boolean loader = false;
	static boolean cikl = true;
	static boolean reader = false;
	static boolean credits = false;
	static boolean help = false;
	/**
	 * Overwritten by optLoad(), then by the answer to the startup prompt in keyPr(), and saved
	 * with the other options by optSave().
	 */
	static boolean sound = false;
	static boolean vibro = true;
	static boolean continu = false;
	/**
	 * Switched on from Univer.listCheat after the credits reader: god1 makes UnitsDie ignore the
	 * hero, god2 offers every level in the main menu, and god4 enables the free camera on '*' and
	 * the timing readout in drawMap.
	 */
	static boolean god1 = false;
	static boolean god2 = false;
	static boolean god3 = false;
	static boolean god4 = false;
	static boolean quast = false;
	static boolean bag = false;
	private final int gHCENTER = Graphics.HCENTER;
	private final int gVCENTER = Graphics.VCENTER;
	private final int gTOP = Graphics.TOP;
	private final int gBOTTOM = Graphics.BOTTOM;
	private final int gRIGHT = Graphics.RIGHT;
	private final int gLEFT = Graphics.LEFT;
	private final int gLEFT_TOP = Graphics.LEFT | Graphics.TOP;
	private final int gRIGHT_TOP = Graphics.RIGHT | Graphics.TOP;
	private final int gLEFT_BOTTOM = Graphics.LEFT | Graphics.BOTTOM;
	private final int gRIGHT_BOTTOM = Graphics.RIGHT | Graphics.BOTTOM;
	private final int gHCENTER_BOTTOM = Graphics.HCENTER | Graphics.BOTTOM;
	private final int gHCENTER_TOP = Graphics.HCENTER | Graphics.TOP;
	/**
	 * drawMap layer switch: 1 or more draws the sky gradient, 2 or more adds the map1 decoration,
	 * and 3 adds the map2 back layer; the front layer map3 is always drawn.
	 */
	byte detail = 3;
	/**
	 * sound() rejects any index of 7 or more, so index 7 is reached only through soundm(i, true),
	 * which the main menu uses.
	 */
	static int kvo_zv = 7;
	short[][] ANIMATIONS;
	final int Width = getWidth();
	final int Height = getHeight();
	/**
	 * One row of 26 ints per unit, slot 0 being the hero. Columns as used: 0 type (-1 removed), 1
	 * and 2 pixel x and y, 3 speed, 6 and 7 tile column and row, 8 vertical velocity, 10 rows from
	 * the top row down to the feet, 11 requested action, 13 animation phase, 14 facing (1 right,
	 * -1 left), 16 damage, 17 life, 18 and 19 animation row and frame, 22 to 25 bounding box. The
	 * hero keeps money in 4, the bag bitmask in 5, the carried animal in 12 and mana in 21.
	 */
	int[][] Units;
	Image[] units;
	Image[] obg;
	/**
	 * Camera offset added to world pixels to get screen pixels; xyMoves keeps both at or below 0
	 * so the map's top-left corner never moves right of or below the screen's.
	 */
	int x;
	int y;
	long sysOut = 0;
	/**
	 * Tile size in px.
	 */
	final int lenX = 20;
	final int lenY = 20;
	/**
	 * Screen centre, used to place HUD text and prompts; y_man also sets the vertical camera
	 * target in xy_offset.
	 */
	final int x_man = Width / 2;
	final int y_man = Height / 2;
	/**
	 * A quarter of the width: xy_offset holds the hero this far in from the screen edge behind
	 * him, leaving three quarters of the view ahead.
	 */
	final int smX = Width >> 2;
	int tmpi = 0;
	int tmpj = 0;
	int x_mod = 0;
	int y_mod = 0;
	/**
	 * Number of Units slots that loops visit; levelLoad resets it to 40 and then to uc, spawns
	 * grow it, and trailing removed slots shrink it.
	 */
	int un_count = 40;
	int gradNum = 0;
	int uc = 0;
	int unExit = 0;
	final int speedX = 20;
	final int speedY = 20;
	boolean keyP = true;
	boolean keyR = true;
	/**
	 * cu holds kol_un * kol_nap sprite records; levelLoad lowers kol_nap to 175 before create_cu
	 * runs, giving 175 records.
	 */
	int kol_un = 1;
	int kol_unf = kol_un * 1;
	int kol_nap = 202;
	byte levelMax = 7;
	/**
	 * Current level 0 to 7; create_ll reads the level's entry from the ll0.png index with it, and
	 * game_proc and quest raise it to move on.
	 */
	static byte level = 0;
	/**
	 * Highest level saved so far, -1 before any save; GameSave raises it and optSave stores it.
	 */
	byte levelsDone = -1;
	/**
	 * Whole tiles that fit across and down the screen; screenPosition adds 4 to each to get the
	 * drawn range.
	 */
	int spr_on_w = Width / lenX;
	int spr_on_h = Height / lenY;
	/**
	 * Half a tile: spawned units get x = column * 20 + 10, so they start centred in their tile.
	 */
	int lenYmod2 = 10;
	/**
	 * Level header from ll0.png: bytes 0 and 1 are map width and height in tiles, bytes 3 to 8
	 * colours, and from byte 9 one 3-byte record per unit (column, row plus 2, type plus 1).
	 */
	byte[] ll = null;
	/**
	 * Back and front tile layers of the level, one unsigned byte per cell in row-major order;
	 * create_map copies them into map2 and map3, and levelLoad drops them afterwards.
	 */
	byte[] ll0;
	byte[] ll1;
	/**
	 * Number of tile sprite slots; levelLoad sets it to 171 before cc and obg are sized from it,
	 * and obg gets one more slot for the sky gradient.
	 */
	int kvo_obg = 233;
	int sprInObj = 32;
	int Spr = 64;
	int obj = 107;
	static final int SOFT_KEY1 = -6;
	static final int SOFT_KEY2 = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	/**
	 * Frame table: for each of 6 layers there are three rows (x offset, y offset, unit sprite
	 * number), each indexed by the frame numbers found in ANIMATIONS.
	 */
	byte[][] ca = null;
	int animCount = 278;
	int animLayers = 6;
	/**
	 * Tile sprite table, 8 rows per sprite: 0 and 1 source offset in the sheet, 2 and 3 width and
	 * height, 4 and 5 draw offset, 6 copy mode for createSprite, 7 sheet file number.
	 */
	byte[][] cc;
	/**
	 * Unit sprite table with the same layout as cc; row 6 equal to 1 marks the layer UnitsKick
	 * uses as the hit box, and row 7 is the sheet index into unitsBig.
	 */
	byte[][] cu;
	/**
	 * Per tile number: true when the level uses it, so create_obg builds only those images;
	 * levelLoad drops it once the images exist.
	 */
	boolean[] sprites;
	boolean[] unLoad;
	/**
	 * Draw order of unit slots built by UnitsSort, ended by -1.
	 */
	byte[] unDraw = null;
	String nextLevel = null;
	boolean speak = false;
	boolean speakConn = false;
	String speakStr = null;
	int speakX = 200;
	int speakY = 300;
	int speakTimeout = 0;
	int speakUn = -1;
	int speakW = 0;
	int speakH = 0;
	int speakAction = 0;
	String[] speaking = null;
	/**
	 * Sprite number of the last item picked up, shown blinking in the top-right corner by drawMap
	 * until takeAnim runs out; -1 means none.
	 */
	int takeSome = -1;
	int takeAnim = 0;
	/**
	 * Step of the scripted story run by quest(); other methods also read it to gate attacks, item
	 * drops and the bag.
	 */
	int questNum = 0;
	int questKillCount = 0;
	/**
	 * While true, paint() fills the game screen with white instead of the map, giving the flashes
	 * in quest step 17.
	 */
	boolean questFlash = false;
	long questTime1 = 0;
	long questTime2 = 0;
	int questDoll = -1; // номер куклы для квеста
	/**
	 * Hero values carried across a level change or restart: game_proc and quest step 11 store them
	 * when leaving a level, setQuestForLevel and the new-game entry reset them, and create_Units
	 * copies them into the new hero.
	 */
	int oldLife = 100;
	int oldMana = 100;
	int oldBag = 0;
	int oldMoney = 0;
	int oldQuestNum = 0;
	int tmpx = 0;
	int tmpy = 0;
	/**
	 * Last tile column and row that drawMap visits, set by screenPosition and clamped to the map
	 * size.
	 */
	int x_pred = 0;
	int y_pred = 0;
	boolean pressAny = false;
	byte conIndex = 0;
	int loaderUpDown = 0;
	/**
	 * Main menu rectangle; getMenuSize takes it from ss.png for a matching screen size and
	 * otherwise uses the full screen.
	 */
	int menuX = 0;
	int menuY = 0;
	int menuW = 0;
	int menuH = 0;
	Image logo = null;
	Image logostr = null;
	String quest = null;
	boolean loadAll = true;
	byte sndSplash = 0;
	int logoStrX = 0;
	int logoStrY = 0;
	boolean jump = false;
	boolean UpMove = false;
	boolean DownMove = false;
	boolean LeftMove = false;
	boolean RightMove = false;
	byte oldLevel = 0;
	byte oldKey = 0;
	/**
	 * create_Units uses these as the hero's spawn tile only when both are 0 or more.
	 */
	int up0x = -1;
	int up0y = -1;
	/**
	 * Free camera mode: game_proc skips physics and drives keyChange alone, keyRead pans by 20 px
	 * per key, and UnitsSort lists units regardless of distance.
	 */
	boolean star = false;
	/**
	 * Time the last synchronous repaint took in screen(), shown by the god4 readout.
	 */
	long real_time = 0;
	int testAnim = 0;
	/**
	 * Units are drawn with their feet 40 + 5 px below their top pixel, five pixels into the tile
	 * row two below their own.
	 */
	byte lenY2 = 40;
	Image[] unitsBig = null;
	byte[] light={-30,-28,-26,-24,-22,-20,-18,-16,-14,-12,-10,-8,-6,-4,-2,0,2,4,6,8,10,12,14,16,18,20,22,24,26,28,30,
			28,26,24,22,20,18,16,14,12,10,8,6,4,2,0,-2,-4,-6,-8,-10,-12,-14,-16,-18,-20,-22,-24,-26,-28};
	byte lnum = 0;
	/**
	 * Blink counter set to 16 when a spell lacks mana; drawMap hides the mana icon in some of its
	 * values and game_proc counts it down.
	 */
	byte manaAnim = 0;
	int skyColor = 0;
	/**
	 * Arrow nudge cycling from 10 down to 0 in drawMap, shifting the level arrows by that many
	 * pixels.
	 */
	byte arAnim = 0;
	/**
	 * Bag bar state: bagCur is the selected index into bagIn, bagS to bagE the visible window, and
	 * bagMax the number of owned items found when the bag opened.
	 */
	int bagCur = 0;
	int bagMax = 0;
	int bagS = 0;
	int bagE = 0;
	int bagWidth = 24;
	int bagMaxOnScr = 0;
	/**
	 * Single-bit item masks from the hero's bag, in rising bit order; keyRead rebuilds it when the
	 * bag opens.
	 */
	int[] bagIn = new int[9];
	/**
	 * Number of 2 px columns in each HUD bar; a 176 px wide screen gives (176 - 66) / 4 = 27
	 * columns.
	 */
	int lifeWidth = (Width - 66) / 4;
	/**
	 * Columns taken off the mana and life bars, set from the hero's values each frame in
	 * game_proc.
	 */
	int minMana = 0;
	int minLife = 0;
	/**
	 * Row 0 holds map width and height in tiles; rows 1 to 3 hold pairs of header colour bytes,
	 * the first of each pair forming the background fill in drawMap.
	 */
	byte[][] map_size;
	/**
	 * Three tile layers indexed [column][row]: map1 moon and star decoration, map2 back tiles,
	 * map3 front tiles that also decide collision.
	 */
	short[][] map1;
	short[][] map2;
	short[][] map3;
	int key = 0;
	static Random rand;
	Thread thread;

	static final int abs(int inp) {
		return inp >= 0 ? inp : -inp;
	}

	/**
	 * Reads a byte as unsigned, so (byte) -56 becomes 200; used for every table value above 127.
	 */
	static final int asm(byte inp) {
		return inp & 0xff;
	}

	/**
	 * Returns 0 to maxRand - 1, e.g. random(3) gives 0, 1 or 2; a maxRand of 0 throws inside and
	 * returns 0.
	 */
	static final int random(int maxRand) {
		try {
			return Math.abs(rand.nextInt() % maxRand);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Drives the speech bubble in two phases. With a positive timeout and no bubble yet, it lays
	 * out the text with Univer and re-enters itself. With speak set, it places the bubble each
	 * frame over the speaker, keeps it on screen and counts the timeout down, disposing the list
	 * at 0.
	 */
	private final void createSpeak() {
		if (speak) {
			if (speakConn) {
				// Attached bubbles follow the unit every frame: centred 10 px right of its x and
				// raised by the bubble height plus 12.
				speakX = Units[speakUn][1] - ((speakW >> 1) - 10);
				speakY = Units[speakUn][2] - (speakH + 12);
				// Attached bubbles close as soon as the speaker's life reaches 0, except for the
				// hero in slot 0.
				if (Units[speakUn][17] <= 0&&speakUn!=0) {
					speakTimeout = 0;
					speak = false;
					Univer.disposeList();
					return;
				}
			}
			Univer.listX = x + speakX;
			Univer.listY = y + speakY;
			// Clamps the bubble fully on screen, with one pixel to spare at the top and left
			// edges.
			if (Univer.listX <= 0)
				Univer.listX = 1;
			if (Univer.listY <= 0)
				Univer.listY = 1;
			if (Univer.listX + speakW > Width)
				Univer.listX = Width - speakW;
			if (Univer.listY + speakH > Height)
				Univer.listY = Height - speakH;
			Univer.listRestore(speakW, speakH);
			if (speakTimeout > 0) {
				speakTimeout--;
			} else {
				speak = false;
				Univer.disposeList();
			}
		} else if (speakTimeout > 0) {
			// On narrow screens the layout width grows by 20 px; e.g. Width 128 gives centr 84 and
			// a first layout width of 124.
			int centr = x_man;
			if (Width < 170)
				centr += 20;
			if (speakStr == null) {
				speakTimeout = 0;
				return;
			}
			Univer.disposeList();
			speak = true;
			speakW = centr + 40;
			speakH = Height;
			// speakX and speakY arrive as the unit's pixel position, so these centre the bubble on
			// it and lift it above by its height plus 5 px.
			speakX -= speakW >> 1;
			speakY -= speakH + 5;
			Univer.createList(speakStr, 100, x + speakX, y + speakY, speakW,
					speakH, false, true, true, null, 0xffffff, 0xffffff,
					0xffffff);
			// The list's measured width and height replace the generous first guess, so later
			// clamping uses the real size.
			speakW = Univer.maxW + Univer.ltl + Univer.ltr;
			speakH = Univer.listH;
			// Clearing the text and calling again lands in the speak branch; the recursion is one
			// level deep because speak is now true.
			speakStr = null;
			createSpeak();
		}
	}

	/**
	 * Loads the text table only when absent; levelLoad and run() load it unconditionally.
	 */
	private final void createSpeaking() {
		if (speaking == null)
			speaking = Univer.loadStringArr("/tlk.png");
	}

	/**
	 * Cuts one sprite out of a sheet. smx and smy are the negated source offsets. An opaque result
	 * is drawn into a new mutable image; otherwise the region is copied with MIDP's transform
	 * argument, 2 meaning mirror when flip is 1. Any failure, such as a region outside the sheet,
	 * returns null.
	 */
	private final Image createSprite(int width, int height, int smx, int smy,
			int bcolor, int flip, Image source) {
		try {
			int fliper = 0;
			if (flip == 1)
				fliper = 2;
			Image res = null;
			// A colour with all alpha bits set chooses the drawn-in, opaque copy; create_obg
			// passes 0 for sprites whose cc row 6 is 1 to keep the region copy.
			if ((bcolor & 0xFF000000) == 0xFF000000) {
				res = Image.createImage(width, height);
				Graphics o = res.getGraphics();
				o.drawImage(source, smx, smy, Graphics.LEFT | Graphics.TOP);
			} else
				res = Image.createImage(source, -smx, -smy, width, height,
						fliper);
			return res;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills Units from the level header: reads unit records until a zero type byte or 40 records,
	 * sets shared defaults and per-type stats, and primes each unit's animation. It then stores
	 * the count in uc, places the camera on the hero clamped to the map, and computes the visible
	 * tile range.
	 */
	private final void create_Units() {
		int i = -1;
		int k = 0;
		Units = null;
		Units = new int[un_count + 1][26];
		int modk = 0;
		i = -1;
		// k starts at record 3, byte 9, because the first 9 header bytes are map size and colours;
		// the loop stops at a zero type byte or after un_count records, and uc becomes the number
		// read.
		for (k = 0 + 3; k < un_count + 3 + 1; k++) {
			if (ll[k * 3 + 2] == 0 || k - 3 == un_count) {
				uc = k - 3 - modk;
				break;
			} else
				i++;
			// The type byte is stored plus one; positive bytes lose 1 and negative ones are read
			// as unsigned 256 + b.
			if (ll[k * 3 + 2] > 0) {
				Units[i][0] = ll[k * 3 + 2] - 1;
			} else
				Units[i][0] = 256 + ll[k * 3 + 2];
			Units[i][6] = ll[k * 3];
			// Rows are stored two higher than the unit's top row, so row 7 is the top and row 7 +
			// 2, probed by UnitsCanDown through column 10 = 2, is the tile under the feet.
			Units[i][7] = ll[k * 3 + 1] - 2;
			Units[i][1] = Units[i][6] * lenX + lenYmod2;
			Units[i][2] = Units[i][7] * lenY;
			Units[i][6] = (Units[i][1] / lenX);
			Units[i][8] = 0;
			Units[i][5] = 0;
			Units[i][21] = 0;
			Units[i][20] = 0;
			// Every unit starts facing right, with phase 0 and action 11, so its first UnitsAnime
			// call starts that action's row.
			Units[i][14] = 1;
			Units[i][15] = 0;
			Units[i][9] = 1;
			Units[i][10] = 2;
			Units[i][11] = 11;
			Units[i][13] = 0;
			Units[i][18] = 0;
			Units[i][19] = 0;

			// Column 3 is walking speed, 16 the damage passed to UnitsKick and 17 life; 999999
			// life takes 10000 hits of the largest damage used here (100).
			switch (Units[i][0]) {
			case 0:
				// The hero reuses the carried-over values; his x is tile-aligned without the
				// half-tile offset.
				if (up0x >= 0 && up0y >= 0) {
					Units[i][6] = up0x;
					Units[i][7] = up0y;
				} else {
					Units[i][6] = ll[k * 3];
					Units[i][7] = ll[k * 3 + 1] - 2;
				}
				Units[i][1] = Units[i][6] * lenX;
				Units[i][2] = Units[i][7] * lenY;
				Units[i][3] = 6;
				Units[i][4] = oldMoney;
				Units[i][12] = 0;
				Units[i][5] = oldBag;
				Units[i][16] = 10;
				Units[i][17] = oldLife;
				Units[i][21] = oldMana;
				break;
			case 1:
				Units[i][3] = 3;
				Units[i][4] = 4;
				Units[i][12] = 0;
				Units[i][16] = 5;
				Units[i][17] = 30;
				break;
			case 2:
				Units[i][3] = 1;
				Units[i][4] = 4;
				Units[i][12] = 0;
				Units[i][16] = 5;
				Units[i][17] = 15;
				// Type 2 units in slots 21 to 23 start dead in action 4 and are animated 22 steps,
				// so they begin on their last death frame.
				if (i >= 21 && i <= 23) {
					Units[i][17] = -1;
					Units[i][11] = 4;
					Units[i][13] = 0;
					for (int jey = 0; jey < 22; jey++)
						UnitsAnime(i);
				}
				break;
			case 3:
				Units[i][3] = 1;
				Units[i][4] = 4;
				Units[i][12] = 0;
				Units[i][16] = 5;
				Units[i][17] = 15;
				break;
			case 4:
				Units[i][3] = 1;
				Units[i][4] = 4;
				Units[i][12] = 0;
				Units[i][16] = 5;
				Units[i][17] = 15;
				break;
			case 5:
				Units[i][3] = 8;
				Units[i][4] = 4;
				Units[i][12] = 0;
				Units[i][16] = 15;
				Units[i][17] = 40;
				break;
			case 6:
				Units[i][3] = 2;
				Units[i][4] = 4;
				Units[i][12] = 0;
				Units[i][16] = 8;
				Units[i][17] = 50;
				Units[i][11] = 8;
				break;
			case 7:
				Units[i][3] = 2;
				Units[i][4] = 2;
				Units[i][12] = 0;
				Units[i][16] = 0;
				Units[i][17] = 5;
				break;
			case 8:
				Units[i][3] = 2;
				Units[i][4] = 2;
				Units[i][12] = 0;
				Units[i][16] = 0;
				Units[i][17] = 5;
				break;
			case 9:
				Units[i][3] = 2;
				Units[i][4] = 4;
				Units[i][12] = 0;
				Units[i][16] = 0;
				Units[i][17] = 999999;
				break;
			case 10:
				Units[i][3] = 0;
				Units[i][4] = 4;
				Units[i][12] = 0;
				Units[i][16] = 0;
				Units[i][17] = 999999;
				if (level == 0)
					Units[i][11] = 7;
				if (level == 3)
					Units[i][11] = 7;
				if (level == 4)
					Units[i][11] = 8;
				
				break;
			case 11:
				Units[i][3] = 0;
				Units[i][4] = 2;
				Units[i][12] = 0;
				Units[i][16] = 0;
				Units[i][17] = 999999;
				break;
			case 12:
				Units[i][3] = 0;
				Units[i][4] = 2;
				Units[i][12] = 0;
				Units[i][16] = 5;
				Units[i][17] = 999999;
				break;
			case 13:
			case 14:
				Units[i][3] = 0;
				Units[i][4] = 2;
				Units[i][12] = 0;
				Units[i][16] = 0;
				Units[i][17] = 999999;
				break;
			default:
				Units[i][3] = 0;
				Units[i][4] = 0;
				Units[i][12] = 0;
				Units[i][16] = 0;
				Units[i][17] = 999999;
				break;
			}

			UnitsAnime(i);

		}
		x_mod = 0;
		// Initial camera puts the hero 20 px from the left when facing right; the clamps below
		// then keep the map covering the screen.
		x = -Units[0][1] + (Units[0][14] > 0 ? 16 + 4 : -Width - 16 - 4);
		y = -Units[0][2] + Height - y_man;
		// When the map's right or bottom edge would sit inside the screen, the camera is pulled
		// back so that edge meets the screen edge.
		if ((map_size[0][0] * lenX) + x < Width) {
			x = Width - (map_size[0][0] * lenX);
		}
		if ((map_size[0][1] * lenY) + y < Height) {
			y = Height - (map_size[0][1] * lenY);
		}
		if (x > 0)
			x = 0;
		if (y > 0)
			y = 0;
		screenPosition();

		Univer.loader(1);
	}

	/**
	 * Loads the frame table once per game session: levelLoad never clears ca, only gameDispose
	 * does.
	 */
	final void create_ca() {
		if (ca != null)
			return;
		byte[] mas_load;
		int k = 0;
		// 18 bytes per frame times 278 frames gives 5004 bytes; the file is read frame by frame
		// and transposed into ca[field][frame].
		int fileSize = 3 * animLayers * animCount;
		mas_load = Univer.load_pack("/ca.png", 0, fileSize);
		ca = new byte[3 * animLayers][animCount];
		int m = 0;
		while (m < fileSize) {
			for (int j = 0; j < (3 * animLayers); j++) {
				ca[j][k] = mas_load[m];
				m++;
			}
			k++;
		}
	}

	/**
	 * Loads 8-byte tile sprite records and transposes them into cc[field][sprite]; with kvo_obg
	 * 171 this reads 1368 bytes.
	 */
	final void create_cc() {
		if (cc != null)
			return;
		byte[] mas_load;
		int msc_vol = 8;
		int msc_e = kvo_obg;
		int nx = 0;
		int ny = 0;
		int nl = 0;

		mas_load = Univer.load_pack("/cc.png", 0, msc_vol * kvo_obg);
		cc = new byte[msc_vol][msc_e];
		for (ny = 0; ny < msc_e; ny++) {
			for (nx = 0; nx < msc_vol; nx++) {
				cc[nx][ny] = 0;
				cc[nx][ny] += asm(mas_load[nl]);
				nl++;
			}
		}
		Univer.loader(1);
	}

	/**
	 * Loads ca first, then 8-byte unit sprite records for kol_un * kol_nap sprites, transposed
	 * like cc; levelLoad nulls cu so each full load reads it again.
	 */
	final void create_cu() {
		create_ca();
		if (cu != null)
			return;
		byte[] mas_load;
		int cnt = 0;
		int cx, cy;
		int kol_vol = 8;
		int kol_uspr = kol_un * kol_nap;
		cu = new byte[kol_vol][kol_uspr];
		mas_load = Univer.load_pack("/cu.png", 0, kol_uspr * kol_vol);
		cnt = 0;
		for (cy = 0; cy < kol_uspr; cy++)
			for (cx = 0; cx < kol_vol; cx++) {
				cu[cx][cy] = mas_load[cnt];
				cnt++;
			}

		Univer.loader(1);
	}

	/**
	 * Reads the level blocks from ll0.png. The 48-byte index gives, per level, three 16-bit
	 * offsets counted from byte 48, for the header, back layer and front layer. The header and
	 * both layers are then loaded, every tile number they use is marked, and the fixed decoration
	 * sprites are marked as well.
	 */
	private final void create_ll() {
		sprites = new boolean[kvo_obg + 2];
		byte[] llsize;
		int posll, posll0, posll1, posll0size, posll1size;
		llsize = Univer.load_pack("/ll0.png", 0, 48); // 6 byte * 8 levels
		// Each offset is big-endian: e.g. level 2 reads index bytes 12 to 17, and bytes 0x01, 0x20
		// give 48 + 288 = 336.
		posll = 48 + asm(llsize[level * 6]) * 256 + asm(llsize[level * 6 + 1]);
		posll0 = 48 + asm(llsize[level * 6 + 2]) * 256
				+ asm(llsize[level * 6 + 3]);
		posll1 = 48 + asm(llsize[level * 6 + 4]) * 256
				+ asm(llsize[level * 6 + 5]);

		posll0size = posll1 - posll0;
		// A layer's size is the distance to the next block; the front layer of the last level ends
		// at a fixed file offset instead.
		posll1size = level + 1 <= 7 ? asm(llsize[(level + 1) * 6]) * 256
				+ asm(llsize[(level + 1) * 6 + 1]) + 48 - posll1 : 29240 - posll1;
		// The header is read at a fixed 129 bytes: 9 header bytes plus 40 unit records of 3 bytes,
		// matching un_count = 40.
		ll = Univer.load_pack("/ll0.png", posll, 129);
		ll0 = Univer.load_pack("/ll0.png", posll0, posll0size);
		ll1 = Univer.load_pack("/ll0.png", posll1, posll1size);
		int num = 0;

		// ll1 is indexed with ll0's length, so both layers must hold the same number of cells.
		for (int i = 0; i < ll0.length; i++) {
			num = asm(ll0[i]);
			if (num > 0)
				sprites[num] = true;
			num = asm(ll1[i]);
			if (num > 0)
				sprites[num] = true;
		}
		
		// Moon and star sprites are placed by create_map into map1 and never appear in the layer
		// data, so they are marked by hand.
		sprites[165] = true;
		sprites[166] = true;
		sprites[167] = true;
		sprites[168] = true;
		sprites[169] = true;
		sprites[170] = true;
		unLoad = new boolean[11];
		for (int i = 3; i < un_count && ll[i * 3 + 2] - 1 >= 0; i++) {
			switch (ll[i * 3 + 2] - 1) {
			case 0:
				unLoad[0] = true;
				unLoad[1] = true;
				unLoad[2] = true;
				unLoad[3] = true;
				unLoad[4] = true;
				unLoad[5] = true;
				unLoad[6] = true;
				unLoad[7] = true;
				unLoad[8] = true;
				unLoad[9] = true;
				unLoad[10] = true;
				break;
			default:
				break;
			}
		}
		Univer.loader(1);
	}

	/**
	 * Builds the three layer arrays from the header and the two layer blocks, places a moon at a
	 * random spot near the top, and scatters random stars where the front layer is empty.
	 */
	private final void create_map() {
		int num = 0;

		// Rows 1 to 3 take header bytes 3 and 6, 4 and 7, and 5 and 8; drawMap fills the
		// background with the colour made of the first entry of each row.
		map_size = new byte[4][2];
		map_size[0][0] = ll[0];
		map_size[0][1] = ll[1];
		map_size[1][0] = ll[3];
		map_size[1][1] = ll[6];

		map_size[2][0] = ll[4];
		map_size[2][1] = ll[7];
		map_size[3][0] = ll[5];
		map_size[3][1] = ll[8];

		// Two spare columns and rows keep lookups such as map2[col + 1] in keyRead and UnitsOn's
		// row + 2 inside the arrays at the right and bottom edges.
		map1 = new short[map_size[0][0] + 2][map_size[0][1] + 2];
		map2 = new short[map_size[0][0] + 2][map_size[0][1] + 2];
		map3 = new short[map_size[0][0] + 2][map_size[0][1] + 2];

		// The moon's column falls in 2 to width - 5 and its row in 1 to 6; e.g. a 100-tile map
		// gives columns 2 to 95.
		int moonX = 2 + random(map_size[0][0] - 6);
		int moonY = 1 + random(6);
		map1[moonX][moonY] = 165;
		for (int j = 0; j < map_size[0][1]; j++) {
			for (int i = 0; i < map_size[0][0]; i++) {
				// Layer bytes run row by row, so cell (i, j) is byte j * width + i.
				map2[i][j] = (short) asm(ll0[num]);
				map3[i][j] = (short) asm(ll1[num]);

				// random stars everywhere except the moon and solid tiles
				if ((i < moonX || i > moonX + 1 || j < moonY || j > moonY + 1)
						&& (map3[i][j] <= 0))
					map1[i][j] = (short) (random(3) == 0 ? 166 + random(5) : 0);

				num++;
			}
		}
		Univer.loader(1);
	}

	/**
	 * Builds one image per tile sprite the level marks. Each sheet is loaded once while
	 * consecutive sprites share it, and sprites unused or of zero size are set to null. The last
	 * slot gets a 20 x 280 sky gradient. Any exception ends the build silently, leaving later
	 * slots null.
	 */
	final void create_obg(boolean all) {
		Image im;
		int dx, dy;
		int x_sm, y_sm;
		try {
			// The gradient goes in the slot after the last tile sprite, where drawMap looks for it
			// through gradNum.
			gradNum = kvo_obg;
			obg = null;
			obg = new Image[kvo_obg + 1];
			im = null;
			int prevFile = 0;
			for (int n = 0; n < kvo_obg; n++) {
				if (sprites[n] && cc[2][n] > 0 && cc[3][n] > 0) {
					if (obg[n] == null) {
						// A sheet is reloaded only when the sheet number changes or none is loaded
						// yet, so sprites on the same sheet should be consecutive.
						if (n > 0 && cc[7][n] != prevFile || im == null) {
							prevFile = cc[7][n];
							im = Univer.loadXORImage("/l" + cc[7][n] + ".png");
						}
						x_sm = asm(cc[0][n]);
						y_sm = asm(cc[1][n]);
						dx = cc[2][n];
						dy = cc[3][n];
						if (obg[n] == null) {
							if (cc[6][n] == 1)
								obg[n] = createSprite(dx, dy, -x_sm, -y_sm, 0, 0,
										im);
							else
								obg[n] = createSprite(dx, dy, -x_sm, -y_sm,
										0xFF000000, 0, im);
						}
					}
				} else {
					obg[n] = null;
				}
				Univer.loader(1);

			}
			im = null;
			// vertical sky gradient
			obg[gradNum] = Image.createImage(lenX, 280);
			Graphics o = obg[gradNum].getGraphics();
			int[] colE = new int[] { asm(ll[3]), asm(ll[4]), asm(ll[5]) };
			int[] colS = new int[] { asm(ll[6]), asm(ll[7]), asm(ll[8]) };
			// Row 279 gets interpolation step 0 and row 0 step 279 out of 279, between the colour
			// in header bytes 6 to 8 (passed first) and the one in bytes 3 to 5.
			for (int i = 279; i >= 0; i--) {
				int[] col = Univer.getColor(colS, colE, 279, 279 - i);
				o.setColor(col[0], col[1], col[2]);
				o.drawLine(0, i, lenX, i);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Loads each unit sprite sheet that cu refers to into unitsBig and stores a mirrored copy 11
	 * slots further on, so drawSprite can draw left-facing units without per-frame transforms.
	 */
	private final void create_units1() {
		create_cu();
		int unitsAllCount = 1 * kol_un * kol_nap;

		unitsBig = new Image[22];

		for (int i = 0; i < unitsAllCount; i++) {
			// Sheet numbers must be below 11 so that the mirrored copy at + 11 fits the 22 slots.
			if (unitsBig[cu[7][i]] == null) {
				try {
					unitsBig[cu[7][i]] = Univer.loadXORImage("/u" + cu[7][i]
							+ ".png");
					
					int fliper = 2;
					
					// mirrored copy lives 11 slots further
					unitsBig[cu[7][i] + 11] = Image.createImage(
							unitsBig[cu[7][i]], 0, 0,
							unitsBig[cu[7][i]].getWidth(),
							unitsBig[cu[7][i]].getHeight(), fliper);
				} catch (Exception e) {

				}
			}
		}

	}

	void dbg(String str) {
		System.out.println(str);
	}

	/**
	 * Draws the bag overlay: the bag icon and a bar at the top with the visible window of owned
	 * items, the selection frame, and the selected item's text below. An empty bag shows only a
	 * message.
	 */
	private final void drawBag(Graphics g) {
		Univer.fType = 0;
		int offsetX = 5;

		drawSprite(g, 0, 124, offsetX, 3, Graphics.TOP | Graphics.LEFT, 0);
		offsetX += cu[2][124] + 5;
		g.setColor(0x007F3C15);
		g.fillRoundRect(offsetX - 3, 10, Width, 10, 10, 10);
		g.setColor(0x00ffffff);
		g.drawRoundRect(offsetX - 3, 10, Width, 10, 10, 10);
		int j = 0;
		g.setColor(0x00ffffff);
		g.fillRoundRect(1, 32, Width + 10, Univer.getHeight() + 6, 10, 10);
		g.setColor(0x007F3C15);
		g.fillRoundRect(2, 33, Width + 10, Univer.getHeight() + 4, 10, 10);
		// Column 5 of the hero is the bag bitmask; 0 means nothing owned.
		if (Units[0][5] > 0) {
			for (int i = bagS; i <= bagE && i < bagMax; i++) {
				if ((Units[0][5] & bagIn[i]) == bagIn[i]) {
					if (bagCur == i) {
						g.setColor(0x00A1FF82);
						g.drawRoundRect(offsetX + j * bagWidth, 3, bagWidth,
								bagWidth, 10, 10);
						g.drawRoundRect(offsetX + j * bagWidth, 4,
								bagWidth, bagWidth, 10, 10);
					}
					int num = 0;
					// Maps each bag bit to its icon sprite and text line, shown only for the
					// selected item.
					switch (bagIn[i]) {
					case 1:
						num = 120;
						if (bagCur == i)
							Univer.drawString(g, Units[0][4]
									+ speaking[102], Width >> 1, 35
									, Graphics.TOP | Graphics.HCENTER);
						break;
					case 2:
						num = 128;
						if (bagCur == i)
							Univer.drawString(g, speaking[103], Width >> 1,
									35 , Graphics.TOP | Graphics.HCENTER);
						break;
					case 4:
						num = 127;
						if (bagCur == i)
							Univer.drawString(g, speaking[104],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 8:
						num = 114;
						if (bagCur == i)
							Univer.drawString(g, speaking[105],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 16:
						num = 123;
						if (bagCur == i)
							Univer.drawString(g, speaking[106],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 32:
						num = 122;
						if (bagCur == i)
							Univer.drawString(g, speaking[111],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 64:
						num = 116;
						if (bagCur == i)
							Univer.drawString(g, speaking[116],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 128:
						num = 113;
						if (bagCur == i)
							Univer.drawString(g, speaking[117],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 256:
						num = 121;
						if (bagCur == i)
							Univer.drawString(g, speaking[118],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 512:
						num = 123;
						if (bagCur == i)
							Univer.drawString(g, speaking[107],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 1024:
						num = 123;
						if (bagCur == i)
							Univer.drawString(g, speaking[108],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 2048:
						num = 123;
						if (bagCur == i)
							Univer.drawString(g, speaking[109],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 4096:
						num = 123;
						if (bagCur == i)
							Univer.drawString(g, speaking[110],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 8192:
						num = 122;
						if (bagCur == i)
							Univer.drawString(g, speaking[112],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 16384:
						num = 122;
						if (bagCur == i)
							Univer.drawString(g, speaking[113],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 32768:
						num = 122;
						if (bagCur == i)
							Univer.drawString(g, speaking[114],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					case 65536:
						num = 122;
						if (bagCur == i)
							Univer.drawString(g, speaking[115],
									Width >> 1, 35
											, Graphics.TOP | Graphics.HCENTER);
						break;
					default:
						break;
					}
					// j counts only drawn items, so icons pack left to right at 24 px steps
					// whatever the bag index.
					drawSprite(g, 0, num, offsetX + j * bagWidth + 12, 15,
							Graphics.HCENTER | Graphics.VCENTER, 0);
					j++;

				}
			}
		} else
			Univer.drawString(g, speaking[119], Width >> 1, 35
					 , Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws one game frame in layers: background colour, sky gradient, visible tile cells, level
	 * arrows, units, the speech bubble, then the HUD (life and mana bars, bag and mana icons, god4
	 * timings, pickup indicator). Tile cells come from the range set by screenPosition.
	 */
	private final void drawMap(Graphics g) {
		int i = 0;
		int j = 0;
		screenPosition();
		int xbr, ybr;
		g.setColor(asm(map_size[1][0]), asm(map_size[2][0]), asm(map_size[3][0]));
		g.fillRect(0, 0, Width, Height);

		byte[] c4 = cc[4];
		byte[] c5 = cc[5];

		// The three detail switches are computed once so the cell loop skips map1 and map2 reads
		// when their layers are off.
		boolean detb1 = detail >= 1;
		boolean detb2 = detail >= 2;
		boolean detb3 = detail == 3;

		int yPos;
		short[] mt3 = null;
		short[] mt2 = null;
		short[] mt1 = null;
		// Starts one tile early because the loop adds lenX before drawing, so the first column
		// lands at x + tmpi*lenX.
		xbr = x + (tmpi * lenX) - lenX;
		ybr = y + (tmpj * lenY) - lenY;
		int xPos = xbr;

		yPos = ybr;
		if (detb1) {
			// The 20 px gradient strip is tiled across the width at the camera's y, so it scrolls
			// vertically with the map.
			for (i = 0; i <= spr_on_w; i++) {
				g.drawImage(obg[gradNum], (i) * lenX, y, Graphics.TOP
						| Graphics.LEFT);
			}
		}

		// xPos starts one tile early and gains 20 px per column before use, so column i lands at x
		// + i * 20.
		for (i = tmpi; i <= x_pred; i++) {
			xPos += lenX;

			// Columns wholly off screen are skipped, with one tile of margin on the left for
			// sprites wider than a tile.
			if (xPos + lenX < -lenX || xPos >= Width) {
				continue;
			}
			yPos = ybr;
			if (detb2)
				mt1 = map1[i];
			if (detb3)
				mt2 = map2[i];
			mt3 = map3[i];

			for (j = tmpj; j <= y_pred; j++) {
				yPos += lenY;

				if (yPos + lenY < -lenY || yPos >= Height) {
					continue;
				}

				int num1 = detb2 ? mt1[j] : 0;
				int num2 = detb3 ? mt2[j] : 0;
				int num3 = mt3[j];

				// A map2 tile hides the map1 decoration of the same cell; map3 is drawn last, over
				// both.
				if (num2 != 0) {
					g.drawImage(obg[num2], xPos + c4[num2], yPos + c5[num2],
							Graphics.TOP | Graphics.LEFT);
				} else if (num1 != 0) {
					g.drawImage(obg[num1], xPos + c4[num1], yPos + c5[num1],
							Graphics.TOP | Graphics.LEFT);
				}

				if (num3 != 0) {
					g.drawImage(obg[num3], xPos + c4[num3], yPos + c5[num3],
							Graphics.TOP | Graphics.LEFT);
				}

			}
		}

		// Level arrows sit at fixed world positions per level and shift with arAnim; on level 6
		// the arrow appears only from quest step 16.
		if (level == 0)
			drawSprite(g, 0, 130, x + 2360 - arAnim, y + 140, Graphics.TOP | Graphics.LEFT, 0);
		if (level == 2)
			drawSprite(g, 0, 130, x + 2360 - arAnim, y + 220, Graphics.TOP | Graphics.LEFT, 0);
		if (level == 4)
			drawSprite(g, 0, 129, x + 40 + arAnim, y + 220, Graphics.TOP | Graphics.LEFT, 0);
		if (level == 5)
			drawSprite(g, 0, 129, x + 40 + arAnim, y + 220, Graphics.TOP | Graphics.LEFT, 0);
		if (level == 6 && questNum >= 16)
			drawSprite(g, 0, 129, x + 40 + arAnim, y + 180, Graphics.TOP | Graphics.LEFT, 0);
		if (arAnim > 0)
			arAnim--;
		else
			arAnim = 10;

		// Units come after all tiles, so they are never hidden by the front layer.
		drawUnits(g);

		drawSpeak(g);

		drawSprite(g, 0, 119, 1, Height - 24, Graphics.TOP | Graphics.LEFT, 0);
		
		// The mana icon shows for manaAnim 0 to 1, 4 to 5, 8 to 9 and 12 to 15, so after manaAnim
		// is set to 16 it blinks every two frames and then stays visible at 0.
		if ((manaAnim >= 0 && manaAnim < 2) || (manaAnim >= 4 && manaAnim < 6)
				|| (manaAnim >= 8 && manaAnim < 10)
				|| (manaAnim >= 12 && manaAnim < 14)
				|| (manaAnim >= 14 && manaAnim < 16))
			drawSprite(g, 0, 118, Width - 22, Height - 24, Graphics.TOP | Graphics.LEFT, 0);

		drawSprite(g, 0, 126, x_man, Height - 17, Graphics.HCENTER | Graphics.TOP, 0);
		
		// j steps 3, 2, 1, 0, 1, 2, 3, 4 and repeats, giving the bar's 2 px columns a zigzag
		// vertical offset with a period of 8 columns.
		j = 4;
		boolean rev = false;
		// Columns drawn are lifeAbs + 1: with 27 columns and life 60, minLife is 40 * 27 / 100 =
		// 10, so 17 columns show; life 0 gives lifeAbs -1 and no columns.
		int lifeAbs = lifeWidth - minLife - 1;
		for (i = 0; i <= lifeAbs; i++) {
			if (rev)
				j++;
			else
				j--;

			if (j == 0)
				rev = true;
			if (j == 4)
				rev = false;

			if (i == 0) {
				// левый край
				g.setColor(0x00ff0000);
				g.fillRect(22 + i * 2, Height - 17 + j, 2, 5);
				g.fillRect(21 + i * 2, Height - 16 + j, 2, 3);
			} else if (i == lifeAbs) {
				// правый край
				g.setColor(0x00ff0000);
				g.fillRect(24 + i * 2, Height - 17 + j, 2, 5);
				g.fillRect(25 + i * 2, Height - 16 + j, 2, 3);
			}
			g.setColor(0x00ff0000);
			g.fillRect(23 + i * 2, Height - 17 + j, 2, 5);
			g.setColor(0x00ffffff);
			g.fillRect(23 + i * 2, Height - 15 + j, 2, 1);

		}

		// The mana bar repeats the life bar's zigzag mirrored from the right screen edge, in
		// green.
		j = 4;
		rev = false;
		lifeAbs = lifeWidth - minMana - 1;
		for (i = 0; i <= lifeAbs; i++) {
			if (rev)
				j++;
			else
				j--;

			if (j == 0)
				rev = true;
			if (j == 4)
				rev = false;

			if (i == 0) {
				// левый край
				g.setColor(0x00A1FF82);
				g.fillRect(Width - (24 + i * 2), Height - 17 + j, 2, 5);
				g.fillRect(Width - (23 + i * 2), Height - 16 + j, 2, 3);
			} else if (i == lifeAbs) {
				// правый край
				g.setColor(0x00A1FF82);
				g.fillRect(Width - (26 + i * 2), Height - 17 + j, 2, 5);
				g.fillRect(Width - (27 + i * 2), Height - 16 + j, 2, 3);
			}
			g.setColor(0x00A1FF82);
			g.fillRect(Width - (25 + i * 2), Height - 17 + j, 2, 5);
			g.setColor(0x00ffffff);
			g.fillRect(Width - (25 + i * 2), Height - 15 + j, 2, 1);

		}

		// god4 readout: milliseconds of game logic and of the last repaint.
		if (god4) {
			Univer.drawString(g, "Math " + sysOut, 10, 2, Graphics.LEFT
					| Graphics.TOP);
			Univer.drawString(g, "Graph " + real_time, 10, 2
					+ Univer.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
		}

		if (takeSome >= 0 && !bag) {
			g.setColor(0x007F3C15);
			g.fillRoundRect(Width - cu[2][takeSome] - 6, 1,
					cu[2][takeSome] + 4, cu[3][takeSome] + 3, 10, 10);
			g.setColor(0xffffff);
			g.drawRoundRect(Width - cu[2][takeSome] - 6, 1,
					cu[2][takeSome] + 3, cu[3][takeSome] + 2, 10, 10);
			// takeAnim counts 28 down to 0; the sprite shows at 24 to 28, 16 to 19, 8 to 11 and 0
			// to 3, and reaching 0 clears takeSome.
			if (takeAnim == 0)
				takeAnim = 28;
			else
				takeAnim--;
			if (takeAnim == 0)
				takeSome = -1;
			else if (takeAnim >= 24 || (takeAnim >= 16 && takeAnim < 20)
					|| (takeAnim >= 8 && takeAnim < 12)
					|| (takeAnim < 4 && takeAnim >= 0))
				drawSprite(g, 0, takeSome, Width - cu[2][takeSome] - 4, 3,
						Graphics.TOP | Graphics.LEFT, 0);
		}

	}

	/**
	 * Draws the speech bubble for an attached speaker: three black-edged white dots of growing
	 * size from the unit's head to the bubble's lower edge, then the list text in the font set by
	 * fType 1.
	 */
	private final void drawSpeak(Graphics g) {
		if (speak && !star) {
			int movxu = x + Units[speakUn][1];
			int movyu = y + Units[speakUn][2] - 6;
			g.setColor(0);
			g.fillRoundRect(movxu, movyu, 6, 5, 10, 10);
			g.setColor(0xFFFFFF);
			g.fillRoundRect(movxu + 1, movyu + 1, 4, 3, 10, 10);

			// The middle dot sits halfway between the head dot and the largest dot under the
			// bubble, which is offset from the bubble's right side by half its width plus 5.
			int movx = (speakW >> 1) + 5;
			int movxm = ((Univer.listX + Univer.listW) - movx + movxu) >> 1;
			int movym = ((movyu + Univer.listY + Univer.listH - 2)) >> 1;
			g.setColor(0);
			g.fillRoundRect(movxm, movym, 8, 7, 10, 10);
			g.setColor(0xFFFFFF);
			g.fillRoundRect(movxm + 1, movym + 1, 6, 5, 10, 10);
			g.setColor(0);
			g.fillRoundRect(Univer.listX + Univer.listW - movx, Univer.listY
					+ Univer.listH - 2, 10, 9, 10, 10);
			g.setColor(0xffFFFF);
			g.fillRoundRect(Univer.listX + Univer.listW - movx + 1,
					Univer.listY + Univer.listH - 2 + 1, 8, 7, 10, 10);

			Univer.fType = 1;
			try {
				Univer.paintList(g);
			} catch (Exception e) {
			}
			Univer.fType = 0;
			// Resets the clip to the full screen so the HUD drawn next is not cut to the list
			// area.
			g.setClip(0, 0, Width, Height);
		}
	}

	/**
	 * Draws unit sprite num from its sheet: clips to the sprite's rectangle, intersected with the
	 * current clip, and draws the whole sheet offset so the region lands at (x, y). Only obj 0 is
	 * handled; other values return false, which ends drawUnits' layer loop.
	 */
	private final boolean drawSprite(Graphics g, int obj, int num, int x,
			int y, int anc, int flip)
	{
		if (obj == 0) {

			int x_sm = asm(cu[0][num]);
			int y_sm = asm(cu[1][num]);
			int dx = cu[2][num];
			int dy = cu[3][num];
			int imNum = cu[7][num];
			// Anchors are applied by hand because the sheet, not the sprite, is drawn; e.g.
			// HCENTER with a 20 px sprite moves x left by 10.
			if ((anc & Graphics.RIGHT) != 0)
				x -= dx;
			if ((anc & Graphics.HCENTER) != 0)
				x -= dx >> 1;
			if ((anc & Graphics.BOTTOM) != 0)
				y -= dy;
			if ((anc & Graphics.VCENTER) != 0)
				y -= dy >> 1;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			// The visible part is the sprite rectangle intersected with the existing clip, which
			// is restored afterwards.
			int cx = x <= clipX ? clipX : x;
			int cy = y <= clipY ? clipY : y;
			int cw = x + dx >= clipX + clipW ? clipX + clipW - cx : x + dx - cx;
			int ch = y + dy >= clipY + clipH ? clipY + clipH - cy : y + dy - cy;
			// Returns true even when nothing is visible, so drawUnits keeps drawing the remaining
			// layers.
			if (cw <= 0 || ch <= 0)
				return true;
			g.setClip(cx, cy, cw, ch);

			if (flip==0) {
				g.drawImage(unitsBig[imNum], x - x_sm, y - y_sm,
					Graphics.LEFT | Graphics.TOP);
			}
			else {
				// In the mirrored sheet the sprite's column flips: a 100 px sheet with the sprite
				// at x 10, 20 px wide, has it at 100 - 10 - 20 = 70, so the sheet is drawn at x -
				// 70.
				g.drawImage(unitsBig[imNum + 11], x - (unitsBig[imNum + 11].getWidth()-x_sm-dx), y - y_sm,
						Graphics.LEFT | Graphics.TOP);
			}

			g.setClip(clipX, clipY, clipW, clipH);
			return true;
		}
		return false;
	}

	/**
	 * Draws units in unDraw order. Types up to 15 are animated: a ground shadow, then up to 6
	 * layers from ca for the current frame, mirrored when facing left. Types 16 and above are
	 * single pickup sprites named by their type.
	 */
	private final void drawUnits(Graphics g) {
		int i = 0;
		int flip = 0;
		int flipcu = 1;
		int flipOut = 0;
		int cadr;
		g.setColor(0);
		i = unDraw[0];

		// k bounds the walk to un_count entries while i takes the next unDraw value each step; the
		// -1 written by UnitsSort ends it.
		for (int k = 0; k < un_count && i >= 0; k++,i = unDraw[k]) {
			int[] u = Units[i];
			// Facing left negates layer x offsets and anchors at the right, so mirrored sprites
			// extend leftward from the same point.
			if (u[14] <= 0) {
				flip = 1;
				flipcu = -1;
				flipOut = Graphics.RIGHT | Graphics.BOTTOM;
			} else {
				flipcu = 1;
				flip = 0;
				flipOut = Graphics.LEFT | Graphics.BOTTOM;
			}
			int unPosX = x + u[1];
			int unPosY = y + u[2] + lenY2 + 5;

			if (u[0] <= 15) {
				cadr = ANIMATIONS[u[18]][u[19]];
				// Only living units of types up to 9 get shadows: a wide one at the feet when the
				// feet tile blocks, a narrower one a row lower when standing above it, else a
				// small one.
				if (u[0] <= 9 && u[17] > 0) {
					// shadow under the unit
					if (!move(u[6],u[7]+2 )) {
						int unOn = UnitsOn(u[6], u[7]);
						// The shadow is tinted 0x000033 or 0x003300 on tiles 13 and 5 and black
						// elsewhere; the colour goes back to black after a tinted shadow.
						if (unOn==13) g.setColor(51);
						if (unOn==5) g.setColor(51*256);
						g.fillRoundRect(unPosX - 14, unPosY-3, 28, 6, 10, 10);
						if (unOn==13||unOn==5) g.setColor(0);
					} else if ((UnitsOn(u[6], u[7]) != 2 && UnitsOn(u[6], u[7] + 1) != 2
							&& UnitsOn(u[6], u[7] - 1) != 2 && UnitsOn(u[6], u[7]) != 1
							&& UnitsOn(u[6], u[7] + 1) != 1
							&& UnitsOn(u[6], u[7] - 1) != 1)) {
						
						if (!move(u[6],u[7]+3)) {
							int unOn = UnitsOn(u[6], u[7]+1);
							if (unOn==13) g.setColor(51);
							if (unOn==5) g.setColor(51*256);
							g.fillRoundRect(unPosX - 10, y + (u[7]+3)*lenY+2, 20, 6, 10, 10);
							if (unOn==13||unOn==5) g.setColor(0);
						}
						} else if ((u[0] == 0 && !jump && u[11] != 11
								&& u[11] != 10 && u[11] != 2) || u[0] != 0)
						g.fillRoundRect(unPosX - 8, unPosY - 3, 16, 6, 10, 10);
				}
				for (int j = 0; j < animLayers; j++) {
					try {
						int uspr = asm(ca[2 + 3 * j][cadr]);
						// While questNum is 2 or less, sprite 14 in any layer is drawn as sprite
						// 25.
						if (!drawSprite(g, 0, questNum <= 2 ? (uspr == 14 ? 25 : uspr) : uspr,
								unPosX + flipcu * ca[3 * j][cadr],
								unPosY + ca[3 * j + 1][cadr],
								flipOut, flip)) {
							break;
						}
					} catch (Exception e) {
						break;
					}
				}
			} else if (u[17] > 0 && u[0] >= 16) {

					if (!UnitsCanDown(i, 0, 0)) {
						drawSprite(g, 0, 117, unPosX, unPosY
							- 30+u[4], Graphics.HCENTER | Graphics.BOTTOM, 0);
						// bobbing up and down
						if (u[4] <= 3 && u[5] == 1)
							u[4]++;
						else
							u[5]=0;
		
						// With the update above, u[4] runs down to -4 and up to 4 one pixel per
						// frame, u[5] holding the direction (0 down, 1 up).
						if (u[4] >= -3 && u[5] == 0)
							u[4]--;
						else
							u[5]=1;
					}
					// cu rows 4 and 5 give the pickup's draw offset from the unit's foot point.
					drawSprite(g, 0, u[0], unPosX+cu[4][u[0]]
							, unPosY+cu[5][u[0]],
							Graphics.HCENTER | Graphics.BOTTOM, 0);
			}
		}

	}

	/**
	 * Drops the game's references and closes the sound player; menuMain calls it on every entry,
	 * so any later game rebuilds everything through levelLoad.
	 */
	private final void gameDispose() {
		units = null;
		Units = null;
		speaking = null;
		obg = null;
		cu = null;
		cc = null;
		ca = null;
		ll1 = null;
		ll0 = null;
		Snd2.soundClose();
		map1 = null;
		map2 = null;
		map3 = null;
		map_size = null;
		Univer.disposeList();
		Univer.disposeLoader();
		Univer.disposeRms();
		Univer.disposeVertMenu();
	}

	/**
	 * One game frame: quest script, hero drift in a jump, pickups, then gravity, input and
	 * behaviour for nearby units, then camera. It checks for game over, sorts units for drawing,
	 * updates HUD bar lengths and repaints within a 100 ms budget. Last, it checks whether the
	 * hero has reached the level's exit condition.
	 */
	private final void game_proc() {
		long mul1, mul2;
		mul1 = System.currentTimeMillis();
		try {
			// quest() runs first and may block for whole dialogues, each of which repaints on its
			// own.
			quest();
			if (!star) {
				UnitsJumping(0);
				takeSome();
				gravityControl();
			}
			if (star)
				keyChange();
			screenPosition();
			if (!star)
				xy_offset();
			// GameOver blocks until a key is pressed and then restarts the level, so the rest of
			// this frame sees fresh units.
			if (Units[0][17] <= 0) GameOver();
			UnitsSort();
			// E.g. life 60 with 27 columns gives (100 - 60) * 27 / 100 = 10 columns removed.
			minLife = (100 - Units[0][17]) * lifeWidth / 100;
			minMana = (100 - Units[0][21]) * lifeWidth / 100;
			mul2 = System.currentTimeMillis();
			sysOut = mul2 - mul1;
			if (manaAnim > 0)
				manaAnim--;
		} catch (Exception e) {			
		}
		
		// Logic time is taken out of a 100 ms frame: 30 ms of logic gives screen(70); at 99 ms or
		// more the frame still waits at least 1 ms.
		if (99 - sysOut > 0)
			screen(100 - sysOut);
		else
			screen(1);
		
		// Exit rules: reach the last column on levels 0 and 2, quest step 8 on level 1, column 0
		// on levels 4 and 5, and quest step 16 or later on level 6. The carried values are stored,
		// and run() then calls menuLoader for the next level.
		if ((Units[0][6] == map_size[0][0] - 1 && level <= 2 && level != 1)
				|| (level == 1 && questNum == 8) || (Units[0][6] == 0 && level >= 4 && level <= 5) || (level == 6 && questNum>15)) {
			game = false;
			loader = true;
			level++;
			oldLife = Units[0][17]; // Life
			oldMana = Units[0][21]; // Mana
			oldBag = Units[0][5]; // Bag
			oldMoney = Units[0][4]; // Money
			oldQuestNum = questNum;
		}
	}

	/**
	 * Shows this canvas and starts the worker thread that runs run().
	 */
	public final void game_start() {
		Display.getDisplay(tr.instance).setCurrent(this);
		thread.start();
	}

	/**
	 * Restores a saved game from the "voodoo" record in this read order: kill count, quest step,
	 * level, 41 unit rows from slot 40 down, and uc. It then rebuilds the level assets without
	 * recreating units and settles them with 20 gravity passes. It returns false when the record
	 * cannot be loaded.
	 */
	private final boolean GameLoad (){
           	String name="voodoo";
       		if (Univer.loadRms(name, 2139)) {
			  Units = new int[41][26];
			  questKillCount=Univer.getFromRms(0);
			  questNum=Univer.getFromRms(0);
			  level=Univer.getFromRms((byte)0);
		        for (int i=40;i>=0;i--) {
		            Units[i]=Univer.getFromRms(0,26); 
		            UnitsAnime(i);
		        }
		        uc=Univer.getFromRms(0); 
                Univer.disposeRms();  		            
                loader = true;
                Image za = null;
                Image zastr = null;
                try {
                	  if (level>=0&&level<=2) za=Univer.loadXORImage("/or_1.png");
                	  else if (level>=3&&level<=5) za=Univer.loadXORImage("/or_2.png");
                	  else  if (level>=6&&level<=7) za=Univer.loadXORImage("/or_3.png");
                } catch (Exception e) {
                	try { za=Univer.loadXORImage("/or_1.png"); } catch (Exception ex) {}
                }
                try {  zastr = Univer.loadXORImage("/or_f.png"); } catch (Exception e) { }
                boolean[] opt={false,false};
             	Univer.createLoader(118 + 59,0xff0000, 0, 0, Height - 22, Width+7, 10, za, null, zastr, null,opt);
               	za = null;
               	zastr = null;
               	// All false and restart false rebuild the map and sprites but keep the Units just
               	// read, and levelLoad writes a new save at its end.
               	levelLoad(false,false);
               	game=true;
               	loader = false;
               	loaderUpDown=0;
		    	screenPosition();
			    xy_offset();
		        UnitsGrav();
		        // Both flags end false; menuMain sets game only after this returns true.
		        game=false;
		        loader = false;
				return true;		            
            }
            Univer.disposeRms();  
        return false;
    }

    /**
     * Plays the loss sound and keeps animating and drawing for at least 18 frames with keys
     * ignored, then until a key is pressed, and finally restarts the level with the values carried
     * in at its start.
     */
    private final void GameOver () {
    	key=0;
    	sound(2);
    	int j=0;
		// While j is 17 or less the key is cleared each pass, so a key can end the loop only from
		// the 19th pass on.
		while (key==0||j<17) {
			UnitsJumping(0);
			for (int i = 0; i < un_count; i++) {
				UnitsAnime(i);
	   		    gravity(i);
			  }
			if (j <= 17) {key=0;j++;}
	   		screen(100);
		}
    	// restart true keeps the map and sprites and rebuilds units through create_Units from
    	// oldLife, oldMana, oldBag and oldMoney.
    	levelLoad(false,true);
	}

	/**
	 * Writes the "voodoo" record: un_count, all 41 unit rows, level, quest step and kill count. It
	 * then marks a saved game as present, raises levelsDone and stores the options. levelLoad ends
	 * with this call, so every level start or restart overwrites the save.
	 */
	private final void GameSave (){
       	    Univer.createRms(2139); 
       	    Univer.addToRms(Univer.getByteArr(un_count));
       	    for (int i=0;i<41;i++) { //units
       	     Univer.addToRms(Univer.getByteArr(Units[i]));
       	    }
       	    Univer.addToRms(level);
       	    Univer.addToRms(Univer.getByteArr(questNum));
       	    Univer.addToRms(Univer.getByteArr(questKillCount));
	        String name="voodoo";
            Univer.saveRms(name);
            Univer.disposeRms();
            continu=true;
            levelsDone=level>levelsDone?level:levelsDone;
	        optSave();
    }

	public final int getMaxWidth(String[] s) {
		int res = 0;
		for (int i = s.length - 1; i >= 0; i--) {
			int tmp = Univer.stringWidth(s[i]);
			if (res < tmp)
				res = tmp;
		}
		return res;
	}

	private final void getMenuSize() {
		byte[] ss = Univer.load_pack("/ss.png", 0, 0);
		// records of six 16-bit values: screen width, screen height, menu x, y, w, h
		int[][] scrSizes = new int[6][ss.length / 12];
		int k = 0;
		for (int i = 0; i < scrSizes[0].length; i++) {
			for (int j = 0; j < 6; j++) {
				// Each value is two bytes, high byte first: e.g. 0x00, 0xB0 gives 176.
				scrSizes[j][i] = asm(ss[k]) * 256 + asm(ss[k + 1]);
				k += 2;
			}
		}
		menuX = 0;
		menuY = 0;
		menuW = Width;
		menuH = Height;
		// Every record is checked, so when two match the screen size the last one wins.
		for (int i = 0; i < scrSizes[0].length; i++) {
			if (scrSizes[0][i] == Width && scrSizes[1][i] == Height) {
				menuX = scrSizes[2][i];
				menuY = scrSizes[3][i];
				menuW = scrSizes[4][i];
				menuH = scrSizes[5][i];
			}
		}
	}

	/**
	 * Moves unit n vertically one pixel at a time, |u[8]| times: up for positive velocity, down
	 * for negative. The camera follows for the hero. After each pixel the tile is recomputed, and
	 * the move stops on a solid or slope tile at the feet, snapping the unit to its row top and
	 * zeroing the velocity.
	 */
	private final void grav_help(int n) {
		int tmp = 0;
		int tmp2 = 0;
		int tmp3 = 0;
		tmp = Units[n][8];
		if (Units[n][8] > 0)
			tmp2 = 1;
		else if (Units[n][8] < 0)
			tmp2 = -1;
		for (int i = 0; i < abs(tmp); i++) {
			Units[n][2] -= tmp2;
			if (n == 0)
				xyMoves(0, tmp2);
			position(n);
			int xPos = Units[n][6];
			// Column 10 is 2, so the probe is the tile under the feet; move(x, y) catches solid
			// tiles and move(x, y, 0) the slopes 1 and 2.
			if (!move(xPos, Units[n][7] + Units[n][10]) || !move(xPos, Units[n][7] + Units[n][10], 0)) {
				Units[n][8] = 0;
				tmp3 = Units[n][2] - Units[n][7] * lenY;
				Units[n][2] = Units[n][7] * lenY;
				if (n == 0)
					xyMoves(0, tmp3);
				break;
			}
		}
	}

	/**
	 * Applies gravity to unit n: velocity drops by 1 each frame while airborne or moving and is
	 * integrated by grav_help. Types 11 and 15 are exempt, so projectiles fly level.
	 */
	private final void gravity(int n) {
		if (Units[n][0] == 11)
			return;
		if (Units[n][0] == 15)
			return;
		int tmp = 0;
		boolean grav = false;
		grav = !UnitsCanDown(n, 0, 0);
		// A unit found standing while still above its row top and falling faster than 1 px per
		// frame is snapped onto the row and stopped.
		if (grav && Units[n][2] - Units[n][7] * lenY < 0 && Units[n][8] < -1) {
			Units[n][8] = 0;
			tmp = Units[n][2] - Units[n][7] * lenY;
			Units[n][2] = Units[n][7] * lenY;
			if (n == 0)
				xyMoves(0, tmp);
		}
		// E.g. a take-off velocity of 6 decrements before use and rises 5, 4, 3, 2 and 1 px, 15 px
		// in all, then pauses a frame and falls ever faster.
		if (!grav || Units[n][8] != 0) {
			Units[n][8]--;
			grav_help(n);
		}
	}

	/**
	 * Updates every unit within two screens of the hero: gravity, then input for the hero or
	 * behaviour for others, then tile position, animation, frame-triggered actions and slope
	 * fitting. Behaviour is skipped during quest step 19.
	 */
	private final void gravityControl() {
		int i = 0;
		position(0);
		for (i = 0; i < un_count; i++) {
			// Only a removed unit in the last slot is trimmed here, one per frame.
			if (i == un_count - 1 && Units[i][0] == -1) {
				un_count--;
				break;
			}
			// Units farther than twice the screen size from the hero, and removed units, are
			// frozen this frame.
			if (abs(Units[0][1] - Units[i][1]) < 2 * Width && abs(Units[0][2] - Units[i][2]) < 2 * Height
					&& Units[i][0] >= 0) {
				gravity(i);
				if (Units[i][17] > 0) {
					if (i == 0)
						keyChange();
					else if (questNum != 19)
						UnitsAttack(i);
				}
				position(i);
				UnitsAnime(i);
				UnitsAnimAction(i);
				UnitsOnUpWay(i);
			}
		}
	}

	/**
	 * Bag controls: '#', '0' and the right soft key close the bag, left and right move the
	 * selection, and fire or '5' uses the selected item. The key is always consumed at the end.
	 */
	private final void keyBag() {
		keyP = true;
		// Numeric cases are the ASCII codes of the keypad keys: 35 '#', 48 '0', 52 '4', 53 '5', 54
		// '6'.
		switch (key) {
		case SOFT_KEY2:
		case 35:
		case 48:
			bag = false;
			break;
		case FIRE:
		case 53:
			sound(6);
			// Spells need the hero idle with nothing carried: bit 4 costs 35 mana and starts
			// action 8, bit 2 costs 25 and starts action 7; too little mana only starts the mana
			// icon blink.
			if (bagIn[bagCur] == 4 && Units[0][12] == 0) {
				if (Units[0][21] < 35) {
					manaAnim = 16;
				} else if (Units[0][13] == 2) {
					Units[0][11] = 8;
					Units[0][13] = 0;
					Units[0][21] -= 35;
				}
				bag = false;
			} else if (bagIn[bagCur] == 2 && Units[0][12] == 0) {
				if (Units[0][21] < 25) {
					manaAnim = 16;
				} else if (Units[0][13] == 2) {
					Units[0][11] = 7;
					Units[0][13] = 0;
					Units[0][21] -= 25;
				}
				bag = false;
			} else if (bagIn[bagCur] == 32) {
				Units[0][17] += 50;
				if (Units[0][17] > 100)
					Units[0][17] = 100;
				Units[0][5] -= 32;
				bag = false;
			} else if (bagIn[bagCur] == 8192) {
				Units[0][17] += 50;
				if (Units[0][17] > 100)
					Units[0][17] = 100;
				Units[0][5] -= 8192;
				Units[0][5] += 32;
				bag = false;
			} else if (bagIn[bagCur] == 16384) {
				Units[0][17] += 50;
				if (Units[0][17] > 100)
					Units[0][17] = 100;
				Units[0][5] -= 16384;
				Units[0][5] += 8192;
				bag = false;
			} else if (bagIn[bagCur] == 32768) {
				Units[0][17] += 50;
				if (Units[0][17] > 100)
					Units[0][17] = 100;
				Units[0][5] -= 32768;
				Units[0][5] += 16384;
				bag = false;
			} else if (bagIn[bagCur] == 65536) {
				Units[0][17] += 50;
				if (Units[0][17] > 100)
					Units[0][17] = 100;
				Units[0][5] -= 65536;
				Units[0][5] += 32768;
				bag = false;
			} else if (bagIn[bagCur] == 16) {
				Units[0][21] += 50;
				if (Units[0][21] > 100)
					Units[0][21] = 100;
				Units[0][5] -= 16;
				bag = false;
			} else if (bagIn[bagCur] == 512) {
				Units[0][21] += 50;
				if (Units[0][21] > 100)
					Units[0][21] = 100;
				Units[0][5] -= 512;
				Units[0][5] += 16;
				bag = false;
			} else if (bagIn[bagCur] == 1024) {
				Units[0][21] += 50;
				if (Units[0][21] > 100)
					Units[0][21] = 100;
				Units[0][5] -= 1024;
				Units[0][5] += 512;
				bag = false;
			} else if (bagIn[bagCur] == 2048) {
				Units[0][21] += 50;
				if (Units[0][21] > 100)
					Units[0][21] = 100;
				Units[0][5] -= 2048;
				Units[0][5] += 1024;
				bag = false;
			} else if (bagIn[bagCur] == 4096) {
				Units[0][21] += 50;
				if (Units[0][21] > 100)
					Units[0][21] = 100;
				Units[0][5] -= 4096;
				Units[0][5] += 2048;
				bag = false;
			} else if (bagIn[bagCur] == 256) {
				Units[0][5] -= 256;
				Units[0][5] += 8;
				bag = false;
			}
			break;
		case RIGHT:
		case 54:
			// Right wraps to the first item and resets the window; reaching bagE slides the window
			// one item right.
			if (bagCur < bagMax - 1) {
				bagCur++;
			} else {
				bagCur = 0;
				bagS = 0;
				bagE = bagMaxOnScr;
			}
			if (bagCur == bagE) {
				bagE++;
				bagS++;
			}
			sound(6);
			break;
		case LEFT:
		case 52:
			if (bagCur > 0) {
				bagCur--;
			} else {
				bagCur = bagMax - 1;
				bagE = bagMax;
				bagS = bagE - bagMaxOnScr;
			}
			if (bagCur < bagS) {
				bagE--;
				bagS--;
			}
			sound(6);
			break;
		default:
			break;
		}
		key = 0;
	}

	/**
	 * Passes the key to the bag or to normal play; a key released before this frame read it is
	 * cleared afterwards, so even a short tap is handled once.
	 */
	private final void keyChange() {
		if (!bag)
			keyRead();
		else
			keyBag();
		if (keyR) {
			key = 0;
			keyR = false;
		}
	}

	// answer to the sound prompt: right-hand keys turn sound off, left-hand keys turn it on
	private final boolean keyPr() {
		switch (key) {
		case SOFT_KEY2:
		case RIGHT:
		case 35:
		case 54:
			sound = false;
			return true;
		case SOFT_KEY1:
		case FIRE:
		case LEFT:
		case 42:
		case 52:
		case 53:
			sound = true;
			return true;
		// Any other key leaves sound unchanged and returns false, so the prompt loop in run()
		// keeps waiting.
		default:
			return false;
		}
	}

	/**
	 * While loading, keys are dropped; menus and the reader get the raw code through Univer; in
	 * play the code is stored for the worker, with keyP and keyR reset to say it is not handled or
	 * released yet.
	 */
	protected final void keyPressed(int keyCode) {
		if (loader)
			return;
		if (conMenu) {
			Univer.vmKeyPressed(keyCode);
			return;
		}
		if (mainMenu) {
			Univer.vmKeyPressed(keyCode);
			return;
		}
		if (reader) {
			Univer.listKeyPressed(keyCode);
			return;
		}
		key = keyCode;
		keyP = false;
		keyR = false;
	}

	/**
	 * Turns the held key into hero actions: menu, attack, walk, drop through a platform, jump,
	 * pick up or drop an animal, or open the bag. In free camera mode the keys pan the view
	 * instead. Setting keyP marks the key as handled, so the next release clears it at once.
	 */
	private final void keyRead() {
		int[] u = Units[0];
		// A walking hero with no key held stops at once: phase 2 and action 0.
		if (u[11] == 1 && key == 0) {
			u[13] = 2;
			u[11] = 0;
		}
		UpMove = false;
		DownMove = false;
		RightMove = false;
		LeftMove = false;
		keyP = true;
		if (key != 0 && nextLevel != null)
			nextLevel = "y";
		if (!star) {
			switch (key) {
			case SOFT_KEY2:
			case 35:
				game = false;
				conMenu = true;
				key = 0;
				break;
			case SOFT_KEY1:
			case FIRE:
			case 53:
				// Attacks need no jump in progress, a hero that is not falling, quest step 3 or
				// later, an idle or walking hero and u[15] other than -1; action 6 is picked one
				// time in three, else 5.
				if (!jump && u[11] != 11 && questNum >= 3 && (u[13] == 2 || u[11] == 8 && u[15] == -1 || u[11] == 1)
						&& u[15] != -1) {
					if (random(3) == 0)
						u[11] = 6;
					else
						u[11] = 5;
					u[13] = 0;
				}
				break;
			case RIGHT:
			case 54:
				if (u[15] == -1)
					u[15] = 0;
				// The first press in a new direction only turns the hero; further presses move him
				// by his speed, e.g. from x 100 to 106 at speed 6.
				if (!jump && u[11] != 11 && (u[13] == 2 || u[11] == 1)) {
					RightMove = UnitsCanRight(0);
					if (u[14] == 1) {
						if (RightMove) {
							xyMoves(-u[3], 0);
							u[1] += u[3];
						} else {
							// At the last column the hero moves only to 2 px short of the map
							// edge.
							int tmp = (u[6] + 1) * lenX - u[1] - 2;
							xyMoves(-tmp, 0);
							u[1] += tmp;
						}
						if (u[13] == 2) {
							u[11] = 1;
							u[13] = 0;
						}
					}
					u[14] = 1;
				}
				break;
			case LEFT:
			case 52:
				if (u[15] == -1)
					u[15] = 0;
				if (!jump && u[11] != 11 && (u[13] == 2 || u[11] == 1)) {
					LeftMove = UnitsCanLeft(0);
					if (u[14] == -1) {
						if (LeftMove) {
							xyMoves(u[3], 0);
							u[1] -= u[3];
						} else {
							int tmp = u[1] - u[6] * lenX - 2;
							xyMoves(tmp, 0);
							u[1] -= tmp;
						}
						if (u[13] == 2) {
							u[11] = 1;
							u[13] = 0;
						}
					}
					u[14] = -1;
				}
				break;
			case DOWN:
			case 56:
				// drop through a platform if there is ground further below
				if (!jump && u[11] != 11) {
					// Scans rows below the feet row; the first solid or slope tile moves the hero
					// one tile lower and sets u[15] to -6, which UnitsOnUpWay counts back toward
					// 0.
					int xPos = u[6];
					for (int i = u[7] + 3; i < map_size[0][1]; i++) {
						if (!move(xPos, i) || !move(xPos, i, 0)) {
							u[2] += lenY;
							u[7]++;
							u[15] = -6;
							key = 0;
							break;
						}
					}
				}
				break;
			case UP:
			case 50:
				// With u[15] at -1 the press only clears it, without jumping.
				if (u[15] == -1) {
					u[15] = 0;
					break;
				}
				if (!jump && u[11] != 11 && (u[13] == 2 || u[11] == 6) && map2[u[6]][u[7] - 1] >= 0
						&& map2[u[6] + 1][u[7] - 1] >= 0 && (u[6] <= 0 || map2[u[6] - 1][u[7] - 1] >= 0)) {
					// jump is a scratch flag for standing here; the real take-off happens when the
					// jump animation reaches its take-off frame in UnitsAnimAction.
					jump = !UnitsCanDown(0, 0, 0);
					if (jump) {
						if (u[13] == 2 || u[11] == 1) {
							u[11] = 2;
							u[13] = 0;
						}
						jump = false;
					}
				}
				break;
			case 42:
				if (god4)
					star = true;
				key = 0;
				break;
			case 48: {
				int[] un = UnitsNear(0, 10, 30);
				boolean takeAnimal = false;
				int num = 0;
				if (un != null)
					for (int j = 0; j < un.length; j++)
						if ((Units[un[j]][0] == 7 || Units[un[j]][0] == 8) && u[12] == 0 && Units[un[j]][17] > 0) {
							takeAnimal = true;
							num = un[j];
							break;
						}
				if (takeAnimal) {
					// Carrying sets u[12] to 1 or 2 (type 7 or 8), which moves the hero to
					// animation rows 12 to 23 or 24 to 35, and the animal's slot is marked
					// removed.
					u[12] = Units[num][0] - 6;
					Units[num][0] = -1;
					u[11] = 0;
					u[13] = 0;
					key = 0;
					break;
				}
				if (u[12] > 0) {
					// release the carried animal
					int[] u1 = Units[un_count];
					u1[0] = u[12] + 6;
					u1[6] = u[6];
					u1[7] = u[7] - 1;
					u1[1] = u1[6] * lenX;
					u1[2] = u1[7] * lenY;
					u1[3] = 2;
					u1[4] = 2;
					u1[12] = 0;
					u1[16] = 0;
					u1[8] = 0;
					u1[5] = 0;
					u1[21] = 0;
					u1[20] = 0;
					u1[14] = u[14];
					u1[15] = 0;
					u1[9] = 1;
					u1[10] = 2;
					u1[11] = 0;
					u1[13] = 0;
					u1[18] = 0;
					u1[19] = 0;
					u1[13] = 0;
					u1[17] = 1;
					int xPos = u[6];
					int on = UnitsOn(xPos, u1[7]);
					if (on == 135 || on == 142) {
						u1[6] = on == 135 ? xPos : xPos - 1;
						u1[1] = u1[6] * lenX;
					}
					un_count++;
					u[12] = 0;
					u[11] = 0;
					u[13] = 0;
					UnitsAnime(0);
					u[13] = 2;
					key = 0;
					break;
				}
				if (questNum > 4) {
					bag = true;
					bagMax = 0;
					bagIn = new int[9];
					for (int i = 1; i <= 65536; i <<= 1) {
						if ((Units[0][5] & i) == i) {
							bagIn[bagMax] = i;
							bagMax++;
						}
					}
					// Visible bag items: e.g. Width 176 gives (176 - 34) / 24 = 5, capped at the
					// number owned.
					bagMaxOnScr = (Width - 34) / bagWidth;
					if (bagMaxOnScr > bagMax)
						bagMaxOnScr = bagMax;
					bagS = 0;
					bagE = bagMaxOnScr;
					bagCur = 0;
					key = 0;
				}
				break;
			}
			default:
				break;
			}
		}
		// Free camera: arrows and 2, 4, 6, 8 pan 20 px, 1, 3, 7 and 9 pan diagonally, '#' opens
		// the menu, and '*' returns the view to the hero.
		if (star) {
			switch (key) {
			case RIGHT:
			case 54:
				xyMoves(-speedX, 0);
				break;
			case LEFT:
			case 52:
				xyMoves(speedX, 0);
				break;
			case DOWN:
			case 56:
				xyMoves(0, -speedY);
				break;
			case UP:
			case 50:
				xyMoves(0, speedY);
				break;
			case 35:
				conMenu = true;
				star = false;
				game = false;
				key = 0;
				break;
			case 42:
				// Leaving free camera recentres on the hero with the same edge clamping
				// create_Units uses.
				star = false;
				x = -u[1] + 20;
				y = -u[2] + Height - y_man;
				if (map_size[0][0] * lenX + x < Width)
					x = Width - map_size[0][0] * lenX;
				if (map_size[0][1] * lenY + y < Height)
					y = Height - map_size[0][1] * lenY;
				if (x > 0)
					x = 0;
				if (y > 0)
					y = 0;
				key = 0;
				break;
			case 49:
				xyMoves(speedX, speedY);
				break;
			case 51:
				xyMoves(-speedX, speedY);
				break;
			case 55:
				xyMoves(speedX, -speedY);
				break;
			case 57:
				xyMoves(-speedX, -speedY);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Mirrors keyPressed's routing; in play, a key already handled by a frame (keyP) is cleared
	 * now, otherwise keyR asks keyChange to clear it after its frame.
	 */
	protected final void keyReleased(int keyCode) {
		if (loader)
			return;
		if (conMenu) {
			Univer.vmKeyReleased(keyCode);
			return;
		}
		if (mainMenu) {
			Univer.vmKeyReleased(keyCode);
			return;
		}
		if (reader) {
			Univer.listKeyReleased(keyCode);
			return;
		}
		if (keyP)
			key = 0;
		else
			keyR = true;
	}

	/**
	 * Loads or restarts the current level. A full load (restart false) drops and rebuilds the
	 * sprite tables, tile images, unit sheets and map. A restart keeps them and only rereads the
	 * header and recreates units. Either way it then trims un_count, loads text, places the
	 * camera, keeps one hero and writes a save.
	 */
	private final void levelLoad(boolean All, boolean restart) {
		speakDispose();
		if (!restart) {
			map_size = null;
			map1 = null;
			map2 = null;
			map3 = null;
			cu = null;
			cc = null;
		}
		Univer.loader(1);
		sysOut = 0;
		x = 0;
		y = 0;
		tmpi = 0;
		tmpj = 0;
		x_mod = 0;
		y_mod = 0;
		kol_un = 1;
		kol_unf = kol_un * 1;
		kol_nap = 175;
		un_count = 40;
		keyP = true;
		keyR = true;
		star = false;
		if (level == 0 || level == 7)
			skyColor = 3014741;
		else if (level == 1 || level == 6)
			skyColor = 6684789;
		else if (level == 2 || level == 5)
			skyColor = 9240770;
		else if (level == 3 || level == 4)
			skyColor = 2162749;
		spr_on_w = Width / lenX;
		spr_on_h = Height / lenY;
		lenYmod2 = 10;
		kvo_obg = 171;
		// On a full load All true also discards Units, so create_Units builds them fresh.
		if (!restart) {
			if (All)
				Units = null;
			units = null;
			units = new Image[2 * kol_un * kol_nap];
			obg = null;
			obg = new Image[kvo_obg + 1];
			create_cc();
		}
		create_ll();
		Univer.loader(1);
		if (!restart) {
			create_obg(true);
			create_units1();
			create_map();
		}
		// A full load with All false keeps the current Units, as GameLoad needs; every other call
		// recreates them and restores the quest step saved at level start.
		if (!All && !restart) {
			x_mod = 0;
			x = -Units[0][1] + (Units[0][14] > 0 ? 20 : -Width - 20);
			y = -Units[0][2] + Height - 60;
		} else {
			questNum = oldQuestNum;
			create_Units();
		}
		// uc comes from create_Units or from the saved game, so un_count shrinks to the units
		// actually present.
		un_count = uc;
		ll0 = null;
		ll1 = null;
		sprites = null;
		unLoad = null;
		key = 0;
		// Room for 41 unit slots plus the -1 end mark written by UnitsSort.
		unDraw = new byte[42];
		speaking = Univer.loadStringArr("/tlk.png");
		x = -Units[0][1] + (Units[0][14] > 0 ? 20 : -Width - 20);
		y = -Units[0][2] + Height - y_man;
		if (map_size[0][0] * lenX + x < Width)
			x = Width - map_size[0][0] * lenX;
		if (map_size[0][1] * lenY + y < Height)
			y = Height - map_size[0][1] * lenY;
		if (x > 0)
			x = 0;
		if (y > 0)
			y = 0;
		screenPosition();
		// only the first hero is kept
		for (int i = 1; i < un_count; i++) {
			if (Units[i][0] == 0)
				Units[i][0] = -1;
		}
		GameSave();
	}

	/**
	 * Reads the "opt" record and returns its fifth value, which menuMain uses as the highest level
	 * for its level list; it returns -1 when the record cannot be loaded.
	 */
	private final byte loadLevelNum() {
		if (Univer.loadRms("opt", 5)) {
			detail = Univer.getFromRms((byte) 0);
			continu = Univer.getFromRms(true);
			vibro = Univer.getFromRms(true);
			sound = Univer.getFromRms(true);
			byte res = Univer.getFromRms((byte) 0);
			Univer.disposeRms();
			return res;
		}
		Univer.disposeRms();
		return -1;
	}

	/**
	 * Runs the in-game menu, blocking in Univer.vmRun until a choice is made. The vibration, sound
	 * and detail toggles are read back and stored. Results -1 or 1 resume, 2 restarts the level
	 * with its preset quest step and items, and 6 saves and returns to the main menu.
	 */
	private final void menuContext() {
		byte[][] consS = { { 0, -1, 6, conIndex, 1, 2, 3, 4, 5, 6 }, { 1, 3, 1 }, { 1, 4, 1 }, { 2, 2, 0, 1, 8, 9 },
				{ 2, 2, 0, 1, 6, 7 }, { 2, 4, 0, 1, 10, 11, 12, 13 }, { 1, 5, 1 } };
		String[] consStr = { speaking[0], speaking[19], speaking[1], speaking[3], speaking[12], speaking[13],
				speaking[4], speaking[5], speaking[6], speaking[7], speaking[8], speaking[9], speaking[10],
				speaking[11] };
		conIndex = 0;
		// The six rows are centred around y_man: with a font height of 12, my is y_man - 67 and mh
		// is 6 * 16 + 6 = 102.
		int my = y_man - 3 * (Univer.getHeight() + 4) - 3 - Univer.getHeight() - 4;
		int mh = 6 * (Univer.getHeight() + 4) + 6;
		int mw = getMaxWidth(consStr) + 36;
		if (mw > Width)
			mw = Width - 10;
		int mx = Width - mw >> 1;
		// Entry 2 of rows 3, 4 and 5 holds the current choice of each toggle, set here and read
		// back from Univer.vm after vmRun.
		consS[3][2] = vibro ? (byte) 0 : (byte) 1;
		consS[4][2] = sound ? (byte) 0 : (byte) 1;
		consS[5][2] = detail;
		Univer.createVertMenu(consS, consStr, mx, my, mw, mh, Univer.getHeight() + 4, 0, 0, 0, 0, null, null, null,
				null, true);
		Univer.fType = 0;
		int res = Univer.vmRun();
		Univer.fType = 1;
		vibro = Univer.vm[3][2] == 0;
		sound = Univer.vm[4][2] == 0;
		detail = Univer.vm[5][2];
		optSave();
		switch (res) {
		case -1:
		case 1:
			conMenu = false;
			game = true;
			break;
		case 2:
			conMenu = false;
			setQuestForLevel();
			levelLoad(false, true);
			game = true;
			break;
		case 6:
			GameSave();
			game = false;
			conMenu = false;
			mainMenu = true;
			break;
		default:
			break;
		}
		Univer.disposeVertMenu();
	}

	/**
	 * Shows a loading screen whose picture is chosen by level group (0 to 2, 3 to 5, 6 to 7),
	 * falling back to or_1.png when loading fails. It then runs levelLoad, settles units with 20
	 * gravity passes and switches to play; level 0 always starts at quest step 0.
	 */
	private final void menuLoader(boolean all) {
		Image za = null;
		Image zastr = null;
		try {
			if (level >= 0 && level <= 2)
				za = Univer.loadXORImage("/or_1.png");
			else if (level >= 3 && level <= 5)
				za = Univer.loadXORImage("/or_2.png");
			else if (level >= 6 && level <= 7)
				za = Univer.loadXORImage("/or_3.png");
		} catch (Exception e) {
			try {
				za = Univer.loadXORImage("/or_1.png");
			} catch (Exception ex) {
			}
		}
		try {
			zastr = Univer.loadXORImage("/or_f.png");
		} catch (Exception e) {
		}
		boolean[] opt = { false, false };
		Univer.createLoader(178, 0xff0000, 0, 0, Height - 22, Width + 6, 10, za, null, zastr, null, opt);
		za = null;
		levelLoad(all, false);
		Univer.disposeLoader();
		game = true;
		loaderUpDown = 0;
		UnitsGrav();
		if (level == 0)
			questNum = 0;
		loader = false;
		loadAll = true;
	}

	/**
	 * Frees any game, loads options and text, and runs the main menu loop until a choice leaves
	 * it. Continue loads the save, new game and level select set the carried values and raise
	 * loader, help and credits open the reader, and exit clears cikl.
	 */
	private final void menuMain() {
		gameDispose();
		optLoad();
		createSpeaking();
		byte[][] imenu = { { 0, -1, 7, 0, 1, 2, 3, 4, 5, 6, 7 }, { 3, 21, 10, 1 }, { 1, 22, 1 }, { 3, 2, 14, 1 },
				{ 3, 3, 11, 1 }, { 1, 4, 1 }, { 1, 5, 1 }, { 1, 1, 1 }, { 1, 7, 1 }, { 3, 8, 0, 1 },
				{ 0, -1, 2, 0, 8, 9 }, { 0, -1, 3, 0, 12, 13, 9 }, { 2, 2, 0, 1, 9, 10 }, { 2, 2, 0, 1, 11, 12 },
				{ 0, -1, 1, 0, 9 }, { 1, 13, 1 }, { 1, 14, 1 }, { 1, 15, 1 }, { 1, 16, 1 }, { 1, 17, 1 }, { 1, 18, 1 },
				{ 1, 19, 1 }, { 1, 20, 1 } };
		byte lvl = loadLevelNum();
		if (god2)
			lvl = 7;
		// level selection submenu lists every level reached so far
		if (lvl >= 0) {
			// Level list row: e.g. lvl 2 gives {0, -1, 4, 0, 15, 16, 17, 9}, entries 15 to 17 for
			// levels 0 to 2 and then entry 9.
			imenu[14] = new byte[5 + (lvl + 1)];
			imenu[14][0] = 0;
			imenu[14][1] = -1;
			imenu[14][2] = (byte) (lvl + 2);
			imenu[14][3] = 0;
			imenu[14][lvl + 5] = 9;
			for (int i = 0; i < lvl + 1; i++)
				imenu[14][4 + i] = (byte) (15 + i);
		}
		if (sound)
			imenu[12][2] = 0;
		else
			imenu[12][2] = 1;
		if (vibro)
			imenu[13][2] = 0;
		else
			imenu[13][2] = 1;
		// Entry 2, which calls GameLoad, is offered only when an options record exists and god2 is
		// off.
		if (!god2 && lvl >= 0)
			imenu[0] = new byte[] { 0, -1, 7, 1, 1, 2, 3, 4, 5, 6, 7 };
		else
			imenu[0] = new byte[] { 0, -1, 6, 0, 1, 3, 4, 5, 6, 7 };
		// Built only while Univer.vmStr is null; the paths that start a game call disposeVertMenu,
		// while the reader paths leave the menu in place.
		if (Univer.vmStr == null) {
			soundm(kvo_zv, true);
			String[] imenuStr = { speaking[0], speaking[1], speaking[14], speaking[15], speaking[16], speaking[17],
					null, speaking[18], speaking[19], speaking[4], speaking[5], speaking[6], speaking[7], speaking[24],
					speaking[25], speaking[26], speaking[27], speaking[28], speaking[29], speaking[30], speaking[31],
					speaking[2], speaking[3] };
			Image or = null;
			Image or_f = null;
			try {
				or = Univer.loadXORImage("/or.png");
				if (Height > 155)
					or_f = Univer.loadXORImage("/or_f.png");
			} catch (Exception e) {
			}
			Univer.createVertMenu(imenu, imenuStr, menuX, menuY, menuW, menuH, Univer.getHeight() + 8, 0, 0, 0, 0,
					or, or_f, null, null, false);
		}
		while (mainMenu) {
			if (god2) {
				lvl = 7;
				Univer.vm[14] = new byte[5 + (lvl + 1)];
				Univer.vm[14][0] = 0;
				Univer.vm[14][1] = -1;
				Univer.vm[14][2] = (byte) (lvl + 2);
				Univer.vm[14][3] = 0;
				Univer.vm[14][lvl + 5] = 9;
				for (int i = 0; i < lvl + 1; i++)
					Univer.vm[14][4 + i] = (byte) (15 + i);
			}
			Univer.fType = 0;
			byte res = Univer.vmRun();
			if (imenu[13][2] == 0)
				vibro = true;
			else if (imenu[13][2] == 1)
				vibro = false;
			sound = Univer.vmListIndex((byte) 12) == 0;
			optSave();
			switch (res) {
			case -1:
			case 7:
				mainMenu = false;
				cikl = false;
				break;
			case 2:
				mainMenu = false;
				if (GameLoad()) {
					game = true;
					Univer.disposeVertMenu();
				} else
					mainMenu = true;
				break;
			case 5:
				reader = true;
				help = true;
				mainMenu = false;
				menuReader();
				break;
			case 6:
				reader = true;
				credits = true;
				mainMenu = false;
				menuReader();
				break;
			case 8:
				loader = true;
				level = 0;
				oldQuestNum = 0;
				questNum = 0;
				oldLife = 100;
				oldMana = 100;
				oldMoney = 0;
				oldBag = 0;
				mainMenu = false;
				Univer.disposeVertMenu();
				break;
			// Entries 15 to 22 start levels 0 to 7 with the quest step and bag that
			// setQuestForLevel presets.
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				level = (byte) (res - 15);
				setQuestForLevel();
				loader = true;
				mainMenu = false;
				Univer.disposeVertMenu();
				break;
			default:
				break;
			}
		}
		optSave();
	}

	/**
	 * Shows the credits or help text in the reader until it returns, turns on the god flags whose
	 * cheats were entered during the credits, and goes back to the main menu.
	 */
	private final void menuReader() {
		Image lo = null;
		try {
			lo = Univer.loadXORImage("/lo.png");
		} catch (Exception er) {
		}
		if (credits)
			Univer.createList("/credits.png", 400, 0, 0, Width, Height, true, false, false, lo, 14042500, 0, 0);
		if (help)
			Univer.createList("/help.png", 1100, 0, 0, Width, Height, true, false, false, lo, 14042500, 0, 0);
		Univer.listRun(false);
		if (credits) {
			if (Univer.listCheat[0])
				god2 = true;
			if (Univer.listCheat[1])
				god3 = true;
			if (Univer.listCheat[2])
				god1 = true;
			if (Univer.listCheat[3])
				god4 = true;
		}
		Univer.disposeList();
		reader = false;
		help = false;
		credits = false;
		mainMenu = true;
	}

	/**
	 * Fires effects on particular animation frames of unit n: the hero's take-off, strikes,
	 * casting and reviving; enemy strikes; the revival countdown of type 1; transformation of
	 * types 2 and 3; the repelling of type 12; and the hits of projectiles.
	 */
	private final void UnitsAnimAction(int n) {
		int cadr = -1;
		int u[] = Units[n];
		try {
			cadr = ANIMATIONS[u[18]][u[19]];
		} catch (Exception e) {
			return;
		}
		switch (u[0]) {
		case 0:
			// Hero take-off frames give upward velocity 6, a peak of 15 px, and start the
			// horizontal drift in UnitsJumping.
			if (cadr == 37||cadr == 46||cadr == 55) {
				u[8] = 6;
				u[15] = 1; 
				jump = true;
			}
			else if ((cadr == 22||cadr == 27||cadr == 32)) {
				UnitsKick(n, u[16], 5, 0,false);
				sound(0);
			}
			else if ((cadr == 93||cadr == 98||cadr == 103)) {
				UnitsKick(n, u[16]+10, 5, 0,false);
				sound(0);
			}
			
			else if (cadr == 68) {
				UnitsGenShot(u[14], u[6] + u[14], u[7]);
				sound(1);
			} else if (cadr == 79) {
				int k[] = UnitsNear(n, 10, 50);
				if (k == null)
					break;
				for (int i = 0; i < k.length; i++)
					if (Units[k[i]][0] == 1 && Units[k[i]][17] <= 0) {
						Units[k[i]][3] = u[3] + 1;//speed
						Units[k[i]][16] = u[16];
						Units[k[i]][17] = 20;
						Units[k[i]][13] = 0;
						Units[k[i]][11] = 8;
						Units[k[i]][12]=400;
						sound(1);
						break;
					}
			}
			break;
		case 1:
			if (cadr == 144) {
				// Type 1 with a positive u[12] is an ally, so its strike uses kickAll and hits
				// enemies instead of the hero.
				UnitsKick(n, u[16], 5, 0,u[12]>0);
				sound(0);
				
			}
			// A negative u[12] set in UnitsDie counts up each frame; at -1 the unit rises again
			// with 30 life, e.g. -250 revives after 249 frames.
			if (u[12]<-1) u[12]++;
			else if (u[12]==-1) {
				u[12]=0;
				u[17]=30;
				u[13]=0;
				u[11]=8;
			}
			
			break;
		case 2:
			// When types 2 and 3 reach certain frames they become the next type up, with 15 life
			// and their new row 0.
			if (cadr == 159) { UnitsKick(n, u[16], 5, 0,false);
			}
			else if (cadr == 127) {	u[0] = u[0] + 1;
				u[11] = 0; 
				u[13] = 0;
				u[17] = 15;
			}
			break;
		case 3:
			if (cadr == 110) { UnitsKick(n, u[16], 5, 0,false);
			}
			else if (cadr == 135) {	u[0] = u[0] + 1;
				u[11] = 0; 
				u[13] = 0;
				u[17] = 15;
			}
			break;
		case 4:
			if (cadr == 255) {
				UnitsKick(n, u[16], 5, 0,false);
			}
			break;
		case 5:
			if (cadr==183){
				UnitsKick(n, u[16], 15, 0,false);
				sound(0);
			}
			break;
		case 6:
                        if (cadr==197) {
                			UnitsKick(n, u[16], 5,0,false);
                			sound(0);
                        }
			break;
		case 12:
			// Type 12 strikes when the nearest unit within 20 px is the hero and he is not
			// jumping; other units walking toward it are turned around.
			int k2[] = UnitsNear(n, 1, 20);
			if (k2 == null) 
				break;
			if (!jump&&k2[0]==0) {
				UnitsKick(n, u[16], 5, 0,false);
			}
			else if (k2[0]!=0)
			for (int i2 = 0; i2 < k2.length; i2++) {
				if (Units[k2[0]][0] == 15) break;
				// turn back units that walk towards it
				if ((Units[k2[i2]][14]>0 && u[1]-Units[k2[i2]][1]>=0) ||
					(Units[k2[i2]][14]<0  && u[1]-Units[k2[i2]][1]<0)) {
					Units[k2[i2]][14] = -Units[k2[i2]][14];
					Units[k2[i2]][21] = 0; 
					if (Units[k2[i2]][12]>0&&Units[k2[i2]][0]==1) Units[k2[i2]][12]=1;
				}
			}
			break;
		case 15:
			// Projectiles hit every enemy they overlap for 100 damage and are destroyed by
			// UnitsKick on the first hit.
			UnitsKick(n, 100, 0, 0,true);
			break;
		}
	}

	/**
	 * Steps unit n's animation state machine. Phase 0 starts the row for the requested action at
	 * frame 0. Phase 1 advances one frame per call up to the frame before the control code, then
	 * phase 2 applies that code. Landing and falling override the action. Any index error resets
	 * the unit to action 0 with its phase set finished. The bounding box is refreshed last.
	 */
	private final void UnitsAnime(int n) {
		int[] state = new int[12];
		int[] u = Units[n];
            
		// Row base: 12 rows per owner, so the hero carrying animal 1 uses rows 12 to 23 and a type
		// 3 unit rows 60 to 71.
		switch (u[0]) {
		case 0:
			for (int i = 0; i < 12; i++) {
				state[i] = i + 12 * u[12];
			}
			break;
		default:
			for (int i = 0; i < 12; i++) {
				state[i] = i + 12 * (u[0] + 2);
			}
			break;
		}
		try {
			int lenAnim = ANIMATIONS[u[18]].length;
			if (lenAnim == 0) {
				u[11] = 0;
				u[18] = state[u[11]];
				u[19] = 0;
			}
			// dying enemies may drop an item
			if (Units[n][11] ==4 && Units[n][13] == 0&&Units[n][0]<=6&&Units[n][0]>=2&&questNum>4&&questNum!=12) {
			    int ran=random(100);
			    if (ran<20)
			     UnitsGenerator(120, 0, 1, Units[n][6],Units[n][7]);
			    else if (ran<40)
		 	     UnitsGenerator(122, 0, 1, Units[n][6],Units[n][7]);
			    else if (ran<60)
					     UnitsGenerator(123, 0, 1, Units[n][6],Units[n][7]);
		    }
			// Control code 0 returns to action 0, except for the death animations of types 2 to 6,
			// which keep their last frame as a corpse.
			if (u[13] == 2&&ANIMATIONS[u[18]][lenAnim - 1] == 0&&(u[11]!=4||u[0]<=1||u[0]>=7)) {
				u[11] = 0;
				u[18] = state[u[11]];
				u[19] = 0;
			}
			// Code 2 loops from frame 0 and code -2 removes the unit once the second-last entry is
			// reached.
			if (u[13] == 2&&u[19] == lenAnim - 2&&ANIMATIONS[u[18]][lenAnim - 1] == 2)
				u[19] = 0;
			if (u[13] == 2&&u[19] == lenAnim - 2&&ANIMATIONS[u[18]][lenAnim - 1] == -2)
				u[0] = -1;
			if ((u[11] == 0 || u[13] == 1)&&u[19] < lenAnim - 2) {
				u[19] = u[19] + 1;
			}
			if (u[13] == 1 && u[19] == lenAnim - 2) { // останавливаем анимацию
				u[13] = 2;
			}
			// A finished jump or fall (actions 2 and 11) that ends standing becomes the landing
			// action 10.
			if ((u[11] == 2 || u[11] == 11) && !UnitsCanDown(n, 0, 0) && u[13] == 2) {
				u[11] = 10;
				u[13] = 0;
			}
			// Any living unit moving down switches to the falling action 11.
			if (u[8]<0&&u[17]>0) {
				u[11] = 11;
				u[13] = 0;
			}
			if (u[13] == 0) {// остановка последнего кадра анимации и запуск первого
				u[18] = state[u[11]];
				u[19] = 0;
				u[13] = 1;
			}
			lenAnim = ANIMATIONS[u[18]].length;
			if (lenAnim == 0) {
				u[11] = 0;
				u[18] = state[u[11]];
				u[19] = 0;
			}
		} catch (Exception e) {
			u[11] = 0;
			u[18] = state[u[11]];
			u[19] = 0;
			u[13] = 2;
		}
		UnitsGetSize(n);
	}

	/**
	 * Enemy behaviour per frame for types 1 to 9 and projectiles. Units face the target while
	 * chasing, lose interest when it is too far, start the attack action in range, and otherwise
	 * walk through UnitsXmove. The target (utk) is the hero unless the unit is an ally.
	 */
	private final void UnitsAttack(int n) {
		if (Units[n][0] > 9&&Units[n][0]!=15||Units[n][0] < 1) return;
		// Projectiles move speed times facing pixels per frame and restart their animation
		// whenever it finishes.
		if (Units[n][0]==15){
			Units[n][1] += Units[n][14]*Units[n][3];
			if (Units[n][13] == 2)
				Units[n][13] = 0;
			return;
		}
		// Type 6 waits in action 8 until the hero is within 3 columns, then switches to action 7
		// and starts chasing.
		if (Units[n][0] == 6&&Units[n][11]==8 ) {
			if (abs(Units[0][6] - Units[n][6])>3) return;
			Units[n][11] = 7;
			Units[n][13] = 0;
			Units[n][21] = 1;
		}
		int utk=0;
		// An ally counts its lifetime down and dies at 0; it targets the first living enemy of
		// type 0 to 6 within 200 px that is not in action 7 or 8.
		if (Units[n][0] == 1&&Units[n][12]>0){
			Units[n][21] = 1;
			Units[n][12]--;
			if (Units[n][12]==0) {
				UnitsDie(n,100);
				return;
			}
			int[] un=UnitsNear(n,20,200);
			if (un!=null)
			 for (int i=0;i<un.length;i++)
				if (un[i]>0&&Units[un[i]][17]>0&&Units[un[i]][0]<=6&&Units[un[i]][11]!=7&&Units[un[i]][11]!=8) {
					utk=un[i];
					break;
				}  
			
		}
		// A chasing unit turns to face a target more than 30 px away and gives up beyond Width +
		// 20 px across or 30 px down.
		if (Units[n][21] == 1) {
			if (Units[utk][1] + 30 < Units[n][1])
				Units[n][14] = -1;
			else if (Units[utk][1] - 30 > Units[n][1])
				Units[n][14] = 1;
			if (abs(Units[utk][1] - Units[n][1]) > Width + 20
				|| abs(Units[utk][2] - Units[n][2]) > 30) {
				Units[n][21] = 0;
			}
		}
		if (Units[n][0] < 7 && Units[n][21] == 0) {
			if (((Units[utk][1] - Units[n][1]) > 0 && Units[n][14] > 0) ||
				((Units[utk][1] - Units[n][1]) < 0 && Units[n][14] < 0)) {
				Units[n][21] = 1;
			}
		}
		// Attack when within 20 px vertically, facing the target, of type 1 or 5 and up, and 20 to
		// 60 px away across (70 for type 5); e.g. a gap of 50 qualifies.
		if (abs(Units[n][2] - Units[utk][2]) < 20
				&& (
				(Units[utk][1] - Units[n][1] > 0 && Units[n][14] > 0) ||
						(Units[utk][1] - Units[n][1] < 0 && Units[n][14] < 0))
				&& (Units[n][0] == 1 || Units[n][0] > 4 )
				&& (abs(Units[n][1] - Units[utk][1]) <= 60  || (Units[n][0] == 5&&abs(Units[n][1] - Units[utk][1]) <= 70))
				&& abs(Units[n][1] - Units[utk][1]) >= 20) {
			Units[n][21] = 1;
			if (Units[n][12]>0&&utk==0) return;
			if (Units[n][13] == 2) {
				Units[n][13] = 0;
				Units[n][11] = 5;
			}
		}
		// Walking happens only once the current animation is finished or already a walk, and only
		// for units with a speed.
		if ((Units[n][13] == 2 || Units[n][11] == 1) && Units[n][3] != 0) {
			UnitsXmove(n);
			if (Units[n][13] == 2) {
				Units[n][11] = 1;
				Units[n][13] = 0;
			}
		}

	}

	/**
	 * True when unit n can move down: the tile under its feet, shifted by dx and dy, lies within
	 * the map and passes all three move() tests. The third test checks tiles 135 and 142 only for
	 * types 7 and 8. False therefore means standing.
	 */
	private final boolean UnitsCanDown(int n, int dx, int dy) {
	       return (Units[n][7]
						+ Units[n][10] + dy <= map_size[0][1])
						&& move(Units[n][6] + dx,
								Units[n][7] + Units[n][10] + dy)
						&& move(Units[n][6] + dx,
								Units[n][7] + Units[n][10] + dy,0) 
						&& move(Units[n][6] + dx,
								Units[n][7] + Units[n][10] + dy,
								Units[n][0]<=6||Units[n][0]>=9);	
	}

	/**
	 * Only the map edges limit sideways moves; tiles never do.
	 */
	private final boolean UnitsCanLeft(int n) {
		if (Units[n][6] - 1 < 0)
			return false;
		return true;
	}

	private final boolean UnitsCanRight(int n) {
		if (Units[n][6] + 1 >= map_size[0][0])
			return false;
		return true;
	}
    /**
     * Applies damage to unit n. The hero flinches (action 3) and vibrates. A death starts action 4
     * and its sound and may schedule a revival or a mana reward. Units already at 0 life ignore
     * further damage, and the hero ignores all damage under god1.
     */
    private final void UnitsDie(int n,int damage) {
    	if (god1&&n==0) return;
    	if (Units[n][17]>0){
    		if (n==0) {
			if (Units[n][17]<=0) sound(1);
			else  {
				Units[n][13]=0;
				Units[n][11]=3;
				sound(0);
			}
			if (vibro) Snd2.vibro();
		    }
    	    Units[n][17]-=damage;
    		if (Units[n][17]<=0){
    		// A type 1 unit killed by a weak hit (under 25) that is not an ally revives later:
    		// u[12] gets -100 to -599 frames, counted up in UnitsAnimAction.
    		if (Units[n][0]==1&& damage < 25 && Units[n][12]==0)
    			Units[n][12] = -100-random(500);
    		// An animal of type 7 or 8 dying on tile 135 or 142 gives the hero 50 mana (capped at
    		// 100); otherwise, on level 1, kills of types up to 6 add to the quest kill count.
    		if (Units[n][0]==7||Units[n][0]==8){
	    		int xPos=UnitsOn(Units[n][6],Units[n][7]); 
    			if (xPos==135||xPos==142) {
    				      Units[0][21]+=50;
    				      if (Units[0][21]>100) Units[0][21]=100;
    			}
    		}   
    		else if (level==1&&Units[n][0]<=6) questKillCount++;
	    	Units[n][11]=4;
	    	Units[n][13]=0;
	    	switch (Units[n][0]){
    		 case 0:
    		 case 2:
    		 case 3:
    		 case 4:
    		 case 7: 
    		 case 8: sound(5);break;
    		 case 1: sound(2);break;
    		 case 5: 
    		 case 6: 
    		 case 15: sound(4);break;
	    	}
		    }
    		else if  (Units[n][0]>=2&&Units[n][0]<=3) {
	    		// Types 2 and 3 that survive the hit play the hit action 3.
	    		Units[n][11]=3;
    		    Units[n][13]=0;
	    	}	
		    return;
	      }
    	
    }

	/**
	 * Adds a projectile at tile (xPos, yPos) facing vside: type 15, speed 10, life 50, already in
	 * action 1. Trailing removed slots are trimmed first so their rows are reused; negative tiles
	 * and a full table of 41 rows are rejected.
	 */
	private final void UnitsGenShot(int vside, int xPos, int yPos) {
		while (Units[un_count - 1][0] == -1) {
			un_count--;
		}
		if (xPos < 0 || yPos < 0) return;
		int i = un_count;
		if (i + 1 > Units.length)  return;
		int[] u = Units[un_count];
		un_count++;
			u[0] = 15;
			u[6] = xPos;
			u[7] = yPos;
			u[1] = u[6] * lenX + lenYmod2;
			u[2] = u[7] * lenY;
			u[6] = (u[1] / lenX);
			u[8] = 0;
			u[5] = 0;
			u[21] = 0;
			u[20] = 0;
			u[17] = 50;
			u[14] = vside;
			u[15] = 0;
			u[9] = 1;
			u[10] = 2;
			u[11] = 1;
			u[13] = 0;
			u[18] = 0;
			u[19] = 0;

			u[3] = 10;//speed
			u[4] = 0;
			u[12] = 0;
			u[16] = 0;
			u[5] = 0;
	}

	/**
	 * Adds a unit of the given type, action and facing at tile (xPos, yPos) with 1 life, reusing
	 * trailing removed slots and rejecting negative tiles or a full table.
	 */
	private final void UnitsGenerator(int type, int state, int vside, int xPos, int yPos) {
		while (Units[un_count - 1][0] == -1) {
			un_count--;
		}
		if (xPos < 0 || yPos < 0) return;
		int i = un_count;
		if (i + 1 > Units.length)  return;
		int[] u = Units[un_count];
		un_count++;
			u[0] = type;
			u[6] = xPos;
			u[7] = yPos;
			u[1] = u[6] * lenX + lenYmod2;
			u[2] = u[7] * lenY;
			u[6] = (u[1] / lenX);
			// Pickups (types above 14 except 113) get upward velocity 5 so they pop up before
			// falling to the ground.
			u[8] = type>14&&type!=113 ? 5 : 0 ;
			u[5] = 0;
			u[21] = 0;
			u[20] = 0;
			u[17] = 1;
			u[14] = vside;
			u[15] = 0;
			u[9] = 1;
			u[10] = 2;
			u[11] = state;
			u[13] = 0;
			u[18] = 0;
			u[19] = 0;
			// Only type 5 walks, at 8 px per step; others get speed 0.
			u[3] = type!=5 ? 0 : 8;//speed
			u[4] = 0;
			u[12] = 0;
			u[16] = 0;
			u[5] = 0;
	}


	/**
	 * Computes unit n's world bounding box over the visible layers of its current frame into
	 * columns 22 to 25. UnitsKick uses that box as the target's hit area, so it must be current
	 * after each animation step.
	 */
	private final void UnitsGetSize(int n) {
		if (Units[n][0] < 0)  return;
		int[] u = Units[n];
		try {
			int cadr, unPosX, unPosY, x1, y1, uspr, flipcu, x2, y2;
			cadr = ANIMATIONS[u[18]][u[19]];
			unPosX = u[1]+lenYmod2;
			unPosY = u[2]+lenY2+5;
			x1 = unPosX;
			x2 = unPosX;
			y1 = unPosY;
			y2 = unPosY;
			flipcu = u[14] < 0 ? -1 : 1;

			// bounding box over all sprite layers of the current frame
			for (int j = 0; j < animLayers; j++) {
				try {
					uspr = asm(ca[2 + 3 * j][cadr]);
					if (j==0) uspr = questNum < 3 ?  (uspr ==14 ? 25 : uspr) : uspr;
					// When mirrored, a layer's left edge is its negated offset minus the sprite
					// width, matching drawSprite's right anchor.
					if (x1 > unPosX + flipcu * ca[3 * j][cadr] -
							(flipcu < 0 ? cu[2][asm(ca[2 + 3 * j][cadr])] : 0)) {
						x1 = unPosX + flipcu * ca[3 * j][cadr]-
							(flipcu < 0 ? cu[2][asm(ca[2 + 3 * j][cadr])] : 0);
					}
					if (x2 < unPosX + flipcu * ca[3 * j][cadr] + cu[2][uspr]-
							(flipcu < 0 ? cu[2][asm(ca[2 + 3 * j][cadr])] : 0)) {
						x2 = unPosX + flipcu * ca[3 * j][cadr] + cu[2][uspr]-
							(flipcu < 0 ? cu[2][asm(ca[2 + 3 * j][cadr])] : 0);
					}
					if (y1 > unPosY + ca[3 * j + 1][cadr]- cu[3][uspr]) {
						y1 = unPosY + ca[3 * j + 1][cadr]- cu[3][uspr];
					}
					if (y2 < unPosY + ca[3 * j + 1][cadr]) {
						y2 = unPosY + ca[3 * j + 1][cadr];
					}
				} catch (Exception ae) {
					break;
				}

			}

			u[22] = x1;
			u[23] = x2;
			u[24] = y1;
			u[25] = y2;
		} catch (Exception e) {
		}
	}

	/**
	 * Runs 20 rounds of gravity, tile position and animation for all units so they settle on the
	 * ground before the first frame.
	 */
	private final void UnitsGrav() {
		int n;

		for (int i = 0; i < 20; i++) {
			for (n = 0; n < un_count; n++) {
				gravity(n);
				position(n);
				UnitsAnime(n);
			}
		}
	}

	/**
	 * Hero only: while jumping he drifts by his speed each frame in his facing direction, stopping
	 * 2 px short of the map edge, until he stands with zero velocity.
	 */
	private final void UnitsJumping(int n) {
		if (n != 0)
			return;
		if (!UnitsCanDown(n,0,0)
			&& Units[n][8] == 0
			&& jump) {
			jump = false;
		}
		if (jump)
			if (Units[n][14] == -1) {
				LeftMove = UnitsCanLeft(n);
				if (LeftMove) {
					xyMoves(Units[n][3], 0);
					Units[n][1] -= Units[n][3];
				} else {
					int tmp = (Units[n][1] - Units[n][6] * lenX)-2;
					xyMoves(tmp, 0);
					Units[n][1] -= tmp;
				}
			} else if (Units[n][14] == 1) {
				RightMove = UnitsCanRight(n);
				if (RightMove) {
					xyMoves(-Units[n][3], 0);
					Units[n][1] += Units[n][3];
				} else {
					int tmp = ((Units[n][6] + 1) * lenX - Units[n][1]) -2;
					xyMoves(-tmp, 0);
					Units[n][1] += tmp;
				}
			}
	}

	/**
	 * Resolves one strike of unit n. The hit box comes from the frame's weapon layer, shrunk by
	 * rad on each side, and the first eligible unit whose box overlaps it takes the damage. Quest
	 * hooks fire as the loop scans. Projectiles are destroyed on impact, and a positive offset
	 * knocks the target back.
	 */
	private final void UnitsKick(int n, int damage, int offset, int rad,boolean kickAll) { 
		int xh = Units[n][1]+lenYmod2;
		int yh = Units[n][2]+lenY2+5;
		int wh = 0;
		int hh = 0;
		int cadr = ANIMATIONS[Units[n][18]] [Units[n][19]];
		byte flipcu = 0;
		if (Units[n][14] < 0) {
			flipcu = -1;
		} else {
			flipcu = 1;
		}
		int i0;
		// hit box is the first layer whose sprite is marked as a weapon
		for (int j=0; j < animLayers; j++) {
            if (cu[6][asm(ca[2 + 3 * j][cadr])] != 1 ) continue;
			xh += (flipcu * ca[3*j][cadr])-(flipcu < 0 ? cu[2][asm(ca[2 + 3 * j][cadr])] : 0);
		    yh += ca[3*j+1][cadr]-
			   cu[3][asm(ca[2 + 3 * j][cadr])];
		    wh = xh + cu[2][asm(ca[2 + 3 * j][cadr])];
		    hh = yh + cu[3][asm(ca[2 + 3 * j][cadr])];
	        break;
	    }
		xh += rad;
		yh += rad;
		wh -= 2*rad;
		hh -= 2*rad;
		for (i0 = 0; i0 < un_count; i0++) {
			int[] u = Units[i0];
			// Quest step 11 on level 3: the hero striking a type 10 unit in action 7 within one
			// column switches it to action 8 and drops item 116 (bag bit 0x40).
			if (questNum==11&&level==3&&u[0]==10&&n==0&&u[11]==7&&abs(Units[n][6] - u[6])<=1){
				u[11]=8;
				u[13]=0;
				UnitsGenerator(116, 0, 1, Units[n][6]+1, Units[n][7]-2);
			}
			// Quest step 19 on level 7: striking the doll (type 113) within one column turns it
			// into type 115, which quest() checks.
			if (questNum==19&&level==7&&u[0]==113&&n==0&&abs(Units[n][6] - u[6])<=1){
				u[0]=115;
			}
			    // Eligible targets: with kickAll, living enemies of type 1 to 6 not in action 7 or
			    // 8; for the hero, types under 9 not in those actions and not allies; for other
			    // attackers without kickAll, the hero.
			    if (i0 != n
				&& u[17]>0
				&& ((kickAll&&u[0]!=0)&&u[11]!=8&&u[11]!=7&&u[0]<=6
			     ||(n==0&&u[0] < 9 && u[11]!=8 && u[11]!=7 && u[12]<=0)||(Units[n][0]>0&&u[0]==0&&!kickAll))
				) {
				int x1 = u[22]+5; 
				int x2 = u[23]-5; 
				int y1 = u[24]+1; 
				int y2 = u[25]-1; 
				if ( collision(xh, yh, wh - xh, hh - yh, x1, y1, x2 - x1,
					     y2 - y1)
				) { 
					// Only the first overlapping target is hit; the method returns after it.
					UnitsDie(i0,damage);
					if (Units[n][0]==15) UnitsDie(n,100);
					if (u[0] > 0 && u[0] <= 6) u[21] = 1;
					if (offset!=0&&(u[0]<=6||u[0]>=9)){
						// knock the target back
						if (Units[n][0]!=12&&Units[n][14] < 0||
							Units[n][0]==12&&xh>x1)
						 {
							// The target is pushed away from the attacker, or from type 12 by
							// relative position, and only where the map edge allows.
							if (offset>0&&UnitsCanLeft(i0)) u[1] -= offset;
							else if (offset < 0&&UnitsCanRight(i0)) u[1] -= offset;
						 }
						else {
	  					  if (offset < 0&&UnitsCanLeft(i0)) u[1] += offset;
						  else if (offset>0&&UnitsCanRight(i0)) u[1] += offset;
						 }
						// Slope fitting runs facing both ways so a pushed unit lands on the slope
						// surface whichever way it faces.
						u[15] = 0;
						position(i0);
						UnitsOnUpWay(i0);
						u[14] = -u[14];
						UnitsOnUpWay(i0);
						u[14] = -u[14];
						
					}
					return;
				} 
			} 

		}                
	}

	/**
	 * Returns up to maxcount other unit slots whose position lies within rad px on both axes (a
	 * square, not a circle), in slot order, or null when there are none. Dead units are included,
	 * so callers check life themselves.
	 */
	private final int[] UnitsNear(int n,int maxcount, int rad) { 
		int[] res = null;
        res = new int[maxcount];
        int[] res1=null;
        int count=0;
		int xPos = Units[n][1];
		int yPos =  Units[n][2];
        try {
         for (int i = 0; i < maxcount; i++) res[i] = -1;
		 for (int i = 0; i < un_count&&count<maxcount; i++) {
			  if (i!=n&&  abs(xPos- Units[i][1])<rad && abs(yPos- Units[i][2])<rad && Units[i][0]>=0) {
				  res[count] = i;
				  count++;
			  }
		}
         res1 = new int[count];
         for (int i = 0; i < count; i++) res1[i] = res[i];
        } catch (Exception e) { return null; }
        res = res1;
        return count>0 ? res : null;
	}

	/**
	 * Front-layer tile at row + 2, the feet row, matching UnitsCanDown's probe with column 10 = 2.
	 */
	private final short UnitsOn(int x, int y) {
		return map3[x][y+2];
	}
	
	// keeps units on slope tiles (1 and 2)
	private final void UnitsOnUpWay(int n) {
		int[] u = Units[n];
		if (u[11]==2) return; 
		if (u[0]==15) return;
		int xPos = u[6];
		int tmp = u[2];
		// Tile 2 slopes down to the right: the surface y grows with the x offset in the tile, e.g.
		// 12 px into the tile puts y 12 px below the row top.
		if (UnitsOn(xPos , u[7]) ==2) {
			u[2] = u[7]*lenY + (u[1] - xPos * lenX);
		} else if (UnitsOn(xPos , u[7] + 1) ==2) {
			u[2] = u[7]*lenY + (u[1] - xPos * lenX) + lenY;
		} else if (UnitsOn(xPos , u[7] - 1) ==2
				&& u[14] < 0 && u[15]==0) {
			u[2] = u[7]*lenY + (u[1] - xPos * lenX) - lenY;
		} else if (UnitsCanDown(n,0,0)  && UnitsCanLeft(n) && UnitsOn(xPos - 1 , u[7]-1) ==2) {	
			u[2] = u[7]*lenY + lenY;
		} else if (UnitsCanDown(n,0,0)  && UnitsCanLeft(n) && UnitsOn(xPos - 1 , u[7]) ==2) {	
			u[2] = u[7]*lenY + lenY;			
		} else if (UnitsOn(xPos , u[7]) == 1) {
			u[2] = u[7] * lenY + ((xPos + 1) * lenX - 1 - u[1]);
		} else if (UnitsOn(xPos , u[7] + 1)==1) {
			u[2] = u[7]*lenY + ((xPos + 1) * lenX - 1 - u[1]) + lenY;
		} else if (UnitsOn(xPos , u[7] - 1) ==1
				&& u[14] > 0 && u[15]==0) {
			u[2] = u[7]*lenY + ((xPos + 1) * lenX - 1 - u[1]) - lenY;
		} else if (UnitsCanDown(n,0,0)  && UnitsOn(xPos + 1 , u[7]-1)==1) {
			u[2] = u[7] * lenY + lenY;
		} else if (UnitsCanDown(n,0,0)  && UnitsOn(xPos + 1 , u[7])==1) {
			u[2] = u[7]*lenY + lenY;	
		} else if (!UnitsCanDown(n,0,0)&& u[2]==tmp) {
			u[2] = u[7] * lenY ;
		}
		// For the hero the camera moves by the same vertical change, keeping him still on screen.
		if (n==0) {
			tmp -=  u[2];
			xyMoves(0, tmp);
		}
		// u[15] decays one step toward 0 per call; the extra step at -1 below an upward slope
		// clears it two frames sooner.
		if ( (UnitsOn(xPos , u[7] - 1) ==2) && u[14]<0 && u[15]==-1) u[15]--;
		if ( (UnitsOn(xPos , u[7] - 1) ==1) && u[14]>0 && u[15]==-1) u[15]--;		
	    if (u[15]<0) u[15]++;	
	    if (u[15]>0) u[15]--;	
	}

	/**
	 * Builds the draw list: first dead units and types 10 to 14, then living others, each pass
	 * from the highest slot down, so living characters are drawn on top. Only units within one
	 * screen of the hero are listed, unless the free camera is on.
	 */
	private final void UnitsSort() {
		byte num = 0;
		for (byte k = 0; k < 2; k++) {
			for (byte i = (byte) (un_count - 1); i >= 0; i--) {
				if (Units[i][0] < 0) {
					continue;
				}
				if ((((Units[i][0] < 10 || Units[i][0] > 14) && Units[i][17] > 0 && k == 1)
						|| ((Units[i][17] <= 0 || Units[i][0] >= 10 && Units[i][0] <= 14) && k == 0))
						&& ((abs(Units[0][1] - Units[i][1]) < Width && abs(Units[0][2]
								- Units[i][2]) < Height) || star)) {
					unDraw[num] = i;
					num++;
				}
			}
		}
		// At most 41 slots are listed, so the end mark fits the 42 bytes of unDraw.
		unDraw[num] = -1;
	}

	/**
	 * Wandering for units not chasing. Idle units turn 10% of the time and end the idle 5% of the
	 * time, after which UnitsAttack starts a walk. Walking units stop 1% of the time or turn and
	 * stop 1% of the time. Otherwise the unit steps by its speed and reverses at the map edges.
	 */
	private final void UnitsXmove(int n) {
		if (Units[n][21] == 0) {
			if (Units[n][11] == 0) {
				Units[n][13] = 0;
				if (random(100) < 10) {
					Units[n][14] = -1 * Units[n][14];
				}
				if (random(100) < 5) {
					Units[n][13] = 2;
				}
				return;
			} else if (random(100) == 0) {
				Units[n][11] = 0;
				Units[n][13] = 0;
				return;
			} else if (random(100) == 0) {
				Units[n][14] = -Units[n][14];
				Units[n][11] = 0;
				Units[n][13] = 0;
				return;
			}

		}
		// At the first or last column the facing flips, so units bounce between the map edges.
		if (Units[n][6] > 0 && Units[n][14] < 0) {
			if (UnitsCanLeft(n)) {
				Units[n][1] -= Units[n][3];
			} else {
				Units[n][21] = 0;
				Units[n][14] = 1;
			}
		} else
			Units[n][14] = 1;

		if (Units[n][6] < map_size[0][0] - 1 && Units[n][14] > 0) {
			if (UnitsCanRight(n)) {
				Units[n][1] += Units[n][3];
			} else {
				Units[n][21] = 0;
				Units[n][14] = -1;
			}
		} else
			Units[n][14] = -1;
	}

	/**
	 * Box overlap by centre distance: (0, 0, 10, 10) and (8, 0, 10, 10) have centres 8 apart,
	 * under 5 + 5, so they overlap; at 10 apart they only touch and do not.
	 */
	private boolean collision(int x0, int y0, int w0, int h0, int x1, int y1,
			int w1, int h1) {
		int AxisRadiusW1 = w0>>1;
		int AxisRadiusW2 = w1>>1;
		int AxisRadiusH1 = h0>>1;
		int AxisRadiusH2 = h1>>1; 
		int AxisActualX = x0 + AxisRadiusW1 - (x1+AxisRadiusW2);
		if (AxisActualX < 0) AxisActualX *= -1;
		if (AxisRadiusW1+AxisRadiusW2 <= AxisActualX) return false;
		int AxisActualY = y0 + AxisRadiusH1 - (y1+AxisRadiusH2);
		if (AxisActualY < 0) AxisActualY *= -1;
		if (AxisRadiusH1+AxisRadiusH2 <= AxisActualY) return false;
		return true;
		
	}

	/**
	 * z true passes any tile in the map; otherwise tiles 135 and 142 block; every move() variant
	 * fails below the map's last row plus one.
	 */
	private final boolean move(int x, int y,boolean z) {
		if (y > map_size[0][1])
			return false;
		if (z) return true;
		int num = map3[x][y];
		return (num != 135 && num != 142);
	}

	/**
	 * Fails on the slope tiles 1 and 2, letting callers treat slopes as ground.
	 */
	private final boolean move(int x, int y,int z) {
		if (y > map_size[0][1])
			return false;
		int num = map3[x][y];
		return (num != 1 && num != 2);
	}

	
	/**
	 * Passable tiles are 30 and up, 0 to 3, 7, 11, 16 and 19 to 21; every other tile number
	 * blocks.
	 */
	private final boolean move(int x, int y) {
		if (y > map_size[0][1])
			return false;
		int num = map3[x][y];
		return num >= 30 || num <= 3 || num == 7 || num==11 || num==16 || num==19 || num==20 || num==21;
	}

	/**
	 * Reads the "opt" record into the options and levelsDone; when it cannot be loaded it writes
	 * the current values through optSave. Any exception returns false.
	 */
	private final boolean optLoad (){
		try{
		    Univer.createRms(5); 
			if (Univer.loadRms("opt", 5)) {
			detail=Univer.getFromRms((byte)0);
			continu=Univer.getFromRms(false);
			vibro=Univer.getFromRms(false);
			sound=Univer.getFromRms(false);
			levelsDone=Univer.getFromRms((byte)0);
			Univer.disposeRms(); 
			return true;
		    }
		Univer.disposeRms();
		optSave();
		return false;
		} catch(Exception e) {return false;}
    }	

    /**
     * Writes levelsDone, sound, vibro, continu and detail to the "opt" record; any exception
     * releases the record buffer and returns false.
     */
    private final boolean optSave (){
		try{
		    Univer.createRms(5); 
		    Univer.addToRms(Univer.getByteArr(levelsDone));
		    Univer.addToRms(Univer.getByteArr(sound));
		    Univer.addToRms(Univer.getByteArr(vibro));
		    Univer.addToRms(Univer.getByteArr(continu));
		    Univer.addToRms(Univer.getByteArr(detail));
		    Univer.saveRms("opt"); 
		    Univer.disposeRms();
			return true;
		} catch(Exception e) {Univer.disposeRms();return false;}
    }	
	
	/**
	 * Draws whatever mode is active. In play: the map (or the white quest flash), the bag overlay
	 * and the level message box. Otherwise the menus, the reader, the loader, the sound prompt or
	 * the logo with its sliding strip. Exceptions are swallowed so one failed frame does not stop
	 * drawing.
	 */
	public void paint(Graphics g) {
		try {
			if (game) {
				if (!questFlash)
					drawMap(g);
				else {
					g.setColor(0xffffff);
					g.fillRect(0, 0, Width, Height);
				}
				if (bag)
					drawBag(g);
				if (nextLevel != null) {
					g.setColor(0x555555);
					g.fillRect(8, y_man
							- Univer.getHeight() - 2, Width - 20 + 4, 5
							* Univer.getHeight() + 4);
					g.setColor(0);
					g.fillRect(10, y_man - Univer.getHeight(), Width - 20, 5
							* Univer.getHeight());

					String s0 = nextLevel.substring(0, 6);
					String s1 = nextLevel.substring(8, nextLevel.length());
					Univer.drawString(g, s0, x_man, y_man + 0
							* Univer.getHeight(), Graphics.TOP
							| Graphics.HCENTER);
					Univer.drawString(g, s1, x_man, y_man + 1
							* Univer.getHeight() + 4, Graphics.TOP
							| Graphics.HCENTER);

				}
			} else if (conMenu) {
				Univer.paintVertMenu(g);
			} else if (reader) {
				Univer.paintList(g);
			} else if (mainMenu) {
				Univer.paintVertMenu(g);
			} else if (loader) {
				Univer.paintLoader(g);
				Univer.fType = 0;
				if (pressAny)
					Univer.drawString(g, speaking[23], 2, Height
							- Univer.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
				Univer.fType = 1;
			} else if (quest != null) {
				g.setColor(0);
				g.fillRect(0, 0, Width, Height);
				g.drawImage(logo, x_man, y_man, Graphics.VCENTER
						| Graphics.HCENTER);
				// blinking prompt
				if (sndSplash<4)
				Univer.drawString(g, quest, x_man, y_man, Graphics.VCENTER
						| Graphics.HCENTER);
                // sndSplash cycles 0 to 7 per repaint and the question shows for 0 to 3, so it
                // blinks every 4 frames.
                sndSplash++;
               if (sndSplash>=8) sndSplash=0;
				Univer.drawString(g, speaking[21], 5, Height
						- Univer.getHeight(), Graphics.VCENTER
						| Graphics.LEFT);
				Univer.drawString(g, speaking[22], Width - 5, Height
						- Univer.getHeight(), Graphics.VCENTER
						| Graphics.RIGHT);

			} else {
				g.setColor(0);
				g.fillRect(0, 0, Width, Height);
				if (logo != null)
					g.drawImage(logo, x_man, y_man, Graphics.VCENTER
							| Graphics.HCENTER);
				if (logostr != null)
					g.drawImage(logostr, logoStrX,
							logoStrY, Graphics.HCENTER | Graphics.TOP);
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Tile from pixel by integer division, e.g. x 130 gives column 6.
	 */
	private final void position(int n) {
		Units[n][6] = (Units[n][1] / lenX);
		Units[n][7] = (Units[n][2] / lenY);
	}

	/**
	 * Runs the current story step, blocking the frame while its dialogue and scenes play. Steps
	 * wait for a level, a position, a nearby unit, an item bit or a kill count, then advance
	 * questNum. Fixed slot numbers (2, 3, 4, 20, 22, 24) name units by their order in the level's
	 * unit list.
	 */
	private final void quest() {
		int[] u;
		switch (questNum) {
		case 0:
			// Step 0 opening scene: slot 2 alternates actions 8 and 7 for five rounds of 400 ms
			// while slot 3 is killed outright.
			Units[2][11] = 7;
			Units[2][13] = 0;
			UnitsAnime(2);
			questSay(0, speaking[32]);
			questSay(0, speaking[33]);
			UnitsDie(3,100);
			for (int i = 0; i < 5; i++) {
				Units[2][11] = 8;
				Units[2][13] = 0;
				UnitsAnime(2);
				screen(200);
				Units[2][11] = 7;
				Units[2][13] = 0;
				UnitsAnime(2);
				screen(200);
			}

			questNum++;
			break;
		case 1:
			Units[2][11] = 8;
			Units[2][13] = 0;
			questSay(0, speaking[34]);
			// A type 5 unit appears two columns ahead of the hero and gets 12 frames of its
			// entrance animation before speaking.
			UnitsGenerator(5, 8, -1, Units[0][6] + 2 , Units[0][7]);
		    for (int i = 0; i < 12; i++) {
				UnitsAnime(un_count - 1);
				UnitsSort();
				screen(100);
			}
			questSay(un_count - 1, speaking[35]);
			questSay(un_count - 1, speaking[36]);
			questSay(un_count - 1, speaking[37]);
			questSay(un_count - 1, speaking[38]);
			UnitsDie(un_count-1,100);
			key = 0;
			// delay is declared in this case and reused in step 12, since all case bodies share
			// the switch's scope; it is assigned before each use.
			int delay = 12;
			// Waits up to 12 frames or until a key, animating every unit.
			while (key == 0 && delay > 0) {
				for (int i = 0; i < un_count; i++) {
					UnitsAnime(i);
				}
				UnitsSort();
				delay--;
				screen(100);
			}
			key = 0;
			questSay(0, speaking[39]);
			questNum++;
			break;
		case 2:
			// Step 2 ends when the hero comes within 30 px of a type 125 unit, which is removed.
			u = UnitsNear(0, 3, 30);
			if (u != null)
				for (int i = 0; i < u.length; i++)
					if (Units[u[i]][0] == 125) {
						questSay(0, speaking[40]);
						Units[u[i]][0] = -1;
						UnitsSort();
						questNum++;
						break;
					}
			break;
		case 3:
			u = UnitsNear(0, 2, 40);
			if (u != null)
				for (int i = 0; i < u.length; i++)
					if (u[i] != 3 && Units[u[i]][0] > 1) {
						questSay(0, speaking[41]);
						UnitsSort();
						questNum++;
						break;
					}
			break;
		case 4:
			u = UnitsNear(0, 3, 30);
			// Step 4 ends when the hero reaches item 124, the sprite drawBag uses as its bag icon;
			// from step 5 on, '0' opens the bag.
			if (u != null)
				for (int i = 0; i < u.length; i++)
					if (Units[u[i]][0] == 124) {
						questSay(0, speaking[42]);
						questSay(0, speaking[43]);
						questSay(0, speaking[44]);
						Units[u[i]][0] = -1;
						takeSome = 124;
						UnitsSort();
						questNum++;
						break;
					}
			break;
		case 5:
			if (level == 1) {
				questSay(0, speaking[45]);
				questSay(0, speaking[46]);
				questSay(0, speaking[47]);
				questSay(0, speaking[48]);
				questNum++;
			}
			break;
		case 6:
			if (level != 1)
				break;
			// Step 6 is the talk with slot 4 within 3 columns; it grants bag bit 2 (the spell
			// costing 25 mana) and zeroes the kill count for step 7.
			if (abs(Units[0][6] - Units[4][6]) <= 3) {
				questSay(4, speaking[49]);
				questSay(4, speaking[50]);
				questSay(0, speaking[51]);
				questSay(4, speaking[52]);
				questSay(4, speaking[53]);
				questSay(4, speaking[54]);
				questSay(4, speaking[55]);
				questSay(4, speaking[56]);
				questSay(4, speaking[57]);
				questSay(0, speaking[58]);
				questSay(4, speaking[59]);
				questSay(4, speaking[60]);
				questSay(4, speaking[61]);
				questSay(4, speaking[62]);
				if ((Units[0][5] & 0x00000002) == 0)
					Units[0][5] += 0x00000002;
				takeSome = 128;
				questKillCount=0;
				questNum++;
			}
			break;
		case 7:
			// Quest 7 waits for 6 kills on level 1. The talk raises the count to 7, so it plays
			// once; kills after it count on and still let the talk with slot 4 through.
			if (questKillCount==6) {
				questSay(0, speaking[63]);
				questSay(0, speaking[64]); 
				if (Units[0][17]==100) questSay(0, speaking[65]); 
				else  questSay(0, speaking[66]); 
				questSay(0, speaking[67]); 
				questSay(0, speaking[68]); 
				questSay(0, speaking[69]); 
				questSay(0, speaking[70]); 
				questKillCount++;
			}
			if (questKillCount<7) break;
			if (abs(Units[0][6] - Units[4][6]) <= 3) {
				questSay(4, speaking[71]);
				questSay(4, speaking[72]);
				questSay(4, speaking[73]);
				questSay(4, speaking[74]);
				questSay(4, speaking[75]);
				questSay(4, speaking[76]);
				questSay(4, speaking[77]);
				questSay(4, speaking[78]);
				questSay(4, speaking[79]);
				questSay(4, speaking[80]);
				questSay(4, speaking[81]);
				questSay(4, speaking[82]);
				if ((Units[0][5] & 0x00000004) == 0)
					Units[0][5] += 0x00000004;
				takeSome = 127;
				for(int i=0;i<30;i++) {
					UnitsAnime(0);
					screen(100);
				}				
				questNum++;
			}
			break;
		case 8:
			if (level != 2)
				break;
			questSay(0, speaking[83]);
			questNum++;
			break;
		case 9:
			if (level != 2)
				break;
			// Step 9 waits until the hero is within 3 columns of slot 22.
			if (abs(Units[0][6] - Units[22][6]) <= 3) {
				questSay(0, speaking[84]);
				questSay(0, speaking[85]);
				questNum++;
			}
			break;
		case 10:
			if (level != 3)
				break;
			if (Units[0][6]==90) {
		        questSay(0, speaking[86]);
		        questNum++;
			}
			break;
		case 11:
			if (level != 3)
				break;
			// Step 11 ends level 3 once bag bit 0x40 (item 116) is owned, storing the carried
			// values just as game_proc does at an exit.
			if ((Units[0][5] & 0x00000040) != 0) {
				questNum++;
				game = false;
				loader = true;
				level++;
				oldLife = Units[0][17]; // Life
				oldMana = Units[0][21]; // Mana
				oldBag = Units[0][5]; // Bag
				oldMoney = Units[0][4]; // Money
				oldQuestNum = questNum;
			}
			break;
		case 12:
			if (level != 4)
				break;
			questSay(0, speaking[87]);
			questSay(0, speaking[88]);
			UnitsGenerator(5, 8, -1, Units[0][6] + 2 , Units[0][7]);
		    for (int i = 0; i < 12; i++) {
				UnitsAnime(un_count - 1);
				UnitsSort();
				screen(100);
			}
			questSay(un_count - 1, speaking[89]);
			questSay(un_count - 1, speaking[90]);
			UnitsDie(un_count-1,100);
			key = 0;
			delay = 12;
			while (key == 0 && delay > 0) {
				for (int i = 0; i < un_count; i++) {
					UnitsAnime(i);
				}
				UnitsSort();
				delay--;
				screen(100);
			}
			key = 0;
			questSay(0, speaking[91]);
			questNum++;
			break;
		case 13:
			if (level != 6)
				break;
			questSay(0, speaking[92]);
			questNum++;
			break;
		case 14:
			if (level != 6)
				break;
			if ((Units[0][5] & 0x00000008) != 0) {
				questNum++;
			}
			break;
		case 15:
			// Step 15 trades bag bits 0x8 and 0x40 for 0x80 during the talk with slot 20, any
			// level.
			if (abs(Units[0][6] - Units[20][6]) <= 3) {
				questSay(20, speaking[93]);
				questSay(20, speaking[94]);
				Units[0][5] -= 0x00000008+0x00000040;
				questSay(20, speaking[95]);
				Units[0][5] += 0x00000080;
				takeSome = 113;
				questSay(20, speaking[96]);
				questSay(20, speaking[97]);
				questNum++;
			}
			break;
		case 16:
			if (level != 7)
				break;
			questSay(0, speaking[98]);
			questNum++;
			break;
		case 17:
			if (level != 7)
				break;
			// Step 17 fires only at column 27: the doll appears at column 26 and the screen
			// flashes white twice.
			if (Units[0][6]!=27) break;
			bag=false;
			UnitsGenerator(113, 0, 1, 26, Units[0][7]);
			questDoll = un_count - 1;
			UnitsSort();
			sound(3);
			screen(500);
			questFlash = true;
			screen(200);
			questFlash = false;
			screen(200);
			questFlash = true;
			screen(200);
			questFlash = false;
			Units[24][11] = 0;
			Units[24][13] = 0;
			questNum++;
			break;
		case 18:
			// Step 18 pans the camera, spawns five type 5 units on row 12 at columns 22 to 26 with
			// 12 entrance frames each, and starts the timer for step 19.
			questSay(24, speaking[99]);
			xyMoves(10, -20);
			screen(100);
			xyMoves(10, -20);
            screen(100);
            xyMoves(10, -20);
            screen(100);
			for (int j = 0; j < 5; j++) {
				   UnitsGenerator(5, 8, 1 , 22+j, 12);
	   			   for (int i = 0; i < 12; i++) {
					  UnitsAnime(un_count - 1);
					  UnitsSort();
				  	  screen(100);
				   }	
			}
			xyMoves(-10, 60);
			questSay(0, speaking[100]);
			questTime1=System.currentTimeMillis();
			questNum++;
			break;
		case 19:
			questTime2=System.currentTimeMillis();
			// Hitting the doll within 6144 ms of the timer start ends the game back to the main
			// menu; after that window the step advances to 20, which has no case.
			if (questTime2-questTime1<=6144&&Units[questDoll][0]==115) {
				questSay(24, speaking[101]);
				screen(1000);
				game=false;
				mainMenu=true;
			}
			else if (questTime2-questTime1>6144) {	
				questNum++;
			}
			break;
		}
	}

	/**
	 * Shows str in a bubble attached to unit n for up to 100 frames of 100 ms, animating every
	 * unit, and returns early on '5', fire or the left soft key.
	 */
	private final void questSay(int n, String str) {
		int delay = 100;
		speakParam(str, Units[n][1], Units[n][2], delay, true, n);
		key = 0;
		// Keys are cleared while delay is above 88, so the first 12 frames (about 1.2 s) cannot
		// skip the line.
		while (key != 53&&key!=SOFT_KEY1&&key!=FIRE&&delay > 0) {
			for (int i = 0; i < un_count; i++) {
				UnitsAnime(i);
			}
			createSpeak();
			UnitsSort();
			delay--;
			screen(100);
			// ignore keys during the first frames
			if (delay>88) key = 0;
		}
		key = 0;
		speakTimeout = 0;
		speak = false;
	}

	/**
	 * Worker thread body. It shows the XOR-packed logo for 2 s and loads the text table, ending
	 * the thread if either fails. It then slides the title strip in, asks whether to enable sound,
	 * and loops over the mode flags until cikl is cleared, storing options and freeing the game
	 * before leaving.
	 */
	public final void run() {
		Univer.initUniver(this, Width, Height);
		obg = new Image[kvo_obg];
		byte[] lzb = null;
	
		try {
			lzb = Univer.xor_pack(Univer.load_pack("/lz.png", 0, 3000));
			logo = Image.createImage(lzb, 0, lzb.length);
			screen(2000);
			speaking = Univer.loadStringArr("/tlk.png");
			lzb = null;
			logo = null;
		} catch (Exception e) {
			tr.quitApp();
			return;
		}
		try {
			logo = Univer.loadXORImage("/or1.png");
			logostr = Univer.loadXORImage("/or_f.png");
			logoStrX = Width + logostr.getWidth();
			logoStrY = Height - (logostr.getHeight() + 2);
			key=0;
			// The strip starts one strip width past the right edge and moves 16 px per 100 ms
			// frame until centred, and the loop continues until a key has also been pressed.
			while (logoStrX > x_man||key==0) {
				screen(100);
				logoStrX -= 16;
				if (logoStrX < x_man)
					logoStrX = x_man;
			}
			logo = null;
			logostr = null;
		} catch (Exception e) {
		}

		getMenuSize();
		optLoad();
		quest = speaking[20];
		try {
			logo = Univer.loadXORImage("/or.png");
		} catch (Exception e) {
		}
		key = 0;
		// Waits until keyPr() accepts a key as the sound answer.
		while (!keyPr()) {
			screen(100);
		}
		key = 0;
		logo = null;
		quest = null;
		optSave();
		mainMenu = true;
		while (cikl) {
			if (game) {
				game_proc();
			}		
			else if (mainMenu) {
				menuMain();
			} else if (conMenu) {
				menuContext();
			} else if (loader) {
				menuLoader(loadAll);
			} else if (reader) {
				menuReader();
			}
		}
		optSave();
		gameDispose();
		tr.quitApp();
	}

	/**
	 * Repaints synchronously, then sleeps for the rest of the time budget: 100 ms with a 30 ms
	 * paint sleeps 70 ms; a paint over budget does not sleep.
	 */
	public final void screen(long time) {
		long mil1 = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		long mil2 = System.currentTimeMillis();
		real_time = mil2 - mil1;
		if (real_time < time)
			try {
				Thread.sleep(time - real_time);
			} catch (Exception ex) {
			}
	}

	/**
	 * Computes the tile range drawMap visits: from two columns and rows before the screen's
	 * top-left tile to 4 past a screenful, clamped to the map. E.g. hero column 25 at screen x 100
	 * gives tmpi = 25 - 5 - 2 = 18, and with 8 tiles across x_pred = 30.
	 */
	private final void screenPosition() {
		tmpx = x;
		tmpy = y;

		tmpi = Units[0][6] - ((x + Units[0][1]) / lenX) - 2;
		tmpj = Units[0][7] - ((y + Units[0][2]) / lenY) - 2;
		if (tmpi < 0)
			tmpi = 0;
		if (tmpj < 0)
			tmpj = 0;
		x_pred = tmpi + spr_on_w + 4;
		y_pred = tmpj + spr_on_h + 4;
		if (map_size[0][0] < x_pred)
			x_pred = map_size[0][0];
		if (map_size[0][1] < y_pred)
			y_pred = map_size[0][1];
	}

	/**
	 * Presets for starting a level from the menu or restarting it: full life and mana, no money,
	 * and the quest step and bag bits a player would have by then.
	 */
	private final void setQuestForLevel() {
		oldMana = 100;
		oldLife = 100;
		oldMoney = 0;
		switch (level) {
		case 0:
			questNum = 0;
			oldQuestNum = 0;
			oldBag = 0;
			break;
		case 1:
			questNum = 5;
			oldQuestNum = 5;
			oldBag = 0;
			break;
		case 2:
			questNum = 8;
			oldQuestNum = 8;
			// E.g. level 2 starts with 0x6, bits 2 and 4, the two spells granted in quest steps 6
			// and 7.
			oldBag = 0x00000006;
			break;
		case 3:
			questNum = 10;
			oldQuestNum = 10;
			oldBag = 0x00000106;
			break;
		case 4:
			questNum = 12;
			oldQuestNum = 12;
			oldBag = 0x00000146;
			break;
		case 5:
			questNum = 13;
			oldQuestNum = 13;
			oldBag = 0x00000146;
			break;
		case 6:
			questNum = 13;
			oldQuestNum = 13;
			oldBag = 0x00000146;
			break;
		case 7:
			questNum = 16;
			oldQuestNum = 16;
			oldBag = 0x00000086;
			break;

		}
	}

	/**
	 * Indices of 7 or more are rejected, so sound effects cannot reach the menu track's index.
	 */
	public static final void sound(int i) {
		if (i>=kvo_zv) return;
		soundm(i, false);
	}

	public final void soundClose() {
		Snd2.soundClose();
	}

	public final void soundStop() {
		Snd2.soundStop();
	}

	/**
	 * Does nothing while sound is off; the player is started on first use, and mm replaces the
	 * index with kvo_zv.
	 */
	public static final void soundm(int i, boolean mm) {
		if (sound) {
			if (Snd2.snd2 == null)
				Snd2.soundStart(tr.game);
			if (mm)
				i = kvo_zv;
			Snd2.sound(i);
		}
	}

	/**
	 * Negative speakTimeout and speakUn mark that no bubble is pending; createSpeak acts only on
	 * speak or a positive timeout.
	 */
	private final void speakDispose() {
		speak = false;
		speakX = -1;
		speakY = -1;
		speakStr = null;
		speakTimeout = -1;
		speakConn = false;
		speakUn = -1;
		Univer.disposeList();
	}

	/**
	 * Queues a bubble: createSpeak builds and shows it on its next call, attached to unit n when
	 * conn is true.
	 */
	private final void speakParam(String str, int x, int y, int time, boolean conn, int n) {
		speak = false;
		Univer.disposeList();
		speakX = x;
		speakY = y;
		speakStr = str;
		speakTimeout = time;
		speakConn = conn;
		speakUn = n;
		speakAction=Units[n][11];
	 }

	/**
	 * Collects pickups: every living unit on the hero's exact tile is checked against the item
	 * types. Bag bits, money or stacked potions are added, and the item's sprite goes to the
	 * corner indicator. A full potion stack leaves the potion lying.
	 */
	private final void takeSome() {
		for (int j = 1; j < un_count; j++) {
			if (Units[j][17] > 0&&Units[j][6] == Units[0][6]
						&& Units[j][7] ==  Units[0][7]) {
				if (Units[j][0] == 112) {
					Units[j][0] = -1;
					Units[0][5] += 0x00000100;
					takeSome = 112;
				} else if (Units[j][0] == 116) {
					Units[j][0] = -1;
					Units[0][5] += 0x00000040;
					takeSome = 116;
				} else if (Units[j][0] == 120) {
					// The first coin also sets bag bit 1, which makes the money total appear in
					// the bag; each coin adds 1 to 5.
					if (Units[0][4] == 0) {
						Units[0][5] += 1;
						Units[0][4] += random(5) + 1;
					} else
						Units[0][4] += random(5) + 1;
					Units[j][0] = -1;
					takeSome = 120;
				} else if (Units[j][0] == 123) {
					// Mana potions stack 0x10, 0x200, 0x400, 0x800, 0x1000, the reverse of
					// keyBag's chain; at 0x1000 the potion is neither taken nor removed.
					if ((Units[0][5] & 0x00001000) != 0x00001000) {
						Units[j][0] = -1;
						takeSome = 123;
					}
					if ((Units[0][5] & 0x00000800) == 0x00000800)
						Units[0][5] = Units[0][5] - 0x00000800 | 0x00001000;
					else if ((Units[0][5] & 0x00000400) == 0x00000400)
						Units[0][5] = Units[0][5] - 0x00000400 | 0x00000800;
					else if ((Units[0][5] & 0x00000200) == 0x00000200)
						Units[0][5] = Units[0][5] - 0x00000200 | 0x00000400;
					else if ((Units[0][5] & 0x00000010) == 0x00000010)
						Units[0][5] = Units[0][5] - 0x00000010 | 0x00000200;
					else if ((Units[0][5] & 0x00000010) != 0x00000010 && (Units[0][5] & 0x00001000) != 0x00001000) {
						Units[0][5] += 0x00000010;
					}
				} else if (Units[j][0] == 122) {
					// Life potions stack 0x20, 0x2000, 0x4000, 0x8000, 0x10000 in the same way, up
					// to five drinks.
					if ((Units[0][5] & 0x00010000) != 0x00010000) {
						Units[j][0] = -1;
						takeSome = 122;
					}
					if ((Units[0][5] & 0x00008000) == 0x00008000)
						Units[0][5] = Units[0][5] - 0x00008000 | 0x00010000;
					else if ((Units[0][5] & 0x00004000) == 0x00004000)
						Units[0][5] = Units[0][5] - 0x00004000 | 0x00008000;
					else if ((Units[0][5] & 0x00002000) == 0x00002000)
						Units[0][5] = Units[0][5] - 0x00002000 | 0x00004000;
					else if ((Units[0][5] & 0x00000020) == 0x00000020)
						Units[0][5] = Units[0][5] - 0x00000020 | 0x00002000;
					else if ((Units[0][5] & 0x00000020) != 0x00000020 && (Units[0][5] & 0x00010000) != 0x00010000) {
						Units[0][5] += 0x00000020;
					}
				}
			}
		}
	}

	public final void vibro(int freq, int durat) {
		if (vibro)
			Snd2.vibro(freq, durat);
	}

	private final void xyMoves(int dx, int dy) {
		// Pans the camera by (dx, dy) within limits: x and y stay at or below 0 and at or above
		// -(size - 1) * 20 + screen - 20, which aligns the map's far edge with the screen edge; a
		// move past a limit snaps to it. E.g. 100 columns at Width 176 give a minimum x of -1824.
		if (dy > 0) {
			if (y + dy <= 0)
				y += dy;
			else if (y<0)
				y=0;
		} else if (y + dy >= -(map_size[0][1] - 1) * lenY + Height - lenY) {
			y += dy;
		} else if (y>-(map_size[0][1] - 1) * lenY + Height - lenY)
			y=-(map_size[0][1] - 1) * lenY + Height - lenY;
		if (dx > 0) {
			if (x + dx <= 0)
				x += dx;
			else if (x<0)
				x=0;
		} else if (x + dx >= -(map_size[0][0] - 1) * lenX + Width - lenX) {
			x += dx;
		} else if (x>-(map_size[0][0] - 1) * lenX + Width - lenX)
			x=-(map_size[0][0] - 1) * lenX + Width - lenX;
	}

	/**
	 * Moves the camera toward the hero. Across, it pans one pixel at a time, up to twice his speed
	 * per frame, until he sits a quarter width in from the edge behind him. Down the screen, it
	 * pans 20 px per frame once he leaves the dead zone.
	 */
	private final void xy_offset() {
		int i = 0;
			
		// E.g. Width 176, facing right, hero at screen x 100: x_mod = 100 - 44 = 56, and at speed
		// 6 the view moves 12 px this frame.
		if (Units[0][14] > 0)
			x_mod = x + Units[0][1] - smX;
		if (Units[0][14] < 0)
			x_mod = -(x + Units[0][1] - Width + smX);

		for (i = 0; i < 2 * Units[0][3]; i++) {
			if (x_mod > 0) {
				xyMoves(-Units[0][14], 0);
				x_mod--;
			} else if (x_mod < 0) {
				xyMoves(Units[0][14], 0);
				x_mod++;
			}
		}
		// There is a vertical dead zone of 20 px either side of the target; outside it the view
		// moves speedY (20 px) per frame.
		if (y < -Units[0][2] + y_man - 20 - 4 * 5
				|| y > -Units[0][2] + y_man - 20 + 4 * 5) {
			// A hero below the target raises the view; a hero above it lowers the view, except
			// while he stands and holds down.
			if (y >= -Units[0][2] + y_man - 20) {
				xyMoves(0, -speedY);
			} else if ((UnitsCanDown(0, 0, 0) || key != DOWN && key != 56)
					&& y < -Units[0][2] + y_man - 20) {
				xyMoves(0, speedY);
			}
		}
	}

}
