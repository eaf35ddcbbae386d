import java.lang.reflect.Method;

/**
 * A second Game with a level loaded, whose steps the rule tests call one by one while the running
 * game waits at its sound prompt (Emu.toPrompt). Every unit but the hero is taken away.
 */
final class Bench {

	final Game g;
	final int[] hero;
	private volatile boolean questing;

	Bench(int level) {
		Game.level = (byte) level;
		g = new Game();
		call("levelLoad", true, false);
		hero = g.Units[0];
	}

	void clear() {
		for (int i = 1; i < g.Units.length; i++)
			g.Units[i][0] = -1;
	}

	Object call(String name, Object... args) {
		for (Method m : Game.class.getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name) || types.length != args.length)
				continue;
			boolean fits = true;
			for (int i = 0; i < types.length; i++)
				fits &= types[i] == (args[i] instanceof Boolean ? boolean.class : int.class);
			if (!fits)
				continue;
			try {
				m.setAccessible(true);
				return m.invoke(g, args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Unit n of type at column col, standing on row + 2, alive and idle. */
	int[] place(int n, int type, int col, int row) {
		int[] u = g.Units[n];
		u[0] = type;
		u[6] = col;
		u[7] = row;
		u[1] = col * 20 + 10;
		u[2] = row * 20;
		u[8] = 0;
		u[10] = 2;
		u[11] = 0;
		u[12] = 0;
		u[13] = 2;
		u[14] = 1;
		u[17] = type == 0 ? 100 : type == 1 ? 30 : 5;
		u[18] = type == 0 ? 0 : 12 * (type + 2);
		u[19] = 0;
		g.un_count = Math.max(g.un_count, n + 1);
		return u;
	}

	/** The hero to column col, on the ground. */
	void heroTo(int col) {
		hero[6] = col;
		hero[1] = col * 20 + 10;
	}

	/** Uses the bag's item bit, as fire on it in the open bag does. */
	void useBag(int bit) {
		Game.bag = true;
		g.bagIn = new int[] { bit };
		g.bagCur = 0;
		g.key = Game.FIRE;
		call("keyBag");
	}

	/** Runs one step of quest or of game_proc, pressing 5 through its speech bubbles. */
	void run(String step) {
		Thread skip = new Thread(() -> {
			while (questing) {
				g.key = 53;
				Emu.pause(20);
			}
		});
		questing = true;
		skip.start();
		try {
			call(step);
		} finally {
			questing = false;
		}
	}
}
