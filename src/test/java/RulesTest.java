/*
 * Checks the game's scoring and stage rules. The pure ones (high-score insertion, clamped
 * interpolation, score weighting and star bands) are called directly after setting the static
 * fields they read. The stage-code test runs advanceState on the live game thread through
 * GameHarness and records each code it returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on. Pure ones are called on the test's own copy of the classes. */
public class RulesTest {

	@Test
	public void insertScoreKeepsSixDescendingEntriesAndTiesBelow() {
		// The table holds six entries in descending order; a score equal to the last entry (200)
		// or below it is rejected and leaves the array untouched.
		GameCanvas.scores = new int[] { 700, 600, 500, 400, 300, 200 };
		assertFalse(GameCanvas.insertScore(0));
		assertFalse(GameCanvas.insertScore(200));
		assertFalse(GameCanvas.insertScore(150));
		assertArrayEquals(new int[] { 700, 600, 500, 400, 300, 200 }, GameCanvas.scores);
		// 550 lands between 600 and 500, each lower entry shifts down one slot, and the old last
		// entry, 200, falls off.
		assertTrue(GameCanvas.insertScore(550));
		assertArrayEquals(new int[] { 700, 600, 550, 500, 400, 300 }, GameCanvas.scores);
		assertTrue(GameCanvas.insertScore(600));
		assertArrayEquals(new int[] { 700, 600, 600, 550, 500, 400 }, GameCanvas.scores);
		assertTrue(GameCanvas.insertScore(900));
		assertArrayEquals(new int[] { 900, 700, 600, 600, 550, 500 }, GameCanvas.scores);
		// 501 beats only the last entry, 500, so it takes that slot alone.
		assertTrue(GameCanvas.insertScore(501));
		assertArrayEquals(new int[] { 900, 700, 600, 600, 550, 501 }, GameCanvas.scores);
	}

	@Test
	public void interpolateMovesLinearlyBothWaysAndClamps() {
		// Arguments read as time, start time, from value, to value and duration: 200 of 800 ms is
		// a quarter of 128, so 32, and counting down from 128 gives 96; times past the end or
		// before the start clamp to the end or start value.
		assertEquals(32, GameCanvas.interpolate(200, 0, 0, 128, 800));
		assertEquals(96, GameCanvas.interpolate(1200, 1000, 128, 0, 800));
		assertEquals(128, GameCanvas.interpolate(900, 0, 0, 128, 800));
		assertEquals(-20, GameCanvas.interpolate(5000, 0, 40, -20, 500));
		assertEquals(40, GameCanvas.interpolate(99, 100, 40, -20, 500));
		// 5/800 of 128 is 0.8, which comes out as 0 in integer arithmetic.
		assertEquals(0, GameCanvas.interpolate(5, 0, 0, 128, 800));
	}

	@Test
	public void computeScoreWeighsKillsHurtsAndBonusesByPhaseAndFloorsAtZero() {
		GameCanvas.phase = 1;
		Dump.killCount = 3;
		Dump.hurtCount = 1;
		Dump.bonusesCollected = 2;
		// Phase 1 weights are 90 per kill, 450 off per hurt and 200 per bonus, so 270 - 450 + 400
		// = 220.
		assertEquals(3 * 90 - 450 + 2 * 200, Dump.computeScore());
		GameCanvas.phase = 0;
		Dump.hurtCount = 0;
		assertEquals(3 * 70 + 2 * 100, Dump.computeScore());
		GameCanvas.phase = 2;
		assertEquals(3 * 110 + 2 * 300, Dump.computeScore());
		Dump.hurtCount = 5;
		// Five hurts take the phase 2 score of 930 below zero, and the result is floored at 0.
		assertEquals(0, Dump.computeScore());
	}

	@Test
	public void starsForScoreBands() {
		// Neighbouring entries bracket each band edge: 0-50 give no stars, 51-81 one, 82-110 two,
		// 111-115 three, and 116 upward none again.
		int[] at = { 0, 50, 51, 81, 82, 110, 111, 115, 116, 300 };
		int[] stars = { 0, 0, 1, 1, 2, 2, 3, 3, 0, 0 };
		for (int k = 0; k < at.length; k++)
			assertEquals("stars for " + at[k], stars[k], Dump.starsForScore(at[k]));
	}

	/** Text codes are ready at once (the clock resynced), map codes walk the loader's steps, 300 and
	 * above stay put. */
	@Test
	public void advanceStateBandsOfTheStageCodes() {
		GameHarness.start();
		List<Integer> codes = new ArrayList<Integer>();
		GameHarness.onGameThreadIdle(() -> {
			// The live stage list; writing its first slot changes what advanceState sees for
			// levelIndex 0.
			int[] seq = (int[]) GameHarness.get("Dump", "levelSequence");
			GameHarness.set("Dump", "levelIndex", 0);
			GameHarness.set("Dump", "gameClock", -1L);
			codes.add(step(37));
			// Records 1 if the canvas time now equals the dump's clock, which was set to -1 just
			// before the call.
			codes.add(GameHarness.get("GameCanvas", "gameTime").equals(GameHarness.get("Dump", "gameClock")) ? 1 : 0);
			seq[0] = 300;
			// With 300 in the list, the call returns its input, 37, unchanged.
			codes.add(step(37));
			seq[0] = 52;
			byte c = 0;
			// Feeds each returned code back in until it reaches 100; the size bound stops a loop
			// that never gets there.
			while (c != 100 && codes.size() < 20)
				codes.add((int) (c = (byte) step(c)));
			seq[0] = 165;
		});
		assertEquals(Arrays.asList(100, 1, 37, 10, 20, 40, 70, 90, 100), codes);
		assertEquals(2, GameHarness.i("Dump", "currentLevelNumber"));
		assertEquals(1, GameHarness.i("Dump", "state"));
	}

	/**
	 * Invokes Dump.advanceState by reflection with a byte argument and unboxes the Byte it
	 * returns.
	 */
	static int step(int code) {
		return (Byte) GameHarness.call("Dump", "advanceState", (byte) code);
	}
}
