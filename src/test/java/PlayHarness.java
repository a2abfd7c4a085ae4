import java.util.function.BooleanSupplier;

/** Helpers for the in-game jobs (PlayJobsTest, StageJobsTest): the map to play, the hero and the
 * units found in the game's own list, keys held until something happens. */
public class PlayHarness extends GameHarness {

	static Object hero() {
		return get("Dump", "hero");
	}

	static int n(Object unit, String field) {
		return ((Number) of(unit, field)).intValue();
	}

	static int hero(String field) {
		return n(hero(), field);
	}

	static int cell() {
		return i("Dump", "cellSize");
	}

	static int x(int col) {
		return col * cell() + cell() / 2;
	}

	static int y(int row) {
		return row * cell() + cell() - 1;
	}

	/** The first unit of this kind in the game's unit list, or null. */
	static Object unit(int kind) {
		for (Object u = get("BattleUnit", "listHead"); u != null; u = of(u, "nextUnit"))
			if (n(u, "kind") == kind)
				return u;
		return null;
	}

	static void setField(Object obj, String name, Object value) {
		try {
			obj.getClass().getField(name).set(obj, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static boolean standing() {
		return hero("frame") < 2;
	}

	static int[] counters() {
		return (int[]) get("Dump", "resourceCounts");
	}

	/** A fresh game playing map 'map' (1..10): Continue offered at that map's stage and chosen. */
	static void play(int map) {
		start();
		answerSound(false);
		continueAt(map);
	}

	/** Set-up: the standing hero moved to this cell, facing this way, with the camera on him. */
	static void put(int col, int row, int dir) {
		waitFor("hero standing", PlayHarness::standing);
		onGameThreadIdle(() -> {
			Object h = hero();
			on(h, "setPosition", x(col), y(row), (byte) dir);
			on(h, "setFrame", get("Dump", "gameClock"), dir, true);
			set("Dump", "cameraX", x(col));
			set("Dump", "cameraY", y(row));
			call("Dump", "setCameraTarget", x(col), y(row), true);
		});
	}

	/** Holds a key until the condition holds, then lets it go. */
	static void hold(int code, String what, BooleanSupplier until) {
		press(code);
		waitFor(what, until);
		release(code);
	}

	static boolean dialog(int type) {
		return (Boolean) get("TextDialog", "active") && is("TextDialog", "dialogType", type);
	}

	/** Confirms (left soft key) until the condition holds: typed text is first revealed, then the
	 * dialog acts after its closing transition. */
	static void confirmUntil(String what, BooleanSupplier cond) {
		for (int k = 0; k < 6 && !cond.getAsBoolean(); k++) {
			settle();
			key(-6);
			settle();
			for (int t = 0; t < 40 && !cond.getAsBoolean(); t++)
				sleep(10);
		}
		waitFor(what, cond);
		settle();
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
