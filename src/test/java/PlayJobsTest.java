/*
 * Plays single jobs on the shipped maps. Each test calls play(map) for a fresh game continued at
 * that map and finds units by kind in the game's list. It may place the hero with put on the idle
 * game thread before the job itself runs through keys. Positions are pixels: x(col) and y(row)
 * give the hero's anchor in a cell, so checks compare posX and posY with multiples of cellSize.
 * Several tests call play again mid-way to start a second case on a fresh map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The jobs of a map in play, each on a fresh game at the map that holds the objects it needs (the
 * tests rely on the layouts of the maps in src/main/resources, e.g. map 2's ladder at column 10 up
 * to the roof at row 3). Objects are found in the game's unit list; where a test moves the hero next
 * to one first, that is set-up; the job itself runs through keys and the game's loop. */
public class PlayJobsTest extends PlayHarness {

	@Test
	public void heroWalksTurnsCrouchesJumpsClimbsAndFalls() {
		play(2);
		// Start x, floor y and cell size are read once; every walk and jump is checked against
		// them.
		int x0 = hero("posX"), floor = hero("posY"), c = cell();
		key(54);
		waitFor("one step right", () -> hero("posX") == x0 + c && standing());
		// Facing right, the first key 4 only turns: posX stays at x0 + c, and the second 4 walks.
		key(52);
		waitFor("turned left", () -> hero("direction") == 0 && standing());
		assertEquals(x0 + c, hero("posX"));
		key(52);
		waitFor("one step left", () -> hero("posX") == x0 && standing());
		key(56);
		waitFor("crouched", () -> hero("frame") == 8);
		key(50);
		waitFor("up again", () -> hero("frame") == 0);
		key(54);
		waitFor("turned right", () -> hero("direction") == 1 && standing());
		// Key 3 facing right jumps and lands three cells on, at the same floor.
		key(51);
		waitFor("jumped three cells", () -> hero("posX") == x0 + 3 * c && standing());
		assertEquals(floor, hero("posY"));
		// the ladder (column 10) up to the roof (row 3)
		put(10, 6, 1);
		// Holding 2 climbs until the hero stands at y(3).
		hold(50, "on the roof", () -> hero("posY") == y(3) && standing());
		boolean[] fell = new boolean[1];
		// Holding 6 walks off the roof. fell notes whether frame 21 was seen on the way down; the
		// landing must be past column 16 with no loss of hitPoints.
		hold(54, "down on the street past the roof", () -> {
			fell[0] |= hero("frame") == 21;
			return hero("posY") == floor && standing();
		});
		assertTrue("fall frames", fell[0]);
		assertTrue(hero("posX") > x(16));
		assertEquals("a three-row fall does not hurt", hero("prevHitPoints"), hero("hitPoints"));
	}

	@Test
	public void fireShootsFromTheCounterAndStarSwitchesIt() {
		play(1);
		Object zombie = unit(1);
		int hp = n(zombie, "hitPoints");
		// Five cells short of the first kind-1 unit, facing right, is within reach; the shot takes
		// counter 0 from 40 to 39.
		put(n(zombie, "posX") / cell() - 5, 6, 1);
		key(53);
		waitFor("one shot", () -> counters()[0] == 39);
		assertEquals(0, i("Dump", "selectedResource"));
		waitFor("the shot hit", () -> n(zombie, "hitPoints") < hp);
		// Key * selects counter 1 at once. The next shot waits for frame 37 and takes counter 1
		// from 24 to 23 while counter 0 stays.
		key(42);
		assertEquals(1, i("Dump", "selectedResource"));
		waitFor("ready again", () -> hero("frame") == 37);
		key(53);
		waitFor("a shot from counter 1", () -> counters()[1] == 23);
		assertEquals(39, counters()[0]);
		// an enemy nine cells ahead is out of reach: the shot is spent and does it no harm
		play(1);
		Object far = unit(1);
		int full = n(far, "hitPoints");
		put(n(far, "posX") / cell() - 9, 6, 1);
		int left = counters()[0];
		key(53);
		waitFor("one shot", () -> counters()[0] == left - 1);
		assertEquals(full, n(far, "hitPoints"));
	}

	@Test
	public void anEnemyAttacksTakesShotsAndItsKillIsCounted() {
		play(10);
		int full = hero("prevHitPoints");
		// On map 10, two cells from the enemy the hero is hurt without any key.
		put(n(unit(1), "posX") / cell() - 2, 6, 1);
		waitFor("attacked", () -> hero("hitPoints") < full);
		play(1);
		Object zombie = unit(1);
		put(n(zombie, "posX") / cell() - 3, 6, 1);
		// Fires up to 15 times, each once the hero stands or shows frame 37, then waits up to 1.5
		// s for the counter to drop. It stops when a kill is counted or the hero is dead.
		for (int shots = 0; i("Dump", "killCount") == 0 && hero("hitPoints") > 0 && shots < 15; shots++) {
			int left = counters()[0];
			waitFor("ready", () -> hero("frame") < 2 || hero("frame") == 37);
			key(53);
			long end = System.currentTimeMillis() + 1500;
			while (counters()[0] == left && System.currentTimeMillis() < end)
				sleep(10);
		}
		assertEquals(1, i("Dump", "killCount"));
		assertEquals(0, n(zombie, "hitPoints"));
		// The dead unit shows frame 22 or 23 and then leaves the unit list.
		assertTrue(n(zombie, "frame") == 22 || n(zombie, "frame") == 23);
		waitFor("the body removed", () -> unit(1) == null);
	}

	@Test
	public void aGrabbedHeroLosesHalfHealthAndBreaksFreeWithFireInItsWindow() {
		play(1);
		Object zombie = unit(1);
		int full = hero("prevHitPoints");
		// One cell away the hero is grabbed and loses full/2, rounded down: 101 leaves 51.
		put(n(zombie, "posX") / cell() - 1, 6, 1);
		waitFor("grabbed", () -> hero("frame") == 138 || hero("frame") == 139);
		assertEquals(full - full / 2, hero("hitPoints"));
		// Fire counts only once 830 ms of game clock have passed since the hero's startTime; held
		// then, it breaks free, kills the enemy, and no more health is lost.
		waitFor("the window", () -> (Long) get("Dump", "gameClock") - (Long) of(hero(), "startTime") >= 830);
		hold(53, "broken free", () -> hero("frame") == 140 || hero("frame") == 141);
		waitFor("the enemy killed", () -> i("Dump", "killCount") == 1);
		assertEquals(full - full / 2, hero("hitPoints"));
	}

	@Test
	public void aLeverOpensItsDoorAndTheLiftCarriesTheHeroUp() {
		play(5);
		Object lever = unit(6), door = unit(7), lift = unit(4);
		assertEquals(0, n(door, "frame"));
		put(n(lever, "posX") / cell(), 6, 1);
		// Fire at the lever opens the door, taking it from frame 0 to 3. It sets the lever to
		// frame 1 and the door's frameIndexes[2] to 1.
		key(53);
		waitFor("door open", () -> n(door, "frame") == 3);
		assertEquals(1, n(lever, "frame"));
		assertEquals(1, ((int[]) of(door, "frameIndexes"))[2]);
		hold(54, "through the door", () -> hero("posX") > n(door, "posX") && standing());
		// the lift: 5 while standing on it rides it to its other stop
		int liftY = n(lift, "posY");
		put(n(lift, "posX") / cell(), 6, 1);
		// Fire on the lift starts the ride, and key 4 then leaves posX at the lift's. When
		// ridingPlatform clears, the lift is three cells higher and the hero is one cell above it.
		key(53);
		waitFor("riding", () -> (Boolean) get("Dump", "ridingPlatform"));
		key(52);
		assertEquals("keys are ignored on the lift", n(lift, "posX"), hero("posX"));
		waitFor("up", () -> !(Boolean) get("Dump", "ridingPlatform"));
		assertEquals(liftY - 3 * cell(), n(lift, "posY"));
		assertEquals(n(lift, "posY") - cell(), hero("posY"));
	}

	@Test
	public void aTimedLeverRunsTheCountdownBarThatAKeyOrAHitCancels() {
		play(6);
		Object lever = unit(6), spawner = unit(8);
		put(n(lever, "posX") / cell(), 7, 1);
		key(53);
		// The countdown is Dump.marker with moveSpeed 10000, and the hero shows frame 133
		// meanwhile.
		waitFor("countdown", () -> get("Dump", "marker") != null && hero("frame") == 133);
		Object bar = get("Dump", "marker");
		assertEquals(10000, n(bar, "moveSpeed"));
		// Key 8 cancels: lastMoveTime becomes 1 and the bar shrinks away, leaving the spawner's
		// frameIndexes[2] at 2.
		key(56);
		assertEquals("cancelled, shrinking", 1, n(bar, "lastMoveTime"));
		waitFor("bar gone", () -> get("Dump", "marker") == null);
		assertEquals(2, ((int[]) of(spawner, "frameIndexes"))[2]);
		put(n(lever, "posX") / cell(), 7, 1);
		key(53);
		waitFor("countdown for a hit", () -> get("Dump", "marker") != null && hero("frame") == 133);
		Object hit = get("Dump", "marker");
		// Elapsed clock times markerWidth must exceed moveSpeed; with a width of 50 that is over
		// 200 ms.
		waitFor("the bar a pixel wide", () -> ((Long) get("Dump", "gameClock") - (Long) of(hit, "moveStartTime"))
				* i("Dump", "markerWidth") > n(hit, "moveSpeed"));
		// The hit is dealt on the idle game thread so the loop meets it between frames, and it
		// cancels like a key.
		onGameThreadIdle(() -> on(hero(), "takeDamage", spawner, 1, get("Dump", "gameClock")));
		assertEquals("a hit cancels it", 1, n(hit, "lastMoveTime"));
		waitFor("bar gone after the hit", () -> get("Dump", "marker") == null);
		put(n(lever, "posX") / cell(), 7, 1);
		key(53);
		waitFor("countdown again", () -> get("Dump", "marker") != null);
		// Left alone, the bar lasts over 9 s of wall time. The spawner's frameIndexes[2] then ends
		// at 0 and the lever's at -1.
		long t = System.currentTimeMillis();
		waitFor("the bar ran out", () -> get("Dump", "marker") == null);
		assertTrue(System.currentTimeMillis() - t > 9000);
		assertEquals("spawner switched off", 0, ((int[]) of(spawner, "frameIndexes"))[2]);
		assertEquals("lever spent", -1, ((int[]) of(lever, "frameIndexes"))[2]);
	}

	@Test
	public void walkingOverPickupsFillsTheCounterAndAnItemSlotTakesOnlyItsDigit() {
		play(1);
		Object ammo = unit(5);
		// Walking right over the kind-5 pickup on map 1 adds 32 to counter 0's 40.
		hold(54, "on the pick-up", () -> hero("posX") >= n(ammo, "posX"));
		waitFor("picked up", () -> unit(5) == null);
		assertEquals(40 + 32, counters()[0]);
		play(5);
		Object slot = unit(15);
		put(n(slot, "posX") / cell() - 1, 6, 1);
		// Holding 6 onto the kind-15 slot sets heldItemType 6 and stops the hero on it. Key 4 is
		// ignored there; 6 walks on one cell, clears the type and removes the slot.
		hold(54, "on the slot", () -> i("Dump", "heldItemType") == 6);
		assertEquals(n(slot, "posX"), hero("posX"));
		key(52);
		sleep(300);
		assertEquals("other keys do nothing", n(slot, "posX"), hero("posX"));
		assertEquals(6, i("Dump", "heldItemType"));
		key(54);
		waitFor("its digit walks on", () -> hero("posX") == n(slot, "posX") + cell());
		assertEquals(0, i("Dump", "heldItemType"));
		assertNull(unit(15));
	}

	@Test
	public void theTrapAndTheTurretKillTheHeroInTheirReach() {
		play(6);
		Object trap = unit(10);
		// Standing on the trap's cell kills the hero and sets the trap to frame 2; three cells
		// from the turret, it fires and the hero dies at frame 136 plus direction.
		put(n(trap, "posX") / cell(), 7, 1);
		waitFor("killed on the trap", () -> hero("hitPoints") == 0);
		assertEquals(2, n(trap, "frame"));
		play(6);
		Object turret = unit(11);
		put(n(turret, "posX") / cell() - 3, 7, 1);
		waitFor("the turret fires", () -> n(turret, "frame") == 2);
		waitFor("killed by the turret", () -> hero("hitPoints") == 0);
		assertEquals(136 + hero("direction"), hero("frame"));
	}

	@Test
	public void theHangingAttackerStrikesFromAboveAndAHealthPickupHeals() {
		play(9);
		Object hanger = unit(14), health = unit(5);
		int full = hero("prevHitPoints");
		// put uses frameIndexes[1] as a pixel x. One cell before it the hero is struck, loses
		// full/4 and ends at the hanger's posX.
		put(((int[]) of(hanger, "frameIndexes"))[1] / cell() - 1, 6, 1);
		waitFor("struck", () -> hero("hitPoints") < full);
		assertEquals(full - full / 4, hero("hitPoints"));
		assertEquals(n(hanger, "posX"), hero("posX"));
		put(n(health, "posX") / cell() - 1, 6, 1);
		// One step onto the kind-5 pickup restores full health and removes it.
		key(54);
		waitFor("healed", () -> hero("hitPoints") == full);
		assertNull(unit(5));
	}

	@Test
	public void checkpointAndTalkerShowTheirTextsOnce() {
		play(2);
		// checkpoints is read once: index 3 holds the x the hero is placed at, and index 5 is 0
		// after the text has shown.
		int[] track = (int[]) get("Dump", "checkpoints");
		hold(54, "checkpoint text", () -> dialog(14));
		assertEquals(str(29), get("TextDialog", "caption"));
		assertEquals(wrapped(str(131)), dialogText());
		assertEquals(1, i("Dump", "checkpointIndex"));
		assertEquals(track[3], hero("posX"));
		// Typed text may need one confirm to reveal before another closes it, so confirmUntil
		// repeats until state 1 returns with no dialog.
		confirmUntil("back in play", () -> is("Dump", "state", 1) && !(Boolean) get("TextDialog", "active"));
		assertEquals("shown once", 0, track[5]);
		// The kind-12 talker shows string 54, then 55, and leaves the unit list when the talk
		// ends.
		hold(54, "the talker", () -> dialog(10));
		assertEquals(wrapped(str(54)), dialogText());
		String second = wrapped(str(55));
		confirmUntil("second line", () -> second.equals(dialogText()));
		confirmUntil("talk over", () -> is("Dump", "state", 1) && !(Boolean) get("TextDialog", "active"));
		assertNull(unit(12));
	}

	@Test
	public void aZoneLeverShowsItsTextAndKeepsTheHeroNear() {
		play(9);
		Object lever = unit(6);
		int lx = n(lever, "posX");
		put(lx / cell() - 2, 6, 1);
		// Walking in from two cells left shows string 132, sets markerActive and puts markerX at
		// the lever.
		hold(54, "zone text", () -> dialog(10));
		assertEquals(wrapped(str(132)), dialogText());
		assertTrue((Boolean) get("Dump", "markerActive"));
		assertEquals(lx, i("Dump", "markerX"));
		confirmUntil("back in play", () -> is("Dump", "state", 1) && !(Boolean) get("TextDialog", "active"));
		// After one step left, holding 4 for 2.5 s must still leave the hero less than six cells
		// left of the lever.
		key(52);
		press(52);
		sleep(2500);
		release(52);
		waitFor("stopped", PlayHarness::standing);
		assertTrue("held within six cells of the lever", lx - hero("posX") < 6 * cell());
		// the same lever with four indices has no text: play goes on within its zone
		play(9);
		Object mute = unit(6);
		// frameIndexes is trimmed to four entries on the idle game thread. The zone still turns
		// on, but play runs 500 ms of clock with no dialog.
		onGameThreadIdle(() -> setField(mute, "frameIndexes", Arrays.copyOf((int[]) of(mute, "frameIndexes"), 4)));
		put(lx / cell() - 2, 6, 1);
		hold(54, "in the zone", () -> (Boolean) get("Dump", "markerActive"));
		long clock = (Long) get("Dump", "gameClock");
		waitFor("play goes on", () -> (Long) get("Dump", "gameClock") > clock + 500);
		assertTrue(is("Dump", "state", 1) && !dialog(10));
	}

	@Test
	public void theHudShowsHealthAndTheSelectedCounter() {
		play(1);
		// The HUD keeps what it last drew: health, counter value and counter type; at start that
		// is counter 0 with 40.
		waitFor("drawn", () -> get("Dump", "hudImage") != null);
		assertEquals(hero("hitPoints"), i("Dump", "lastHeroHealth"));
		assertEquals(40, i("Dump", "lastResourceValue"));
		assertEquals(0, i("Dump", "lastResourceType"));
		key(42);
		waitFor("counter 1 shown", () -> is("Dump", "lastResourceType", 1) && is("Dump", "lastResourceValue", 24)
				&& hero("frame") == 37);
		// The pickup raises counter 0, but the HUD shows counter 1's 24 until * selects counter 0
		// again, which then shows 72.
		hold(54, "on the pick-up", () -> unit(5) == null);
		sleep(200);
		assertEquals("counter 0 grew, counter 1 still shown", 24, i("Dump", "lastResourceValue"));
		waitFor("standing", PlayHarness::standing);
		key(42);
		waitFor("counter 0 shown", () -> is("Dump", "lastResourceType", 0) && is("Dump", "lastResourceValue", 72));
		// hitPoints is set on the idle thread, and a later frame shows 55.
		onGameThreadIdle(() -> setField(hero(), "hitPoints", 55));
		waitFor("health shown", () -> is("Dump", "lastHeroHealth", 55));
	}
}
