/*
 * Drives the main menu through GameHarness as a player would. Each test starts a fresh emulator
 * and record store, moves with keys 4 and 6, confirms with the left soft key, and reads the menu
 * and TextDialog statics to check what opened. The helpers read the menu object's instance fields
 * by reflection. Expected texts are the game's own strings run through its wrapping, so they match
 * the dialog's lines exactly. savedGame plants a record with saveAt and restarts over the same
 * store, which is how the Continue tests get a saved game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The jobs of the main menu and its dialogs, each from a fresh game, keys sent as a player would. */
public class MenuJobsTest extends GameHarness {

	/**
	 * Read from the live menu object on each call, so it reflects the last handled key.
	 */
	static int selection() {
		return ((Number) of(get("GameCanvas", "menu"), "selection")).intValue();
	}

	/**
	 * Only the first itemCount entries of menuIds are on the menu, so the copy trims to them; a
	 * fresh game gives 2, 3, 5, 4, 6, 8.
	 */
	static int[] items() {
		Object menu = get("GameCanvas", "menu");
		return Arrays.copyOf((int[]) of(menu, "menuIds"), ((Number) of(menu, "itemCount")).intValue());
	}

	static int item() {
		return items()[selection()];
	}

	/** Moves right to the menu item with this string id, confirms it and waits for its dialog. */
	static void open(int id) {
		// The id must be one of items(): the menu wraps, so stepping right reaches any present id.
		while (item() != id)
			key(54);
		key(-6);
		// Waits for the dialog and then for its opening transition, so the next key acts as a
		// choice.
		waitFor("dialog of item " + id, () -> (Boolean) get("TextDialog", "active"));
		settle();
	}

	static boolean dialog(int type) {
		return (Boolean) get("TextDialog", "active") && is("TextDialog", "dialogType", type);
	}

	/**
	 * text is given unwrapped and run through the game's wrapText at the dialog's width; null
	 * means no body. options lists the expected option ids in order, none for a dialog without
	 * options.
	 */
	static void assertDialog(int type, String caption, String text, int... options) {
		assertTrue("dialog type " + type, dialog(type));
		assertEquals(caption, get("TextDialog", "caption"));
		assertEquals(text == null ? null : wrapped(text), dialogText());
		assertArrayEquals(options, dialogOptions());
	}

	/**
	 * The two keyCounts entries, left soft key then right, compared as a pair.
	 */
	static void assertKeys(int left, int right) {
		assertArrayEquals(new int[] { left, right }, (int[]) get("GameCanvas", "keyCounts"));
	}

	/** Closes the open dialog with the right soft key. */
	static void back() {
		key(-7);
		waitFor("dialog closed", () -> !(Boolean) get("TextDialog", "active"));
		settle();
	}

	/** Leaves a record as the game saves it at map 'map', then starts the game again over it. */
	static void savedGame(int map, int phase, int total) {
		// answerSound closes the menu's opening question before saveAt writes the record; restart
		// then keeps that record store, so the new MIDlet reads it.
		start();
		answerSound(false);
		saveAt(map, phase, total);
		restart();
		answerSound(false);
	}

	@Test
	public void startUpShowsTheLogoForTwoSecondsThenTheMenu() {
		// startGame rather than start, since start presses a key that would end the logo early and
		// spoil the timing.
		startGame(false);
		waitFor("logo", () -> is("Paragraph", "state", 0) && get("GameCanvas", "backgroundImage") != null);
		long logo = System.currentTimeMillis();
		waitFor("menu", () -> is("Paragraph", "state", 1));
		// The 1500 ms bound leaves room for polling slack against the two seconds the test name
		// gives.
		assertTrue(System.currentTimeMillis() - logo > 1500);
		assertArrayEquals(new int[] { 2, 3, 5, 4, 6, 8 }, items());
		assertEquals(2, item());
	}

	@Test
	public void theFirstMenuAsksForSoundAndNoTurnsItOff() {
		start();
		// Sound stays enabled until the question is answered.
		assertDialog(1, null, str(22), 3, 4);
		assertTrue((Boolean) call("SoundPlayer", "isEnabled"));
		answerSound(false);
		assertFalse((Boolean) call("SoundPlayer", "isEnabled"));
		assertNull(get("SoundPlayer", "player"));
		assertEquals(1, i("Paragraph", "state"));
		assertKeys(2, 5);
	}

	@Test
	public void leftAndRightMoveThroughTheMenuAndWrapAround() {
		start();
		answerSound(false);
		// From index 0 (id 2), key 6 goes to index 1 (id 3). Two presses of key 4 go to 0 and then
		// wrap to index 5, the last of six, id 8. Key 6 wraps back to 0.
		key(54);
		assertEquals(3, item());
		key(52);
		key(52);
		assertEquals(5, selection());
		assertEquals(8, item());
		key(54);
		assertEquals(0, selection());
	}

	@Test
	public void newGameAsksTheDifficultyAndShowsTheFirstText() {
		start();
		answerSound(false);
		open(2);
		assertDialog(7, str(30), null, 33, 34, 35);
		assertKeys(8, 0);
		// Key 8 moves the choice down one before confirming, as answerSound does for no.
		key(56);
		key(-6);
		waitFor("first text", () -> dialog(5));
		// Choosing a difficulty starts at stage 0 with a zero score and phase 1.
		assertEquals(1, i("GameCanvas", "phase"));
		assertEquals(0, i("Dump", "levelIndex"));
		assertEquals(0, i("Dump", "totalScore"));
		assertDialog(5, str(29), str(165 - 100 + 51));
	}

	@Test
	public void newGameOverASavedGameAsksToStartOver() {
		// A record at map 5 adds item 24 at the front and the menu opens on it.
		savedGame(5, 2, 500);
		assertEquals(24, item());
		open(2);
		// Over a saved game, New game asks first; confirming goes on to the difficulty dialog and
		// clears totalScore.
		assertDialog(16, null, str(142), 3, 4);
		key(-6);
		waitFor("difficulty", () -> dialog(7));
		assertDialog(7, str(30), null, 33, 34, 35);
		assertEquals(0, i("Dump", "totalScore"));
	}

	@Test
	public void continueLoadsTheSavedMap() {
		savedGame(5, 2, 500);
		assertArrayEquals(new int[] { 24, 2, 3, 5, 4, 6, 8 }, items());
		// Item 24 is highlighted, so the left soft key alone continues.
		key(-6);
		waitFor("loading screen", () -> is("Paragraph", "state", 3) && dialog(4));
		assertEquals(wrapped(str(21)), dialogText());
		waitFor("map", () -> is("Paragraph", "state", 2) && is("Dump", "state", 1));
		assertEquals(5, i("Dump", "currentLevelNumber"));
		// levelSequence entries are map number plus 50, as stageOf relies on, so map 5's stage
		// holds 55.
		assertEquals(55, ((int[]) get("Dump", "levelSequence"))[i("Dump", "levelIndex")]);
		assertEquals(2, i("GameCanvas", "phase"));
		assertEquals(500, i("Dump", "totalScore"));
	}

	@Test
	public void helpShowsItsTextAndTheRightKeyClosesIt() {
		start();
		answerSound(false);
		open(3);
		assertDialog(3, null, str(48));
		assertKeys(0, 5);
		back();
		assertEquals(1, i("Paragraph", "state"));
		assertKeys(2, 1);
	}

	@Test
	public void settingsToggleSoundVibrationAndTheThirdOptionInPlace() {
		start();
		answerSound(false);
		open(5);
		// Each confirm here toggles the highlighted option and the dialog stays open: first sound,
		// then after key 8 vibration, then the third option.
		assertDialog(6, str(5), null, 27, 31, 32);
		assertEquals(1, i("Paragraph", "vibrateOn"));
		key(-6);
		assertTrue((Boolean) call("SoundPlayer", "isEnabled"));
		key(56);
		key(-6);
		assertEquals(0, i("Paragraph", "vibrateOn"));
		key(56);
		key(-6);
		// The third option flips optionEnabled, and a second confirm flips it back.
		assertFalse((Boolean) get("GameCanvas", "optionEnabled"));
		assertTrue(dialog(6));
		key(-6);
		assertTrue((Boolean) get("GameCanvas", "optionEnabled"));
		back();
		assertKeys(2, 1);
	}

	@Test
	public void highScoresShowTheSixEntries() {
		start();
		answerSound(false);
		open(4);
		// A fresh record store holds 700 down to 200 in steps of 100, one numbered line each.
		assertDialog(3, str(141), "1.   700\n2.   600\n3.   500\n4.   400\n5.   300\n6.   200\n");
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() {
		start();
		answerSound(false);
		open(6);
		assertTrue(dialog(3));
		// The version from the JAD must be a wrapped line of its own.
		assertTrue(Arrays.asList((String[]) get("TextDialog", "lines")).contains("1.0.0"));
		assertTrue(dialogText().endsWith(wrapped(str(140))));
	}

	@Test
	public void exitAsksAndOnlyYesEndsTheMidlet() {
		start();
		answerSound(false);
		// Key 4 wraps from index 0 to the last item, 8, so open needs no steps.
		key(52);
		open(8);
		assertDialog(2, null, str(23), 3, 4);
		// The second option closes the question and leaves the MIDlet running.
		key(56);
		key(-6);
		waitFor("back in the menu", () -> !(Boolean) get("TextDialog", "active"));
		assertTrue((Boolean) get("Paragraph", "active"));
		settle();
		key(-7);
		waitFor("exit question from the right key", () -> dialog(2));
		settle();
		// Taken before confirming, so its end can be awaited after the game tears down.
		Thread game = (Thread) get("Paragraph", "thread");
		key(-6);
		waitFor("game thread ended", () -> !game.isAlive());
		assertFalse((Boolean) get("Paragraph", "active"));
		waitFor("MIDlet destroyed", () -> !midlet().getClass().getName().equals("Paragraph"));
	}

	@Test
	public void theMenuTrackPlaysWhenSoundIsOn() {
		start();
		answerSound(true);
		// With sound on, track 0, /menu.mid, is loaded and started.
		waitFor("a track", () -> get("SoundPlayer", "player") != null);
		assertEquals(0, i("SoundPlayer", "currentIndex"));
		assertEquals("/menu.mid", ((String[]) get("SoundPlayer", "paths"))[0]);
		Object player = get("SoundPlayer", "player");
		assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) player).getState());
	}
}
