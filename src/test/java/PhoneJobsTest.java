/*
 * Checks what the game does with the phone services through GameHarness. These are the record
 * store over restarts of the same emulator, hide and show events made by switching the Display to
 * a blank Form and back, and vibration counted from MicroEmulator's log. restart keeps the memory
 * record store the previous start left, so saved values reappear in the statics the new MIDlet
 * loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** What the game does with the phone: the record store, being hidden and shown, vibration. */
public class PhoneJobsTest extends GameHarness {

	@Test
	public void theRecordStoreKeepsScoresAndProgressAcrossRestarts() {
		start();
		// saveAt puts 900 first and 250 last in the table; after restart the four entries between
		// keep the seeded 600 to 300.
		saveAt(5, 2, 1234);
		restart();
		assertArrayEquals(new int[] { 900, 600, 500, 400, 300, 250 }, (int[]) get("GameCanvas", "scores"));
		assertEquals(5, i("Dump", "currentLevelNumber"));
		assertEquals(55, ((int[]) get("Dump", "levelSequence"))[i("Dump", "levelIndex")]);
		assertEquals(2, i("GameCanvas", "phase"));
		assertEquals(1234, i("Dump", "totalScore"));
		// a save at map 0 or 1 keeps only the table: the game starts from the beginning
		saveAt(1, 2, 1234);
		restart();
		assertEquals(900, ((int[]) get("GameCanvas", "scores"))[0]);
		assertEquals(0, i("Dump", "currentLevelNumber"));
		assertEquals(0, i("Dump", "levelIndex"));
		assertEquals(0, i("GameCanvas", "phase"));
		assertEquals(0, i("Dump", "totalScore"));
	}

	@Test
	public void hidingPausesTheGameAndShowingResumesIt() {
		start();
		answerSound(true);
		waitFor("menu track", () -> get("SoundPlayer", "player") != null);
		Display d = Display.getDisplay(midlet());
		// Showing another Displayable hides the canvas; on the menu that only stops the sound.
		d.setCurrent(new Form(""));
		waitFor("sound stopped on hide", () -> get("SoundPlayer", "player") == null);
		assertFalse("the menu does not pause", (Boolean) get("GameCanvas", "paused"));
		d.setCurrent((Displayable) canvas);
		waitFor("menu shown", () -> d.getCurrent() == canvas);
		continueAt(5);
		// In play the same hide pauses the game. gameClock must advance after showing again,
		// proving the loop resumed in state 1.
		d.setCurrent(new Form(""));
		waitFor("paused", () -> (Boolean) get("GameCanvas", "paused"));
		long clock = (Long) get("Dump", "gameClock");
		d.setCurrent((Displayable) canvas);
		waitFor("resumed", () -> !(Boolean) get("GameCanvas", "paused"));
		waitFor("clock runs", () -> (Long) get("Dump", "gameClock") > clock);
		assertEquals(1, i("Dump", "state"));
	}

	static int vibrations() {
		// Appender threads add to log, so it is counted under its lock.
		synchronized (log) {
			return (int) log.stream().filter(l -> l.startsWith("Vibration.start")).count();
		}
	}

	@Test
	public void vibrateReachesTheMotorOnlyWhileVibrationIsOn() {
		start();
		assertEquals(1, i("Paragraph", "vibrateOn"));
		// Each vibrate that reaches the device adds one Vibration.start line; with vibrateOn 0 the
		// count stays at 1.
		call("Paragraph", "vibrate", 150);
		assertEquals(1, vibrations());
		set("Paragraph", "vibrateOn", (byte) 0);
		call("Paragraph", "vibrate", 150);
		assertEquals(1, vibrations());
	}
}
