import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Helpers of the game screens, all static and drawn through the one Game canvas: resources, the
 * string table, fonts, colour steps, the record store, the loading bar, vertical menus and text
 * lists.
 */
public final class Univer {

	static Game game;
	static int width;
	static int height;

	/**
	 * Font of drawString, getHeight and stringWidth: 0 for menus and the HUD, light text for dark
	 * grounds; 1 for speech bubbles, dark text on white.
	 */
	static int fType = 0;
	private static Font[] fonts = null;
	private static final int[] FONT_COLOURS = { 0xffffff, 0x000000 };

	static void initUniver(Game g, int w, int h) {
		game = g;
		width = w;
		height = h;
	}

	private static Font font() {
		if (fonts == null)
			fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
					Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
		return fonts[fType];
	}

	/**
	 * Bytes of a resource from offset, length of them or to the end when length is 0. A shorter or
	 * missing resource gives what there is.
	 */
	static byte[] load_pack(String name, int offset, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = Univer.class.getResourceAsStream(name);
			try {
				long n;
				while (offset > 0 && (n = in.skip(offset)) > 0)
					offset -= n;
				byte[] buf = new byte[1024];
				int read = 0;
				while ((length == 0 || out.size() < length)
						&& (read = in.read(buf, 0, length == 0 ? buf.length : Math.min(buf.length, length - out.size()))) > 0)
					out.write(buf, 0, read);
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	/**
	 * The resources are stored plain: the bytes come back as they are.
	 */
	static byte[] xor_pack(byte[] data) {
		return data;
	}

	static Image loadXORImage(String name) {
		byte[] data = xor_pack(load_pack(name, 0, 0));
		return Image.createImage(data, 0, data.length);
	}

	private static String utf8(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return new String(data);
		}
	}

	/**
	 * A whole UTF-8 resource.
	 */
	private static String loadText(String name) {
		return utf8(xor_pack(load_pack(name, 0, 0)));
	}

	/**
	 * One string a line of a UTF-8 resource.
	 */
	static String[] loadStringArr(String name) {
		String text = loadText(name);
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end);
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			lines.addElement(line);
			start = end + 1;
		}
		String[] res = new String[lines.size()];
		lines.copyInto(res);
		return res;
	}

	/**
	 * The RGB step of steps on the way from from to to.
	 */
	static int[] getColor(int[] from, int[] to, int steps, int step) {
		int[] res = new int[3];
		for (int i = 0; i < 3; i++)
			res[i] = from[i] + (to[i] - from[i]) * step / steps;
		return res;
	}

	static void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null)
			return;
		Font f = font();
		// MIDP has no vertical centre for text: it becomes a top anchor half a line higher.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		g.setFont(f);
		g.setColor(FONT_COLOURS[fType]);
		g.drawString(s, x, y, anchor);
	}

	static int getHeight() {
		return font().getHeight();
	}

	static int stringWidth(String s) {
		return font().stringWidth(s);
	}

	/*
	 * Record store: values are written in order and read back from the end, the last written
	 * first. An int takes 2 bytes, signed.
	 */
	private static byte[] rms = null;
	private static int rmsPos = 0;

	static void createRms(int size) {
		rms = new byte[size];
		rmsPos = 0;
	}

	static void addToRms(byte[] data) {
		System.arraycopy(data, 0, rms, rmsPos, data.length);
		rmsPos += data.length;
	}

	static void addToRms(byte data) {
		rms[rmsPos++] = data;
	}

	static byte[] getByteArr(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	static byte[] getByteArr(int[] values) {
		byte[] res = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			res[2 * i] = (byte) (values[i] >> 8);
			res[2 * i + 1] = (byte) values[i];
		}
		return res;
	}

	static byte[] getByteArr(byte value) {
		return new byte[] { value };
	}

	static byte[] getByteArr(boolean value) {
		return new byte[] { (byte) (value ? 1 : 0) };
	}

	/**
	 * Keeps what was added as the one record of the store name.
	 */
	static void saveRms(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				if (rs.getNumRecords() == 0)
					rs.addRecord(rms, 0, rmsPos);
				else
					rs.setRecord(1, rms, 0, rmsPos);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * True when the store name holds a record of size bytes, which the getFromRms calls then read
	 * from its end.
	 */
	static boolean loadRms(String name, int size) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				byte[] data = rs.getRecord(1);
				if (data == null || data.length != size)
					return false;
				rms = data;
				rmsPos = data.length;
				return true;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static int readInt(int pos) {
		return (short) ((rms[pos] << 8) | (rms[pos + 1] & 0xff));
	}

	static int getFromRms(int unused) {
		rmsPos -= 2;
		return readInt(rmsPos);
	}

	static byte getFromRms(byte unused) {
		return rms[--rmsPos];
	}

	static boolean getFromRms(boolean unused) {
		return rms[--rmsPos] != 0;
	}

	/**
	 * The count ints of one getByteArr(int[]), in their own order.
	 */
	static int[] getFromRms(int unused, int count) {
		rmsPos -= 2 * count;
		int[] res = new int[count];
		for (int i = 0; i < count; i++)
			res[i] = readInt(rmsPos + 2 * i);
		return res;
	}

	static void disposeRms() {
		rms = null;
		rmsPos = 0;
	}

	/*
	 * Loading screen: a background, the strip above the bar and the bar, filled step by step.
	 */
	private static int loadSteps = 0;
	private static int loadStep = 0;
	private static int loadColour;
	private static int loadX, loadY, loadW, loadH;
	private static Image loadBack = null;
	private static Image loadStrip = null;

	static void createLoader(int steps, int colour, int unused, int x, int y, int w, int h, Image back,
			Image unused2, Image strip, Image unused3, boolean[] unusedOpt) {
		loadSteps = steps;
		loadStep = 0;
		loadColour = colour;
		loadX = x;
		loadY = y;
		loadW = w;
		loadH = h;
		loadBack = back;
		loadStrip = strip;
	}

	/**
	 * Advances the bar and shows it; without a loader it does nothing.
	 */
	static void loader(int step) {
		if (loadSteps == 0)
			return;
		loadStep += step;
		if (loadStep > loadSteps)
			loadStep = loadSteps;
		game.repaint();
		game.serviceRepaints();
	}

	static void paintLoader(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (loadSteps == 0)
			return;
		if (loadBack != null)
			g.drawImage(loadBack, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		if (loadStrip != null)
			g.drawImage(loadStrip, width >> 1, loadY - 2, Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(0xffffff);
		g.drawRect(loadX, loadY, loadW - 1, loadH - 1);
		g.setColor(loadColour);
		g.fillRect(loadX + 1, loadY + 1, (loadW - 2) * loadStep / loadSteps, loadH - 2);
	}

	static void disposeLoader() {
		loadSteps = 0;
		loadBack = null;
		loadStrip = null;
	}

	/*
	 * Vertical menus. vm holds the caller's rows: page {0, -1, count, selected, row...}, action {1,
	 * string, 1}, link {3, string, page, 1}, choice {2, count, current, 1, string...}. Strings 0 and
	 * 1 label the left and the right soft key of the first page.
	 */
	static byte[][] vm = null;
	static String[] vmStr = null;
	private static int vmX, vmY, vmW, vmH, vmItemH;
	private static Image vmBack = null;
	private static Image vmTitle = null;
	private static boolean vmOverGame;
	static int vmPage = 0;
	private static int vmKey = 0;

	static void createVertMenu(byte[][] rows, String[] str, int x, int y, int w, int h, int itemH, int unused1,
			int unused2, int unused3, int unused4, Image back, Image title, Image unused5, Image unused6,
			boolean overGame) {
		vm = rows;
		vmStr = str;
		vmX = x;
		vmY = y;
		vmW = w;
		vmH = h;
		vmItemH = itemH;
		vmBack = back;
		vmTitle = title;
		vmOverGame = overGame;
		vmPage = 0;
	}

	/**
	 * Runs the menu until an action row is chosen, and returns its row number; -1 for the right
	 * soft key on the first page. Links and choices are handled here, in vm.
	 */
	static byte vmRun() {
		vmKey = 0;
		while (true) {
			int key = vmKey;
			if (key != 0) {
				vmKey = 0;
				int res = vmAction(key);
				if (res != -2)
					return (byte) res;
			}
			game.screen(50);
		}
	}

	static int vmAction(int key) {
		byte[] page = vm[vmPage];
		int count = page[2];
		int rowNum = page[4 + page[3]];
		byte[] row = vm[rowNum];
		switch (key) {
		case Game.UP:
		case 50:
			page[3] = (byte) ((page[3] + count - 1) % count);
			break;
		case Game.DOWN:
		case 56:
			page[3] = (byte) ((page[3] + 1) % count);
			break;
		case Game.LEFT:
		case 52:
			if (row[0] == 2)
				row[2] = (byte) ((row[2] + row[1] - 1) % row[1]);
			break;
		case Game.RIGHT:
		case 54:
			if (row[0] == 2)
				row[2] = (byte) ((row[2] + 1) % row[1]);
			break;
		case Game.SOFT_KEY1:
		case Game.FIRE:
		case 53:
			if (row[0] == 1)
				return rowNum;
			if (row[0] == 3)
				vmPage = row[2];
			if (row[0] == 2)
				row[2] = (byte) ((row[2] + 1) % row[1]);
			break;
		case Game.SOFT_KEY2:
			if (vmPage == 0)
				return -1;
			vmPage = 0;
			break;
		default:
			break;
		}
		return -2;
	}

	/**
	 * The current entry of a choice row.
	 */
	static int vmListIndex(byte row) {
		return vm[row][2];
	}

	static void vmKeyPressed(int key) {
		vmKey = key;
	}

	/**
	 * Menus act on the press.
	 */
	static void vmKeyReleased(int key) {
	}

	static void paintVertMenu(Graphics g) {
		byte[][] rows = vm;
		if (rows == null)
			return;
		g.setClip(0, 0, width, height);
		if (!vmOverGame) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		if (vmBack != null)
			g.drawImage(vmBack, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		if (vmTitle != null)
			g.drawImage(vmTitle, width >> 1, vmY, Graphics.HCENTER | Graphics.BOTTOM);
		if (vmOverGame) {
			g.setColor(0x7F3C15);
			g.fillRoundRect(vmX, vmY, vmW, vmH, 10, 10);
			g.setColor(0xffffff);
			g.drawRoundRect(vmX, vmY, vmW, vmH, 10, 10);
		}
		byte[] page = rows[vmPage];
		int fit = vmH / vmItemH;
		int first = page[3] - fit + 1;
		if (first < 0)
			first = 0;
		for (int i = first; i < page[2] && i < first + fit; i++) {
			byte[] row = rows[page[4 + i]];
			String s = vmStr[row[0] == 2 ? row[4 + row[2]] : row[1]];
			if (row[0] == 2)
				s = "< " + s + " >";
			int rowY = vmY + (i - first) * vmItemH;
			if (i == page[3]) {
				g.setColor(0xA1FF82);
				g.drawRoundRect(vmX + 2, rowY, vmW - 4, vmItemH - 1, 10, 10);
			}
			drawString(g, s, vmX + (vmW >> 1), rowY + (vmItemH >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		drawString(g, vmStr[0], 2, height - 1, Graphics.LEFT | Graphics.BOTTOM);
		if (vmPage == 0)
			drawString(g, vmStr[1], width - 2, height - 1, Graphics.RIGHT | Graphics.BOTTOM);
	}

	static void disposeVertMenu() {
		vm = null;
		vmStr = null;
		vmBack = null;
		vmTitle = null;
	}

	/*
	 * Text lists: a speech bubble sized to its text, or the full-screen scrolling reader. ltl and
	 * ltr are the text's left and right margins, maxW the widest line.
	 */
	static int listX, listY, listW, listH;
	static int maxW = 0;
	static int ltl = 4;
	static int ltr = 4;
	private static final int LIST_PAD = 2;
	/**
	 * Set by the codes in LIST_CHEATS typed in a reader.
	 */
	static boolean[] listCheat = new boolean[4];
	private static final String[] LIST_CHEATS = { "1970", "1971", "1973", "1974" };
	private static String listTyped = "";
	private static String[] listLines = null;
	private static boolean listBox;
	private static Image listBack = null;
	private static int listColour;
	static int listTop = 0;
	private static int listKey = 0;
	private static boolean listOn = false;

	/**
	 * At most maxLength characters of textOrName, or of the resource it names, wrapped to w less
	 * the margins. fitToText makes listH the text's height; box draws it on a rounded box of
	 * colour, and otherwise colour is the reader's scroll bar.
	 */
	static void createList(String textOrName, int maxLength, int x, int y, int w, int h, boolean fromResource,
			boolean fitToText, boolean box, Image back, int colour, int unused1, int unused2) {
		String text = fromResource ? loadText(textOrName) : textOrName;
		if (text.length() > maxLength)
			text = text.substring(0, maxLength);
		listX = x;
		listY = y;
		listW = w;
		listH = h;
		listBox = box;
		listBack = back;
		listColour = colour;
		listTop = 0;
		listKey = 0;
		listTyped = "";
		listCheat = new boolean[4];
		listLines = wrap(text, w - ltl - ltr);
		maxW = 0;
		for (int i = 0; i < listLines.length; i++)
			maxW = Math.max(maxW, stringWidth(listLines[i]));
		if (fitToText)
			listH = textHeight(listLines);
	}

	/**
	 * The height of a list's lines with their padding.
	 */
	private static int textHeight(String[] lines) {
		return lines.length * getHeight() + 2 * LIST_PAD;
	}

	/**
	 * Lines of text no wider than width, broken at spaces and line ends; a longer word keeps a line
	 * of its own.
	 */
	static String[] wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = "";
			int pos = start;
			while (pos < end) {
				int space = text.indexOf(' ', pos);
				if (space < 0 || space > end)
					space = end;
				String word = text.substring(pos, space);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				} else
					line = joined;
				pos = space + 1;
			}
			if (end < text.length() || line.length() > 0)
				lines.addElement(line);
			start = end + 1;
		}
		String[] res = new String[lines.size()];
		lines.copyInto(res);
		return res;
	}

	static void listRestore(int w, int h) {
		listW = w;
		listH = h;
	}

	private static void listScroll(int dy) {
		int max = textHeight(listLines) - listH;
		listTop += dy;
		if (listTop > max)
			listTop = max;
		if (listTop < 0)
			listTop = 0;
	}

	/**
	 * Runs the reader until a soft key or fire closes it; a held up or down key scrolls.
	 */
	static void listRun(boolean unused) {
		listOn = true;
		while (listOn) {
			if (listKey != 0)
				listScroll(listKey * 4);
			game.screen(50);
		}
	}

	static void paintList(Graphics g) {
		String[] lines = listLines;
		if (lines == null)
			return;
		if (!listBox) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			if (listBack != null)
				g.drawImage(listBack, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(0);
			g.fillRoundRect(listX, listY, listW, listH, 10, 10);
			g.setColor(listColour);
			g.fillRoundRect(listX + 1, listY + 1, listW - 2, listH - 2, 10, 10);
		}
		g.setClip(listX, listY, listW, listH);
		int fh = getHeight();
		for (int i = 0; i < lines.length; i++) {
			int lineY = listY + LIST_PAD + i * fh - listTop;
			if (lineY + fh > listY && lineY < listY + listH)
				drawString(g, lines[i], listX + ltl, lineY, Graphics.LEFT | Graphics.TOP);
		}
		int textH = textHeight(lines);
		if (!listBox && textH > listH) {
			g.setColor(listColour);
			g.fillRect(listX + listW - 3, listY + listTop * listH / textH, 3, listH * listH / textH);
		}
	}

	static void listKeyPressed(int key) {
		switch (key) {
		case Game.UP:
		case 50:
			listKey = -1;
			listScroll(-getHeight());
			break;
		case Game.DOWN:
		case 56:
			listKey = 1;
			listScroll(getHeight());
			break;
		case Game.SOFT_KEY1:
		case Game.SOFT_KEY2:
		case Game.FIRE:
			listOn = false;
			break;
		default:
			listTyped += (char) key;
			if (listTyped.length() > 4)
				listTyped = listTyped.substring(listTyped.length() - 4);
			for (int i = 0; i < LIST_CHEATS.length; i++)
				if (listTyped.equals(LIST_CHEATS[i]))
					listCheat[i] = true;
			break;
		}
	}

	static void listKeyReleased(int key) {
		listKey = 0;
	}

	static void disposeList() {
		listLines = null;
		listBack = null;
		listOn = false;
	}
}
