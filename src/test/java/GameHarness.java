import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs the game as the program joins it: MicroEmulator's Headless with the 128x128 device, the JAD and
 * --rms memory, keys sent through MIDletBridge's display access, state read from the game's own classes.
 * MicroEmulator loads (and rewrites) the game in its own class loader, so the game's statics are reached
 * by name: get("Dump", "state"), set("GameCanvas", "phase", (byte) 1), call("Dump", "computeScore").
 * Typical test: start() (fresh game and record store; returns on the menu's sound question),
 * answerSound(false), key(54), key(-6), waitFor("what", () -> ...), then assert on get(...). restart()
 * starts the MIDlet again over the same record store. To reach a map: set Dump.levelIndex (onGameThreadIdle)
 * and choose new game or continue. Keys: soft -6/-7, digits 48..57, fire 53 (or -5), arrows -1..-4.
 */
public class GameHarness {
	static final long TIMEOUT = 15000;
	/** Every line MicroEmulator logs (the game's System.out lands here too). */
	public static final List<String> log = new ArrayList<String>();
	static ClassLoader loader;
	static Object canvas;

	static {
		System.setProperty("java.awt.headless", "true"); // no display needed, even where one is set
	}

	/** Starts a fresh game with an empty record store and waits for the menu (and its sound question). */
	public static void start() {
		startGame(false);
		toMenu();
	}

	/** Starts the game again with the record store the last one left (a phone switched off and on). */
	public static void restart() {
		startGame(true);
		toMenu();
	}

	static void toMenu() {
		waitFor("logo", () -> is("Paragraph", "state", 0));
		key(48); // any key but the soft keys ends the logo
		waitFor("menu", () -> is("Paragraph", "state", 1));
		settle();
	}

	/** Answers the sound question the menu opens with (yes: sound on and the menu track). */
	public static void answerSound(boolean yes) {
		if (!yes)
			key(56);
		key(-6);
		waitFor("sound question closed", () -> !(Boolean) get("TextDialog", "active"));
		settle();
	}

	/** From the menu: continue at map 'map' (1..10), as if a game had been saved at that map's stage. */
	public static void continueAt(int map) {
		onGameThreadIdle(() -> {
			set("Dump", "levelIndex", stageOf(map));
			set("Dump", "currentLevelNumber", 2); // the menu offers Continue from map 2 on
			on(get("GameCanvas", "menu"), "setState", (byte) 0);
		});
		key(-6);
		waitFor("map " + map, () -> is("Paragraph", "state", 2) && is("Dump", "state", 1)
				&& is("Dump", "currentLevelNumber", map));
		settle();
	}

	/** The index in the stage list of map 'map'. */
	static int stageOf(int map) {
		int[] seq = (int[]) get("Dump", "levelSequence");
		int k = 0;
		while (seq[k] != map + 50)
			k++;
		return k;
	}

	/** Saves the options record as the game does at a map's load (Paragraph.saveOptions) with this map
	 * number, phase and total score, and 900 and 250 as the best and the last high score. */
	public static void saveAt(int map, int phase, int total) {
		onGameThreadIdle(() -> {
			set("Dump", "currentLevelNumber", map);
			set("GameCanvas", "phase", (byte) phase);
			set("Dump", "totalScore", total);
			int[] s = (int[]) get("GameCanvas", "scores");
			s[0] = 900;
			s[5] = 250;
			call("Paragraph", "saveOptions");
		});
	}

	/** Starts the game and returns as soon as the MIDlet runs, on its logo. A fresh emulator brings a
	 * fresh (memory) record store; otherwise the MIDlet is started again in the same emulator. */
	public static void startGame(boolean keepRecords) {
		ClassLoader old = loader;
		stop();
		synchronized (log) {
			log.clear();
		}
		Logger.removeAllAppenders();
		Logger.addAppender(e -> {
			synchronized (log) {
				log.add(e.getMessage());
			}
		});
		String dir = System.getProperty("basedir", new File("").getAbsolutePath());
		if (keepRecords)
			emulator().initMIDlet(true);
		else
			Headless.main(new String[] { "--device", "d128/device.xml", "--rms", "memory", "Paragraph",
					"--propertiesjad", dir + "/src/main/jad/Paragraph.jad" });
		waitFor("MIDlet", () -> midlet() != null && midlet().getClass().getName().equals("Paragraph")
				&& midlet().getClass().getClassLoader() != old);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor("game thread", () -> get("Paragraph", "thread") != null);
		canvas = get("Paragraph", "game");
	}

	static Common emulator() {
		try {
			Field f = Common.class.getDeclaredField("instance");
			f.setAccessible(true);
			return (Common) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the running game's thread (if any) so a new one can start. */
	static void stop() {
		if (loader == null)
			return;
		Thread t = (Thread) get("Paragraph", "thread");
		set("Paragraph", "active", false);
		synchronized (canvas) {
			set("GameCanvas", "frameReady", true);
			canvas.notifyAll();
		}
		try {
			t.join(TIMEOUT);
		} catch (InterruptedException e) {
		}
		loader = null;
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Presses and releases a key, and returns once the game has handled it (one logic step). */
	public static void key(int code) {
		press(code);
		release(code);
	}

	/** Presses a key and waits until a logic step took it; it stays held (GameCanvas.heldKey) until release. */
	public static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		waitFor("key " + code + " delivered", () -> (Boolean) get("GameCanvas", "keyHeld"));
		waitFor("key " + code + " handled", () -> is("GameCanvas", "pendingKey", 1000));
	}

	public static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		waitFor("key " + code + " released", () -> !(Boolean) get("GameCanvas", "keyHeld"));
	}

	/** Polls the condition every 10 ms; fails the test after TIMEOUT. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Waits until the dialog transitions are over (the screen is still and takes keys). */
	public static void settle() {
		waitFor("transition end", () -> !(Boolean) get("GameCanvas", "transitioning"));
	}

	/** Runs r while the game thread waits for a frame, so r sees and leaves a consistent game. */
	public static void onGameThreadIdle(Runnable r) {
		while (true) {
			synchronized (canvas) {
				if (!(Boolean) get("GameCanvas", "frameReady")) {
					r.run();
					return;
				}
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
			}
		}
	}

	public static Class<?> cls(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(String cls, String name) {
		try {
			Field f = cls(cls).getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** A static field of the game's class, e.g. get("Dump", "state"). */
	public static Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** get() as an int, for byte, short and int fields. */
	public static int i(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	public static boolean is(String cls, String name, int value) {
		return i(cls, name) == value;
	}

	public static void set(String cls, String name, Object value) {
		try {
			field(cls, name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** An instance field of a game object, e.g. of(get("GameCanvas", "menu"), "selection"). */
	public static Object of(Object obj, String name) {
		try {
			Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(obj);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the game class's static method with this name and argument count. */
	public static Object call(String cls, String name, Object... args) {
		return invoke(cls(cls), null, name, args);
	}

	/** Calls a method of a game object, e.g. on(get("GameCanvas", "menu"), "setState", (byte) 0). */
	public static Object on(Object obj, String name, Object... args) {
		return invoke(obj.getClass(), obj, name, args);
	}

	static Object invoke(Class<?> c, Object obj, String name, Object... args) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(obj, args);
				} catch (InvocationTargetException e) {
					throw new AssertionError(e.getCause());
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + c.getName() + "." + name);
	}

	/** The game's string with this id (ResourceManager.getString). */
	public static String str(int id) {
		return (String) call("ResourceManager", "getString", id);
	}

	/** The open dialog's option ids (string ids or option codes), none when it has no options. */
	public static int[] dialogOptions() {
		byte[] o = (byte[]) get("TextDialog", "options");
		int[] r = new int[o == null ? 0 : o.length];
		for (int k = 0; k < r.length; k++)
			r[k] = o[k];
		return r;
	}

	/** The open dialog's body text, its wrapped lines joined with spaces. */
	public static String dialogText() {
		String[] lines = (String[]) get("TextDialog", "lines");
		return lines == null ? null : String.join(" ", lines);
	}

	/** The text as the dialog would show it (wrapped by the game, joined like dialogText). */
	public static String wrapped(String text) {
		return String.join(" ", (String[]) call("ResourceManager", "wrapText", text, (byte) 0, i("TextDialog", "wrapWidth")));
	}
}
