/*
 * Runs a side-view, cell-grid game entirely through static state. It steps through a stage list,
 * loads each map's objects into BattleUnit's linked list, advances the hero, enemies and
 * switch-like units every tick, and paints the scene with a HUD strip along the bottom. The caller
 * is expected to call advanceState repeatedly, passing back the code it returns, until that code
 * is 100. After that, update runs each tick, onKeyPressed on each key press and paint on
 * each repaint. The byte field state decides what all three do. Positions snap to cells of
 * cellSize pixels, and the camera follows the hero through two eased motion tracks.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the level, hero, camera and HUD state live here between calls. They
 * survive stage changes unless resetGame, resetLevelState or resetHeroState overwrite them.
 */
public final class Dump {
	/**
	 * Index into levelSequence of the stage now running. update adds one after each
	 * finished stage and resetGame(true) sets it back to 0. When a scene stage ends past the last
	 * entry, the score is recorded and the index is rewound.
	 */
	public static int levelIndex;
	/**
	 * advanceState sorts each value into three bands. Values 100 to 299 need no loading and return
	 * 100 at once. Values 50 to 99 load map number value minus 50 through loadMapStep, and 0 to
	 * 49 play a scene through loadSceneStep. A text stage shows string value minus 100 plus 51,
	 * so 131 shows string 82, and 187 gives 138, which opens the blank eleven-line dialog.
	 */
	public static int[] levelSequence = { 165, 131, 101, 170, 51, 102, 187,
			52, 107, 187, 111, 174, 55, 102, 187, 113, 140, 114, 141, 175, 56,
			120, 187, 121, 125, 147, 126, 148, 178, 59, 127, 187, 129, 151, 130,
			179, 60, 128, 187, 167 };
	/**
	 * Keys into the geometry table read from /geom.geo, indexed by map number. The map entries in
	 * levelSequence run from 51 to 60, so slot 0 is never reached from the list.
	 */
	public static String[] mapNames = { "0", "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "10" };
	/**
	 * Base names of the map dumps that loadMapStep opens as "/" + name + ".dmp2" for Viewport,
	 * indexed by map number like mapNames.
	 */
	public static String[] mapDumpNames = { "0", "map1", "map2", "map3",
			"map4", "map5", "map6", "map7", "map8", "map9", "map10" };
	/**
	 * Keys handed to ResourceManager.getSprite to fetch loadedLevelData for a map number.
	 */
	public static String[] levelKeys = { "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "10" };
	/**
	 * Per-map collision data fetched in loadMapStep step 40. Element 3 supplies cellSize, and
	 * the whole array goes to ResourceManager.sampleBits for every tile query; this class compares
	 * the returned tile codes with 0 to 4.
	 */
	public static Object[] loadedLevelData;
	/**
	 * Pixel size of one grid cell. Objects are snapped with cellCenter (x) and cellEdge (y), and
	 * every step, fall and range check moves by whole multiples of it. That is why positions here
	 * can be compared exactly with ==.
	 */
	public static int cellSize;
	/**
	 * The player's unit, kind 0. It is created only once, in loadMapStep step 20 while still
	 * null, and clearEntities never unlinks kind 0, so the same object carries over from map to
	 * map.
	 */
	public static BattleUnit hero;
	/**
	 * Game time with paused spans removed. update sets it to GameCanvas.gameTime minus
	 * pausedTime each tick, so every animation start and timer compared with it stands still while
	 * paused.
	 */
	public static long gameClock;
	/**
	 * Total paused time subtracted from GameCanvas.gameTime. It is cleared, together with a
	 * gameClock resync, whenever advanceState starts or finishes a stage.
	 */
	public static long pausedTime;
	/**
	 * Mode read by paint, update and onKeyPressed. 1 is live play. 2, 11 and 13 set up a
	 * scene and become 3, 12 and 14, which play it. 4 leaves the map through a transition, and 5,
	 * 7 and 9 run a transition and then open a dialog. In 0 and 5 to 10 gameClock is frozen.
	 */
	public static byte state;
	/**
	 * Height of the playfield above the HUD: screen height minus the 10-pixel bottom strip minus
	 * the 21-pixel HUD. Vertical camera clamping uses this value, not the full screen height.
	 */
	public static int screenBottom;
	/**
	 * Motion records for the camera's X and Y, nine ints each, in the layout described above
	 * moveTrack. Slot 0 holds the live camera coordinate.
	 */
	public static int[] cameraTrackX;
	public static int[] cameraTrackY;
	/**
	 * Point the camera should centre on. Besides the hero's position, it is sometimes set to 0 or
	 * Viewport.mapWidth, or Y to Viewport.mapHeight, so that the clamp in setCameraTarget pushes
	 * the view toward that edge ahead of a move or fall.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Two counters indexed by selectedResource. resetHeroState sets them to 40 and 24 on every map
	 * load and respawn, pickups add to them, and handleHeroAction takes one per finished shot
	 * frame.
	 */
	public static int[] resourceCounts;
	/**
	 * Copy of resourceCounts taken by resetLevelState at the start of each map.
	 */
	public static int[] savedResourceCounts;
	/**
	 * Active counter, 0 or 1; key 42 toggles it modulo 2. It also selects the shot frames 38, 50
	 * or 96 plus twice its value.
	 */
	public static byte selectedResource;
	/**
	 * Group size per counter. When a counter reaches a multiple of its group, handleHeroAction
	 * plays the 116/118/120 frame before the next shot. paintHud uses counter modulo group as the
	 * icon frame, so 40 % 8 = 0 shows frame 8 while showResourceCount is true.
	 */
	public static byte[] groupSizes = { 8, 6, 8, 8, 8 };
	/**
	 * Shot damage bases read at selectedResource * 3 + GameCanvas.phase. For example, counter 1 in
	 * phase 2 reads index 5, which holds 15.
	 */
	public static byte[] damageBases = { 15, 10, 5, 35, 25, 15, 60, 45, 30, 80,
			60, 40 };
	/**
	 * Pickup rewards in three groups of three, one entry per GameCanvas.phase, so these lookups
	 * hold for phases 0 to 2. Index phase is health, scaled by 100 / full health. Index 3 + phase
	 * is added to counter 0 and index 6 + phase to counter 1.
	 */
	public static byte[] rewardValues = { 100, 50, 25, 32, 32, 32, 24, 24, 24 };
	/**
	 * Off-screen HUD strip, screen-wide and 21 pixels tall. buildHud paints its frame once.
	 * paintHud then redraws only the counter and health sections whose values changed and copies
	 * the strip to the screen.
	 */
	public static Image hudImage;
	/**
	 * X of the counter icon, set by buildHud two pixels inside the right-hand box.
	 */
	public static int counterIconX;
	/**
	 * Horizontal centre of the HUD's middle box, set by buildHud. The health bar and the kind-3
	 * units spawned by updateDifficultyTimer are placed relative to it.
	 */
	public static int hudCenter;
	/**
	 * When true, a counter that is an exact multiple of its group shows the full-group icon frame
	 * instead of none. Each shot clears it, and finishing frames 116 to 121 sets it again.
	 */
	public static boolean showResourceCount = true;
	/**
	 * Values last drawn into hudImage. paintHud redraws a section only when the live value
	 * differs. resetLevelState zeroes these so that any section with a nonzero value is redrawn on
	 * the next paint.
	 */
	public static int lastHeroHealth;
	public static int lastResourceValue;
	public static int lastResourceType;
	/**
	 * Marks the current scene or map as over. It is set when drawScene reports a scene finished,
	 * when key -6 skips a scene, or when the hero reaches the exit. update then leaves
	 * states 3, 4, 12 and 14.
	 */
	public static boolean sceneOver;
	/**
	 * Exit cell, taken from the object of type 2. The hero must stand exactly on it. A
	 * triggerData[1] of 0 exits at once, while 1 also needs key 53 held.
	 */
	public static int triggerX;
	public static int triggerY;
	/**
	 * Parsed indices of the exit object; element [2] also names the scene played by states 13 and
	 * 14.
	 */
	public static int[] triggerData;
	/**
	 * Stage 0 to 3 that sets how often updateDifficultyTimer adds a kind-3 HUD unit: every 1500,
	 * 1000 or 500 ms, or never at stage 3. Several hero frames lift it from 0 to 1, and an enemy
	 * hit lifts it to at least 2.
	 */
	public static byte spawnStage;
	/**
	 * gameClock when the last kind-3 unit was spawned.
	 */
	public static long lastSpawnTick;
	/**
	 * gameClock, as an int, when spawnStage was last forced. While it is 0 the stage is recomputed
	 * from health every tick; once another method stamps it, recomputing waits until 6000 ms have
	 * passed.
	 */
	public static int lastSpawnCheck;
	/**
	 * True while the hero rides a kind-4 unit. useAction sets it, onKeyPressed ignores keys during
	 * play while it holds, and paint clears it when the unit lands. It starts true and
	 * resetLevelState clears it.
	 */
	public static boolean ridingPlatform = true;
	/**
	 * Speed limit passed to moveTrack for both camera axes. setCameraTarget restarts the camera
	 * tracks whenever this differs from lastCameraTarget, so writing a new value retargets the
	 * camera even if the point is unchanged.
	 */
	public static int targetDelay;
	/**
	 * Countdown bar for a timed kind-8 unit. It is a kind-9 unit that is never linked into the
	 * unit list. Its move interpolates the bar width from 0 to markerWidth. linkedUnit holds the
	 * kind-8 unit and nextUnit the kind-6 unit. lastMoveTime 0 means running and 1 means cancelled
	 * and shrinking.
	 */
	public static BattleUnit marker;
	public static int markerWidth;
	/**
	 * Set when the hero comes beside a kind-6 unit whose frameIndexes[3] is 1. While it is set,
	 * startMove and continueWalk refuse steps that end six or more cells from markerX, and moveHero
	 * skips its long move entirely.
	 */
	public static boolean markerActive;
	public static int markerX;
	public static int markerY;
	/**
	 * Pixel position of the hero's start object, which is also stored as checkpoint slot 0.
	 */
	public static int heroStartX;
	public static int heroStartY;
	/**
	 * Index of the last checkpoint reached; respawnHero puts the hero back at
	 * checkpoints[checkpointIndex * 3].
	 */
	public static int checkpointIndex;
	/**
	 * Checkpoints, three ints per slot: x, y and a text code, where 0 means no text. The array
	 * holds 30 ints, so slots 0 to 9. update stops scanning at the first slot whose x is
	 * 0.
	 */
	public static int[] checkpoints;
	/**
	 * Counts cells fallen. A fall starts it at 0, 1 or 2, each completed fall step in moveHeroWalk
	 * adds one, and landing frames 22/23 turn it into damage and reset it.
	 */
	public static int fallCells;
	/**
	 * Running total across maps. computeScore adds to it at each map end, and it is handed to
	 * GameCanvas.insertScore when the stage list runs out.
	 */
	public static int totalScore;
	/**
	 * Counters weighed by computeScore; resetLevelState zeroes them per map. hurtCount rises each
	 * time a defeat animation ends, and bonusesCollected rises for each collected kind-5 unit with
	 * a frame above 2.
	 */
	public static byte killCount;
	public static int hurtCount;
	public static byte bonusesCollected;
	/**
	 * String index for the state-6 dialog when talkUnit is null, taken from a kind-6 unit's
	 * frameIndexes[4].
	 */
	public static int dialogTextIndex = 0;
	/**
	 * Map number being loaded or played, i.e. the stage value minus 50.
	 */
	public static int currentLevelNumber;
	/**
	 * Kind-12 unit whose text state 6 shows; its frameIndexes[rank] picks the string.
	 */
	public static BattleUnit talkUnit;
	/**
	 * Scene to play right after loading. The hero start object resets it to 0, and a nonzero value
	 * sends loadMapStep to state 11 instead of 1.
	 */
	public static int pendingMovie;
	public static int movieStartTime;
	/**
	 * Timed script of the scene being played: pairs of an Integer delay and a marker string from
	 * ResourceManager.collectMarkers. scriptCursor indexes the next pair, and scriptStartTime is
	 * the gameClock the delays count from.
	 */
	public static Object[] scriptEntries;
	public static byte scriptCursor;
	public static int scriptStartTime;
	/**
	 * Item number picked up from a kind-15 unit. While it is nonzero, only the digit key equal to
	 * it acts; other digit keys just reset GameCanvas.heldKey.
	 */
	public static byte heldItemType;
	/**
	 * Milliseconds spent drawing the hero in the last paint; also written as text into debugText.
	 */
	public static long frameTime;
	public static long frameStart;
	public static String debugText = "";
	/**
	 * targetDelay value seen on the previous setCameraTarget call.
	 */
	public static int lastCameraTarget;

	/**
	 * Runs one loading step for the stage at levelIndex and returns the code to pass back next
	 * time; 100 means ready, and the caller starts with 0. Input 0 and a result of 100 both resync
	 * gameClock and clear pausedTime, so loading time never counts as play. Stage values of 300 or
	 * more, and negative ones, return the given code unchanged.
	 */
	public static byte advanceState(byte stateCode) {
		state = 0;
		byte nextState = stateCode;
		if (stateCode == 0) {
			gameClock = GameCanvas.gameTime;
			pausedTime = 0L;
		}
		// Allocated once and kept, because setCameraTarget writes into these arrays from the first
		// map on.
		if (cameraTrackX == null || cameraTrackY == null) {
			cameraTrackX = new int[9];
			cameraTrackY = new int[9];
			for (int i = 0; i < cameraTrackX.length; i++) {
				cameraTrackX[i] = 0;
				cameraTrackY[i] = 0;
			}
		}
		if (levelSequence[levelIndex] < 300) {
			// entries of 100 and above are text pages, not playable levels
			if (levelSequence[levelIndex] >= 100) {
				nextState = 100;
			} else if (levelSequence[levelIndex] >= 50) {
				// A map stage such as 51 passes map 1 and walks the 0, 10, 20, 40, 70, 90 steps of
				// loadMapStep over successive calls.
				nextState = loadMapStep(levelSequence[levelIndex] - 50, stateCode);
			} else if (levelSequence[levelIndex] >= 0) {
				nextState = loadSceneStep(levelSequence[levelIndex] - 0, stateCode);
			}
		}
		if (nextState == 100) {
			gameClock = GameCanvas.gameTime;
			pausedTime = 0L;
		}
		return nextState;
	}

	/**
	 * Three-call sequence for scene-only stages. Code 0 goes to 25. Code 25 loads the scene file
	 * and picture and goes to 75. Code 75 sets state 2, so update starts the scene named
	 * after the stage value, and returns 100. Other codes come back unchanged.
	 */
	private static byte loadSceneStep(int sceneId, byte stateCode) {
		byte nextState = stateCode;
		state = 0;
		switch (stateCode) {
		case 0:
			nextState = 25;
			break;
		case 25:
			playMovie(sceneId);
			nextState = 75;
			break;
		case 75:
			state = 2;
			GameCanvas.startCurtain(GameCanvas.gameTime,
					GameCanvas.screenHeight - 10);
			GameCanvas.setKeyCounts(0, 0);
			nextState = 100;
			break;
		default:
			break;
		}
		return nextState;
	}

	/**
	 * Loads the hero's animation track and aligns its scene clock with gameClock. It runs in step
	 * 10, after step 0's resetGame has unloaded the previous copy.
	 */
	private static void loadHeroAnimation() {
		ResourceManager.loadTrack("/geroi.anm");
		ResourceManager.setRecordTime("/geroi.anm", gameClock);
	}

	/**
	 * Respawns the hero at the last checkpoint. Kind-1 and kind-5 units are unlinked and the map's
	 * objects are re-read with reload false, which rebuilds only those two kinds, so every other
	 * unit and the checkpoints keep their current state. The map number is derived as stage value
	 * minus 50, so the current stage must be a map entry.
	 */
	public static void respawnHero() {
		GameCanvas.pendingKey = 1000;
		hero.posX = checkpoints[checkpointIndex * 3];
		hero.posY = checkpoints[checkpointIndex * 3 + 1];
		hero.state = 1;
		fallCells = 0;
		hero.setFrame(gameClock, 0 + hero.direction, false);
		// The camera target is the hero's position plus BattleUnit's per-frame offsets.
		// setCameraTarget with true then snaps both tracks there with no easing; the same
		// three-line pattern recurs throughout this class.
		cameraX = hero.posX + BattleUnit.getHitOffset(hero, true, gameClock);
		cameraY = hero.posY + BattleUnit.getHitOffset(hero, false, gameClock);
		setCameraTarget(cameraX, cameraY, true);
		for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
			if (cur.kind == 1 || cur.kind == 5) {
				cur.removeFromList();
			}
		}
		int levelNum = levelSequence[levelIndex] - 50;
		ResourceManager.loadMetrics("/geom.geo");
		loadLevelObjects(ResourceManager.getMetrics(mapNames[levelNum]), false);
		ResourceManager.clearMetrics();
		// Restores full health and the 40/24 counters, exactly as a fresh map start does.
		resetHeroState();
	}

	/**
	 * Six-call map loader; each call does one step, calls System.gc and returns the next code.
	 * Step 0 unloads the previous map, 10 loads the hero animation, 20 creates the hero once, 40
	 * reads collision data and objects, 70 loads the map dump into Viewport, and 90 resets per-map
	 * state and returns 100. Step 40 must follow 20 because the hero start object positions hero.
	 */
	private static byte loadMapStep(int levelNumber, byte stateCode) {
		byte nextState = stateCode;
		state = 0;
		currentLevelNumber = levelNumber;
		heldItemType = 0;
		switch (stateCode) {
		case 0:
			resetGame(false);
			nextState = 10;
			break;
		case 10:
			loadHeroAnimation();
			nextState = 20;
			break;
		case 20:
			if (hero == null) {
				hero = new BattleUnit((byte) 0, gameClock);
				BattleUnit.buildHitOffsets();
				BattleUnit.refreshHealthBar(hero);
				hero.linkIntoList();
				resourceCounts = new int[2];
				for (byte i = 0; i < 2; i++) {
					resourceCounts[i] = 0;
				}
			}
			nextState = 40;
			break;
		case 40: {
			loadedLevelData = ResourceManager.getSprite(levelKeys[currentLevelNumber]);
			// cellSize has to be set before loadLevelObjects, because cellCenter and cellEdge
			// divide by it.
			cellSize = ((Integer) loadedLevelData[3]).intValue();
			((Integer) loadedLevelData[0]).intValue();
			((Integer) loadedLevelData[1]).intValue();
			// The geometry table is loaded, read for this map's entry and cleared again, so it is
			// held only for the duration of this step.
			ResourceManager.loadMetrics("/geom.geo");
			loadLevelObjects(ResourceManager.getMetrics(mapNames[currentLevelNumber]), true);
			ResourceManager.clearMetrics();
			resetHeroState();
			nextState = 70;
			break;
		}
		case 70:
			try {
				// A read failure skips the dump and its viewport setup, and the step still
				// advances to 90.
				Viewport.load(ResourceManager.openResource(new StringBuffer().append("/")
						.append(mapDumpNames[currentLevelNumber]).append(".dmp2")
						.toString()));
				Viewport.playTracks(gameClock);
				// The viewport height leaves out the HUD and the bottom strip, matching
				// screenBottom.
				Viewport.setViewport(Viewport.viewX, Viewport.viewY, GameCanvas.screenWidth,
						GameCanvas.screenHeight - 10 - 21 - 0);
			} catch (IOException ex) {
			}
			nextState = 90;
			break;
		case 90:
			// Runs after step 40 so that savedResourceCounts captures the 40/24 values
			// resetHeroState just wrote.
			resetLevelState();
			if (currentLevelNumber > 1) {
				Paragraph.saveOptions();
			}
			// A nonzero pendingMovie plays its scene first through state 11; otherwise play starts
			// directly in state 1.
			if (pendingMovie > 0) {
				playMovie(pendingMovie);
				state = 11;
			} else {
				state = 1;
			}
			System.gc();
			// Snaps the camera tracks to the hero and copies the resulting scroll position into
			// the viewport.
			setCameraTarget(cameraX, cameraY, true);
			Viewport.setPosition(Viewport.viewX, Viewport.viewY);
			nextState = 100;
			break;
		default:
			break;
		}
		System.gc();
		return nextState;
	}

	/**
	 * Chooses the scene file by id, with ids 1, 8 and 9 taken from the second file, then shows the
	 * picture named by the id's decimal text.
	 */
	private static void playMovie(int movieId) {
		if (movieId != 1 && movieId != 8 && movieId != 9) {
			ResourceManager.loadScene("1.mov2");
		} else {
			ResourceManager.loadScene("2.mov2");
		}
		ResourceManager.showPicture(new StringBuffer().append("").append(movieId)
				.toString());
	}

	/**
	 * Unloads what the current map dump registered: every second entry of Viewport.imagePairs and
	 * every entry of Viewport.names. Viewport.reset then drops the map itself.
	 */
	private static void releaseResources() {
		if (Viewport.imagePairs != null && Viewport.imagePairs.length > 0) {
			for (int i = 0; i < Viewport.imagePairs.length; i += 2) {
				ResourceManager.unloadAtlas(Viewport.imagePairs[i]);
			}
		}
		if (Viewport.names != null && Viewport.names.length > 0) {
			for (int i = 0; i < Viewport.names.length; i++) {
				ResourceManager.unloadTrack(Viewport.names[i]);
			}
		}
		Viewport.reset();
	}

	/**
	 * Per-map reset run at the end of loading. It clears timers, the script and countdown state,
	 * sets the spawn clocks to now, snapshots the counters and zeroes the score counters. It reads
	 * resourceCounts, so step 20 must already have created them.
	 */
	private static void resetLevelState() {
		spawnStage = 0;
		screenBottom = GameCanvas.screenHeight - 10 - 21 - 0;
		lastSpawnTick = gameClock;
		lastSpawnCheck = 0;
		ridingPlatform = false;
		markerActive = false;
		marker = null;
		scriptEntries = null;
		scriptCursor = 0;
		scriptStartTime = 0;
		heldItemType = 0;
		targetDelay = 40;
		fallCells = 0;
		if (savedResourceCounts == null) {
			savedResourceCounts = new int[2];
		}
		for (byte i = 0; i < 2; i++) {
			savedResourceCounts[i] = resourceCounts[i];
		}
		lastResourceType = 0;
		lastResourceValue = 0;
		lastHeroHealth = 0;
		bonusesCollected = 0;
		killCount = 0;
		hurtCount = 0;
	}

	/**
	 * Per-spawn reset shared by map load and respawn. Throughout this class prevHitPoints serves
	 * as full health, so copying it refills the hero.
	 */
	private static void resetHeroState() {
		fallCells = 0;
		scriptStartTime = 0;
		markerActive = false;
		marker = null;
		heldItemType = 0;
		selectedResource = 0;
		resourceCounts[0] = 40;
		resourceCounts[1] = 24;
		if (hero != null) {
			hero.hitPoints = hero.prevHitPoints;
		}
	}

	/**
	 * Creates units from the map's object table. Each key parses to an int array whose element [0]
	 * is the object type, and values[1] and values[2] are pixel coordinates snapped with
	 * cellCenter and cellEdge. With reload false only types 3 and 5 are built, which lets
	 * respawnHero refill them without duplicating the rest. Hashtable enumeration order is
	 * unspecified, and each entry runs inside its own try, so a malformed entry is skipped without
	 * stopping the others.
	 */
	private static void loadLevelObjects(Hashtable objects,
			boolean reload) {
		// A full load starts a fresh 30-int checkpoint array; a respawn keeps the existing one so
		// reached checkpoints remain.
		if (checkpoints == null || reload) {
			checkpoints = null;
			checkpoints = new int[30];
		}
		Enumeration keys = objects.keys();
		while (keys.hasMoreElements()) {
			String key;
			int[] indices = ResourceManager
					.parseIndices(key = (String) keys.nextElement());
			int[] values = (int[]) objects.get(key);
			try {
				switch (indices[0]) {
				case 1:
					if (reload) {
						// Type values above 3 are shifted down by 3 and use the 8-based frames.
						// For example, indices[1] of 4 gives direction index 1 and frame 9, while
						// 1 gives frame 1.
						byte dirIndex = (byte) (indices[1] > 3 ? indices[1] - 3
								: indices[1]);
						hero.setPosition(cellCenter(values[1]),
								cellEdge(values[2]),
								dirIndex);
						int frameNo = indices[1] > 3 ? 8 + dirIndex
								: 0 + dirIndex;
						hero.setFrame(gameClock, frameNo, false);
						hero.state = 1;
						cameraX = hero.posX
								+ BattleUnit.getHitOffset(hero, true, gameClock);
						cameraY = hero.posY
								+ BattleUnit.getHitOffset(hero, false, gameClock);
						targetDelay = 40;
						setCameraTarget(cameraX, cameraY, true);
						// The start point doubles as checkpoint slot 0, with no text code.
						heroStartX = cellCenter(values[1]);
						heroStartY = cellEdge(values[2]);
						checkpointIndex = 0;
						checkpoints[0] = heroStartX;
						checkpoints[1] = heroStartY;
						checkpoints[2] = 0;
						pendingMovie = 0;
					}
					break;
				case 2:
					if (reload) {
						triggerData = indices;
						triggerX = cellCenter(values[1]);
						triggerY = cellEdge(values[2]);
					}
					break;
				case 3: {
					// Type 3 becomes a kind-1 unit. indices[2] sets its facing (1 unless it is 0
					// or 2) and stays reachable as frameIndexes[2], which tryAttack reads as an
					// alert level where 2 and above means alert. The parsed array itself is
					// stored, not a copy.
					BattleUnit unit = new BattleUnit((byte) 1, gameClock);
					if (indices[2] != 0 && indices[2] != 2) {
						unit.direction = 1;
					} else {
						unit.direction = 0;
					}
					unit.setPosition(cellCenter(values[1]),
							cellEdge(values[2]),
							unit.direction);
					unit.variant = 1;
					BattleUnit.refreshHealthBar(unit);
					unit.linkIntoList();
					ensureResources(1 + unit.variant - 1);
					unit.setState(gameClock, indices[2]);
					unit.frameIndexes = indices;
					break;
				}
				case 4:
					if (reload) {
						BattleUnit unit = new BattleUnit((byte) 4,
								gameClock);
						// Kind-4 unit with values[5] stops. Each of values[8] onward packs an x
						// offset in its high word and a signed y offset in its low word.
						// frameIndexes keeps each stop's y (values[2] plus the low word), and the
						// unit starts at the first stop. rank then tracks the current stop for
						// useAction and moveHeroWalk.
						int count = values[5];
						unit.frameIndexes = new int[count];
						for (int j = 0; j < count; j++) {
							unit.frameIndexes[j] = values[2]
									+ ResourceManager.lowWordSigned(values[8 + j]);
						}
						unit.linkIntoList();
						ensureResources(4);
						unit.setPosition(
								cellCenter(values[1] + ResourceManager
										.highWord(values[8])),
								cellEdge(values[2]
										+ ResourceManager.lowWordSigned(values[8])),
								(byte) 0);
						unit.setFrame(gameClock, 0, true);
					}
					break;
				case 5: {
					BattleUnit unit;
					(unit = new BattleUnit((byte) 5, gameClock)).linkIntoList();
					ensureResources(4);
					unit.setPosition(cellCenter(values[1]),
							cellEdge(values[2]), (byte) 0);
					unit.setFrame(gameClock, indices[1], true);
					break;
				}
				case 6:
					if (reload) {
						BattleUnit unit;
						(unit = new BattleUnit((byte) 6, gameClock)).linkIntoList();
						ensureResources(6);
						unit.setPosition(cellCenter(values[1]), cellEdge(values[2]),
								(byte) 0);
						// Frame is indices[3] modulo 2, plus 2 when indices[1] is 8; for example,
						// indices[3] = 1 with indices[1] = 8 gives frame 3. useAction reads
						// indices[1] as the kind this unit drives (7 or 8) and indices[2] as the
						// id matched against that unit's frameIndexes[1].
						int frameNo = indices[3] % 2;
						if (indices[1] == 8) {
							frameNo += 2;
						}
						unit.setFrame(gameClock, frameNo, true);
						unit.frameIndexes = indices;
					}
					break;
				case 7:
					if (reload) {
						BattleUnit unit;
						(unit = new BattleUnit((byte) 7, gameClock)).linkIntoList();
						ensureResources(7);
						unit.setPosition(cellCenter(values[1]), cellEdge(values[2]),
								(byte) 0);
						unit.setFrame(gameClock, indices[2], true);
						unit.frameIndexes = indices;
					}
					break;
				case 8:
					if (reload) {
						BattleUnit unit;
						(unit = new BattleUnit((byte) 8, gameClock)).linkIntoList();
						ensureResources(8);
						unit.setPosition(cellCenter(values[1]), cellEdge(values[2]),
								(byte) 0);
						// indices[2] of 0 or 3 starts at frame 0 and anything else at frame 1.
						// Values 2 and 3 also select the spawning branch in updateTrigger and the
						// timed branch in useAction.
						if (indices[2] != 3 && indices[2] != 0) {
							unit.setFrame(gameClock, 1, true);
						} else {
							unit.setFrame(gameClock, 0, true);
						}
						unit.frameIndexes = indices;
						// lastMoveTime and idleTimer start at 0, so updateTrigger's first spawn
						// check is not delayed.
						unit.lastMoveTime = 0;
						unit.idleTimer = 0;
					}
					break;
				case 9:
					if (reload) {
						// Checkpoint slot indices[1] receives x, y and text code indices[2]. A
						// slot beyond 9 throws, and the catch below skips that entry.
						checkpoints[indices[1] * 3] = cellCenter(values[1]);
						checkpoints[indices[1] * 3 + 1] = cellEdge(values[2]);
						checkpoints[indices[1] * 3 + 2] = indices[2];
					}
					break;
				case 10:
					if (reload) {
						BattleUnit unit;
						(unit = new BattleUnit((byte) 10, gameClock)).setPosition(
								cellCenter(values[1]),
								cellEdge(values[2]),
								(byte) 0);
						ensureResources(10);
						// Starts in frame 2 when indices[5] is nonzero and frame 0 otherwise.
						// updateTrigger then cycles it using wait and active times in
						// frameIndexes[3] and [4], counted in tenths of a second.
						unit.setFrame(gameClock, indices[5] == 0 ? 0 : 2, true);
						unit.frameIndexes = indices;
						unit.linkIntoList();
					}
					break;
				case 11:
					if (reload) {
						BattleUnit unit;
						(unit = new BattleUnit((byte) 11, gameClock)).setPosition(
								cellCenter(values[1]),
								cellEdge(values[2]),
								(byte) 0);
						ensureResources(11);
						unit.setFrame(gameClock, 0, true);
						unit.frameIndexes = indices;
						unit.linkIntoList();
					}
					break;
				case 12:
					if (reload) {
						BattleUnit unit;
						(unit = new BattleUnit((byte) 12, gameClock)).setPosition(
								cellCenter(values[1]),
								cellEdge(values[2]),
								unit.direction);
						unit.frameIndexes = indices;
						unit.linkIntoList();
					}
					break;
				case 13:
					if (reload) {
						BattleUnit unit;
						(unit = new BattleUnit((byte) 13, gameClock)).setPosition(
								cellCenter(values[1]),
								cellEdge(values[2]),
								unit.direction);
						ensureResources(13);
						unit.setFrame(gameClock, indices[2], true);
						unit.linkIntoList();
					}
					break;
				case 14:
					if (reload) {
						BattleUnit unit = new BattleUnit((byte) 14,
								gameClock);
						int count = values[5];
						unit.frameIndexes = new int[count];
						for (int j = 0; j < count; j++) {
							// Kind-14 unit. frameIndexes holds the cell-centred x of each point
							// (values[1] plus the high word), and updateTrigger treats elements
							// [0] and [1] as the ends of its path.
							unit.frameIndexes[j] = cellCenter(values[1]
									+ ResourceManager.highWord(values[8 + j]));
						}
						unit.linkIntoList();
						ensureResources(14);
						unit.setPosition(
								cellCenter(values[1] + ResourceManager
										.highWord(values[8])),
								cellEdge(values[2]
										+ ResourceManager.lowWordSigned(values[8])),
								(byte) 0);
						unit.setFrame(gameClock, 0, true);
						// Faces toward frameIndexes[1], then starts a one-cell, 850 ms move whose
						// end updateTrigger watches for.
						unit.direction = unit.posX < unit.frameIndexes[1] ? (byte) 1
								: (byte) 0;
						unit.setMove(0, cellSize, gameClock, 850);
					}
					break;
				case 15:
					if (reload) {
						BattleUnit unit;
						(unit = new BattleUnit((byte) 15, gameClock)).setPosition(
								cellCenter(values[1]),
								cellEdge(values[2]),
								unit.direction);
						unit.frameIndexes = indices;
						ensureResources(15);
						unit.setFrame(gameClock, 0, true);
						unit.linkIntoList();
					}
					break;
				default:
					break;
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Makes sure the art for a unit kind is present: the atlas for objectPaths[kind], that atlas's
	 * image from "/" + imagePaths[kind], and the animation track, found under animationPaths[kind]
	 * + "GP". Each part loads only when missing, so repeated calls reload nothing already present.
	 */
	private static void ensureResources(int kind) {
		if (ResourceManager.htImageSets.get(BattleUnit.objectPaths[kind]) == null) {
			ResourceManager.loadAtlas(BattleUnit.objectPaths[kind]);
		}
		if (ResourceManager.getAtlas(BattleUnit.objectPaths[kind],
				BattleUnit.imagePaths[kind]) == null) {
			ResourceManager.setAtlasImage(BattleUnit.objectPaths[kind],
					BattleUnit.imagePaths[kind],
					ResourceManager.loadImage(new StringBuffer().append("/")
							.append(BattleUnit.imagePaths[kind]).toString()));
		} else if (ResourceManager
				.getAtlas(BattleUnit.objectPaths[kind],
						BattleUnit.imagePaths[kind]).image == null) {
			ResourceManager
					.getAtlas(BattleUnit.objectPaths[kind],
							BattleUnit.imagePaths[kind]).image = ResourceManager
					.loadImage(new StringBuffer().append("/")
							.append(BattleUnit.imagePaths[kind]).toString());
		}
		if (ResourceManager.htSceneImageMap.get(new StringBuffer()
				.append(BattleUnit.animationPaths[kind]).append("GP").toString()) == null
				|| ((ImageSet) ResourceManager.htSceneImageMap.get(new StringBuffer()
						.append(BattleUnit.animationPaths[kind]).append("GP")
						.toString())).image == null) {
			ResourceManager.loadTrack(BattleUnit.animationPaths[kind]);
		}
	}

	/**
	 * Centre x of the cell holding pos. With cellSize 16, pos 37 gives 2 * 16 + 8 = 40. Division
	 * truncates toward zero, so small negative input lands in cell 0.
	 */
	private static int cellCenter(int pos) {
		return pos / cellSize * cellSize + cellSize / 2;
	}

	/**
	 * Bottom pixel row of the cell holding pos. With cellSize 16, pos 37 gives 3 * 16 - 1 = 47,
	 * and 47 maps to itself, so applying it twice changes nothing.
	 */
	private static int cellEdge(int pos) {
		return (pos / cellSize + 1) * cellSize - 1;
	}

	/**
	 * Draws one frame. In play states it draws the map, then units in three passes (kinds 4 to 8,
	 * 11 and 13; then 10 and 14; then 1 and 15), then the hero, the countdown bar and the HUD.
	 * Scene states draw the named scene centred and set sceneOver once it reports completion.
	 * Painting also changes game state: a moving kind-4 unit lands here, and finished animations
	 * set animationDone.
	 */
	public static void paint(Graphics graphics) {
		int platformOffset = 0;
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		switch (state) {
		case 1:
		case 5:
		case 6:
		case 7: {
			Viewport.draw(graphics, 0, 0, gameClock);
			for (byte layer = 0; layer < 3; layer++) {
				for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
					int shouldDraw = 0;
					switch (cur.kind) {
					case 1:
					case 15:
						if (layer == 2) {
							shouldDraw = 1;
						}
						break;
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 11:
					case 13:
						if (layer == 0) {
							shouldDraw = 1;
						}
						break;
					case 10:
					case 14:
						if (layer == 1) {
							shouldDraw = 1;
						}
						break;
					default:
						break;
					}
					if (shouldDraw != 0) {
						int extraX = 0;
						int extraY = 0;
						// A moving kind-4 unit in frame 1 is drawn offset by its interpolated
						// travel. When the travel reaches its end, the unit is snapped to its new
						// row, the hero is placed one cell above it and the ride ends. Until then
						// the offset is kept in platformOffset so the hero is drawn riding along.
						if (cur.kind == 4 && cur.frame == 1) {
							if ((extraY = 0
									+ GameCanvas.interpolate(gameClock, cur.moveStartTime,
											cur.targetX, cur.targetY, cur.moveSpeed)) == cur.targetY
											+ 0) {
								cur.posY = cellEdge(cur.posY + extraY - 0);
								cur.setFrame(gameClock, 0, true);
								Paragraph.vibrate(150);
								hero.posY = cellEdge(cur.posY) - cellSize;
								ridingPlatform = false;
								hero.setFrame(gameClock, 126, false);
								extraY = 0;
							} else {
								platformOffset = extraY;
							}
						}
						// Skips units outside the screen widened by half of centerX on either side
						// and half of centerY above. Kinds 0 and 12 are never drawn here.
						if (cur.kind != 0 && cur.kind != 12
								&& cur.posX - Viewport.viewX + 0 <= GameCanvas.screenWidth
										+ GameCanvas.centerX / 2
								&& cur.posX - Viewport.viewX + 0 >= -GameCanvas.centerX / 2 + 0
								&& cur.posY - Viewport.viewY + extraY <= GameCanvas.screenHeight
								&& cur.posY - Viewport.viewY + extraY >= 0 - GameCanvas.centerY / 2) {
							// Animations scheduled to start later than now are drawn as if they
							// had started now.
							long shown = cur.startTime >= gameClock ? gameClock : cur.startTime;
							if (cur.kind == 6) {
								ResourceManager.drawTrack(graphics, cur.getFrameName(),
										BattleUnit.animationPaths[cur.kind], cur.posX
												- Viewport.viewX + 0,
										cur.posY - Viewport.viewY + extraY, gameClock, shown,
										cur.looping);
							} else {
								if (cur.kind == 8) {
									graphics.setColor(1);
									graphics.fillRect(cur.posX - Viewport.viewX - 3 * cellSize / 2,
											cur.posY - Viewport.viewY - 5 * cellSize / 2 + 0,
											3 * cellSize, 5 * cellSize / 2);
								}
								// Kind 14 in frame 0 is drawn slid by its move progress, mirrored
								// when facing left. In other frames its drawing is clipped to
								// reachCells cells below it.
								if (cur.kind == 14) {
									if (cur.frame == 0) {
										extraX = GameCanvas.interpolate(gameClock, cur.moveStartTime,
												cur.targetX, cur.targetY, cur.moveSpeed);
										if (cur.direction == 0) {
											extraX = -extraX;
										}
									} else {
										ResourceManager.setClip(0, 0, GameCanvas.screenWidth,
												cur.posY - Viewport.viewY + cur.reachCells * cellSize + 0);
									}
								}
								// Kind 10 is clipped to frameIndexes[2] cells above its position
								// and drawn from the top of that clip.
								if (cur.kind == 10) {
									int clipTop = cur.posY - cur.frameIndexes[2] * cellSize
											- Viewport.viewY + 0;
									ResourceManager.setClip(0, clipTop, GameCanvas.screenWidth,
											cur.frameIndexes[2] * cellSize);
									if (!ResourceManager.drawTrack(graphics, cur.getFrameName(),
											BattleUnit.animationPaths[cur.kind], cur.posX
													- Viewport.viewX, clipTop, gameClock, shown,
											cur.looping)) {
										cur.animationDone = true;
									}
								} else if (cur.kind == 15) {
									// Kind 15 is drawn only while the hero stands on it holding
									// its item number. It appears three cells up, with that number
									// printed centred above it.
									if (heldItemType != 0 && cur.posX == hero.posX
											&& cur.posY == hero.posY
											&& cur.frameIndexes[2] == heldItemType) {
										ResourceManager.drawTrack(graphics, cur.getFrameName(),
												BattleUnit.animationPaths[cur.kind],
												cur.posX - Viewport.viewX,
												cur.posY - Viewport.viewY - 3 * cellSize + 0,
												gameClock, shown, cur.looping);
										String label = new StringBuffer()
												.append("").append(heldItemType)
												.toString();
										ResourceManager.drawText(graphics,
												cur.posX - Viewport.viewX
														- ResourceManager.measureText(label, 0) / 2,
												extraY + (cur.posY - Viewport.viewY - 3 * cellSize
														- ResourceManager.charSpacing[0] / 2),
												label, 0);
									}
								} else if (!ResourceManager.drawTrack(graphics, cur.getFrameName(),
										BattleUnit.animationPaths[cur.kind], cur.posX
												- Viewport.viewX + extraX,
										cur.posY - Viewport.viewY + extraY, gameClock, shown,
										cur.looping)) {
									// drawTrack returning false marks the animation finished.
									// update, handleHeroAction and finishEnemyAnimation
									// react to animationDone on the next tick.
									cur.animationDone = true;
								}
								// Clears any clip set for kinds 10 and 14 so it cannot cut into
								// the next unit.
								ResourceManager.clearClip();
							}
						}
					}
				}
			}
			int heroDy;
			// Hero offsets during interpolated moves. Frames 20/21 add their downward progress,
			// frames 12/13 add a one-cell horizontal slide (negative for 12), and otherwise any
			// platform ride offset is used.
			if (hero.frame != 20 && hero.frame != 21) {
				heroDy = platformOffset;
			} else {
				heroDy = 0 + GameCanvas.interpolate(gameClock,
						hero.moveStartTime, hero.targetX, hero.targetY,
						hero.moveSpeed);
			}
			int heroDx;
			if (hero.frame != 12 && hero.frame != 13) {
				heroDx = 0;
			} else {
				heroDx = GameCanvas.interpolate(gameClock,
						hero.moveStartTime, hero.targetX, hero.targetY,
						hero.moveSpeed);
				if (hero.frame == 12) {
					heroDx = -heroDx;
				}
			}
			long shownHero = hero.startTime >= gameClock ? gameClock
					: hero.startTime;
			// Times the hero draw alone, for the debug text.
			frameStart = System.currentTimeMillis();
			if (!ResourceManager.drawTrack(graphics, hero.getFrameName(),
					BattleUnit.animationPaths[hero.kind], hero.posX
							- Viewport.viewX + heroDx, hero.posY
							- Viewport.viewY + heroDy, gameClock, shownHero,
					hero.looping)) {
				hero.animationDone = true;
			}
			frameTime = System.currentTimeMillis() - frameStart;
			debugText = new StringBuffer().append("").append(frameTime)
					.toString();
			if (marker != null) {
				// The bar is centred above the kind-9 unit. Glyph 79 is drawn at full width, then
				// glyph 78 is drawn over it, clipped to the interpolated width.
				int markerLeft = marker.posX - markerWidth / 2
						- Viewport.viewX;
				ResourceManager.drawGlyph(graphics, GameCanvas.interfaceAtlas, 79,
						markerLeft, marker.posY - Viewport.viewY + 0);
				int barWidth = GameCanvas.interpolate(gameClock, marker.moveStartTime,
						marker.targetX, marker.targetY,
						marker.moveSpeed);
				ResourceManager.setClip(markerLeft, marker.posY
						- Viewport.viewY, barWidth, GameCanvas.screenHeight);
				ResourceManager.drawGlyph(graphics, GameCanvas.interfaceAtlas, 78,
						markerLeft, marker.posY - Viewport.viewY + 0);
				ResourceManager.clearClip();
			}
			paintHud(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, 0);
			break;
		}
		case 3: {
			int sceneId;
			if ((sceneId = levelSequence[levelIndex] - 0) == 9) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			// drawScene returning false means the scene has finished. sceneOver tells
			// update to move on, and painting stops for this frame.
			if (!ResourceManager.drawScene(graphics,
					new StringBuffer().append("").append(sceneId).toString(),
					GameCanvas.centerX,
					GameCanvas.centerY, gameClock, -1L, false)) {
				sceneOver = true;
				return;
			}
			break;
		}
		case 12:
			if (!ResourceManager.drawScene(graphics,
					new StringBuffer().append("").append(pendingMovie).toString(),
					GameCanvas.centerX, GameCanvas.centerY, gameClock, -1L, false)) {
				sceneOver = true;
				return;
			}
			break;
		case 14:
			if (!ResourceManager.drawScene(graphics, new StringBuffer()
					.append("").append(triggerData[2]).toString(),
					GameCanvas.centerX, GameCanvas.centerY, gameClock, -1L, false)) {
				sceneOver = true;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the HUD strip. The strip is built once. After that, only the counter section (when the
	 * count or selection changed) and the health section (when hitPoints changed) are redrawn into
	 * hudImage before the strip is copied to the screen.
	 */
	private static void paintHud(Graphics graphics) {
		if (hudImage == null) {
			buildHud();
		}
		Graphics hud;
		(hud = hudImage.getGraphics()).setClip(0, 0, GameCanvas.screenWidth, 21);
		// (21 - height) >> 1 centres sprite 67 in the 21-pixel strip, since subtraction binds
		// tighter than the shift; height 15 gives 3.
		int hudY = 21 - GameCanvas.sprites[67].height >> 1;
		int frameIndex;
		if ((frameIndex = resourceCounts[selectedResource]
				% groupSizes[selectedResource]) == 0 && showResourceCount) {
			frameIndex = groupSizes[selectedResource];
		}
		if (resourceCounts[selectedResource] != lastResourceValue
				|| lastResourceType != selectedResource) {
			lastResourceValue = resourceCounts[selectedResource];
			lastResourceType = selectedResource;
			int textY = hudY + GameCanvas.sprites[67].height - 2;
			// The icon is glyph iconBase - 8 + frameIndex. For example, counter 0 at 43 with group
			// 8 gives frame 3 and glyph 50. Nothing is drawn when the count or frameIndex is 0.
			int iconBase = selectedResource == 0 ? 55 : 77;
			hud.setColor(0);
			hud.fillRect(counterIconX, textY - GameCanvas.sprites[iconBase].height,
					GameCanvas.sprites[55].width,
					GameCanvas.sprites[iconBase].height);
			if (resourceCounts[selectedResource] != 0 && frameIndex != 0) {
				ResourceManager.drawGlyph(hud, GameCanvas.interfaceAtlas, iconBase - 8
						+ frameIndex, counterIconX, textY
						- GameCanvas.sprites[iconBase].height);
			}
			int digitX = counterIconX + GameCanvas.sprites[55].width
					+ GameCanvas.sprites[38].width;
			// The count is printed as three digit glyphs at 38 + digit, so 47 shows glyphs 38, 42
			// and 45.
			int hundreds = resourceCounts[selectedResource] / 100;
			hud.fillRect(digitX, textY - GameCanvas.sprites[38].height,
					(GameCanvas.sprites[38].width + 1) * 3,
					GameCanvas.sprites[38].height);
			ResourceManager.drawGlyph(hud, GameCanvas.interfaceAtlas,
					38 + hundreds, digitX, textY
							- GameCanvas.sprites[38].height);
			int tensX = digitX + (GameCanvas.sprites[38].width + 1);
			int tens = resourceCounts[selectedResource] % 100 / 10;
			ResourceManager.drawGlyph(hud, GameCanvas.interfaceAtlas,
					38 + tens, tensX, textY
							- GameCanvas.sprites[38].height);
			int onesX = tensX + (GameCanvas.sprites[38].width + 1);
			int ones = resourceCounts[selectedResource] % 10;
			ResourceManager.drawGlyph(hud, GameCanvas.interfaceAtlas,
					38 + ones, onesX, textY
							- GameCanvas.sprites[38].height);
		}
		if (lastHeroHealth != hero.hitPoints) {
			lastHeroHealth = hero.hitPoints;
			int barX = hudCenter - GameCanvas.sprites[35].width / 2;
			int barY = hudY + GameCanvas.sprites[67].height - 2
					- GameCanvas.sprites[35].height;
			hud.setColor(0);
			hud.fillRect(barX, barY,
					GameCanvas.sprites[35].width,
					GameCanvas.sprites[35].height);
			ResourceManager.drawGlyph(hud, GameCanvas.interfaceAtlas,
					35, barX, barY);
			// Glyph 35 is the empty bar, and glyph 36 is clipped to hitPoints / prevHitPoints of
			// its width. For example, 30 of 120 health on a 40-pixel sprite shows 10 pixels.
			ResourceManager.setClip(barX, barY,
					GameCanvas.sprites[36].width
							* hero.hitPoints / hero.prevHitPoints,
					GameCanvas.sprites[36].height);
			ResourceManager.drawGlyph(hud, GameCanvas.interfaceAtlas,
					36, barX, barY);
		}
		// Anchored at its top left, the strip sits just above the bottom 10 pixels.
		graphics.drawImage(hudImage, 0,
				GameCanvas.screenHeight - 10 - 21, Graphics.TOP | Graphics.LEFT);
		ResourceManager.clearClip();
	}

	/**
	 * Paints the static HUD into a new screen-wide, 21-pixel image. It draws a row of sprite 56
	 * tiles ending in sprite 57, a framed left box holding sprite 67, and a framed counter box on
	 * the right sized for the icon and digits. A framed middle box fills the space between, with a
	 * margin on each side. It also sets counterIconX and hudCenter.
	 */
	private static void buildHud() {
		hudImage = ResourceManager.createImageSafe(GameCanvas.screenWidth,
				21);
		Graphics graphics = hudImage.getGraphics();
		int rightX = GameCanvas.screenWidth
				- GameCanvas.sprites[57].width;
		ResourceManager.drawGlyph(graphics, GameCanvas.interfaceAtlas,
				57, rightX, 0);
		// Tiles leftward from the right end piece until a tile would start entirely beyond the
		// left edge.
		for (int tileX = rightX - GameCanvas.sprites[56].width; tileX > -GameCanvas.sprites[56].width; tileX -= GameCanvas.sprites[56].width) {
			ResourceManager.drawGlyph(graphics, GameCanvas.interfaceAtlas,
					56, tileX, 0);
		}
		int hudTop = 21 - GameCanvas.sprites[67].height >> 1;
		ResourceManager.drawGlyph(graphics, GameCanvas.interfaceAtlas,
				67, 3, hudTop);
		int frameTop = hudTop - GameCanvas.sprites[28].height;
		int leftX = 3 - GameCanvas.sprites[30].width;
		int leftWidth;
		int frameHeight = leftWidth = GameCanvas.sprites[67].height + 2
				* GameCanvas.sprites[28].height;
		GameCanvas.drawFrame(graphics, leftX, frameTop, leftWidth, frameHeight,
				true);
		int leftEnd = leftX + leftWidth;
		int counterWidth = GameCanvas.sprites[55].width
				+ 5 * GameCanvas.sprites[38].width + 4;
		int counterStart;
		counterIconX = (counterStart = GameCanvas.screenWidth - 3
				- GameCanvas.sprites[30].width - counterWidth) + 2;
		int rowY = 21 - GameCanvas.sprites[67].height >> 1;
		graphics.setColor(0);
		graphics.fillRect(counterStart, rowY, counterWidth,
				GameCanvas.sprites[67].height);
		ResourceManager.drawGlyph(graphics, GameCanvas.interfaceAtlas,
				37, counterIconX, rowY + 2);
		int counterFrameTop = rowY - GameCanvas.sprites[28].height;
		int counterFrameLeft = counterStart - GameCanvas.sprites[30].width;
		GameCanvas.drawFrame(graphics, counterFrameLeft, counterFrameTop, counterWidth
				+ GameCanvas.sprites[30].width, frameHeight, true);
		int centerRight = counterFrameLeft;
		// The margin on each side of the middle box comes from multiplyPercent(screenWidth, 2),
		// and hudCenter is the middle of whatever width remains.
		int gapWidth = ResourceManager.multiplyPercent(GameCanvas.screenWidth, 2);
		int centerSpan = centerRight - gapWidth - leftEnd - gapWidth;
		hudCenter = leftEnd + gapWidth + centerSpan / 2;
		int midY = 21 - GameCanvas.sprites[67].height >> 1;
		int midX = hudCenter - centerSpan / 2;
		graphics.fillRect(midX, midY, centerSpan,
				GameCanvas.sprites[67].height);
		GameCanvas.drawFrame(graphics, midX, midY
				- GameCanvas.sprites[28].height, centerSpan,
				frameHeight, true);
		int iconY = 21 - GameCanvas.sprites[67].height >> 1;
		int iconW = GameCanvas.sprites[65].width;
		int iconX = hudCenter + iconW / 2;
		int iconH = GameCanvas.sprites[67].height - 2
				- GameCanvas.sprites[35].height;
		int iconCenterY = iconY + iconH / 2;
		// Draws a still frame of kind 3's animation, clipped to the space above the health bar,
		// where updateDifficultyTimer's units later move.
		ResourceManager.setClip(hudCenter - iconW / 2, iconY,
				iconW, iconH);
		ResourceManager.drawTrack(graphics,
				BattleUnit.frameNames[3][3],
				BattleUnit.animationPaths[3], iconX,
				iconCenterY, gameClock, gameClock, false);
		ResourceManager.clearClip();
	}

	/**
	 * Adds kind-3 units to the HUD at a rate set by spawnStage. The stage is recomputed by
	 * comparing divideFixed(hitPoints, prevHitPoints) with 50, 20 and 0. Each unit moves from
	 * hudCenter + iconW / 2 one icon width to the left over 2000 ms, and checkArrival removes it
	 * at the end.
	 */
	private static void updateDifficultyTimer() {
		int delay = 0;
		int ratio = ResourceManager.divideFixed(hero.hitPoints,
				hero.prevHitPoints);
		if (lastSpawnCheck == 0 || gameClock - lastSpawnCheck > 6000L) {
			if (ratio > 50) {
				spawnStage = 0;
			} else if (ratio > 20) {
				spawnStage = 1;
			} else if (ratio > 0) {
				spawnStage = 2;
			} else {
				spawnStage = 3;
			}
			// Only a nonzero stamp is refreshed, so while lastSpawnCheck is 0 the stage follows
			// health on every tick.
			if (lastSpawnCheck != 0) {
				lastSpawnCheck = (int) gameClock;
			}
		}
		switch (spawnStage) {
		case 0:
			delay = 1500;
			break;
		case 1:
			delay = 1000;
			break;
		case 2:
			delay = 500;
			break;
		case 3:
			return;
		default:
			break;
		}
		if (gameClock - lastSpawnTick > delay) {
			BattleUnit unit;
			(unit = new BattleUnit((byte) 3, gameClock)).variant = spawnStage;
			int iconW = GameCanvas.sprites[65].width;
			int startX = hudCenter + iconW / 2;
			unit.setMove(startX, startX - iconW, gameClock, 2000);
			unit.setFrame(gameClock, unit.variant, false);
			unit.linkIntoList();
			lastSpawnTick = gameClock;
		}
	}

	/**
	 * Moves a kind-3 unit along its interpolated path and unlinks it at the end. In this class a
	 * move's targetX and targetY hold the start and end values of one interpolated quantity (here
	 * x), not a point.
	 */
	private static void checkArrival(BattleUnit unit) {
		unit.posX = GameCanvas.interpolate(gameClock, unit.moveStartTime,
				unit.targetX, unit.targetY, unit.moveSpeed);
		if (unit.posX == unit.targetY) {
			unit.removeFromList();
		}
	}

	/**
	 * Maps a number to a 0 to 3 count by band: 51 to 81 gives 1, 82 to 110 gives 2, 111 to 115
	 * gives 3, and anything else 0. Callers pass string indices, so string 82 gets 2.
	 */
	public static int starsForScore(int score) {
		int stars = 0;
		if (score >= 51) {
			if (score < 82) {
				stars = 1;
			} else if (score < 111) {
				stars = 2;
			} else if (score < 116) {
				stars = 3;
			}
		}
		return stars;
	}

	/**
	 * Unlinks every unit but the hero, unloads the fixed hero and object assets plus the map's own
	 * assets, and resets ResourceManager. With resetAll it also rewinds to the first stage and
	 * phase 0, clears totalScore and saves options.
	 */
	public static void resetGame(boolean resetAll) {
		clearEntities();
		ResourceManager.unloadAtlas("ger.obj");
		ResourceManager.unloadAtlas("functional.obj");
		ResourceManager.unloadAtlas("vr1.obj");
		ResourceManager.unloadTrack("/geroi.anm");
		ResourceManager.unloadTrack("/functional.anm");
		ResourceManager.unloadTrack("/vr1.anm");
		releaseResources();
		ResourceManager.reset();
		markerActive = false;
		marker = null;
		heldItemType = 0;
		if (resetAll) {
			levelIndex = 0;
			currentLevelNumber = 0;
			GameCanvas.phase = 0;
			totalScore = 0;
			Paragraph.saveOptions();
		}
	}

	/**
	 * Called with false when the game screen is left: state 0 freezes gameClock and stops play
	 * until advanceState starts the next stage. true puts the game back into live play (state 1).
	 */
	public static void setActive(boolean active) {
		state = active ? (byte) 1 : (byte) 0;
	}

	/**
	 * Per-tick update. It first advances gameClock, freezing it in non-play states and while a
	 * TextDialog is open. It then dispatches on state. Play runs the hero, units, spawn timer and
	 * countdown bar; scene states show their timed texts; transition states wait on GameCanvas's
	 * transition before advancing the stage list or opening a dialog.
	 */
	public static void update() {
		int sceneId = 0;
		int previousClock = (int) gameClock;
		if (state == 0 || state == 5 || state == 6 || state == 7
				|| state == 8 || state == 9 || state == 10
				|| TextDialog.active) {
			// This makes pausedTime equal gameTime minus gameClock, so gameClock keeps its value.
			// For example, gameTime 5000, gameClock 4000 and pausedTime 500 give pausedTime 1000,
			// and gameClock stays at 4000.
			pausedTime += GameCanvas.gameTime - gameClock - pausedTime;
		}
		gameClock = GameCanvas.gameTime - pausedTime;
		// A frozen clock with a dialog open leaves nothing to update.
		if (previousClock == (int) gameClock && TextDialog.active) {
			return;
		}
		switch (state) {
		case 1:
			// Standing exactly on the exit ends the map (state 4), either at once or, when
			// triggerData[1] is 1, only with key 53 held.
			if (hero.posX == triggerX
					&& hero.posY == triggerY
					&& (triggerData[1] == 0 || triggerData[1] == 1 && GameCanvas.heldKey == 53)) {
				state = 4;
				sceneOver = true;
			} else {
				// The hero is handled when the loop reaches kind 0 in list order. A finished
				// animation goes to handleHeroAction; a running one goes to moveHeroWalk unless
				// the hero's state is 10.
				for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
					if (cur.kind == 0) {
						if (hero.animationDone) {
							handleHeroAction();
						} else if (hero.state != BattleUnit.DEAD) {
							moveHeroWalk();
						}
						// Checkpoint scan. The first slot past checkpointIndex whose x is within one
						// pixel of the hero and whose y matches becomes current, so checkpoints
						// are only taken forward. A nonzero text code switches to state 9 to show
						// it.
						for (byte i = 0; i < 10
								&& checkpoints[i * 3] != 0; i++) {
							if (checkpoints[i * 3] >= hero.posX - 1
									&& checkpoints[i * 3] <= hero.posX + 1
									&& checkpoints[i * 3 + 1] == hero.posY
									&& i > checkpointIndex) {
								checkpointIndex = i;
								if (checkpoints[i * 3 + 2] != 0) {
									state = 9;
								}
								break;
							}
						}
					} else if (cur.kind == 1) {
						// Kind-1 units in frames 22/23 are removed 1000 ms after that animation
						// began; all others run updateEnemy. Kinds above 5 go to updateTrigger.
						if (cur.frame != 22 && cur.frame != 23) {
							updateEnemy(cur);
						} else if (gameClock - cur.startTime > 1000L) {
							cur.removeFromList();
						}
					} else if (cur.kind == 3) {
						checkArrival(cur);
					} else if (cur.kind == 5) {
						collectPickup(cur);
					} else if (cur.kind > 5) {
						updateTrigger(cur);
					}
				}
				updateDifficultyTimer();
				// The countdown bar is dropped outright once the hero has no health left.
				if (marker != null) {
					if (hero.hitPoints > 0) {
						updateMarker();
					} else {
						marker = null;
					}
				}
			}
			setCameraTarget(cameraX, cameraY, false);
			return;
		case 2:
		case 11:
		case 13:
			// Scene setup shared by three states. The scene name comes from the stage value,
			// pendingMovie or triggerData[2]. The scene clock, script markers and cursor all start
			// from the current gameClock.
			if (state == 2) {
				sceneId = levelSequence[levelIndex] - 0;
				state = 3;
			} else if (state == 11) {
				sceneId = pendingMovie;
				state = 12;
			} else if (state == 13) {
				sceneId = triggerData[2];
				state = 14;
			}
			ResourceManager.applySceneTime(new StringBuffer().append("")
					.append(sceneId).toString(), gameClock);
			sceneOver = false;
			movieStartTime = (int) gameClock;
			SoundPlayer.play(3);
			scriptEntries = ResourceManager.collectMarkers(new StringBuffer()
					.append("").append(sceneId).toString());
			scriptCursor = 0;
			scriptStartTime = (int) gameClock;
			return;
		case 3:
		case 4:
			// Leaving a scene or map takes at least two ticks. The first starts a closing
			// transition, and once GameCanvas reports it done the stage list advances.
			if (sceneOver) {
				if (!GameCanvas.transitioning) {
					GameCanvas.startTransition(GameCanvas.gameTime, true);
					GameCanvas.setKeyCounts(0, 0);
					return;
				}
				if (GameCanvas.transitionDone) {
					GameCanvas.startTransition(GameCanvas.gameTime, false);
					levelIndex++;
					// A finished map adds its score and saves options. A finished scene past the
					// last stage records the score, resets everything and sets the game's state to
					// 1.
					if (state == 4) {
						clearEntities();
						totalScore += computeScore();
						Paragraph.saveOptions();
					} else if (levelIndex > levelSequence.length - 1) {
						GameCanvas.insertScore(totalScore);
						resetGame(true);
						Paragraph.game.setState((byte) 1);
						return;
					}
					if (levelSequence[levelIndex] >= 100
							&& levelSequence[levelIndex] < 300) {
						int textIndex;
						// A text stage shows string value - 100 + 51 with a count from
						// starsForScore. Index 138 instead shows string 28 over eleven blank
						// lines.
						if ((textIndex = levelSequence[levelIndex] - 100
								+ 51) == 138) {
							String blank = "";
							for (int j = 0; j < 11; j++) {
								blank = new StringBuffer().append(blank)
										.append(" \n").toString();
							}
							TextDialog.show(Paragraph.game, 15,
									GameCanvas.gameTime, 0, 0,
									ResourceManager.getString(28),
									blank, null, false, false, 0);
							SoundPlayer.play(2);
						} else {
							TextDialog.show(Paragraph.game, 5,
									GameCanvas.gameTime, 0, 0,
									ResourceManager.getString(29),
									ResourceManager.getString(textIndex),
									null, false, true, starsForScore(textIndex));
						}
						GameCanvas.setKeyCounts(8, 0);
					} else {
						// Any other next stage hands the game state 3 and shows string 21.
						Paragraph.game.setState((byte) 3);
						TextDialog.show(Paragraph.game, 4,
								GameCanvas.gameTime, 0, 0, null,
								ResourceManager.getString(21),
								null, true, false, 0);
						GameCanvas.setKeyCounts(0, 0);
					}
					GameCanvas.startCurtain(GameCanvas.gameTime,
							GameCanvas.screenHeight - 10);
					GameCanvas.pendingKey = 1000;
					return;
				}
				break;
			}
			// While a scene plays, its timed texts are shown as their delays pass.
			if (state == 3) {
				showScriptText();
			}
			break;
		case 5:
			// After the closing transition finishes, showIntroText opens its dialog and returns
			// state to 0.
			if (!GameCanvas.transitioning) {
				GameCanvas.startTransition(GameCanvas.gameTime, true);
				GameCanvas.setKeyCounts(0, 0);
				return;
			}
			if (GameCanvas.transitionDone) {
				showIntroText();
				return;
			}
			break;
		case 6:
			if (talkUnit != null) {
				int textIndex;
				// Talk text is string 51 + frameIndexes[rank]. Indices 121 to 129 also get string
				// 25 as a title.
				String label = (textIndex = 51
						+ talkUnit.frameIndexes[talkUnit.rank]) >= 121
						&& textIndex <= 129 ? ResourceManager.getString(25) : null;
				TextDialog.show(Paragraph.game, 10,
						GameCanvas.gameTime, 0, 51, label,
						ResourceManager.getString(textIndex),
						null, false, false, starsForScore(textIndex));
				return;
			}
			TextDialog.show(Paragraph.game, 10,
					GameCanvas.gameTime, 0, 51, null,
					ResourceManager.getString(dialogTextIndex),
					null, false, false, starsForScore(0));
			return;
		case 7:
			// After the closing transition, state moves to 8 and string 49 is shown.
			if (!GameCanvas.transitioning) {
				GameCanvas.startTransition(GameCanvas.gameTime, true);
				GameCanvas.setKeyCounts(0, 0);
				return;
			}
			if (GameCanvas.transitionDone) {
				GameCanvas.startTransition(GameCanvas.gameTime, false);
				GameCanvas.startCurtain(GameCanvas.gameTime,
						GameCanvas.screenHeight - 10);
				state = 8;
				TextDialog.show(Paragraph.game, 12,
						GameCanvas.gameTime, 0, 0, null,
						ResourceManager.getString(49),
						null, false, true, 1);
				GameCanvas.setKeyCounts(8, 0);
				return;
			}
			break;
		case 9:
			if (!GameCanvas.transitioning) {
				GameCanvas.startTransition(GameCanvas.gameTime, true);
				GameCanvas.setKeyCounts(0, 0);
				return;
			}
			if (GameCanvas.transitionDone) {
				GameCanvas.startTransition(GameCanvas.gameTime, false);
				GameCanvas.startCurtain(GameCanvas.gameTime,
						GameCanvas.screenHeight - 10);
				TextDialog.show(Paragraph.game, 14,
						GameCanvas.gameTime, 0, 0,
						ResourceManager.getString(29),
						ResourceManager.getString(131
								+ checkpoints[checkpointIndex * 3 + 2] - 2),
						null, false, true, 1);
				// Clearing the code makes each checkpoint's text show only once.
				checkpoints[checkpointIndex * 3 + 2] = 0;
				GameCanvas.setKeyCounts(8, 0);
				return;
			}
			break;
		case 12:
			if (sceneOver) {
				// Returning from a post-load scene re-centres the camera on the hero and resumes
				// play.
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				setCameraTarget(cameraX, cameraY, true);
				state = 1;
				return;
			}
			showScriptText();
			return;
		case 14:
			// A finished exit scene ends the map the same way the exit does.
			if (sceneOver) {
				state = 4;
				return;
			}
			showScriptText();
			return;
		default:
			break;
		}
	}

	/**
	 * Shows at most one due script text per call: the first pair at or after scriptCursor whose
	 * delay has passed. The cursor then moves past that pair; it is stored as a byte, so it holds
	 * indices up to 127.
	 */
	private static void showScriptText() {
		for (int i = scriptCursor; i < scriptEntries.length; i += 2) {
			if (gameClock - scriptStartTime >= ((Integer) scriptEntries[i])
					.intValue()) {
				int[] indices = ResourceManager
						.parseIndices((String) scriptEntries[i + 1]);
				scriptCursor = (byte) (i + 2);
				int textIndex = 51 + indices[0];
				TextDialog.show(Paragraph.game, 10,
						GameCanvas.gameTime, 0, 51, null,
						ResourceManager.getString(textIndex), null, false,
						false, starsForScore(textIndex));
				return;
			}
		}
	}

	/**
	 * Map score. unit = 70 + 20 * phase, then killCount * unit, minus hurtCount * unit * 5, plus
	 * bonusesCollected * 100 * (phase + 1), floored at 0. For example, phase 1 with 3 kills, 1 hurt
	 * and 2 defeated gives 270 - 450 + 400 = 220.
	 */
	public static int computeScore() {
		int unit = 70 + 20 * GameCanvas.phase;
		int result;
		if ((result = killCount * unit - hurtCount * unit * 5
				+ bonusesCollected * (100 * (GameCanvas.phase + 1))) < 0) {
			result = 0;
		}
		return result;
	}

	/**
	 * Per-tick behaviour for unit kinds above 5. Each branch reacts to the hero's position, its
	 * own timers and animationDone.
	 */
	private static void updateTrigger(BattleUnit unit) {
		switch (unit.kind) {
		case 6:
			// A kind-6 unit whose frameIndexes[3] is 1 starts the movement limit when the hero is
			// on its row within one cell, recording its position. A nonzero frameIndexes[4] also
			// opens string 131 + [4] - 2 as a dialog in state 6. updateMarker later clears [3].
			if (unit.frameIndexes[3] == 1 && !markerActive
					&& hero.posY == unit.posY && hero.posX >= unit.posX - cellSize
					&& hero.posX <= unit.posX + cellSize) {
				markerActive = true;
				sceneOver = false;
				movieStartTime = (int) gameClock;
				SoundPlayer.play(3);
				markerX = unit.posX;
				markerY = unit.posY;
				if (unit.frameIndexes.length > 4 && unit.frameIndexes[4] != 0) {
					state = 6;
					dialogTextIndex = 131 + unit.frameIndexes[4] - 2;
				}
				return;
			}
			break;
		case 7:
			// Kind 7 settles after its animations: frame 1 becomes 3 and frame 2 becomes 0.
			// isWallAt treats every frame except 3 as blocking.
			if (unit.animationDone) {
				if (unit.frame == 1) {
					unit.setFrame(gameClock, 3, true);
					return;
				}
				if (unit.frame == 2) {
					unit.setFrame(gameClock, 0, true);
					return;
				}
			}
			break;
		case 8:
			// A kind-8 unit whose frameIndexes[2] is not 2 or 3 only settles its animations (2 to
			// 1, 3 to 0). Values 2 and 3 run the spawning cycle below.
			if (unit.frameIndexes[2] != 2 && unit.frameIndexes[2] != 3) {
				if (unit.frame == 2) {
					if (unit.animationDone) {
						unit.setFrame(gameClock, 1, true);
						return;
					}
					break;
				}
				if (unit.frame == 3 && unit.animationDone) {
					unit.setFrame(gameClock, 0, true);
				}
				break;
			}
			switch (unit.frame) {
			case 0:
			case 1:
				// Arms when the hero, not in state 10, stands on its row within four cells with at
				// least four free cells toward it, and idleTimer ms have passed since
				// lastMoveTime.
				if (!unit.selected
						&& hero.state != BattleUnit.DEAD
						&& hero.posY == unit.posY
						&& Math.abs(hero.posX - unit.posX) <= 4 * cellSize
						&& countFreeCells(hero.posX, hero.posY,
								unit.posX > hero.posX ? 1 : 0) >= 4
						&& gameClock - unit.lastMoveTime > unit.idleTimer) {
					if (unit.frame == 0) {
						unit.setFrame(gameClock, 2, false);
						Paragraph.vibrate(150);
					}
					unit.idleTimer = 0;
					unit.lastMoveTime = (int) gameClock;
					unit.selected = true;
				}
				if (unit.selected && unit.frame == 1) {
					// On the first armed tick in frame 1, a kind-1 unit is created at this cell
					// facing the hero. It starts at alert level 2 or 3 and plays frame 24.
					if (unit.idleTimer == 0) {
						BattleUnit created;
						(created = new BattleUnit((byte) 1, gameClock)).direction = unit.posX > hero.posX ? (byte) 0
								: (byte) 1;
						created.setPosition(cellCenter(unit.posX),
								cellEdge(unit.posY), unit.direction);
						created.variant = 1;
						BattleUnit.refreshHealthBar(created);
						created.frameIndexes = new int[3];
						created.frameIndexes[0] = 3;
						created.frameIndexes[1] = 1;
						created.frameIndexes[2] = 2 + created.direction;
						created.linkIntoList();
						ensureResources(1 + created.variant - 1);
						created.setFrame(gameClock, 24, false);
					}
					// frameIndexes[2] of 2 disarms right after the spawn, with a cool-down of 7000
					// plus randomInt(10000) ms. A value of 3 keeps frame 1 for 2000 ms, then plays
					// frame 3 and takes the same cool-down.
					if (unit.frameIndexes[2] == 2) {
						unit.selected = false;
						unit.lastMoveTime = (int) gameClock;
						unit.idleTimer = 7000 + ResourceManager.randomInt(10000);
						break;
					}
					if (unit.idleTimer == 0) {
						unit.idleTimer = 2000;
						unit.lastMoveTime = (int) gameClock;
						break;
					}
					if (gameClock - unit.lastMoveTime > unit.idleTimer) {
						unit.setFrame(gameClock, 3, false);
						unit.selected = false;
						unit.lastMoveTime = (int) gameClock;
						unit.idleTimer = 7000 + ResourceManager.randomInt(10000);
					}
				}
				break;
			case 2:
				if (unit.animationDone) {
					unit.setFrame(gameClock, 1, true);
				}
				break;
			case 3:
				if (unit.animationDone) {
					unit.setFrame(gameClock, 0, true);
				}
				break;
			default:
				break;
			}
			return;
		case 10:
			// Kind 10 cycles: frame 0 waits frameIndexes[3] * 100 ms, frame 1 plays once, and
			// frame 2 lasts frameIndexes[4] * 100 ms. During frame 2, a hero on its cell (as
			// predicted by predictHeroX) and not in frames 64, 65, 72 or 73 is pulled onto it and
			// takes damage equal to full health.
			if (unit.frame == 0) {
				if (gameClock - unit.startTime >= unit.frameIndexes[3] * 100) {
					unit.setFrame(gameClock, 1, false);
				}
			} else if (unit.frame == 1) {
				if (unit.animationDone) {
					unit.setFrame(gameClock, 2, true);
				}
			} else if (unit.frame == 2
					&& gameClock - unit.startTime >= unit.frameIndexes[4] * 100) {
				unit.setFrame(gameClock, 0, true);
			}
			if (unit.frame == 2) {
				int heroX = predictHeroX();
				if (unit.posX == heroX
						&& unit.posY == hero.posY
						&& hero.hitPoints > 0
						&& hero.frame != 64
						&& hero.frame != 65
						&& hero.frame != 72
						&& hero.frame != 73) {
					hero.setPosition(unit.posX, unit.posY, hero.direction);
					hero.takeDamage(unit, hero.prevHitPoints, gameClock);
				}
				return;
			}
			break;
		case 11:
			// Kind 11 faces one way for frameIndexes[2] * 100 ms, then turns. In frames 0/1 it
			// starts frame 2 or 3 when the hero is on its row ahead of it, under four cells away
			// and within its free run. When that animation ends, a hero still in line takes
			// full-health damage.
			if (unit.frame != 0 && unit.frame != 1) {
				if (unit.frame != 2 && unit.frame != 3 || !unit.animationDone) {
					break;
				}
				unit.setFrame(gameClock, 0 + unit.direction, true);
				if (hero.posY == unit.posY && hero.hitPoints > 0 && hero.frame != 64
						&& hero.frame != 65 && hero.frame != 72 && hero.frame != 73
						&& (hero.posX < unit.posX && unit.direction == 0 || hero.posX > unit.posX
								&& unit.direction == 1)) {
					int reach;
					// In the listed hero frames, code-4 cells also end the run (stopAtCode4 true);
					// in all other frames they do not.
					if (hero.frame != 8 && hero.frame != 9 && hero.frame != 48
							&& hero.frame != 49 && hero.frame != 94
							&& hero.frame != 95 && hero.frame != 14 && hero.frame != 15) {
						reach = countFreeCells(unit.posX, unit.posY,
								unit.direction, false) * cellSize;
					} else {
						reach = countFreeCells(unit.posX, unit.posY,
								unit.direction, true) * cellSize;
					}
					if (reach >= Math.abs(hero.posX - unit.posX)
							&& Math.abs(hero.posX - unit.posX) < 4 * cellSize) {
						hero.takeDamage(unit, hero.prevHitPoints, gameClock);
						return;
					}
				}
				break;
			}
			if (gameClock - unit.startTime >= unit.frameIndexes[2] * 100) {
				unit.direction = unit.direction == 0 ? (byte) 1 : (byte) 0;
				unit.setFrame(gameClock, 0 + unit.direction, true);
				return;
			}
			if (hero.posY == unit.posY
					&& (hero.posX < unit.posX && unit.direction == 0 || hero.posX > unit.posX
							&& unit.direction == 1)) {
				int reach;
				if (hero.frame != 8 && hero.frame != 9 && hero.frame != 48
						&& hero.frame != 49 && hero.frame != 94 && hero.frame != 95
						&& hero.frame != 14 && hero.frame != 15
						&& (hero.frame < 50 || hero.frame >= 58)
						&& (hero.frame < 96 || hero.frame >= 104)
						&& hero.frame != 118 && hero.frame != 119
						&& hero.frame != 120 && hero.frame != 121
						&& hero.frame != 92 && hero.frame != 93
						&& hero.frame != 46 && hero.frame != 47) {
					reach = countFreeCells(unit.posX, unit.posY,
							unit.direction, false) * cellSize;
				} else {
					reach = countFreeCells(unit.posX, unit.posY,
							unit.direction, true) * cellSize;
				}
				if (reach >= Math.abs(hero.posX - unit.posX)
						&& Math.abs(hero.posX - unit.posX) < 4 * cellSize) {
					unit.setFrame(gameClock, 2 + unit.direction, false);
					Paragraph.vibrate(300);
					return;
				}
			}
			break;
		case 12:
			// Kind 12 opens its dialog, using frameIndexes[2] through rank 2, while the hero is on
			// its row within one cell.
			if (hero.posY == unit.posY && hero.posX > unit.posX - cellSize
					&& hero.posX < unit.posX + cellSize) {
				talkUnit = unit;
				unit.rank = 2;
				state = 6;
				return;
			}
			break;
		case 14: {
			// Kind 14 moves one cell per finished 850 ms move between frameIndexes[0] and [1]. If
			// the hero is in that span and less than five cells below, it steps toward the hero.
			// When directly above the hero it starts frame 1, with reachCells set to the distance
			// in cells; otherwise it turns at either end.
			if (unit.frame == 0) {
				if (GameCanvas.interpolate(gameClock, unit.moveStartTime,
						unit.targetX, unit.targetY, unit.moveSpeed) == unit.targetY) {
					int step = unit.direction == 1 ? 1 : -1;
					unit.posX += step * cellSize;
					if (hero.frame != 136 && hero.frame != 137
							&& hero.frame != 138 && hero.frame != 139
							&& hero.posX >= unit.frameIndexes[0]
							&& hero.posX <= unit.frameIndexes[1]
							&& hero.posY > unit.posY
							&& hero.posY - unit.posY < 5 * cellSize) {
						if (unit.posX != hero.posX) {
							unit.direction = hero.posX < unit.posX ? (byte) 0
									: (byte) 1;
							unit.setMove(0, cellSize, gameClock, 850);
						} else {
							unit.setFrame(gameClock, 1, false);
							unit.reachCells = (byte) (Math.abs(hero.posY
									- unit.posY) / cellSize);
						}
					} else {
						if (unit.posX == unit.frameIndexes[0]
								|| unit.posX == unit.frameIndexes[1]) {
							unit.direction = unit.posX == unit.frameIndexes[1] ? (byte) 0
									: (byte) 1;
						}
						unit.setMove(0, cellSize, gameClock, 850);
					}
					return;
				}
				break;
			}
			if (unit.frame == 1 && unit.animationDone) {
				if (hero.hitPoints > 0
						&& hero.frame != 136
						&& hero.frame != 137
						&& hero.frame != 138
						&& hero.frame != 139
						&& hero.frame != 58
						&& hero.frame != 59
						&& hero.posX == unit.posX
						&& hero.posY > unit.posY
						&& hero.posY - unit.posY <= 5 * cellSize) {
					// Damage is a quarter of full health in phase 0 and full * phase / 2
					// afterwards. With full health 100 that is 25, 50 and 100 in phases 0, 1 and
					// 2.
					int damage = hero.prevHitPoints / 4;
					if (GameCanvas.phase > 0) {
						damage = hero.prevHitPoints * GameCanvas.phase / 2;
					}
					hero.takeDamage(unit, damage, gameClock);
				}
				unit.setFrame(gameClock, 0, true);
				if (unit.posX == unit.frameIndexes[0]
						|| unit.posX == unit.frameIndexes[1]) {
					unit.direction = unit.posX == unit.frameIndexes[1] ? (byte) 0
							: (byte) 1;
				}
				unit.setMove(0, cellSize, gameClock, 850);
				return;
			}
			break;
		}
		case 15:
			// Standing on a kind-15 unit with a key held and nothing held picks up its item
			// number. heldKey is then cleared so the same press does nothing else.
			if (hero.posY == unit.posY && hero.posX == unit.posX
					&& GameCanvas.keyHeld && heldItemType == 0) {
				hero.setFrame(gameClock, 0 + hero.direction, true);
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				heldItemType = (byte) unit.frameIndexes[2];
				GameCanvas.heldKey = 1000;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Collects a kind-5 unit when the hero shares its column and either its row or the row above.
	 * Frame 0 heals rewardValues[phase] * 100 / full health, clamped to full (phase 0 with full
	 * 200 heals 50), and stays in place when health is already full. Frames 1 and 2 add to the
	 * counters, and frames above 2 are removed and counted in bonusesCollected.
	 */
	private static void collectPickup(BattleUnit pickup) {
		int taken = 1;
		if (pickup.posX == hero.posX
				&& (pickup.posY == hero.posY || pickup.posY == hero.posY
						- cellSize)) {
			switch (pickup.frame) {
			case 0:
				if (hero.prevHitPoints != hero.hitPoints) {
					hero.hitPoints += rewardValues[0 + GameCanvas.phase]
							* 100 / hero.prevHitPoints;
					hero.hitPoints = ResourceManager.clamp(hero.hitPoints, 0,
							hero.prevHitPoints);
					break;
				}
				taken = 0;
				break;
			case 1:
				resourceCounts[0] += rewardValues[3 + GameCanvas.phase];
				break;
			case 2:
				resourceCounts[1] += rewardValues[6 + GameCanvas.phase];
				break;
			default:
				break;
			}
			if (pickup.frame > 2) {
				bonusesCollected++;
			}
			if (taken != 0) {
				pickup.removeFromList();
				Paragraph.vibrate(150);
			}
		}
	}

	/**
	 * Unlinks every unit except the hero and drops the countdown bar and the script.
	 */
	private static void clearEntities() {
		marker = null;
		scriptEntries = null;
		scriptCursor = 0;
		for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
			if (cur.kind != 0) {
				cur.removeFromList();
			}
		}
	}

	/**
	 * Hero x as other units should see it during frames 58/59, whose three-cell move reaches posX
	 * only when the animation ends. Under 300 ms counts as 0 cells, 300 to 499 as one, 500 to 599
	 * as two, and later as three, in the facing direction.
	 */
	private static int predictHeroX() {
		if (hero.frame != 58 && hero.frame != 59) {
			return hero.posX;
		}
		int step = hero.direction == 1 ? 1 : -1;
		int cells = 3;
		if (gameClock - hero.startTime < 300L) {
			cells = 0;
		} else if (gameClock - hero.startTime >= 300L
				&& gameClock - hero.startTime < 500L) {
			cells = 1;
		} else if (gameClock - hero.startTime >= 500L
				&& gameClock - hero.startTime < 600L) {
			cells = 2;
		}
		return hero.posX + cells * step * cellSize;
	}

	/**
	 * Decides a kind-1 unit's reaction to the hero and returns true only when it starts an attack.
	 * The hero must share its row and must not be in state 10 or frames 64, 65, 72 or 73. Sight
	 * range is 1 or 3 cells with the hero behind and 3 or 6 in front, the larger once
	 * frameIndexes[2] is 2 or more. Spotting the hero raises that value by 2 for good.
	 */
	private static boolean tryAttack(BattleUnit enemy) {
		boolean attacked = false;
		int step = enemy.direction == 1 ? 1 : -1;
		int heroX = predictHeroX();
		if (hero.state != BattleUnit.DEAD
				&& hero.posY == enemy.posY
				&& hero.frame != 64
				&& hero.frame != 65
				&& hero.frame != 72
				&& hero.frame != 73) {
			int dist = Math.abs(heroX - enemy.posX) / cellSize;
			int inRange = 0;
			// Only applies within six cells, and only with a free run toward the hero at least
			// that many cells long.
			if (dist <= 6 && countFreeCells(enemy.posX, enemy.posY,
					heroX > enemy.posX ? 1 : 0) >= dist) {
				int range;
				if (enemy.posX < heroX && enemy.direction == 0
						|| enemy.posX > heroX && enemy.direction == 1) {
					range = enemy.frameIndexes[2] < 2 ? 1 : 3;
				} else {
					range = enemy.frameIndexes[2] < 2 ? 3 : 6;
				}
				if (dist <= range) {
					inRange = 1;
				}
				if (inRange != 0 && enemy.frameIndexes[2] < 2) {
					enemy.frameIndexes[2] += 2;
				}
			}
			if (inRange != 0) {
				// Beyond one cell, the unit turns if facing away; otherwise it walks one cell, or
				// two when the hero is over two cells away and the way is free.
				if (dist > 1) {
					if (enemy.posX < heroX && enemy.direction == 0
							|| enemy.posX > heroX && enemy.direction == 1) {
						enemy.setFrame(gameClock, 4 + enemy.direction, false);
					} else if (enemy.frame < 4) {
						if (countFreeCells(enemy.posX, enemy.posY,
								enemy.direction) > 1) {
							enemy.targetY = enemy.posX
									+ (dist > 2 ? 2 : 1) * step * cellSize;
						} else {
							enemy.targetY = enemy.posX + step * cellSize;
						}
						if (enemy.frame < 6 || enemy.frame > 10) {
							enemy.setFrame(gameClock, 6 + enemy.direction, false);
						}
					}
				} else if (dist == 1) {
					// At one cell, the unit turns, or attacks once its current frame is older than
					// 500 ms.
					if (enemy.posX < heroX && enemy.direction == 0
							|| enemy.posX > heroX && enemy.direction == 1) {
						enemy.setFrame(gameClock, 4 + enemy.direction, false);
					} else if (gameClock - enemy.startTime > 500L) {
						enemy.setFrame(gameClock, 12 + enemy.direction, false);
						enemy.attacking = false;
						attacked = true;
					}
				} else if (dist == 0 && hero.hitPoints > 0) {
					if (marker != null && hero.frame == 133) {
						hideMarker();
					}
					// On the same cell, the unit grabs the hero. Both switch to paired frames, the
					// hero faces it and loses half its full health, and the hero is defeated if
					// health drops below 0.
					enemy.setFrame(gameClock, 20 + enemy.direction, false);
					hero.direction = enemy.direction == 1 ? (byte) 0
							: (byte) 1;
					hero.setFrame(gameClock, 138 + hero.direction, false);
					hero.setPosition(enemy.posX, enemy.posY,
							hero.direction);
					cameraX = heroX
							+ BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = hero.posY
							+ BattleUnit.getHitOffset(hero, false, gameClock);
					hero.hitPoints -= hero.prevHitPoints >> 1;
					if (hero.hitPoints < 0) {
						hero.hitPoints = 0;
						hero.state = BattleUnit.DEAD;
						SoundPlayer.play(1);
					}
					targetDelay = 40;
				}
			}
		}
		return attacked;
	}

	/**
	 * Per-tick logic for a kind-1 unit. When its animation has ended, finishEnemyAnimation picks
	 * the next frame. Otherwise, idle frames roll a random action, walking frames stop early at the
	 * target or a kind-7 unit, and attack frames resolve the hit once.
	 */
	private static void updateEnemy(BattleUnit unit) {
		int step = unit.direction == 1 ? 1 : -1;
		if (unit.animationDone) {
			finishEnemyAnimation(unit);
			tryAttack(unit);
			return;
		}
		switch (unit.frame) {
		case 0:
		case 1: {
			// Calm idle: after idleTimer, a roll of 2 plays frame 18/19, a roll unequal to the
			// facing turns the unit, and otherwise it stays.
			if (!tryAttack(unit)
					&& gameClock - unit.lastMoveTime > unit.idleTimer) {
				int roll;
				if ((roll = ResourceManager.randomInt(3)) == 2) {
					unit.setFrame(gameClock, 18 + unit.direction, false);
					return;
				}
				if (roll != unit.direction) {
					unit.setFrame(gameClock, 4 + unit.direction, false);
					return;
				}
			}
			break;
		}
		case 2:
		case 3: {
			if (!tryAttack(unit)
					&& gameClock - unit.lastMoveTime > unit.idleTimer) {
				int roll;
				if ((roll = ResourceManager.randomInt(3)) >= 2) {
					unit.setFrame(gameClock, 18 + unit.direction, false);
					return;
				}
				if (roll != unit.direction) {
					unit.setFrame(gameClock, 4 + unit.direction, false);
					return;
				}
				int freeCells;
				int steps;
				// Walk length is free / 3 plus randomInt(free - free / 3) cells; 6 free cells give
				// 2 + randomInt(4).
				if ((steps = (freeCells = countFreeCells(unit.posX, unit.posY,
						unit.direction)) / 3 + ResourceManager.randomInt(freeCells
						- freeCells / 3)) > 0) {
					unit.targetY = unit.posX + steps * step * cellSize;
					unit.setFrame(gameClock, 6 + unit.direction, false);
					return;
				}
			}
			break;
		}
		case 8:
		case 9:
			// Takes the next cell and stops when that cell is the target and 400 ms have passed,
			// or at once when a kind-7 unit sits two cells ahead.
			if (gameClock - unit.startTime >= 400L && unit.posX + step
					* cellSize == unit.targetY
					|| isWallAt(unit.posX + 2 * step * cellSize, unit.posY)) {
				unit.setPosition(unit.posX + step * cellSize,
						unit.posY, unit.direction);
				unit.setFrame(gameClock, 2 + unit.direction, true);
			}
			break;
		case 12:
		case 13:
			// After 550 ms the hit is checked once, with attacking guarding against repeats. A
			// hero one predicted cell in front takes minDamage + randomInt(maxDamage - minDamage),
			// and spawnStage rises to at least 2.
			if (gameClock - unit.startTime > 550L && !unit.attacking) {
				int heroX = predictHeroX();
				unit.attacking = true;
				if (unit.posY == hero.posY
						&& Math.abs(heroX - unit.posX) / cellSize == 1
						&& hero.hitPoints > 0
						&& (unit.posX < heroX && unit.direction == 1 || unit.posX > heroX
								&& unit.direction == 0)) {
					if (marker != null && hero.frame == 133) {
						hideMarker();
					}
					hero.setFrame(gameClock, 0 + hero.direction, false);
					hero.setPosition(heroX, hero.posY, hero.direction);
					Paragraph.vibrate(150);
					hero.takeDamage(unit, unit.minDamage
							+ ResourceManager.randomInt(unit.maxDamage
									- unit.minDamage), gameClock);
					if (spawnStage < 2) {
						lastSpawnCheck = (int) gameClock;
						spawnStage = 2;
					}
				}
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the next step after a kind-1 animation ends. Turning (4/5) flips the unit and shifts
	 * it one cell. Walking cycles 6 to 8 to 10 and back, moving one cell at the end of 8 and of 10
	 * until targetY or a kind-7 unit. Frames 12/13 end an attack, 14 to 17 raise alertness and
	 * face the hero, and 18/19 return to idle.
	 */
	private static void finishEnemyAnimation(BattleUnit unit) {
		int step = unit.direction == 1 ? 1 : -1;
		switch (unit.frame) {
		case 4:
		case 5: {
			unit.direction = unit.direction == 1 ? (byte) 0 : (byte) 1;
			int nextStep = unit.direction == 1 ? 1 : -1;
			unit.setPosition(unit.posX + nextStep * cellSize,
					unit.posY, unit.direction);
			if (unit.frameIndexes[2] < 2) {
				unit.setFrame(gameClock, 0 + unit.direction, true);
			} else {
				unit.setFrame(gameClock, 2 + unit.direction, true);
			}
			unit.idleTimer = 500 + ResourceManager.randomInt(2000);
			return;
		}
		case 6:
		case 7:
			unit.setFrame(gameClock, 8 + unit.direction, false);
			return;
		case 8:
		case 9:
			unit.setPosition(unit.posX + step * cellSize, unit.posY,
					unit.direction);
			if (unit.posX != unit.targetY) {
				unit.setFrame(gameClock, 10 + unit.direction, false);
				return;
			}
			unit.setFrame(gameClock, 2 + unit.direction, true);
			return;
		case 10:
		case 11:
			unit.setPosition(unit.posX + step * cellSize, unit.posY,
					unit.direction);
			if (unit.posX != unit.targetY
					&& !isWallAt(unit.posX + step * cellSize, unit.posY)) {
				unit.setFrame(gameClock, 6 + unit.direction, false);
				return;
			}
			unit.setFrame(gameClock, 2 + unit.direction, true);
			return;
		case 12:
		case 13:
			unit.attacking = false;
			unit.setFrame(gameClock, 2 + unit.direction, true);
			unit.idleTimer = 500 + ResourceManager.randomInt(2000);
			unit.selected = false;
			return;
		case 14:
		case 15:
		case 16:
		case 17:
			if (unit.frameIndexes[2] < 2) {
				unit.frameIndexes[2] += 2;
			}
			if (hero.posX < unit.posX && unit.direction == 1
					|| hero.posX > unit.posX && unit.direction == 0) {
				unit.setFrame(gameClock, 4 + unit.direction, false);
			} else {
				unit.setFrame(gameClock, 2 + unit.direction, true);
			}
			unit.selected = false;
			break;
		case 18:
		case 19:
			if (unit.frameIndexes[2] < 2) {
				unit.setFrame(gameClock, 0 + unit.direction, true);
			} else {
				unit.setFrame(gameClock, 2 + unit.direction, true);
			}
			unit.idleTimer = 500 + ResourceManager.randomInt(2000);
			return;
		case 24:
			// Frame 24 places a newly created unit one cell left when facing left, or two cells
			// left when facing right, snapped to the grid, then starts it alert.
			unit.setPosition(
					cellCenter(unit.direction == 0 ? unit.posX - cellSize
							: unit.posX - 2 * cellSize),
					cellEdge(unit.posY), unit.direction);
			unit.idleTimer = 0;
			unit.setFrame(gameClock, 2 + unit.direction, true);
			return;
		default:
			break;
		}
	}

	/**
	 * Counts consecutive cells from x in direction dir whose tile on row y is not code 1 or 4 and
	 * whose tile one row below is not 0. Each cell must also have no kind-4 unit below and no
	 * kind-7 unit in it. It returns 2 when the third cell over has code 1.
	 */
	private static int countFreeCells(int x, int y, int dir) {
		int step = dir == 1 ? 1 : -1;
		int n;
		for (n = 0; ResourceManager.sampleBits(x + step * (n + 1) * cellSize,
				y, loadedLevelData) != 1
				&& ResourceManager.sampleBits(x + step * (n + 1) * cellSize,
						y, loadedLevelData) != 4
				&& ResourceManager.sampleBits(x + step * (n + 1) * cellSize,
						y + cellSize, loadedLevelData) != 0
				&& findPlatformAt(x + step * (n + 1) * cellSize, y + cellSize) == null
				&& !isWallAt(x + step * (n + 1) * cellSize, y); n++) {
		}
		return n;
	}

	/**
	 * Same walk, except that code-4 cells end it only when stopAtCode4 is true.
	 */
	private static int countFreeCells(int x, int y, int dir, boolean stopAtCode4) {
		int step = dir == 1 ? 1 : -1;
		int n;
		for (n = 0; ResourceManager.sampleBits(x + step * (n + 1) * cellSize,
				y, loadedLevelData) != 1
				&& (!stopAtCode4 || ResourceManager.sampleBits(x + step
						* (n + 1) * cellSize, y, loadedLevelData) != 4)
				&& ResourceManager.sampleBits(x + step * (n + 1) * cellSize,
						y + cellSize, loadedLevelData) != 0
				&& findPlatformAt(x + step * (n + 1) * cellSize, y + cellSize) == null
				&& !isWallAt(x + step * (n + 1) * cellSize, y); n++) {
		}
		return n;
	}

	/**
	 * Per-tick hero update while an animation is still running. It reads GameCanvas.heldKey, using
	 * MIDP key codes where 52 is the 4 key and 54 the 6 key, together with elapsed time, to chain
	 * into the next move early or resolve timed moves. Finished animations go to handleHeroAction
	 * instead.
	 */
	private static void moveHeroWalk() {
		int step = hero.direction == 1 ? 1 : -1;
		switch (hero.frame) {
		case 0:
		case 1:
			if (gameClock - hero.startTime > 150L) {
				// In frames 0/1, after 150 ms: 4 or 6 matching the facing calls startMove, 1 or 3
				// matching it calls moveHero, and 8 and 2 go to chooseAction.
				if (GameCanvas.heldKey == 52 && hero.direction == 0
						|| GameCanvas.heldKey == 54 && hero.direction == 1) {
					startMove(GameCanvas.heldKey == 52 ? (byte) 0 : (byte) 1);
					return;
				}
				if (GameCanvas.heldKey == 49 && hero.direction == 0
						|| GameCanvas.heldKey == 51 && hero.direction == 1) {
					moveHero(hero.direction);
					return;
				}
				if (GameCanvas.heldKey == 56) {
					chooseAction((byte) 3);
					return;
				}
				if (GameCanvas.heldKey == 50) {
					chooseAction((byte) 2);
					return;
				}
			}
			break;
		case 8:
		case 9:
			if (gameClock - hero.startTime > 150L) {
				if (GameCanvas.heldKey != 56 && GameCanvas.heldKey != 50) {
					if (GameCanvas.heldKey != 52 && GameCanvas.heldKey != 54) {
						break;
					}
					startMove(GameCanvas.heldKey == 52 ? (byte) 0 : (byte) 1);
					return;
				}
				chooseAction(GameCanvas.heldKey == 56 ? (byte) 3 : (byte) 2);
				return;
			}
			break;
		case 10:
		case 11:
			if (gameClock - hero.startTime >= 250L
					&& (GameCanvas.heldKey == 52 && hero.direction == 0
							|| GameCanvas.heldKey == 54 && hero.direction == 1)) {
				continueWalk();
				return;
			}
			break;
		case 12:
		case 13:
			// When the one-cell slide completes, the hero takes the cell and either stops or, with
			// 4 or 6 still held, continues through continueWalk.
			if (GameCanvas.interpolate(gameClock, hero.moveStartTime,
					hero.targetX, hero.targetY, hero.moveSpeed) == hero.targetY) {
				hero.setPosition(hero.posX + step * cellSize, hero.posY,
						hero.direction);
				if (GameCanvas.heldKey != 52 && GameCanvas.heldKey != 54) {
					hero.setFrame(gameClock, 0 + hero.direction, true);
					cameraX = hero.posX
							+ BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = hero.posY
							+ BattleUnit.getHitOffset(hero, false, gameClock);
					targetDelay = 40;
					return;
				}
				continueWalk();
				return;
			}
			break;
		case 20:
		case 21: {
			if (GameCanvas.interpolate(gameClock, hero.moveStartTime,
					hero.targetX, hero.targetY, hero.moveSpeed) == hero.targetY) {
				fallCells++;
				// posY has not moved yet, so two cells below is the row under the next cell. If
				// that row is empty the hero keeps falling, one more 100 ms step, unless before
				// the sixth step a solid cell ahead with an empty one above it is caught (frames
				// 80/82). Otherwise the hero lands with frame 22/23.
				if (ResourceManager.sampleBits(hero.posX, hero.posY + 2
						* cellSize, loadedLevelData) == 0
						&& findPlatformAt(hero.posX, hero.posY + 2 * cellSize) == null) {
					if (fallCells < 6
							&& (ResourceManager.sampleBits(hero.posX + step
									* cellSize, hero.posY, loadedLevelData) == 1 || findPlatformAt(
									hero.posX + step * cellSize, hero.posY) != null)
							&& ResourceManager.sampleBits(hero.posX + step * cellSize, hero.posY
									- cellSize, loadedLevelData) == 0
							&& findPlatformAt(hero.posX + step * cellSize, hero.posY - cellSize) == null) {
						hero.setPosition(hero.posX, hero.posY + cellSize, hero.direction);
						if (ResourceManager.sampleBits(hero.posX + step * cellSize,
								hero.posY, loadedLevelData) == 0
								&& findPlatformAt(hero.posX + step * cellSize, hero.posY) == null) {
							hero.setFrame(gameClock, 82 + hero.direction, false);
						} else {
							hero.setFrame(gameClock, 80 + hero.direction, false);
						}
						fallCells = 1;
						cameraX = hero.posX + BattleUnit.getHitOffset(hero, true, gameClock);
						cameraY = hero.posY + BattleUnit.getHitOffset(hero, false, gameClock);
						targetDelay = 40;
						return;
					}
					hero.setPosition(hero.posX, hero.posY + cellSize, hero.direction);
					targetDelay = 100;
					hero.setMove(0, cellSize, gameClock, 100);
					return;
				}
				hero.setPosition(hero.posX, hero.posY + cellSize, hero.direction);
				hero.setFrame(gameClock, 22 + hero.direction, false);
				return;
			}
			break;
		}
		case 28:
		case 29:
		case 30:
		case 31:
			// Frames 28 to 31 recentre while 2 and 8 are released. Holding either one repeats
			// chooseAction every 200 ms, passing the facing, which chooseAction replaces according
			// to hero.state 2 or 3.
			if (GameCanvas.heldKey != 50 && GameCanvas.heldKey != 56) {
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				return;
			}
			if (gameClock - hero.startTime > 200L) {
				chooseAction(hero.direction);
				return;
			}
			break;
		case 58:
		case 59:
			updateLongMove();
			break;
		case 64:
		case 65:
		case 72:
		case 73:
			// These frames lift spawnStage from 0 to 1 and stamp lastSpawnCheck.
			if (spawnStage == 0) {
				lastSpawnCheck = (int) gameClock;
				spawnStage = 1;
			}
			if (gameClock - hero.startTime > 150L) {
				if (GameCanvas.heldKey != 50
						&& (GameCanvas.heldKey != 54 && GameCanvas.heldKey != 51 || hero.direction != 1)
						&& (GameCanvas.heldKey != 52 && GameCanvas.heldKey != 49 || hero.direction != 0)) {
					if (GameCanvas.heldKey == 56) {
						chooseAction((byte) 3);
						return;
					}
					break;
				}
				chooseAction((byte) 2);
				return;
			}
			break;
		case 106:
		case 107:
			if (spawnStage == 0) {
				lastSpawnCheck = (int) gameClock;
				spawnStage = 1;
			}
			if (gameClock - hero.startTime > 200L) {
				// Frames 106 and 108 move the hero up three or four cells after 200 or 400 ms,
				// then go to frame 110/111.
				hero.setPosition(hero.posX, hero.posY - 3 * cellSize,
						hero.direction);
				hero.setFrame(gameClock, 110 + hero.direction, true);
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				return;
			}
			break;
		case 108:
		case 109:
			if (spawnStage == 0) {
				lastSpawnCheck = (int) gameClock;
				spawnStage = 1;
			}
			if (gameClock - hero.startTime > 400L) {
				hero.setPosition(hero.posX, hero.posY - 4 * cellSize,
						hero.direction);
				hero.setFrame(gameClock, 110 + hero.direction, true);
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				return;
			}
			break;
		case 110:
		case 111:
			if (spawnStage == 0) {
				lastSpawnCheck = (int) gameClock;
				spawnStage = 1;
			}
			if (GameCanvas.heldKey != 52 && GameCanvas.heldKey != 54) {
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY + BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				return;
			}
			startMove(GameCanvas.heldKey == 52 ? (byte) 0 : (byte) 1);
			return;
		case 112:
		case 113:
			if (spawnStage == 0) {
				lastSpawnCheck = (int) gameClock;
				spawnStage = 1;
			}
			if (gameClock - hero.startTime > 500L) {
				// Frames 112/113 resolve at 500 ms, landing one cell out before 700 ms and two
				// cells after. With no floor there, the hero drops two rows and falls. Otherwise,
				// at one cell, a released key or a landing cell two ahead that is neither 3 nor 0
				// lands the hero one cell ahead.
				int distance = gameClock - hero.startTime < 700L ? 1 : 2;
				if (ResourceManager.sampleBits(hero.posX + distance * step
						* cellSize, hero.posY + cellSize, loadedLevelData) == 0
						&& findPlatformAt(hero.posX + distance * step * cellSize,
								hero.posY + cellSize) == null) {
					hero.setPosition(hero.posX + distance * step * cellSize,
							hero.posY + 2 * cellSize, hero.direction);
					fallCells = 1;
					hero.setFrame(gameClock, 20 + hero.direction, true);
					cameraX = hero.posX
							+ BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = Viewport.mapHeight;
					targetDelay = 100;
					hero.setMove(0, cellSize, gameClock, 100);
				} else if (distance == 1
						&& (GameCanvas.heldKey == 1000 || ResourceManager
								.sampleBits(hero.posX + 2 * step * cellSize,
										hero.posY + cellSize, loadedLevelData) != 3
								&& ResourceManager.sampleBits(hero.posX + 2 * step * cellSize,
										hero.posY + cellSize, loadedLevelData) != 0)) {
					hero.setPosition(hero.posX + step * cellSize, hero.posY,
							hero.direction);
					hero.setFrame(gameClock, 110 + hero.direction, true);
					cameraX = hero.posX
							+ BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = hero.posY
							+ BattleUnit.getHitOffset(hero, false, gameClock);
					targetDelay = 40;
				}
				return;
			}
			break;
		case 128:
			if (gameClock - hero.startTime > 500L) {
				if (ridingPlatform) {
					BattleUnit platform;
					if ((platform = findPlatformAt(hero.posX, hero.posY + cellSize)) != null
							&& platform.posX == hero.posX) {
						// Sends the kind-4 unit to its next stop: moveDist = edge(next) -
						// edge(current), at 300 ms per cell. With cellSize 16, moving from 95 to
						// 47 gives -48 over 900 ms. rank stops growing at the last stop, while the
						// next index wraps through the modulo.
						int moveDist = cellEdge(platform.frameIndexes[(platform.rank + 1)
								% platform.frameIndexes.length])
								- cellEdge(platform.frameIndexes[platform.rank]);
						if (platform.rank + 1 < platform.frameIndexes.length) {
							platform.rank++;
						}
						int duration = Math.abs(moveDist) * 300 / cellSize;
						platform.setMove(0, moveDist, gameClock, duration);
						cameraY = cellEdge(platform.frameIndexes[platform.rank]);
						platform.setFrame(gameClock, 1, true);
						Paragraph.vibrate(150);
						hero.setFrame(gameClock, 128, false);
					}
					return;
				}
				hero.setFrame(gameClock, 126 + hero.direction, false);
				return;
			}
			break;
		case 133:
			// While the countdown bar is shown, frame 133 holds; once the bar is gone it moves to
			// 134/135.
			if (gameClock - hero.startTime > 500L) {
				if (marker != null) {
					return;
				}
				hero.setFrame(gameClock, 134 + hero.direction, false);
				return;
			}
			break;
		case 138:
		case 139:
			// Frames 138/139 give a window from 800 to 1000 ms after they start in which key 53
			// switches to frames 140/141. Past 1000 ms the hero's health goes to 0 and its state
			// to 10.
			if (GameCanvas.heldKey == 53
					&& gameClock - hero.startTime >= 800L
					&& gameClock - hero.startTime <= 1000L) {
				long when = gameClock;
				if (gameClock - hero.startTime < 800L) {
					when = hero.startTime + 800L;
				}
				hero.setFrame(when, 140 + hero.direction, false);
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				return;
			}
			if (gameClock - hero.startTime > 1000L) {
				SoundPlayer.play(1);
				hero.hitPoints = 0;
				hero.state = BattleUnit.DEAD;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the state-5 dialog with string 7 and a six-entry byte list for TextDialog, then starts
	 * the curtain and the opening transition.
	 */
	private static void showIntroText() {
		state = 0;
		byte[] options = new byte[6];
		options[0] = 24;
		options[1] = 1;
		options[2] = 25;
		options[3] = 3;
		options[4] = 5;
		options[5] = 26;
		TextDialog.show(Paragraph.game, 8,
				GameCanvas.gameTime, 0, 0,
				ResourceManager.getString(7), null,
				options, true, false, 0);
		GameCanvas.startCurtain(GameCanvas.gameTime,
				GameCanvas.screenHeight - 10);
		GameCanvas.startTransition(GameCanvas.gameTime, false);
		GameCanvas.setKeyCounts(2, 5);
	}

	/**
	 * Handles a key press, using MIDP Canvas codes: 35 is the pound key, 42 the star key, and 48
	 * to 57 the digits 0 to 9. During play, presses are ignored while riding a kind-4 unit. Key
	 * 53, or a key against a slide, first cuts short a move in progress, then the key's own action
	 * runs. During scenes, key -6 marks the scene finished.
	 */
	public static void onKeyPressed(int key) {
		if (key == 35) {
			GameCanvas.debugMode = !GameCanvas.debugMode;
		}
		switch (state) {
		case 1: {
			int step = hero.direction == 1 ? 1 : -1;
			int moved = 0;
			if (ridingPlatform) {
				return;
			}
			if (marker != null && hero.frame == 133) {
				hideMarker();
			}
			if (hero.frame != 12 && hero.frame != 13) {
				// Key 53 during a step start (frames 10/11 or 14/15) cancels it, taking the next
				// cell only if 350 ms have passed.
				if (key == 53) {
					if (hero.frame != 10 && hero.frame != 11 || key != 53) {
						if (hero.frame == 14 || hero.frame == 15) {
							if (gameClock - hero.startTime >= 350L) {
								hero.setPosition(hero.posX + step * cellSize,
										hero.posY, hero.direction);
							}
							hero.setFrame(gameClock, 8 + hero.direction, true);
							moved = 1;
						}
					} else {
						if (gameClock - hero.startTime >= 350L) {
							hero.setPosition(hero.posX + step * cellSize,
									hero.posY, hero.direction);
						}
						hero.setFrame(gameClock, 0 + hero.direction, true);
						moved = 1;
					}
				}
			} else if ((hero.direction != 1 || key != 54)
					&& (hero.direction != 0 || key != 52)) {
				// During a slide (frames 12/13), any key except the one continuing it puts the
				// hero on the next cell and stops.
				hero.setPosition(hero.posX + step * cellSize, hero.posY,
						hero.direction);
				hero.setFrame(gameClock, 0 + hero.direction, true);
				moved = 1;
			}
			if (moved != 0) {
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
			}
			switch (key) {
			case -6:
				state = 5;
				return;
			case 42:
				// Switches the counter and plays the change frame that matches the hero's stance:
				// 116, 118 or 120.
				selectedResource = (byte) ((selectedResource + 1) % 2);
				if (hero.frame != 36 && hero.frame != 37 && hero.frame != 0
						&& hero.frame != 1) {
					if (hero.frame != 48 && hero.frame != 49 && hero.frame != 8
							&& hero.frame != 9) {
						if (hero.frame != 94 && hero.frame != 95) {
							return;
						}
						hero.setFrame(gameClock, 120 + hero.direction, false);
						return;
					}
					hero.setFrame(gameClock, 118 + hero.direction, false);
					return;
				}
				hero.setFrame(gameClock, 116 + hero.direction, false);
				return;
			// Key 48 ends the map the same way reaching the exit does.
			case 48:
				state = 4;
				sceneOver = true;
				return;
			case 49:
				// Digit keys act only when nothing is held or when the held item equals the digit;
				// otherwise heldKey is cleared. An allowed press first consumes the held item.
				if (heldItemType != 0 && heldItemType != 1) {
					GameCanvas.heldKey = 1000;
					return;
				}
				releaseHeldItem();
				moveHero((byte) 0);
				return;
			case 50:
				if (heldItemType != 0 && heldItemType != 2) {
					GameCanvas.heldKey = 1000;
					return;
				}
				releaseHeldItem();
				if (hero.state == 2) {
					hero.state = 3;
				}
				chooseAction((byte) 2);
				return;
			case 51:
				if (heldItemType != 0 && heldItemType != 3) {
					GameCanvas.heldKey = 1000;
					return;
				}
				releaseHeldItem();
				moveHero((byte) 1);
				return;
			case 52:
				if (heldItemType != 0 && heldItemType != 4) {
					GameCanvas.heldKey = 1000;
					return;
				}
				releaseHeldItem();
				if (hero.frame != 64 && hero.frame != 65
						&& hero.frame != 72 && hero.frame != 73) {
					startMove((byte) 0);
					return;
				}
				chooseAction(hero.direction == 0 ? (byte) 2 : (byte) 3);
				return;
			case 53:
				if (heldItemType != 0 && heldItemType != 5) {
					GameCanvas.heldKey = 1000;
					return;
				}
				releaseHeldItem();
				useAction();
				return;
			case 54:
				if (heldItemType != 0 && heldItemType != 6) {
					GameCanvas.heldKey = 1000;
					return;
				}
				releaseHeldItem();
				if (hero.frame != 64 && hero.frame != 65
						&& hero.frame != 72 && hero.frame != 73) {
					startMove((byte) 1);
					return;
				}
				chooseAction(hero.direction == 1 ? (byte) 2 : (byte) 3);
				return;
			case 56:
				if (heldItemType != 0 && heldItemType != 8) {
					GameCanvas.heldKey = 1000;
					return;
				}
				releaseHeldItem();
				if (hero.state == 3) {
					hero.state = 2;
				}
				chooseAction((byte) 3);
				return;
			default:
				return;
			}
		}
		case 3:
		case 12:
		case 14:
			if (key == -6) {
				sceneOver = true;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes the kind-15 unit under the hero whose item number is held and clears heldItemType.
	 * Nothing changes if no such unit is found.
	 */
	private static void releaseHeldItem() {
		if (heldItemType != 0) {
			for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
				if (cur.kind == 15 && cur.posX == hero.posX
						&& cur.posY == hero.posY
						&& cur.frameIndexes[2] == heldItemType) {
					cur.removeFromList();
					heldItemType = 0;
					return;
				}
			}
		}
	}

	/**
	 * Runs when the hero's animation has finished and picks the next frame, usually committing the
	 * move just shown by shifting posX and posY in whole cells. Shot frames also deal damage and
	 * spend one counter unit. Any branch that sets moved recentres the camera with delay 40.
	 */
	private static void handleHeroAction() {
		int step = hero.direction == 1 ? 1 : -1;
		int moved = 0;
		if (hero.frame >= 38 && hero.frame <= 42
				|| hero.frame >= 50 && hero.frame <= 54
				|| hero.frame >= 96 && hero.frame <= 100) {
			BattleUnit target = null;
			// The target is the nearest kind-1 unit still standing on the hero's row in front of
			// the hero and within six cells. A later unit replaces the current one only if it is
			// closer.
			for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
				if (cur.kind == 1 && cur.frame != 22 && cur.frame != 23
						&& cur.posY == hero.posY
						&& (hero.direction == 1 && cur.posX > hero.posX || hero.direction == 0
								&& cur.posX < hero.posX)
						&& Math.abs(cur.posX - hero.posX) / cellSize <= 6
						&& (target == null
								|| Math.abs(target.posX - hero.posX) > Math.abs(cur.posX - hero.posX))) {
					target = cur;
				}
			}
			if (target != null) {
				int clear = 1;
				int yOffset = 0;
				if (hero.frame >= 38 && hero.frame <= 42
						|| hero.frame >= 96 && hero.frame <= 100) {
					yOffset = cellSize;
				}
				// The line of fire is checked one row up for the 38 and 96 shot ranges and at the
				// hero's row for 50 to 54. A code 1 or 4 tile, a kind-4 unit or a kind-7 unit
				// cancels the damage, but the shot is still spent.
				for (int x = hero.posX + step * cellSize; x != target.posX; x += step * cellSize) {
					if (ResourceManager.sampleBits(x, hero.posY - yOffset,
							loadedLevelData) == 1
							|| findPlatformAt(x, hero.posY - yOffset) != null
							|| ResourceManager.sampleBits(x, hero.posY - yOffset,
									loadedLevelData) == 4 || isWallAt(x, hero.posY)) {
						clear = 0;
						break;
					}
				}
				if (clear != 0) {
					// Damage falls off with distance: 2 * base * (6 - cells) / 6. A base of 15 at
					// two cells gives 20.
					int closeness = 6 - Math.abs(target.posX - hero.posX) / cellSize;
					int damage = 2 * damageBases[selectedResource * 3 + GameCanvas.phase]
							* closeness / 6;
					target.takeDamage(hero, damage, gameClock);
				}
			}
			resourceCounts[selectedResource]--;
			showResourceCount = false;
			if (hero.frame >= 38 && hero.frame <= 42) {
				// After the shot: a nonzero remainder against the group size returns to the ready
				// frame, an emptied group with units left plays frame 116, and an empty counter
				// returns to the standing frame.
				if (resourceCounts[selectedResource]
						% groupSizes[selectedResource] != 0) {
					hero.setFrame(gameClock, 36 + hero.direction, false);
					return;
				}
				if (resourceCounts[selectedResource] > 0) {
					hero.setFrame(gameClock, 116 + hero.direction, false);
					return;
				}
				hero.setFrame(gameClock, 0 + hero.direction, true);
				return;
			}
			if (hero.frame >= 50 && hero.frame <= 54) {
				if (resourceCounts[selectedResource]
						% groupSizes[selectedResource] != 0) {
					hero.setFrame(gameClock, 48 + hero.direction, false);
					return;
				}
				if (resourceCounts[selectedResource] > 0) {
					hero.setFrame(gameClock, 118 + hero.direction, false);
					return;
				}
				hero.setFrame(gameClock, 8 + hero.direction, false);
				return;
			}
			if (resourceCounts[selectedResource]
					% groupSizes[selectedResource] != 0) {
				hero.setFrame(gameClock, 94 + hero.direction, false);
				return;
			}
			if (resourceCounts[selectedResource] > 0) {
				hero.setFrame(gameClock, 120 + hero.direction, false);
				return;
			}
			hero.setFrame(gameClock, 8 + hero.direction, false);
			return;
		}
		switch (hero.frame) {
		case 4:
		case 5:
			hero.setFrame(gameClock, 8 + hero.direction, true);
			moved = 1;
			break;
		case 6:
		case 7:
			hero.setFrame(gameClock, 0 + hero.direction, true);
			moved = 1;
			break;
		case 10:
		case 11:
			hero.setPosition(hero.posX + step * cellSize, hero.posY,
					hero.direction);
			if (GameCanvas.heldKey != 52 && GameCanvas.heldKey != 54) {
				hero.setFrame(gameClock, 0 + hero.direction, true);
				moved = 1;
				break;
			}
			continueWalk();
			break;
		case 14:
		case 15:
			hero.setPosition(hero.posX + step * cellSize, hero.posY,
					hero.direction);
			hero.setFrame(gameClock, 8 + hero.direction, true);
			if (GameCanvas.heldKey != 52 && GameCanvas.heldKey != 54) {
				moved = 1;
				break;
			}
			startMove(GameCanvas.heldKey == 52 ? (byte) 0 : (byte) 1);
			break;
		case 16:
		case 17:
			hero.setPosition(hero.posX + step * cellSize, hero.posY
					- 2 * cellSize, hero.direction);
			hero.setFrame(gameClock, 0 + hero.direction, true);
			moved = 1;
			break;
		case 18:
		case 19:
			hero.setPosition(hero.posX + step * cellSize, hero.posY
					+ 2 * cellSize, hero.direction);
			if (ResourceManager.sampleBits(hero.posX,
					hero.posY + cellSize, loadedLevelData) != 1
					&& findPlatformAt(hero.posX, hero.posY + cellSize) == null
					&& ResourceManager.sampleBits(hero.posX,
							hero.posY + cellSize, loadedLevelData) != 2) {
				fallCells = 2;
				hero.setFrame(gameClock, 20 + hero.direction, true);
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = Viewport.mapHeight;
			} else {
				hero.setFrame(gameClock, 22 + hero.direction, false);
			}
			targetDelay = 100;
			hero.setMove(0, cellSize, gameClock, 100);
			break;
		case 22:
		case 23:
			// damage depends on how many cells the hero has fallen
			if (fallCells == 4) {
				// With full health 100, four cells cost 25, five cost 50, and six or more cost all
				// of it.
				hero.hitPoints -= hero.prevHitPoints / 4;
			} else if (fallCells > 4 && fallCells < 6) {
				hero.hitPoints -= hero.prevHitPoints / 2;
			} else if (fallCells >= 6) {
				hero.hitPoints = 0;
			}
			fallCells = 0;
			if (hero.hitPoints <= 0) {
				hero.hitPoints = 0;
				SoundPlayer.play(1);
				// Defeat starts animation 136/137 backdated by 150 ms.
				hero.setFrame(gameClock - 150L, 136 + hero.direction, false);
				hero.attacking = false;
			} else {
				hero.setFrame(gameClock, 0 + hero.direction, true);
			}
			moved = 1;
			break;
		case 24:
		case 25:
			hero.setFrame(gameClock, 18 + hero.direction, false);
			cameraX = hero.posX
					+ BattleUnit.getHitOffset(hero, true, gameClock);
			cameraY = hero.posY
					+ BattleUnit.getHitOffset(hero, false, gameClock)
					+ GameCanvas.screenHeight / 4;
			targetDelay = 40;
			break;
		case 26:
		case 27:
			hero.setPosition(hero.posX, hero.posY + 3 * cellSize,
					hero.direction);
			hero.setFrame(gameClock, 28 + hero.direction, true);
			moved = 1;
			hero.state = 2;
			break;
		case 32:
		case 33:
			hero.setPosition(hero.posX, hero.posY - 2 * cellSize,
					hero.direction);
			hero.setFrame(gameClock, 8 + hero.direction, true);
			moved = 1;
			hero.state = 1;
			break;
		case 34:
		case 35:
			hero.setFrame(gameClock, 38 + 2 * selectedResource
					+ hero.direction, false);
			moved = 1;
			break;
		case 46:
		case 47:
			hero.setFrame(gameClock, 50 + 2 * selectedResource
					+ hero.direction, false);
			moved = 1;
			break;
		case 58:
		case 59:
			hero.setPosition(hero.posX + 3 * step * cellSize, hero.posY,
					hero.direction);
			hero.setFrame(gameClock, 0 + hero.direction, true);
			moved = 1;
			break;
		case 60:
		case 61:
			hero.setPosition(hero.posX + step * cellSize, hero.posY
					- 3 * cellSize, hero.direction);
			hero.setFrame(gameClock, 64 + hero.direction, true);
			moved = 1;
			break;
		case 62:
		case 63:
			hero.setPosition(hero.posX + step * cellSize, hero.posY
					- 4 * cellSize, hero.direction);
			hero.setFrame(gameClock, 64 + hero.direction, true);
			moved = 1;
			break;
		case 66:
		case 67:
		case 74:
		case 75:
			hero.setFrame(gameClock, 0 + hero.direction, true);
			moved = 1;
			break;
		case 68:
		case 69:
			hero.setPosition(hero.posX + step * cellSize, hero.posY
					- 3 * cellSize, hero.direction);
			hero.setFrame(gameClock, 72 + hero.direction, true);
			moved = 1;
			break;
		case 70:
		case 71:
			hero.setPosition(hero.posX + step * cellSize, hero.posY
					- 4 * cellSize, hero.direction);
			hero.setFrame(gameClock, 72 + hero.direction, true);
			moved = 1;
			break;
		case 76:
		case 77:
			hero.setPosition(hero.posX + 2 * step * cellSize,
					hero.posY - 3 * cellSize, hero.direction);
			hero.setFrame(gameClock, 64 + hero.direction, true);
			moved = 1;
			break;
		case 78:
		case 79:
			hero.setPosition(hero.posX + 2 * step * cellSize,
					hero.posY - 3 * cellSize, hero.direction);
			hero.setFrame(gameClock, 72 + hero.direction, true);
			moved = 1;
			break;
		case 80:
		case 81:
			hero.setPosition(hero.posX + step * cellSize, hero.posY
					- 2 * cellSize, hero.direction);
			hero.setFrame(gameClock, 64 + hero.direction, true);
			moved = 1;
			break;
		case 82:
		case 83:
			hero.setPosition(hero.posX + step * cellSize, hero.posY
					- 2 * cellSize, hero.direction);
			hero.setFrame(gameClock, 72 + hero.direction, true);
			moved = 1;
			break;
		case 84:
		case 134:
		case 135:
			hero.setFrame(gameClock, 0 + hero.direction, true);
			break;
		case 85:
			hero.setFrame(gameClock, 8 + hero.direction, true);
			break;
		case 86:
		case 87:
			hero.setFrame(gameClock, 64 + hero.direction, true);
			break;
		case 88:
		case 89:
			hero.setFrame(gameClock, 72 + hero.direction, true);
			break;
		case 90:
		case 91: {
			hero.direction = hero.direction == 1 ? (byte) 0 : (byte) 1;
			int dirStep = hero.direction == 1 ? 1 : -1;
			hero.setPosition(hero.posX + dirStep * cellSize, hero.posY
					+ 2 * cellSize, hero.direction);
			hero.setFrame(gameClock, 0 + hero.direction, true);
			moved = 1;
			break;
		}
		case 92:
		case 93:
			hero.setFrame(gameClock, 96 + 2 * selectedResource
					+ hero.direction, false);
			moved = 1;
			break;
		case 94:
		case 95:
			if (gameClock - hero.startTime > 1000L) {
				hero.setFrame(gameClock, 8 + hero.direction, true);
			}
			break;
		case 96:
		case 97:
			hero.setFrame(gameClock, 94 + 2 * selectedResource
					+ hero.direction, false);
			moved = 1;
			break;
		case 104:
		case 105:
			hero.setPosition(hero.posX + step * 2 * cellSize,
					hero.posY, hero.direction);
			hero.setFrame(gameClock, 0 + hero.direction, true);
			moved = 1;
			break;
		case 112:
		case 113:
			if (spawnStage == 0) {
				lastSpawnCheck = (int) gameClock;
				spawnStage = 1;
			}
			hero.setPosition(hero.posX + 2 * step * cellSize,
					hero.posY, hero.direction);
			hero.setFrame(gameClock, 110 + hero.direction, true);
			if (GameCanvas.heldKey == 52 && hero.direction == 0
					|| GameCanvas.heldKey == 54 && hero.direction == 1) {
				startMove(hero.direction);
				break;
			}
			moved = 1;
			break;
		case 114:
		case 115:
			if (spawnStage == 0) {
				lastSpawnCheck = (int) gameClock;
				spawnStage = 1;
			}
			hero.direction = hero.direction == 1 ? (byte) 0 : (byte) 1;
			if (GameCanvas.heldKey == 52 && hero.direction == 0
					|| GameCanvas.heldKey == 54 && hero.direction == 1) {
				hero.setFrame(gameClock, 112 + hero.direction, false);
				cameraX = hero.direction == 1 ? Viewport.mapWidth : 0;
				targetDelay = 25;
				break;
			}
			hero.setFrame(gameClock, 110 + hero.direction, true);
			moved = 1;
			break;
		case 116:
		case 117:
			hero.setFrame(gameClock, 36 + hero.direction, false);
			showResourceCount = true;
			break;
		case 118:
		case 119:
			hero.setFrame(gameClock, 48 + hero.direction, false);
			showResourceCount = true;
			break;
		case 120:
		case 121:
			hero.setFrame(gameClock, 94 + hero.direction, false);
			showResourceCount = true;
			break;
		case 122:
		case 123:
		case 124:
		case 125:
			hero.setFrame(gameClock, 8 + hero.direction, true);
			moved = 1;
			break;
		case 126:
		case 127:
			if (ridingPlatform) {
				hero.setFrame(gameClock, 128, true);
				break;
			}
			hero.setFrame(gameClock, 0 + hero.direction, true);
			break;
		case 129:
		case 130:
			hero.setFrame(gameClock, 0 + hero.direction, true);
			break;
		case 131:
		case 132:
			hero.setFrame(gameClock, 133, true);
			moved = 1;
			break;
		case 136:
		case 137:
		case 138:
		case 139:
			// Defeat animations end here: the hurt counter rises and state 7 runs the transition
			// and dialog.
			hurtCount++;
			state = 7;
			moved = 1;
			break;
		case 140:
		case 141:
			hero.setFrame(gameClock, 22 + hero.direction, false);
			for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
				// The first kind-1 unit in frame 20/21 is set to 1 health, takes 2 damage from the
				// hero, and has its animation clock moved back 50 ms.
				if (cur.kind == 1 && (cur.frame == 20 || cur.frame == 21)) {
					cur.hitPoints = 1;
					cur.takeDamage(hero, 2, gameClock);
					cur.startTime = gameClock - 50L;
					break;
				}
			}
			moved = 1;
			break;
		default:
			break;
		}
		if (moved != 0) {
			cameraX = hero.posX
					+ BattleUnit.getHitOffset(hero, true, gameClock);
			cameraY = hero.posY
					+ BattleUnit.getHitOffset(hero, false, gameClock);
			targetDelay = 40;
		}
	}

	/**
	 * Continues a walk by one cell when the next cell has three free rows and a floor (code 1 or
	 * 2, or a kind-4 unit), and, while the limit is on, stays within six cells of markerX. The
	 * camera aims at the map edge in the facing direction with delay 45, so it leads the hero.
	 * Otherwise the hero stops.
	 */
	private static void continueWalk() {
		int step = hero.direction == 1 ? 1 : -1;
		if (isColumnFree(1, hero.direction, 3)
				&& (!markerActive || Math.abs(hero.posX + step * cellSize
						- markerX) < 6 * cellSize)
				&& (ResourceManager.sampleBits(hero.posX + step * cellSize,
						hero.posY + cellSize, loadedLevelData) == 1
						|| findPlatformAt(hero.posX + step * cellSize, hero.posY + cellSize) != null
						|| ResourceManager.sampleBits(hero.posX + step * cellSize,
								hero.posY + cellSize, loadedLevelData) == 2)) {
			if (hero.frame != 12 + hero.direction) {
				hero.setFrame(gameClock, 12 + hero.direction, true);
			}
			cameraX = hero.direction == 1 ? Viewport.mapWidth : 0;
			cameraY = hero.posY
					+ BattleUnit.getHitOffset(hero, false, gameClock);
			targetDelay = 45;
			hero.setMove(0, cellSize, gameClock, 250);
			return;
		}
		hero.setFrame(gameClock, 0 + hero.direction, true);
		cameraX = hero.posX
				+ BattleUnit.getHitOffset(hero, true, gameClock);
		cameraY = hero.posY
				+ BattleUnit.getHitOffset(hero, false, gameClock);
		targetDelay = 40;
	}

	/**
	 * Long move in dir. Facing the other way only turns, through startMove. From a standing frame,
	 * a blocked next cell goes to chooseAction(2); otherwise frames 58/59 start unless the limit
	 * is on. From frames 8/9 it briefly sets frame 0/1, then plays 6/7 if the hero's own column
	 * has three free rows, else restarts 8/9.
	 */
	private static void moveHero(byte dir) {
		if (hero.direction != dir) {
			startMove(dir);
			return;
		}
		if (hero.frame != 8 && hero.frame != 9) {
			if (hero.frame == 0 || hero.frame == 1 || hero.frame == 36
					|| hero.frame == 37) {
				if (!isColumnFree(1, dir, 3)) {
					chooseAction((byte) 2);
					return;
				}
				if (!markerActive) {
					hero.setFrame(gameClock, 58 + hero.direction, false);
				}
			}
			return;
		}
		hero.setFrame(gameClock, 0 + hero.direction, false);
		if (isColumnFree(0, dir, 3)) {
			hero.setFrame(gameClock, 6 + hero.direction, false);
			return;
		}
		hero.setFrame(gameClock, 8 + hero.direction, false);
	}

	/**
	 * Runs every tick of frames 58/59, the three-cell move, and resolves obstacles as the hero
	 * advances. From 300 to 499 ms it checks two cells ahead, from 500 to 599 three, and from 600
	 * to 699 it looks for a ledge to catch. From 700 ms a missing floor three cells out starts a
	 * fall. A blocking column turns the move into a climb (76/78), a drop or a stop one cell
	 * short.
	 */
	private static void updateLongMove() {
		int step = hero.direction == 1 ? 1 : -1;
		int ledgeHeight = 0;
		int noFloor = 0;
		int distance;
		if (gameClock - hero.startTime < 300L) {
			distance = 0;
		} else if (gameClock - hero.startTime >= 300L
				&& gameClock - hero.startTime < 500L) {
			distance = 2;
		} else {
			if (gameClock - hero.startTime < 500L
					|| gameClock - hero.startTime >= 600L) {
				if (gameClock - hero.startTime >= 600L
						&& gameClock - hero.startTime < 700L) {
					if (ResourceManager.sampleBits(hero.posX + 3 * step * cellSize,
							hero.posY + cellSize, loadedLevelData) == 0
							&& findPlatformAt(hero.posX + 3 * step * cellSize,
									hero.posY + cellSize) == null) {
						noFloor = 1;
					}
					if (noFloor != 0
							&& (ResourceManager.sampleBits(hero.posX + 4 * step * cellSize,
									hero.posY - cellSize, loadedLevelData) == 1
									|| findPlatformAt(hero.posX + 4 * step * cellSize,
											hero.posY - cellSize) != null)
							&& ResourceManager.sampleBits(hero.posX + step * cellSize,
									hero.posY - 2 * cellSize, loadedLevelData) == 0) {
						hero.setPosition(hero.posX + 3 * step * cellSize,
								hero.posY, hero.direction);
						if (ResourceManager.sampleBits(hero.posX + step * cellSize,
								hero.posY, loadedLevelData) == 0
								&& findPlatformAt(hero.posX + step * cellSize,
										hero.posY) == null) {
							hero.setFrame(gameClock, 82 + hero.direction, false);
						} else {
							hero.setFrame(gameClock, 80 + hero.direction, false);
						}
						fallCells = 1;
						cameraX = hero.posX
								+ BattleUnit.getHitOffset(hero, true, gameClock);
						cameraY = hero.posY
								+ BattleUnit.getHitOffset(hero, false, gameClock);
						targetDelay = 40;
					}
					return;
				}
				if (ResourceManager.sampleBits(hero.posX + 3 * step * cellSize,
						hero.posY + cellSize, loadedLevelData) == 0
						&& findPlatformAt(hero.posX + 3 * step * cellSize,
								hero.posY + cellSize) == null) {
					hero.setPosition(hero.posX + 3 * step * cellSize,
							hero.posY + cellSize, hero.direction);
					noFloor = 1;
				}
				if (noFloor != 0) {
					if ((ResourceManager.sampleBits(hero.posX + step * cellSize,
							hero.posY - cellSize, loadedLevelData) == 1
							|| findPlatformAt(hero.posX + step * cellSize, hero.posY - cellSize) != null)
							&& ResourceManager.sampleBits(hero.posX + step * cellSize,
									hero.posY - 2 * cellSize, loadedLevelData) == 0
							&& findPlatformAt(hero.posX + step * cellSize, hero.posY
									- 2 * cellSize) == null) {
						if (ResourceManager.sampleBits(hero.posX + step * cellSize,
								hero.posY, loadedLevelData) == 0
								&& findPlatformAt(hero.posX + step * cellSize, hero.posY) == null) {
							hero.setFrame(gameClock, 82 + hero.direction, false);
						} else {
							hero.setFrame(gameClock, 80 + hero.direction, false);
						}
						fallCells = 1;
						hero.startTime -= 100L;
						cameraX = hero.posX + BattleUnit.getHitOffset(hero, true, gameClock);
						cameraY = hero.posY + BattleUnit.getHitOffset(hero, false, gameClock);
						targetDelay = 40;
						return;
					}
					hero.setMove(0, cellSize, gameClock, 100);
					hero.setFrame(gameClock, 20 + hero.direction, true);
					fallCells = 1;
					cameraX = hero.posX + BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = Viewport.mapHeight;
					targetDelay = 100;
				}
				return;
			}
			distance = 3;
		}
		if (distance == 0) {
			return;
		}
		// Scans up to four rows for the height of the obstacle at distance. A code-4 tile ends the
		// scan at height 0 or 1, and a solid cell in the previous column stops it.
		for (int row = 0; row < 4; row++) {
			if (ResourceManager.sampleBits(hero.posX + step * (distance - 1) * cellSize,
					hero.posY, loadedLevelData) == 4) {
				ledgeHeight = 0;
				break;
			}
			if (ResourceManager.sampleBits(hero.posX + step * distance * cellSize,
					hero.posY, loadedLevelData) == 4) {
				ledgeHeight = 1;
				break;
			}
			if (ResourceManager.sampleBits(hero.posX + step * (distance - 1) * cellSize,
					hero.posY - row * cellSize, loadedLevelData) == 1
					|| findPlatformAt(hero.posX + step * (distance - 1) * cellSize,
							hero.posY - row * cellSize) != null) {
				break;
			}
			if (ResourceManager.sampleBits(hero.posX + step * distance * cellSize,
					hero.posY - row * cellSize, loadedLevelData) == 1
					|| findPlatformAt(hero.posX + step * distance * cellSize,
							hero.posY - row * cellSize) != null
					|| isBlockedByWall(hero, distance, hero.direction)) {
				ledgeHeight = row;
			}
		}
		if (ledgeHeight < 1) {
			return;
		}
		if (ledgeHeight > 1) {
			for (int row = ledgeHeight; row > 0; row--) {
				if (ResourceManager.sampleBits(hero.posX + step * distance
						* cellSize, hero.posY - (row + 1) * cellSize,
						loadedLevelData) == 0
						&& findPlatformAt(hero.posX + step * distance * cellSize,
								hero.posY - (row + 1) * cellSize) == null) {
					if (ResourceManager.sampleBits(hero.posX + step * distance
							* cellSize, hero.posY - row * cellSize,
							loadedLevelData) == 1
							|| findPlatformAt(hero.posX + step * distance
									* cellSize, hero.posY - row * cellSize) != null) {
						switch (row) {
						case 2:
							if (ResourceManager.sampleBits(hero.posX + step * distance
									* cellSize, hero.posY - (row - 1) * cellSize,
									loadedLevelData) == 0
									&& findPlatformAt(hero.posX + step * distance
											* cellSize, hero.posY - (row - 1)
											* cellSize) == null) {
								hero.setFrame(gameClock, 78 + hero.direction, false);
							} else {
								hero.setFrame(gameClock, 76 + hero.direction, false);
							}
							fallCells = 1;
							if (distance == 3) {
								hero.setPosition(hero.posX + step * cellSize,
										hero.posY, hero.direction);
								return;
							}
							break;
						case 3:
							if (ResourceManager.sampleBits(hero.posX + (distance - 1)
									* step * cellSize, hero.posY + cellSize,
									loadedLevelData) == 0
									&& findPlatformAt(hero.posX + (distance - 1)
											* step * cellSize, hero.posY + cellSize) == null) {
								hero.setPosition(hero.posX
										+ (distance - 1) * step * cellSize,
										hero.posY - cellSize, hero.direction);
								hero.setMove(0, cellSize, gameClock, 100);
								fallCells = 1;
								hero.setFrame(gameClock, 20 + hero.direction, true);
								cameraX = hero.posX
										+ BattleUnit.getHitOffset(hero, true, gameClock);
								cameraY = Viewport.mapHeight;
								targetDelay = 100;
								return;
							}
							hero.setPosition(hero.posX + (distance - 1) * step
									* cellSize, hero.posY, hero.direction);
							hero.setFrame(gameClock, 22 + hero.direction, false);
							break;
						default:
							break;
						}
						return;
					}
					if (row < 3 && isColumnFree(distance, hero.direction, 3)) {
						return;
					}
				}
			}
		}
		// If nothing resolved it at distance 2, the hero drops from the cell before.
		if (distance == 2) {
			hero.setPosition(
					hero.posX + (distance - 1) * step * cellSize,
					hero.posY - cellSize,
					hero.direction);
			hero.setMove(0, cellSize, gameClock, 100);
			fallCells = 1;
			hero.setFrame(gameClock, 20 + hero.direction, true);
			cameraX = hero.posX
					+ BattleUnit.getHitOffset(hero, true, gameClock);
			cameraY = Viewport.mapHeight;
			targetDelay = 100;
			return;
		}
		if (ResourceManager.sampleBits(hero.posX + (distance - 1) * step
				* cellSize, hero.posY + cellSize, loadedLevelData) == 0
				&& findPlatformAt(hero.posX + (distance - 1) * step * cellSize,
						hero.posY + cellSize) == null) {
			hero.setPosition(
					hero.posX + (distance - 1) * step * cellSize,
					hero.posY - cellSize,
					hero.direction);
			hero.setMove(0, cellSize, gameClock, 100);
			fallCells = 1;
			hero.setFrame(gameClock, 20 + hero.direction, true);
			cameraX = hero.posX
					+ BattleUnit.getHitOffset(hero, true, gameClock);
			cameraY = Viewport.mapHeight;
			targetDelay = 100;
			return;
		}
		hero.setPosition(
				hero.posX + (distance - 1) * step * cellSize,
				hero.posY, hero.direction);
		hero.setFrame(gameClock, 22 + hero.direction, false);
	}

	/**
	 * Returns the first kind-4 unit on row y whose x lies strictly within two cells on either side
	 * of x; posX 100 with cellSize 16 covers x from 69 to 131. Every tile test in this class
	 * treats such units as solid ground.
	 */
	private static BattleUnit findPlatformAt(int x, int y) {
		for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
			if (cur.kind == 4 && cur.posY == y && x > cur.posX - 2 * cellSize
					&& x < cur.posX + 2 * cellSize) {
				return cur;
			}
		}
		return null;
	}

	/**
	 * True if a kind-1 unit on row y sits exactly 0 to range cells on either side of x. aliveOnly
	 * skips units in frames 22/23.
	 */
	private static boolean hasEnemyNear(int x, int y, int range, boolean aliveOnly) {
		for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
			if (cur.kind == 1 && cur.posY == y
					&& (!aliveOnly || cur.frame != 22 && cur.frame != 23)) {
				for (int offset = -range; offset < range + 1; offset++) {
					if (x + offset * cellSize == cur.posX) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Drops the countdown bar once its move time is over. If the bar ran out rather than being
	 * cancelled, its kind-6 unit is disabled (frameIndexes[2] = -1, [3] = 0), and the linked
	 * kind-8 unit gets frameIndexes[2] = 0 and plays frame 3 if it was in frame 1 or 2. The
	 * movement limit lifts when it belongs to that kind-6 unit.
	 */
	private static void updateMarker() {
		if (gameClock - marker.moveStartTime >= marker.moveSpeed) {
			if (marker.lastMoveTime == 0) {
				if (markerActive && markerX == marker.nextUnit.posX
						&& markerY == marker.nextUnit.posY) {
					markerActive = false;
				}
				marker.nextUnit.frameIndexes[3] = 0;
				for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
					if (marker.linkedUnit == cur) {
						cur.frameIndexes[2] = 0;
						if (cur.frame == 2 || cur.frame == 1) {
							cur.setFrame(gameClock, 3, false);
						}
					} else if (marker.nextUnit == cur) {
						cur.frameIndexes[2] = -1;
					}
				}
			}
			marker = null;
		}
	}

	/**
	 * Starts or resumes the bar for this pair. The full duration is 10000 + 10000 * phase / 4 ms,
	 * which is 15000 in phase 2. For the same pair already shown, the bar resumes from its current
	 * width with proportional time: at 10 of 40 with a full 10000, that leaves 7500 ms.
	 */
	private static void startMarker(BattleUnit gate, BattleUnit lever) {
		markerWidth = GameCanvas.sprites[79].width;
		int duration = 10000 + 10000 * GameCanvas.phase / 4;
		if (marker != null && marker.linkedUnit == gate && marker.nextUnit == lever) {
			int progress = GameCanvas.interpolate(gameClock, marker.moveStartTime,
					marker.targetX, marker.targetY, marker.moveSpeed);
			int remaining = (markerWidth - progress) * duration / markerWidth;
			marker.setMove(progress, markerWidth, gameClock, remaining);
		} else {
			marker = new BattleUnit((byte) 9, gameClock);
			marker.setPosition(cellCenter(lever.posX),
					cellEdge(lever.posY - 3 * cellSize), (byte) 0);
			marker.setMove(0, markerWidth, gameClock, duration);
			marker.linkedUnit = gate;
			marker.nextUnit = lever;
		}
		marker.lastMoveTime = 0;
	}

	/**
	 * Cancels the countdown. lastMoveTime 1 stops updateMarker from disabling anything, and the
	 * bar shrinks from its width to 0 over width * 45000 / markerWidth ms, so half width takes
	 * 22500 ms.
	 */
	public static void hideMarker() {
		if (marker == null) {
			return;
		}
		marker.lastMoveTime = 1;
		int progress;
		int duration = (progress = GameCanvas.interpolate(gameClock, marker.moveStartTime,
				marker.targetX, marker.targetY, marker.moveSpeed)) * 45000 / markerWidth;
		marker.setMove(progress, 0, gameClock, duration);
		if (hero.frame == 133) {
			hero.setFrame(gameClock, 134 + hero.direction, false);
		}
	}

	/**
	 * Key 53 action. Standing on a kind-4 unit that has another stop starts the ride. From a
	 * standing frame, a kind-6 unit under the hero toggles each kind-7 or kind-8 unit whose
	 * frameIndexes[1] equals its frameIndexes[2]. Then, with the counter above zero, the hero
	 * moves toward a shot frame depending on what lies ahead.
	 */
	private static void useAction() {
		int step = hero.direction == 1 ? 1 : -1;
		BattleUnit platform;
		if ((platform = findPlatformAt(hero.posX, hero.posY + cellSize)) != null
				&& platform.posX == hero.posX
				&& platform.rank + 1 != platform.frameIndexes.length) {
			hero.setFrame(gameClock, 126, false);
			ridingPlatform = true;
			return;
		}
		if (hero.frame == 0 || hero.frame == 1 || hero.frame == 36
				|| hero.frame == 37) {
			for (BattleUnit lever = BattleUnit.listHead; lever != null; lever = lever.nextUnit) {
				if (lever.kind == 6 && lever.frameIndexes[2] != -1
						&& lever.posY == hero.posY && lever.posX == hero.posX) {
					for (BattleUnit other = BattleUnit.listHead; other != null; other = other.nextUnit) {
						// A kind-7 unit toggles when its frameIndexes[2] is 0, or when no standing
						// kind-1 unit is within two cells of the hero. Switching it from 1 also
						// needs no kind-1 unit within one cell of it.
						if (lever.frameIndexes[1] == 7 && other.kind == 7
								&& lever.frameIndexes[2] == other.frameIndexes[1]
								&& (other.frameIndexes[2] == 0
										|| !hasEnemyNear(hero.posX, hero.posY, 2, true))) {
							if (other.frameIndexes[2] != 1
									|| !hasEnemyNear(other.posX, other.posY, 1, false)) {
								lever.setFrame(gameClock, lever.frame == 0 ? 1 : 0, true);
								if (other.frameIndexes[2] == 0) {
									other.frameIndexes[2] = 1;
									other.setFrame(gameClock, 1, false);
									Paragraph.vibrate(300);
								} else if (other.frameIndexes[2] == 1) {
									other.frameIndexes[2] = 0;
									other.setFrame(gameClock, 2, false);
									Paragraph.vibrate(300);
								}
								hero.setFrame(gameClock, 131 + hero.direction, false);
								return;
							}
						} else if (lever.frameIndexes[1] == 8 && other.kind == 8
								&& lever.frameIndexes[2] == other.frameIndexes[1]
								&& !hasEnemyNear(hero.posX, hero.posY, 4, true)) {
							// Kind-8 units with frameIndexes[2] of 2 or 3 are timed and start the
							// countdown bar. Others toggle between 0 and 1 with an animation
							// starting 300 ms later. Either way, no standing kind-1 unit may be
							// within four cells.
							int timed = 0;
							if (other.frameIndexes[2] == 2 || other.frameIndexes[2] == 3) {
								timed = 1;
							}
							lever.setFrame(gameClock, lever.frame == 2 ? 3 : 2, true);
							hero.setFrame(gameClock, 131 + hero.direction, false);
							if (timed != 0) {
								startMarker(other, lever);
							} else if (other.frameIndexes[2] == 0) {
								other.frameIndexes[2] = 1;
								other.setFrame(gameClock + 300L, 2, false);
							} else if (other.frameIndexes[2] == 1) {
								other.frameIndexes[2] = 0;
								other.setFrame(gameClock + 300L, 3, false);
							}
						}
					}
				}
			}
		}
		if (resourceCounts[selectedResource] > 0) {
			// When the cell one row up ahead is open, standing frames go to 34/35 and the 36 ready
			// frame shoots with 38 + 2 * selectedResource. At hero height, frames 8/9 or the 48
			// ready frame lead to the 46 and 50 shots, or to 92 and 96 when the tile ahead is code
			// 4.
			if ((ResourceManager.sampleBits(hero.posX + step * cellSize,
					hero.posY - cellSize, loadedLevelData) == 0
					|| ResourceManager.sampleBits(hero.posX + step * cellSize,
							hero.posY - cellSize, loadedLevelData) == 2)
					&& findPlatformAt(hero.posX + step * cellSize, hero.posY - cellSize) == null) {
				if (hero.frame != 0 && hero.frame != 1) {
					if (hero.frame == 36 + hero.direction) {
						hero.setFrame(gameClock, 38 + 2 * selectedResource
								+ hero.direction, false);
					}
				} else {
					hero.setFrame(gameClock, 34 + hero.direction, false);
				}
			}
			if (ResourceManager.sampleBits(hero.posX + step * cellSize,
					hero.posY, loadedLevelData) != 1
					&& findPlatformAt(hero.posX + step * cellSize, hero.posY) == null) {
				if (ResourceManager.sampleBits(hero.posX + step * cellSize,
						hero.posY, loadedLevelData) != 4) {
					if (hero.frame == 8 || hero.frame == 9) {
						hero.setFrame(gameClock, 46 + hero.direction, false);
						return;
					}
					if (hero.frame == 48 + hero.direction) {
						hero.setFrame(gameClock, 50 + 2 * selectedResource
								+ hero.direction, false);
						return;
					}
				} else {
					if (hero.frame == 8 || hero.frame == 9) {
						hero.setFrame(gameClock, 92 + hero.direction, false);
						return;
					}
					if (hero.frame == 94 + hero.direction) {
						hero.setFrame(gameClock, 96 + 2 * selectedResource
								+ hero.direction, false);
					}
				}
			}
		}
	}

	/**
	 * True if the column dist cells ahead is free, counting rows upward from the hero's row, and
	 * no kind-7 unit stands there. A row is free when its tile code is 0, 2 or 3 and no kind-4
	 * unit is there. Three rows are checked, or two when range is 2 or the hero is in frames 8/9,
	 * 48/49 or 94/95.
	 */
	private static boolean isColumnFree(int dist, int dir,
			int range) {
		int step = dir == 1 ? 1 : -1;
		byte rows = (byte) range;
		if (range == 2 || hero.frame == 8 || hero.frame == 9
				|| hero.frame == 48 || hero.frame == 49
				|| hero.frame == 94 || hero.frame == 95) {
			rows = 2;
		}
		for (byte row = 0; row < rows; row++) {
			if (ResourceManager.sampleBits(hero.posX + dist * step * cellSize,
					hero.posY - row * cellSize, loadedLevelData) != 0
					&& ResourceManager.sampleBits(hero.posX + dist * step * cellSize,
							hero.posY - row * cellSize, loadedLevelData) != 2
					&& ResourceManager.sampleBits(hero.posX + dist * step * cellSize,
							hero.posY - row * cellSize, loadedLevelData) != 3
					|| findPlatformAt(hero.posX + dist * step * cellSize, hero.posY
							- row * cellSize) != null) {
				return false;
			}
		}
		if (isBlockedByWall(hero, dist, dir)) {
			return false;
		}
		return true;
	}

	/**
	 * True if a kind-7 unit not in frame 3 sits dist cells ahead of unit on its row.
	 */
	private static boolean isBlockedByWall(BattleUnit unit,
			int dist, int dir) {
		int step = dir == 1 ? 1 : -1;
		for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
			if (cur.kind == 7
					&& unit.posX + dist * step * cellSize == cur.posX
					&& unit.posY == cur.posY && cur.frame != 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Point form of isBlockedByWall: a kind-7 unit not in frame 3 exactly at x, y.
	 */
	private static boolean isWallAt(int x, int y) {
		for (BattleUnit cur = BattleUnit.listHead; cur != null; cur = cur.nextUnit) {
			if (cur.kind == 7 && x == cur.posX && y == cur.posY
					&& cur.frame != 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a step toward dir from a stance frame. A turn plays 84 or 85 and faces dir. A blocked
	 * cell goes to chooseAction(2) or only recentres. A floored next cell starts frames 10 or 14
	 * with the camera leading, and an empty one starts the 24/25 frame. From frames 110/111 it
	 * starts 112/113 toward a code 0 or 3 cell below ahead, or 114/115 to turn.
	 */
	private static void startMove(byte dir) {
		int step = dir == 1 ? 1 : -1;
		int upright = 1;
		// upright is cleared for frames 8/9, 48/49 and 94/95, which use the 85 turn and 14 step
		// variants.
		if (hero.frame == 8 || hero.frame == 9 || hero.frame == 48
				|| hero.frame == 49 || hero.frame == 94 || hero.frame == 95) {
			upright = 0;
		}
		if (hero.frame != 0 && hero.frame != 1 && hero.frame != 8
				&& hero.frame != 9 && hero.frame != 36 && hero.frame != 37
				&& hero.frame != 48 && hero.frame != 49 && hero.frame != 94
				&& hero.frame != 95) {
			if (hero.frame == 110 || hero.frame == 111) {
				if (dir == hero.direction) {
					if ((ResourceManager.sampleBits(hero.posX + step * cellSize,
							hero.posY + cellSize, loadedLevelData) == 0
							|| ResourceManager.sampleBits(hero.posX + step * cellSize,
									hero.posY + cellSize, loadedLevelData) == 3)
							&& (!markerActive || Math.abs(hero.posX + step * cellSize
									- markerX) < 6 * cellSize)) {
						hero.setFrame(gameClock, 112 + hero.direction, false);
						cameraX = dir == 1 ? Viewport.mapWidth : 0;
						cameraY = hero.posY
								+ BattleUnit.getHitOffset(hero, false, gameClock);
						targetDelay = 25;
						return;
					}
				} else {
					hero.setFrame(gameClock, 114 + hero.direction, false);
					cameraX = hero.posX
							+ BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = hero.posY
							+ BattleUnit.getHitOffset(hero, false, gameClock);
					targetDelay = 40;
				}
			}
		} else {
			if (hero.direction != dir) {
				if (upright != 0) {
					hero.setFrame(gameClock, 84, false);
				} else {
					hero.setFrame(gameClock, 85, false);
				}
				hero.direction = dir;
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				return;
			}
			if (!isColumnFree(1, dir, 3)) {
				if (upright != 0) {
					chooseAction((byte) 2);
					return;
				}
				cameraX = hero.posX
						+ BattleUnit.getHitOffset(hero, true, gameClock);
				cameraY = hero.posY
						+ BattleUnit.getHitOffset(hero, false, gameClock);
				targetDelay = 40;
				return;
			}
			if (!markerActive
					|| Math.abs(hero.posX + step * cellSize
							- markerX) < 6 * cellSize) {
				if (ResourceManager.sampleBits(hero.posX + step * cellSize,
						hero.posY + cellSize, loadedLevelData) == 1
						|| findPlatformAt(hero.posX + step * cellSize, hero.posY + cellSize) != null
						|| ResourceManager.sampleBits(hero.posX + step * cellSize,
								hero.posY + cellSize, loadedLevelData) == 2) {
					if (upright != 0) {
						hero.setFrame(gameClock, 10 + dir, false);
					} else {
						hero.setFrame(gameClock, 14 + dir, false);
					}
					targetDelay = 15;
					hero.direction = dir;
					cameraX = dir == 1 ? Viewport.mapWidth : 0;
					cameraY = hero.posY
							+ BattleUnit.getHitOffset(hero, false, gameClock);
					return;
				}
				if (ResourceManager.sampleBits(hero.posX + step
						* cellSize, hero.posY + cellSize, loadedLevelData) == 0
						&& findPlatformAt(hero.posX + step * cellSize,
								hero.posY + cellSize) == null) {
					hero.setFrame(gameClock, 24 + hero.direction, false);
					return;
				}
			}
		}
	}

	/**
	 * Handles actions 2 and 3, which keys 50 and 56 produce. hero.state 3 forces action 2 and
	 * state 2 forces action 3. Action 3 plays 4/5 from standing, and from other frames steps down
	 * through tile code 2 or drops past an edge. Action 2 climbs, enters a code-3 column, or
	 * climbs one to three rows depending on the cells ahead.
	 */
	private static void chooseAction(byte action) {
		if (hero.state == 3) {
			action = 2;
		} else if (hero.state == 2) {
			action = 3;
		}
		int step = hero.direction == 1 ? 1 : -1;
		if (action == 3) {
			if (hero.frame == 0 || hero.frame == 1 || hero.frame == 36
					|| hero.frame == 37) {
				hero.setFrame(gameClock, 4 + hero.direction, false);
				return;
			}
			if (hero.frame != 8 && hero.frame != 9 && hero.frame != 48
					&& hero.frame != 49 && hero.frame != 94 && hero.frame != 95) {
				if (hero.frame == 64 || hero.frame == 65 || hero.frame == 72
						|| hero.frame == 73 || hero.frame == 110 || hero.frame == 111) {
					if (hero.frame != 110 && hero.frame != 111) {
						hero.setPosition(hero.posX - step * cellSize,
								hero.posY + 2 * cellSize, hero.direction);
					} else {
						hero.setPosition(hero.posX, hero.posY + 2 * cellSize,
								hero.direction);
					}
					fallCells = 0;
					hero.setFrame(gameClock, 20 + hero.direction, true);
					cameraX = hero.posX
							+ BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = Viewport.mapHeight;
					targetDelay = 100;
					hero.setMove(0, cellSize, gameClock, 100);
					return;
				}
				if (hero.frame == 28 || hero.frame == 29) {
					hero.setFrame(gameClock, 30 + hero.direction, true);
					hero.state = 2;
					return;
				}
				if (hero.frame == 30 || hero.frame == 31) {
					if (ResourceManager.sampleBits(hero.posX, hero.posY + cellSize,
							loadedLevelData) != 1
							&& findPlatformAt(hero.posX, hero.posY + cellSize) == null) {
						hero.setPosition(hero.posX, hero.posY + cellSize,
								hero.direction);
					}
					if (ResourceManager.sampleBits(hero.posX, hero.posY + cellSize,
							loadedLevelData) != 1
							&& findPlatformAt(hero.posX, hero.posY + cellSize) == null) {
						hero.setFrame(gameClock, 28 + hero.direction, true);
						hero.state = 2;
						return;
					}
					hero.setFrame(gameClock, 0 + hero.direction, true);
					cameraX = hero.posX
							+ BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = hero.posY
							+ BattleUnit.getHitOffset(hero, false, gameClock);
					hero.state = 1;
					targetDelay = 40;
					return;
				}
			} else {
				// From frames 8/9, 48/49 and 94/95, tile code 2 below starts frames 26/27, a
				// three-cell descent. Otherwise an empty cell beside picks a drop frame by what
				// lies two rows further down.
				if (ResourceManager.sampleBits(hero.posX,
						hero.posY + cellSize, loadedLevelData) == 2) {
					hero.setFrame(gameClock, 26 + hero.direction, false);
					cameraX = hero.posX
							+ BattleUnit.getHitOffset(hero, true, gameClock);
					cameraY = hero.posY
							+ BattleUnit.getHitOffset(hero, false, gameClock);
					targetDelay = 40;
					return;
				}
				if (ResourceManager.sampleBits(hero.posX + cellSize, hero.posY
						+ cellSize, loadedLevelData) == 0
						&& findPlatformAt(hero.posX + cellSize, hero.posY
								+ cellSize) == null) {
					if (ResourceManager.sampleBits(hero.posX + cellSize,
							hero.posY + 3 * cellSize, loadedLevelData) != 0
							|| findPlatformAt(hero.posX + cellSize, hero.posY
									+ 3 * cellSize) != null) {
						if (hero.direction == 1) {
							hero.setFrame(gameClock, 18 + hero.direction, false);
							cameraX = hero.posX
									+ BattleUnit.getHitOffset(hero, true, gameClock);
							cameraY = hero.posY
									+ BattleUnit.getHitOffset(hero, false, gameClock)
									+ GameCanvas.screenHeight / 4;
							targetDelay = 40;
							return;
						}
						hero.setFrame(gameClock, 90 + hero.direction, false);
						return;
					}
					if (hero.direction == 1) {
						hero.setFrame(gameClock, 85, false);
						hero.direction = 0;
						return;
					}
					if (ResourceManager.sampleBits(hero.posX, hero.posY + 2
							* cellSize, loadedLevelData) == 0
							&& findPlatformAt(hero.posX, hero.posY + 2 * cellSize) == null) {
						hero.setFrame(gameClock, 88 + hero.direction, false);
						return;
					}
					if (ResourceManager.sampleBits(hero.posX, hero.posY + 2
							* cellSize, loadedLevelData) != 0
							|| findPlatformAt(hero.posX, hero.posY + 2 * cellSize) != null) {
						hero.setFrame(gameClock, 86 + hero.direction, false);
						return;
					}
				} else if (ResourceManager.sampleBits(hero.posX - cellSize, hero.posY
						+ cellSize, loadedLevelData) == 0
						&& findPlatformAt(hero.posX - cellSize, hero.posY
								+ cellSize) == null) {
					if (ResourceManager.sampleBits(hero.posX - cellSize,
							hero.posY + 3 * cellSize, loadedLevelData) != 0
							|| findPlatformAt(hero.posX - cellSize, hero.posY
									+ 3 * cellSize) != null) {
						if (hero.direction == 0) {
							hero.setFrame(gameClock, 18 + hero.direction, false);
							cameraX = hero.posX
									+ BattleUnit.getHitOffset(hero, true, gameClock);
							cameraY = hero.posY
									+ BattleUnit.getHitOffset(hero, false, gameClock)
									+ GameCanvas.screenHeight / 4;
							targetDelay = 40;
							return;
						}
						hero.setFrame(gameClock, 90 + hero.direction, false);
						return;
					}
					if (hero.direction == 0) {
						hero.setFrame(gameClock, 85, false);
						hero.direction = 1;
						return;
					}
					if (ResourceManager.sampleBits(hero.posX, hero.posY + 2
							* cellSize, loadedLevelData) == 0
							&& findPlatformAt(hero.posX, hero.posY + 2 * cellSize) == null) {
						hero.setFrame(gameClock, 88 + hero.direction, false);
						return;
					}
					if (ResourceManager.sampleBits(hero.posX, hero.posY + 2
							* cellSize, loadedLevelData) != 0
							|| findPlatformAt(hero.posX, hero.posY + 2 * cellSize) != null) {
						hero.setFrame(gameClock, 86 + hero.direction, false);
						return;
					}
				}
			}
		} else {
			if (ResourceManager.sampleBits(hero.posX,
					hero.posY - cellSize, loadedLevelData) == 0
					&& findPlatformAt(hero.posX, hero.posY - cellSize) == null
					&& (hero.frame == 0 || hero.frame == 1 || hero.frame == 36
							|| hero.frame == 37)) {
				if (ResourceManager.sampleBits(hero.posX,
						hero.posY - 2 * cellSize, loadedLevelData) == 3) {
					hero.setFrame(gameClock, 106 + hero.direction, false);
					return;
				}
				if (ResourceManager.sampleBits(hero.posX,
						hero.posY - 3 * cellSize, loadedLevelData) == 3) {
					hero.setFrame(gameClock, 108 + hero.direction, false);
					return;
				}
				if (isColumnFree(1, hero.direction, 3)
						&& (ResourceManager.sampleBits(hero.posX,
								hero.posY - 3 * cellSize, loadedLevelData) != 0
								|| ResourceManager.sampleBits(hero.posX + step * cellSize,
										hero.posY - 3 * cellSize, loadedLevelData) != 1
										&& findPlatformAt(hero.posX + step * cellSize,
												hero.posY - 3 * cellSize) == null
								|| ResourceManager.sampleBits(hero.posX + step * cellSize,
										hero.posY - 4 * cellSize, loadedLevelData) != 0)) {
					moveHero(hero.direction);
					return;
				}
			}
			if (hero.frame != 8 && hero.frame != 9 && hero.frame != 48
					&& hero.frame != 49 && hero.frame != 94 && hero.frame != 95) {
				if (hero.frame != 64 && hero.frame != 65) {
					if (hero.frame != 72 && hero.frame != 73) {
						if (hero.frame == 0 || hero.frame == 1 || hero.frame == 36
								|| hero.frame == 37) {
							// From standing, code 2 at the hero's own tile starts frames 28/29
							// with state 3, and code 4 ahead starts 104/105. Otherwise it counts
							// open rows above. With more than one, it looks for the highest solid
							// cell ahead with space over it to pick a two- or three-row climb.
							int climb = 0;
							if (ResourceManager.sampleBits(hero.posX, hero.posY,
									loadedLevelData) == 2) {
								hero.setFrame(gameClock, 28 + hero.direction, true);
								hero.state = 3;
							} else {
								if (ResourceManager.sampleBits(hero.posX + step * cellSize,
										hero.posY, loadedLevelData) == 4) {
									hero.setFrame(gameClock, 104 + hero.direction, false);
								} else {
									for (int row = 1; row < 4
											&& ResourceManager.sampleBits(hero.posX,
													hero.posY - row * cellSize, loadedLevelData) == 0
											&& findPlatformAt(hero.posX, hero.posY - row
													* cellSize) == null; row++) {
										climb++;
									}
								}
								if (climb > 1) {
									for (int row = climb; row > 0; row--) {
										if (ResourceManager.sampleBits(hero.posX
												+ step * cellSize, hero.posY
												- (row + 1) * cellSize, loadedLevelData) == 0
												&& findPlatformAt(hero.posX + step * cellSize,
														hero.posY - (row + 1) * cellSize) == null
												&& (ResourceManager.sampleBits(hero.posX
														+ step * cellSize, hero.posY - row * cellSize,
														loadedLevelData) == 1
														|| findPlatformAt(hero.posX + step * cellSize,
																hero.posY - row * cellSize) != null)) {
											switch (row) {
											case 1:
												hero.setFrame(gameClock, 16 + hero.direction, false);
												return;
											case 2:
												if (ResourceManager.sampleBits(hero.posX + step
														* cellSize, hero.posY - (row - 1)
														* cellSize, loadedLevelData) == 0
														&& findPlatformAt(hero.posX + step
																* cellSize, hero.posY - (row - 1)
																* cellSize) == null) {
													hero.setFrame(gameClock, 68 + hero.direction, false);
													return;
												}
												hero.setFrame(gameClock, 60 + hero.direction, false);
												return;
											case 3:
												if (ResourceManager.sampleBits(hero.posX + step
														* cellSize, hero.posY - (row - 1)
														* cellSize, loadedLevelData) == 0
														&& findPlatformAt(hero.posX + step
																* cellSize, hero.posY - (row - 1)
																* cellSize) == null) {
													hero.setFrame(gameClock, 70 + hero.direction, false);
													return;
												}
												hero.setFrame(gameClock, 62 + hero.direction, false);
												break;
											default:
												break;
											}
											return;
										}
									}
								}
							}
							return;
						}
						if (hero.frame == 28 || hero.frame == 29) {
							hero.setPosition(hero.posX, hero.posY - cellSize,
									hero.direction);
							if (ResourceManager.sampleBits(hero.posX,
									hero.posY - 2 * cellSize, loadedLevelData) == 0
									&& findPlatformAt(hero.posX, hero.posY - 2 * cellSize) == null) {
								hero.setFrame(gameClock, 32 + hero.direction, false);
								cameraX = hero.posX
										+ BattleUnit.getHitOffset(hero, true, gameClock);
								cameraY = hero.posY + BattleUnit.getHitOffset(hero, false, gameClock);
								targetDelay = 40;
								return;
							}
							hero.setFrame(gameClock, 30 + hero.direction, true);
							hero.state = 3;
							return;
						}
						if (hero.frame == 30 || hero.frame == 31) {
							hero.setFrame(gameClock, 28 + hero.direction, true);
							hero.state = 3;
						}
					} else {
						if (isColumnFree(0, hero.direction, 3)) {
							hero.setFrame(gameClock, 74 + hero.direction, false);
							return;
						}
						if (isColumnFree(0, hero.direction, 2)) {
							hero.setFrame(gameClock, 124 + hero.direction, false);
							return;
						}
					}
				} else {
					if (isColumnFree(0, hero.direction, 3)) {
						hero.setFrame(gameClock, 66 + hero.direction, false);
						return;
					}
					if (isColumnFree(0, hero.direction, 2)) {
						hero.setFrame(gameClock, 122 + hero.direction, false);
						return;
					}
				}
			} else if (ResourceManager.sampleBits(hero.posX,
					hero.posY - cellSize, loadedLevelData) != 1
					&& findPlatformAt(hero.posX, hero.posY - cellSize) == null
					&& ResourceManager.sampleBits(hero.posX,
							hero.posY - 2 * cellSize, loadedLevelData) != 1
					&& findPlatformAt(hero.posX, hero.posY - 2 * cellSize) == null) {
				hero.setFrame(gameClock, 6 + hero.direction, false);
				return;
			}
		}
	}

	// track layout: 0 position, 1 speed, 2 acceleration, 3 phase start time,
	// 4 phase start position, 5 target, 6 phase start speed, 7 phase, 8 brake point
	private static void moveTrack(int[] track, int speedLimit, int brakeSpeed) {
		int brakePoint = track[8];
		// Advances a track to gameClock. Position is start + v0 * t / 1000 + a * t * t / 2000000
		// with t in ms, so v0 8 and a 70 give start + 8 + 35 after one second. Phase 0
		// accelerates, 1 cruises at speedLimit, 3 brakes, 2 creeps at brakeSpeed, and 4 and 5 hold
		// still. Each phase change restarts the segment from the current position and speed.
		int elapsed = (int) (gameClock - track[3]);
		if (track[7] != 4 && track[7] != 5 && elapsed != 0) {
			int oldSpeed = track[1];
			if (track[2] != 0) {
				track[1] = track[6] + track[2] * elapsed / 1000;
			}
			track[0] = track[4] + elapsed * track[6] / 1000
					+ elapsed * track[2] * elapsed / 2 / 1000 / 1000;
			// On arrival the track snaps to the target and stops with speed 0.
			if (reachedTarget(track[5], track[0], track[4], oldSpeed,
					track[1], track[2], track[7] == 3)) {
				track[7] = 4;
				track[1] = 0;
				track[0] = track[5];
				return;
			}
			int changed = 0;
			int braking;
			// Braking starts once the position has passed the brake point toward the target,
			// unless the speed is already within brakeSpeed. The deceleration a = v * v / (2 *
			// distance left) brings it to rest at the target; v 120 with 60 left gives 120, signed
			// against the motion.
			if ((braking = track[7] != 2 && track[7] != 3
					&& (track[0] >= brakePoint && track[5] > brakePoint
							|| track[0] <= brakePoint && track[5] < brakePoint) ? 1 : 0) != 0
					&& brakeSpeed != 0
					&& (track[1] <= 0 && track[1] >= -brakeSpeed
							|| track[1] > 0 && track[1] <= brakeSpeed)) {
				braking = 0;
			}
			if (braking != 0) {
				track[2] = track[1] * track[1]
						/ (2 * (track[5] > track[0] ? track[5] - track[0] : track[0] - track[5]));
				if (track[1] > 0) {
					track[2] = -track[2];
				}
				track[7] = 3;
				changed = 1;
			} else if (track[7] != 2 && track[7] != 1) {
				int cruise = 0;
				if (speedLimit != 0 && track[7] != 3
						&& (track[1] >= 0 && track[1] >= speedLimit
								|| track[1] < 0 && track[1] <= -speedLimit)) {
					track[7] = 1;
					cruise = 1;
				} else if (brakeSpeed != 0 && track[7] == 3
						&& (track[1] >= 0 && track[1] <= brakeSpeed
								|| track[1] < 0 && track[1] >= -brakeSpeed)) {
					track[7] = 2;
					cruise = 1;
				}
				if (cruise != 0) {
					track[2] = 0;
					changed = 1;
				}
			}
			if (changed != 0) {
				track[3] = (int) gameClock;
				track[4] = track[0];
				track[6] = track[1];
			}
			return;
		}
	}

	/**
	 * Arrival test. It is true within one pixel of the target, or beyond it in the direction of
	 * motion (judged by the sign of acceleration, or by speed and start when acceleration is 0,
	 * with the sign reversed while braking), or when the speed changes sign while braking.
	 */
	private static boolean reachedTarget(int target, int pos, int start,
			int oldSpeed, int speed, int accel, boolean braking) {
		if (pos >= target - 1 && pos <= target + 1) {
			return true;
		}
		if (target <= pos && (braking ? accel != 0 ? accel < 0 : speed > 0 && start < pos
				: accel != 0 ? accel > 0 : speed > 0 && start < pos)
				|| target >= pos && (braking ? accel != 0 ? accel > 0 : speed < 0 && start > pos
						: accel != 0 ? accel < 0 : speed < 0 && start > pos)) {
			return true;
		}
		if (braking && oldSpeed * speed < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Turns a point to centre on into the camera's top-left corner, clamped so the view stays
	 * inside the map (vertically, screen height less the HUD), and eases the view toward it. reset
	 * snaps both tracks there at rest. A new clamped target or a new targetDelay restarts a track
	 * from where it is, with acceleration ±70 (90 vertically in frames 20/21), a brake point from
	 * multiplyPercent(distance, 75), and the current speed kept if already heading there, else ±8.
	 */
	private static void setCameraTarget(int x, int y, boolean reset) {
		int left = x - GameCanvas.centerX;
		int top = y - GameCanvas.centerY;
		int fallOffset = 0;
		// During frames 20/21 the interpolated drop is added, so the view keeps up with the hero
		// as drawn.
		if (hero.frame == 20 || hero.frame == 21) {
			fallOffset = GameCanvas.interpolate(gameClock, hero.moveStartTime,
					hero.targetX, hero.targetY, hero.moveSpeed);
		}
		int targetTop = top + fallOffset;
		int clampedX = ResourceManager.clamp(left, 0, Viewport.mapWidth
				- GameCanvas.screenWidth);
		int clampedY = ResourceManager.clamp(targetTop, 0, Viewport.mapHeight
				- screenBottom);
		if (reset) {
			cameraTrackX[5] = cameraTrackX[4] = cameraTrackX[0] = clampedX;
			cameraTrackX[6] = cameraTrackX[1] = 0;
			cameraTrackX[2] = 70;
			cameraTrackX[3] = (int) gameClock;
			cameraTrackX[7] = 5;
			cameraTrackY[5] = cameraTrackY[4] = cameraTrackY[0] = clampedY;
			cameraTrackY[6] = cameraTrackY[1] = 0;
			cameraTrackY[2] = 70;
			cameraTrackY[3] = (int) gameClock;
			cameraTrackY[7] = 5;
		}
		if (clampedX != cameraTrackX[5] || lastCameraTarget != targetDelay) {
			cameraTrackX[5] = clampedX;
			cameraTrackX[4] = cameraTrackX[0];
			cameraTrackX[2] = cameraTrackX[4] < cameraTrackX[5] ? 70 : -70;
			cameraTrackX[3] = (int) gameClock;
			cameraTrackX[7] = 0;
			cameraTrackX[8] = cameraTrackX[4]
					+ ResourceManager.multiplyPercent(cameraTrackX[5] - cameraTrackX[4], 75);
			if (cameraTrackX[4] < cameraTrackX[5] && cameraTrackX[1] > 0
					|| cameraTrackX[4] > cameraTrackX[5] && cameraTrackX[1] < 0) {
				cameraTrackX[6] = cameraTrackX[1];
			} else {
				cameraTrackX[6] = cameraTrackX[1] = cameraTrackX[4] < cameraTrackX[5] ? 8 : -8;
			}
		}
		moveTrack(cameraTrackX, targetDelay, 8);
		if (clampedY != cameraTrackY[5] || lastCameraTarget != targetDelay) {
			cameraTrackY[5] = clampedY;
			cameraTrackY[4] = cameraTrackY[0];
			int accel = 70;
			if (hero.frame == 20 || hero.frame == 21) {
				accel = 90;
			}
			cameraTrackY[2] = cameraTrackY[4] < cameraTrackY[5] ? accel : -accel;
			cameraTrackY[3] = (int) gameClock;
			cameraTrackY[7] = 0;
			cameraTrackY[8] = cameraTrackY[4]
					+ ResourceManager.multiplyPercent(cameraTrackY[5] - cameraTrackY[4], 75);
			if (cameraTrackY[4] < cameraTrackY[5] && cameraTrackY[1] > 0
					|| cameraTrackY[4] > cameraTrackY[5] && cameraTrackY[1] < 0) {
				cameraTrackY[6] = cameraTrackY[1];
			} else {
				cameraTrackY[6] = cameraTrackY[1] = cameraTrackY[4] < cameraTrackY[5] ? 8 : -8;
			}
		}
		moveTrack(cameraTrackY, targetDelay, 8);
		if (lastCameraTarget != targetDelay) {
			lastCameraTarget = targetDelay;
		}
		Viewport.viewX = ResourceManager.clamp(cameraTrackX[0], 0,
				Viewport.mapWidth - GameCanvas.screenWidth);
		Viewport.viewY = ResourceManager.clamp(cameraTrackY[0], 0,
				Viewport.mapHeight - screenBottom);
	}
}
