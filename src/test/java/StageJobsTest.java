/*
 * Drives a whole game through PlayHarness. Each test starts the game, presses keys by code, waits
 * for a dialog type or state, and reads the game's fields by name to check how the stages flow.
 * The tests cover the story pages, the loading progress, death and respawn, the exit trigger, the
 * pause menu's options, the score table, and the high-score save at the end of the stage list. One
 * test also builds a map dump byte by byte and feeds it to Viewport.load. Direct changes to game
 * state are made inside onGameThreadIdle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** The jobs around a map: the stage list's texts, loading, death, the exit, the pause menu, the
 * score table and the end of the list. Each test starts a fresh game. */
public class StageJobsTest extends PlayHarness {

	/**
	 * True only while the dump is in play state 1 and no text dialog is showing.
	 */
	static boolean playing() {
		return is("Dump", "state", 1) && !(Boolean) get("TextDialog", "active");
	}

	/** From the menu: New game, the first difficulty, and the first story page. */
	static void newGame() {
		start();
		answerSound(false);
		key(-6);
		waitFor("difficulty", () -> dialog(7));
		confirmUntil("first page", () -> dialog(5));
	}

	/** Opens the pause menu and chooses the option at this row. */
	static void pause(int row) {
		key(-6);
		waitFor("pause menu", () -> dialog(8));
		settle();
		// Key 56 is pressed once per row before -6 picks the highlighted option.
		for (int k = 0; k < row; k++)
			key(56);
		key(-6);
	}

	@Test
	public void storyPagesFollowOnConfirmUpToTheFirstMap() {
		newGame();
		assertEquals(str(29), get("TextDialog", "caption"));
		assertEquals(wrapped(str(116)), dialogText());
		String second = wrapped(str(82)), third = wrapped(str(52)), briefing = wrapped(str(121));
		// While a page is still typing, the first confirm only reveals the rest of it; the level
		// index stays 0 until a later confirm turns the page.
		key(-6);
		assertTrue("first confirm shows the whole text",
				i("TextDialog", "charsRevealed") >= i("TextDialog", "totalChars") - 1);
		assertEquals(0, i("Dump", "levelIndex"));
		confirmUntil("second page", () -> second.equals(dialogText()));
		assertEquals(1, i("Dump", "levelIndex"));
		confirmUntil("third page", () -> third.equals(dialogText()));
		confirmUntil("briefing", () -> briefing.equals(dialogText()));
		assertEquals(str(25), get("TextDialog", "caption"));
		assertEquals(false, get("TextDialog", "typing"));
		// Dialog 4 with Paragraph state 3 is the loading screen; state 2 follows once the map
		// runs.
		confirmUntil("loading", () -> dialog(4) && is("Paragraph", "state", 3));
		waitFor("map 1", () -> is("Paragraph", "state", 2) && playing());
		assertEquals(1, i("Dump", "currentLevelNumber"));
		// The first map is the one whose stage-list entry is 51.
		assertEquals(51, ((int[]) get("Dump", "levelSequence"))[i("Dump", "levelIndex")]);
	}

	@Test
	public void theLoadingScreenShowsProgressUntilTheMapRuns() {
		start();
		answerSound(false);
		// Set on the game thread so that the menu's next confirm starts loading map 5.
		onGameThreadIdle(() -> {
			set("Dump", "levelIndex", stageOf(5));
			set("Dump", "currentLevelNumber", 5);
			on(get("GameCanvas", "menu"), "setState", (byte) 0);
		});
		key(-6);
		waitFor("loading", () -> dialog(4) && is("Paragraph", "state", 3));
		assertEquals(wrapped(str(21)), dialogText());
		assertArrayEquals(new int[] { 0, 0 }, (int[]) get("GameCanvas", "keyCounts"));
		List<Integer> seen = new ArrayList<Integer>();
		waitFor("map 5", () -> {
			int m = i("GameCanvas", "loadProgress");
			// Records each distinct loadProgress value seen while loading; polling can skip steps,
			// so the checks below ask only for a rising run that ends at 100 and is drawn from the
			// loader's steps.
			if (is("Paragraph", "state", 3) && (seen.isEmpty() || seen.get(seen.size() - 1) != m))
				seen.add(m);
			return is("Paragraph", "state", 2);
		});
		assertTrue(seen.toString(), seen.size() > 3 && seen.get(seen.size() - 1) == 100);
		for (int k = 1; k < seen.size(); k++)
			assertTrue(seen.toString(), seen.get(k) > seen.get(k - 1));
		assertTrue(Arrays.asList(0, 10, 20, 40, 70, 90, 100).containsAll(seen));
		waitFor("playing", StageJobsTest::playing);
		assertEquals(5, i("Dump", "currentLevelNumber"));
		// The hero starts at the first checkpoint's x and y, the first two slots of this array.
		int[] track = (int[]) get("Dump", "checkpoints");
		assertEquals(track[0], hero("posX"));
		assertEquals(track[1], hero("posY"));
		for (int kind : new int[] { 4, 6, 7, 13, 15 })
			assertTrue("unit kind " + kind, unit(kind) != null);
		Object[] level = (Object[]) get("Dump", "loadedLevelData");
		// The map width is the level's first value, a count of cells, times the cell size.
		assertEquals(((Integer) level[0]) * cell(), i("Viewport", "mapWidth"));
		// a dump with 129 atlas pairs and 128 layers, the first a scale-2 text layer whose record
		// names a track with 128 characters, the others on pair 128
		char[] chars = new char[128];
		Arrays.fill(chars, 'a');
		String name = new String(chars);
		Object[] read = new Object[3];
		onGameThreadIdle(() -> {
			// The long track name resolves only once a track is stored under it, so one record
			// from the loaded /functional.anm table is put under the 128-character name before
			// playTracks runs.
			call("Viewport", "load", new DataInputStream(new ByteArrayInputStream(bigDump(name))));
			Hashtable<?, ?> tracks = (Hashtable<?, ?>) ((Hashtable<?, ?>) get("ResourceManager", "htRecords")).get("/functional.anm");
			Object named = tracks.elements().nextElement();
			((Hashtable<Object, Object>) tracks).put(name, named);
			call("Viewport", "playTracks", 4321L);
			read[0] = get("Viewport", "imagePairs");
			read[1] = get("Viewport", "layers");
			read[2] = of(named, "startTime");
		});
		// 129 pairs give 258 names, so index 257 is the last pair's image.
		assertEquals("functional_object.png", ((String[]) read[0])[257]);
		assertTrue(((Object[]) read[1])[127] != null);
		// The start time shows that playTracks started the track found by its long name.
		assertEquals(4321L, read[2]);
	}

	/** A map dump in Viewport.load's layout (little-endian header, big-endian records) with the
	 * track name text in its one record. */
	static byte[] bigDump(String text) {
		// DataOutputStream writes big-endian, so each little-endian int goes through
		// Integer.reverseBytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.write(new byte[] { 0, 0, 1, (byte) 128, 0, (byte) 129 });
			for (int k = 0; k < 129; k++) {
				str(out, "functional.obj");
				str(out, "functional_object.png");
			}
			// One track file follows, named /functional.anm.
			out.writeInt(Integer.reverseBytes(1));
			str(out, "/functional.anm");
			out.write(128);
			// layer 0: scale 2, text, pair 0, track file 0; one record at offset 0
			out.write(new byte[] { 2, 2, 0, 0, 16, 0, 16, 0, 0 });
			// The record block's length is six header bytes plus the text.
			out.writeInt(Integer.reverseBytes(6 + text.length()));
			// The record's last header byte is the text length.
			out.write(new byte[] { 2, 10, 10, 0, 0, (byte) text.length() });
			out.writeBytes(text);
			out.writeInt(Integer.reverseBytes(2));
			out.writeShort(0);
			out.writeInt(0);
			// layers 1 to 127: scale 1, sprites, pair 128, no records
			for (int k = 1; k < 128; k++) {
				// Every filler layer uses pair 128, the last of the 129, so the highest pair index
				// must load.
				out.write(new byte[] { 1, 1, (byte) 128, 0, 16, 0, 16, 0, 0 });
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return bytes.toByteArray();
	}

	static void str(DataOutputStream out, String s) throws IOException {
		// A string is a little-endian length followed by one byte per character; writeBytes keeps
		// only each char's low byte.
		out.writeInt(Integer.reverseBytes(s.length()));
		out.writeBytes(s);
	}

	@Test
	public void deathAsksToTryAgainYesRespawnsAtTheCheckpointNoQuits() {
		play(6);
		int[] track = (int[]) get("Dump", "checkpoints");
		Object trap = unit(10);
		// Placing the hero at the trap's column is enough to bring up the fallen text and count
		// one hurt.
		put(n(trap, "posX") / cell(), 7, 1);
		waitFor("fallen text", () -> dialog(12));
		assertEquals(wrapped(str(49)), dialogText());
		assertEquals(1, i("Dump", "hurtCount"));
		// Options 3 and 4 are the two answers; confirming the first one respawns the hero.
		confirmUntil("try again?", () -> dialog(13));
		assertEquals(wrapped(str(50)), dialogText());
		assertArrayEquals(new int[] { 3, 4 }, dialogOptions());
		confirmUntil("respawned", StageJobsTest::playing);
		// Each checkpoint takes three slots, so the index times three gives its x, and the next
		// slot gives its y.
		assertEquals(track[3 * i("Dump", "checkpointIndex")], hero("posX"));
		assertEquals(track[3 * i("Dump", "checkpointIndex") + 1], hero("posY"));
		// Respawning restores hit points to the value saved before the fall, and both counters
		// return to 40 and 24.
		assertEquals(hero("prevHitPoints"), hero("hitPoints"));
		assertArrayEquals(new int[] { 40, 24 }, counters());
		put(n(trap, "posX") / cell(), 7, 1);
		waitFor("fallen again", () -> dialog(12));
		confirmUntil("try again?", () -> dialog(13));
		// Key 56 moves to the second answer, which leaves the map for the menu.
		key(56);
		confirmUntil("menu", () -> is("Paragraph", "state", 1) && !(Boolean) get("TextDialog", "active"));
		assertEquals(24, ((int[]) of(get("GameCanvas", "menu"), "menuIds"))[0]);
	}

	@Test
	public void reachingTheExitEndsTheMapAndOpensTheNextStage() {
		play(1);
		int stage = i("Dump", "levelIndex");
		int ex = i("Dump", "triggerX");
		// Puts the hero one cell left of the trigger on its row; key 54 then carries it onto the
		// trigger's x.
		put(ex / cell() - 1, i("Dump", "triggerY") / cell(), 1);
		key(54);
		waitFor("map over", () -> is("Dump", "state", 4));
		assertEquals(ex, hero("posX"));
		waitFor("next stage", () -> dialog(5));
		assertEquals(stage + 1, i("Dump", "levelIndex"));
		assertEquals(wrapped(str(53)), dialogText());
		// After the map ends, the next stage's page shows with levelIndex one higher and no units
		// left.
		assertNull("units cleared", unit(1));
	}

	@Test
	public void thePauseMenuResumesAndShowsMissionHelpAndSettings() {
		play(5);
		key(-6);
		waitFor("pause menu", () -> dialog(8));
		assertEquals(str(7), get("TextDialog", "caption"));
		assertArrayEquals(new int[] { 24, 1, 25, 3, 5, 26 }, dialogOptions());
		long clock = (Long) get("Dump", "gameClock");
		sleep(300);
		// The clock is unchanged after 300 ms, so the pause menu freezes game time.
		assertEquals("the game stands still", clock, (long) (Long) get("Dump", "gameClock"));
		settle();
		key(-6);
		waitFor("resumed", StageJobsTest::playing);
		// Rows 2, 3 and 4 open the mission text, the help text and the settings dialog; each text
		// returns to play on confirm.
		pause(2);
		waitFor("mission", () -> dialog(9));
		assertEquals(str(25), get("TextDialog", "caption"));
		assertEquals(wrapped(str(125)), dialogText());
		confirmUntil("resumed", StageJobsTest::playing);
		pause(3);
		waitFor("help", () -> dialog(9));
		assertEquals(wrapped(str(48)), dialogText());
		confirmUntil("resumed", StageJobsTest::playing);
		pause(4);
		waitFor("settings", () -> dialog(11));
		assertEquals(str(5), get("TextDialog", "caption"));
		assertArrayEquals(new int[] { 31, 32 }, dialogOptions());
		settle();
		key(-6);
		// Confirming the first settings option turns vibration off; -7 then leaves the settings
		// and resumes play.
		assertEquals(0, i("Paragraph", "vibrateOn"));
		key(-7);
		waitFor("resumed", StageJobsTest::playing);
	}

	@Test
	public void thePauseMenuRestartsTheMapAndQuitsToTheMenu() {
		play(5);
		int stage = i("Dump", "levelIndex"), x0 = hero("posX");
		key(54);
		// Moving and shooting change the position and the first counter, so the restart below can
		// be seen to reset both.
		waitFor("moved", () -> hero("posX") != x0 && standing());
		key(53);
		waitFor("shot", () -> counters()[0] < 40);
		// Row 1 reloads the same map from its start.
		pause(1);
		waitFor("loading", () -> dialog(4) && is("Paragraph", "state", 3));
		waitFor("map again", () -> is("Paragraph", "state", 2) && playing());
		assertEquals(stage, i("Dump", "levelIndex"));
		assertEquals(x0, hero("posX"));
		assertArrayEquals(new int[] { 40, 24 }, counters());
		// Row 5 quits to the menu and keeps the level number.
		pause(5);
		waitFor("menu", () -> is("Paragraph", "state", 1));
		assertEquals(24, ((int[]) of(get("GameCanvas", "menu"), "menuIds"))[0]);
		assertEquals(5, i("Dump", "currentLevelNumber"));
	}

	@Test
	public void theScoreTableAfterAMapShowsItsCountsAndScore() {
		play(2);
		put(10, 6, 1);
		hold(50, "on the roof", () -> hero("posY") == y(3) && standing());
		hold(54, "bonus taken", () -> i("Dump", "bonusesCollected") == 1);
		waitFor("standing", PlayHarness::standing);
		key(48);
		waitFor("next page", () -> dialog(5));
		assertEquals(wrapped(str(58)), dialogText());
		confirmUntil("score table", () -> dialog(15));
		assertEquals(str(28), get("TextDialog", "caption"));
		assertEquals(0, i("Dump", "killCount"));
		assertEquals(0, i("Dump", "hurtCount"));
		assertEquals(1, i("Dump", "bonusesCollected"));
		// No kills, no hurts and one bonus give 100, the per-bonus weight that RulesTest gives
		// phase 0.
		assertEquals(100, (int) (Integer) call("Dump", "computeScore"));
		// The total, which starts at 0 in a new game, now holds that map's score.
		assertEquals(100, i("Dump", "totalScore"));
	}

	@Test
	public void theEndOfTheStageListInsertsTheHighScoreAndSavesIt() {
		newGame();
		// Jumps to the second-to-last stage entry so that a few confirms reach the last page, with
		// a running total of 650.
		onGameThreadIdle(() -> {
			set("Dump", "levelIndex", ((int[]) get("Dump", "levelSequence")).length - 2);
			set("Dump", "totalScore", 650);
		});
		String last = wrapped(str(118));
		confirmUntil("last page", () -> last.equals(dialogText()));
		confirmUntil("menu", () -> is("Paragraph", "state", 1) && !(Boolean) get("TextDialog", "active"));
		// 650 takes the second slot, and the lowest entry drops off.
		int[] table = { 700, 650, 600, 500, 400, 300 };
		assertArrayEquals(table, (int[]) get("GameCanvas", "scores"));
		// Finishing the list resets the stage index and the total.
		assertEquals(0, i("Dump", "levelIndex"));
		assertEquals(0, i("Dump", "totalScore"));
		// The same table after a restart shows it was saved and not only held in memory.
		restart();
		assertArrayEquals(table, (int[]) get("GameCanvas", "scores"));
	}
}
