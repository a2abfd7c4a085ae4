/*
 * Runs a fixed 240x320 full-screen game canvas. startGame launches a worker thread that loops
 * while Paragraph.running: it turns wall-clock time into game-time steps for update, then waits
 * until paint reports a finished frame through frameReady and notifyAll. update handles the one
 * queued key press and advances the current state (boot splashes, menu, game or loading) or the
 * active message box. setState tears down the state being left before setting up the new one.
 * paint layers the state's screen, the curtain bars, the message box and the soft key labels,
 * using static fields that both threads and other classes share.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable, CommandListener {
    /**
     * CURTAIN_DELAY is the travel time in ms of the curtain bars. At CURTAIN_SPEED px/s the
     * scrolling sprite needs 240*1000/80 = 3000 ms to cross the screen. CURTAIN_BLINK is the
     * duration given to interpolate for the red bars.
     */
    private static final int CURTAIN_DELAY = 500;
    private static final int CURTAIN_SPEED = 80;
    private static final int CURTAIN_BLINK = 800;
    /**
     * These codes are stored in Paragraph.state. paint tests state >= 0 and drawSoftKeys tests
     * state < STATE_MENU, so their numeric order matters.
     */
    private static final byte STATE_BOOT = 0;
    private static final byte STATE_MENU = 1;
    private static final byte STATE_GAME = 2;
    private static final byte STATE_LOAD = 3;
    public static Paragraph midlet;
    public static int[] keyMap = new int[]{
            -1, 9, 10, 11, 12, 13, -1, 14, 15, 16, 17, 18, -1, -1
    };
    /**
     * Label ids for the left [0] and right [1] soft keys. A value of zero or less means that side
     * is empty, and handleKey then ignores presses of that soft key.
     */
    public static int[] softKeys = new int[2];
    public static short screenWidth;
    public static short screenHeight;
    public static short halfWidth;
    public static short halfHeight;
    /* ── Threading + paint handshake ── */
    public static boolean frameReady = false;
    /**
     * Guards paint against running again while it is already drawing.
     */
    public static boolean painting = false;
    /* ── Input ── */
    public static boolean keyHeld = false;
    /**
     * 1000 is the "no key" value for both pendingKey and pendingAction.
     */
    public static int pendingKey = 1000;
    public static int pendingAction = 1000;
    /* ── Assets ── */
    public static Image bgImage;       // current splash image
    public static byte stageIndex;     // current splash index
    public static String[] splashNames = new String[]{"logo_shamrock", "kover"}; // splash image names
    public static String[] soundNames = new String[]{
            "menu", "lose", "win", "active", "bonus"
    }; // sound resource names
    /* ── Timer ── */
    public static boolean paused = false;
    /**
     * Wall-clock ms at which the current splash appeared. update leaves the splash once more than
     * 2000 ms have passed.
     */
    public static long stateStartTime = 0L;
    /**
     * startTime is fixed at construction. pausedTime and skippedTime add up the ms already
     * accounted for, so consumeElapsed only sees new time. gameTime advances only through the
     * steps in run.
     */
    public static long startTime;
    public static long gameTime;
    public static long pausedTime;
    public static long skippedTime;
    /**
     * Stays true until the first time the menu is entered, which shows the start message box
     * instead of playing the menu sound.
     */
    public static boolean firstFrame;
    public static Atlas atlas;
    public static FrameInfo[] frames;
    public static MenuScreen menuScreen;
    public static byte pendingState;
    /**
     * Six scores in descending order, read and shifted by insertScore. It must be assigned before
     * insertScore is called.
     */
    public static int[] highScores;
    // Curtain data arrays: [top, bottom] stored as pairs
    public static int[] curtainOffsets = new int[2];
    public static long curtainStart;
    /**
     * For each bar, the game time at which its scrolling sprite began its current pass.
     */
    public static long[] scrollPos = new long[2];
    /**
     * curtainActive marks a running curtain move. curtainOpening and curtainDirection select the
     * closing (true) or sideways (false) animation. curtainDrawn enables drawCurtain, and
     * curtainDone reports the end of the centre animation to update.
     */
    public static boolean curtainActive;
    public static boolean curtainOpening;
    public static boolean curtainDirection;
    public static int[] curtainTargets = new int[2];
    public static boolean curtainDrawn;
    public static boolean curtainDone;
    /**
     * Loading progress in percent. The value 100 ends the loading sequence in update.
     */
    public static byte progress = 0;
    public static boolean keepRunning = true;

    /**
     * The screen size is set to 240x320 rather than read from the canvas. The shifts halve it to
     * 120 and 160. The clocks are reset so that consumeElapsed measures from construction.
     */
    public GameScreen(Paragraph midlet) {
        super();
        super.setFullScreenMode(true);
        GameScreen.midlet = midlet;
        softKeys[1] = 0;
        softKeys[0] = 0;
        screenWidth = 240;
        halfWidth = (short) (screenWidth >> 1);
        screenHeight = 320;
        halfHeight = (short) (screenHeight >> 1);
        startTime = System.currentTimeMillis();
        pausedTime = 0;
        skippedTime = 0;
        gameTime = 0;
    }

    /**
     * Synchronized on this screen, the same monitor used by paint and by the wait in run. The
     * canvas is made current before the thread starts, so the first repaint goes to a shown
     * canvas.
     */
    public final synchronized void startGame() {
        Paragraph.thread = new Thread(this);
        Paragraph.display = Display.getDisplay(midlet);
        Paragraph.display.setCurrent(this);
        Paragraph.thread.start();
    }

    public final void run() {
        setState(STATE_BOOT);
        // Clearing frameReady and requesting a repaint lets paint draw the first frame, which
        // releases the wait below.
        frameReady = false;
        super.repaint();
        firstFrame = true;
        while (Paragraph.running) {
            int elapsed = consumeElapsed();
            if (frameReady) {
                // Elapsed values of 50 ms or less produce no update and only a repaint. At 150 ms
                // or more the time is split into three equal steps. For example, 60 gives one step
                // of 60, and 300 gives three steps of 100, so gameTime still grows by 300 in
                // total.
                if (elapsed >= 0x32) {
                    // Adding the time to skippedTime marks it as consumed, so the next
                    // consumeElapsed measures only the time after this point.
                    skippedTime += elapsed;
                    if (elapsed >= 0x96) {
                        elapsed = elapsed / 3;
                        gameTime += (elapsed * 100) / 100;
                        update();
                        gameTime += (elapsed * 100) / 100;
                        update();
                    }
                    gameTime += (elapsed * 100) / 100;
                    update();
                }
                // frameReady is cleared before the repaint so paint is allowed to draw. paint sets
                // it again when it finishes.
                frameReady = false;
                super.repaint();
            }
            // The thread sleeps here until paint finishes a frame, so updates are paced by the
            // repaints that actually happen. An exception such as an interrupt ends the wait, and
            // the loop then checks Paragraph.running again.
            synchronized (this) {
                try {
                    while (!frameReady) {
                        this.wait();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Once Paragraph.running turns false the MIDlet is destroyed, and any exception from that
        // call is swallowed.
        try {
            GameScreen.midlet.destroyApp(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * OK is sent as the left soft key code -6 and CANCEL as the right soft key code -7. mapKey
     * passes both codes through unchanged. Commands of any other type are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            KEYPRESSED(-6);
        } else if (command.getCommandType() == Command.CANCEL) {
            KEYPRESSED(-7);
        }
    }

    /**
     * This only records the press. update handles it on the game thread at its next step, and a
     * second press before then replaces the first one.
     */
    public final void KEYPRESSED(int i) {
        pendingKey = i;
        pendingAction = mapKey(i);
        keyHeld = true;
    }

    /**
     * pendingAction is cleared only when the released key maps to the same action, so releasing an
     * older key does not cancel a newer one.
     */
    public final void KEYRELEASED(int i) {
        keyHeld = false;
        if (mapKey(i) == pendingAction) {
            pendingAction = 1000;
        }
    }

    /**
     * Synchronized with run's wait, so the notifyAll at the end can wake the game thread.
     */
    public final synchronized void paint(Graphics screen) {
        if (painting || frameReady) {
            return;
        }
        painting = true;
        screen.setClip(0, 0, screenWidth, screenHeight);
        // A tall message box is drawn before (and instead of) the screen content
        if (MessageBox.active && MessageBox.boxHeight > halfHeight) {
            MessageBox.paint(screen);
        }
        // Draw main screen content (only if message box is small enough)
        if (!MessageBox.active || MessageBox.boxHeight <= halfHeight) {
            switch (Paragraph.state) {
                case STATE_BOOT:
                    drawSplash(screen);
                    break;
                case STATE_MENU:
                    menuScreen.paint(screen);
                    break;
                case STATE_GAME:
                    GameState.paint(screen);
                    break;
                default:
                    break;
            }
        }
        // Draw curtain on top (only if state >= 0)
        if (Paragraph.state >= 0) {
            drawCurtain(screen);
        }
        // A short message box is drawn over the content
        if (MessageBox.active && MessageBox.boxHeight <= halfHeight) {
            MessageBox.paint(screen);
        }
        // Draw soft keys at bottom (hidden during curtain animation)
        if (!curtainActive) {
            drawSoftKeys(screen);
        }
        painting = false;
        // Marking the frame done and waking run lets the next game step begin.
        frameReady = true;
        this.notifyAll();
    }

    /**
     * Fills the screen white and centres the current splash image, skipping the image when none is
     * loaded.
     */
    private static void drawSplash(Graphics screen) {
        screen.setClip(0, 0, screenWidth, screenHeight);
        screen.setColor(0xFF, 0xFF, 0xFF);
        screen.fillRect(0, 0, screenWidth, screenHeight);
        // Draw splash image centered
        if (bgImage != null) {
            screen.drawImage(bgImage, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
        // For last splash only: draw prompt text at bottom
        if (stageIndex == splashNames.length - 1 && splashNames.length > 1) {
            String s = GameUtils.getString(39);
            int x = GameUtils.textWidth(s, 0);
            GameUtils.drawText(screen, halfWidth - (x / 2), screenHeight - 0x14 - (2 * GameUtils.lineHeights[0]), s, 0);
        }
    }

    /**
     * The first switch cleans up the state being left, and the second sets up the new one. Leaving
     * boot increments stageIndex, so a boot-to-boot change from index 0 loads splashNames[1].
     */
    public final void setState(byte newState) {
        switch (Paragraph.state) {
            case STATE_BOOT:
                stateStartTime = 0L;
                bgImage = null;
                stageIndex++;
                break;
            case STATE_MENU:
                // Leaving the menu drops the menu screen, so entering the menu later builds a new
                // one.
                if (menuScreen != null) {
                    menuScreen.clearSelection();
                    menuScreen = null;
                    paused = false;
                    bgImage = null;
                    System.gc();
                }
                break;
            case STATE_GAME:
                // Leaving the game clears GameState's pause.
                GameState.setPaused(false);
                break;
            case STATE_LOAD:
                progress = 0;
                break;
            default:
                break;
        }
        Paragraph.state = newState;
        switch (Paragraph.state) {
            case STATE_BOOT:
                stateStartTime = System.currentTimeMillis();
                bgImage = GameUtils.loadImage(splashNames[stageIndex]);
                // Only the first splash rebuilds interfeis.obj from the two bundled images and
                // then loads the interface and font atlases, the sounds and the animation. frames
                // must be set here before any curtain or soft key label is drawn.
                if (stageIndex == 0) {
                    GameUtils.deleteFile("interfeis.obj");
                    GameUtils.addFile("interfeis.obj", "interfeis.png", GameUtils.readResource("/interfeis.png"));
                    GameUtils.addFile("interfeis.obj", "shrift1.png", GameUtils.readResource("/shrift1.png"));
                    atlas = GameUtils.loadAtlas("interfeis.obj", "interfeis.png");
                    frames = atlas.frames;
                    GameUtils.fontAtlas = GameUtils.loadAtlas("interfeis.obj", "shrift1.png");
                    GameUtils.flushCache();
                    loadSounds();
                    GameUtils.loadAnimation("/innerf.anm2");
                    GameUtils.playAnimation("/innerf.anm2", gameTime);
                    GameUtils.releaseFile("/xod.pass");
                    System.gc();
                }
                if (stageIndex == 1) {
                    return;
                }
                break;
            case STATE_MENU:
                if (menuScreen == null) {
                    menuScreen = new MenuScreen(this);
                }
                menuScreen.setState((byte) 0);
                // On the first menu entry, a message box with string 22 and buttons 3 and 4 is
                // shown. The top bar is set to 20 - frames[2].height, so its frame-2 strip ends
                // exactly at y = 20. The method returns before the menu sound would play.
                if (firstFrame) {
                    byte[] buttons = new byte[2];
                    buttons[0] = 3;
                    buttons[1] = 4;
                    MessageBox.show(this, 1, gameTime, 0, 0, null,
                            GameUtils.getString(22), buttons, true, false, 0);
                    // The bottom bar starts at 300, leaving the 20 px soft key strip below it.
                    openCurtain(gameTime, 20 - frames[2].height, screenHeight - 20);
                    setSoftKeys(2, 0);
                    firstFrame = false;
                    return;
                }
                openCurtain(gameTime, 0, screenHeight - 20);
                GameFlow.playSound(0);
                break;
            case STATE_GAME:
                // The splash image is no longer needed in the game. Only the left soft key gets a
                // label, id 12.
                bgImage = null;
                System.gc();
                setSoftKeys(12, 0);
                break;
            case STATE_LOAD:
                progress = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the left and right soft key labels.
     */
    public static void setSoftKeys(int left, int right) {
        softKeys[0] = left;
        softKeys[1] = right;
    }

    /**
     * Runs on the game thread from update, with the code translated by mapKey.
     */
    private void handleKey(int rawKey) {
        int key = mapKey(rawKey);
        // A soft key whose side has no label is dropped before message box or state handling.
        if ((key == -7 && softKeys[1] <= 0) || (key == -6 && softKeys[0] <= 0)) {
            return;
        }
        if (MessageBox.active) {
            // Fire (53) acts as the left soft key, but only while the left side has a label.
            if (key == 53) { // fire
                if (softKeys[0] <= 0) {
                    return;
                }
                key = -6;
            }
            MessageBox.handleKey(key);
            return;
        }
        switch (Paragraph.state) {
            // On the last splash, any key moves stateStartTime 4 s into the past, so update's 2000
            // ms check passes at the next step and the menu opens. Earlier splashes ignore keys.
            case STATE_BOOT:
                if (stageIndex == splashNames.length - 1) {
                    stateStartTime = System.currentTimeMillis() - 4000L;
                    return;
                }
                return;
            case STATE_MENU:
                if (key == 53) { // fire
                    if (softKeys[0] <= 0) {
                        return;
                    }
                    key = -6;
                }
                menuScreen.handleKey(key);
                return;
            case STATE_GAME:
                // In the game, every key goes to GameState.insertScore, not to the insertScore
                // defined here.
                GameState.insertScore(key);
                return;
            case STATE_LOAD:
            default:
        }
    }

    /**
     * Maps raw key codes to the game's key codes.
     */
    private int mapKey(int value) {
        // Pass through if already a game key constant
        if ((value >= '0' && value <= '9') || value == 35 || value == 42
                || value == -6 || value == -7) {
            return value;
        }
        // -11 becomes the right soft key. Other codes go through their game action, so arrows and
        // fire become the keypad digits 2, 4, 6, 8 and 5, for example UP gives 50. Any other game
        // action number is returned as it is, such as 0 for a key with none. If the lookup throws,
        // the raw code is returned unchanged.
        try {
            if (value == -11) {
                return -7;
            }
            value = super.getGameAction(value);
            switch (value) {
                case FullCn.UP:
                    return 50;   // KEY_NUM2
                case FullCn.LEFT:
                    return 52; // KEY_NUM4
                case FullCn.RIGHT:
                    return 54; // KEY_NUM6
                case FullCn.DOWN:
                    return 56; // KEY_NUM8
                case FullCn.FIRE:
                    return 53; // KEY_NUM5
                default:
                    return value;
            }
        } catch (Throwable ignored) {
            return value;
        }
    }

    private static void drawSoftKeys(Graphics screen) {
        if (Paragraph.state < STATE_MENU) {
            return;
        } // Don't draw soft keys in boot state
        // Nothing is drawn when neither side has a label.
        if (softKeys[0] <= 0 && softKeys[1] <= 0) {
            return;
        }
        screen.setClip(0, 0, screenWidth, screenHeight);
        // Draw black bar at bottom for soft key labels
        screen.setColor(0);
        // In game stages 3, 12 and 14, or while locked, the black bar is filled only while a
        // message box, curtain move or transition is running.
        boolean specialState = (GameState.stage == 3 || GameState.stage == 12
                || GameState.stage == 14 || GameState.locked);
        if (MessageBox.active || curtainActive || GameState.transitioning || !specialState) {
            screen.fillRect(0, screenHeight - 20, screenWidth, 20);
        }
        // Draw left (index 0) and right (index 1) soft key labels
        for (int side = 0; side < 2; side++) {
            // Skip if label is 0 (no label)
            if (side == 0 && softKeys[0] == 0) {
                continue;
            }
            if (side == 1 && softKeys[1] == 0) {
                continue;
            }
            // The label value only decides whether a side is drawn. The left image is atlas frame
            // 7 at x = 5, and the right image is frame 6 placed 5 px from the right edge. Each is
            // centred in the 20 px bar and lowered 1 px; for a frame 10 px high, y = 300 + 5 + 1 =
            // 306.
            int frameIdx = (side == 0) ? 7 : 6;
            int x = (side == 0) ? 5 : screenWidth - 5 - frames[frameIdx].width;
            int y = screenHeight - 20 + (20 - frames[frameIdx].height >> 1) + 1;
            GameUtils.drawFrame(screen, atlas, frameIdx, x, y);
        }
    }

    /**
     * One game step, called by run with gameTime already advanced.
     */
    private void update() {
        // The queued key is handled first, so any state change it causes applies within this same
        // step.
        if (pendingKey != 1000) {
            handleKey(pendingKey);
            pendingKey = 1000;
        }
        // While a box is shown, the game keeps updating only under a short box, and the other
        // states are frozen except loading.
        if (MessageBox.active) {
            if (MessageBox.boxHeight <= halfHeight && Paragraph.state == STATE_GAME) {
                GameState.update();
            }
            MessageBox.update();
            // The loading sequence: progress advances through GameState.advance until it reaches
            // 100. Next, the closing curtain starts and the labels are hidden. When drawCurtain
            // sets curtainDone, the box closes, the bars are reset, the sideways retraction starts
            // and the game state begins.
            if (Paragraph.state == STATE_LOAD) {
                if (bgImage != null) {
                    bgImage = null;
                    System.gc();
                }
                if (progress != 100) {
                    if (!curtainActive) {
                        progress = GameState.advance(progress);
                    }
                    return;
                }
                if (!curtainActive) {
                    startCurtain(gameTime, true);
                    setSoftKeys(0, 0);
                    return;
                }
                if (curtainDone) {
                    MessageBox.close();
                    openCurtain(gameTime, 20 - frames[2].height, screenHeight - 20);
                    startCurtain(gameTime, false);
                    setState(STATE_GAME);
                }
            }
        } else {
            switch (Paragraph.state) {
                case STATE_BOOT:
                    // After 2s: advance to next splash or menu
                    if (Math.abs(System.currentTimeMillis() - stateStartTime) > 2000L) {
                        if (stageIndex < splashNames.length - 1) {
                            setState(STATE_BOOT); // next splash
                        } else {
                            setState(STATE_MENU);  // go to menu
                        }
                    }
                    break;
                case STATE_MENU:
                    menuScreen.tickPending();
                    break;
                case STATE_GAME:
                    GameState.update();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the ms not yet accounted for since startTime. Values up to 50 return 0 and stay
     * pending so they add up. Above 50, time spent while paused, or any gap above 1500 ms, is
     * added to pausedTime and dropped, so the game clock does not jump. For example, 70 is
     * returned, while 2000 returns 0.
     */
    private static int consumeElapsed() {
        int delta = (int) (System.currentTimeMillis() - startTime);
        delta -= (int) pausedTime;
        delta -= (int) skippedTime;
        if (delta > 50) {
            if (paused) {
                pausedTime += delta;
            } else if (delta > 1500) {
                pausedTime += delta;
            } else {
                return delta;
            }
        }
        return 0;
    }

    private static synchronized void unpause() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Only a game with GameState.stage other than 0 is marked paused, but sound stops in every
     * state.
     */
    private static synchronized void pause() {
        if (!paused) {
            if (Paragraph.state == STATE_GAME && GameState.stage != 0) {
                paused = true;
            }
            GameFlow.stopSound();
        }
    }

    /**
     * MIDP calls hideNotify when the canvas leaves the screen and showNotify when it returns.
     */
    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        unpause();
    }

    /**
     * Queues every sound named in soundNames.
     */
    private static void loadSounds() {
        // Space is reserved first, then each name is queued with a leading slash, such as "/menu".
        GameFlow.reserveSounds(soundNames.length);
        for (int i = 0; i < soundNames.length; i++) {
            String path = "/" + soundNames[i];
            GameFlow.queueSound(path, 0, 1);
        }
    }

    /**
     * Moves linearly from start to end over duration ms from startTime, truncating by integer
     * division. Before startTime it returns start, and from duration onward it returns end. For
     * example, start 120, end 240, duration 500 and 250 ms elapsed give 120*250/500 = 60, so the
     * result is 180.
     */
    public static int interpolate(long currentTime, long startTime, int start, int end, int duration) {
        int elapsed = (int) (currentTime - startTime);
        if (elapsed < 0) {
            return start;
        }
        int delta = Math.abs(end - start);
        int progress = delta * elapsed / duration;
        int result = start;
        if (progress > 0) {
            if (progress >= Math.abs(end - start)) {
                result = end;
            } else {
                result = start + ((end > start) ? 1 : -1) * progress;
            }
        }
        return result;
    }

    /**
     * Starts the curtain animation: true closes the bars towards the centre,
     * false slides the halves apart sideways.
     */
    public static void startCurtain(long time, boolean isOpening) {
        curtainOpening = isOpening;
        boolean opening = isOpening;
        curtainActive = true;
        for (int i = 0; i < 2; i++) {
            curtainStart = time;
            // Closing starts each bar at its current offset, and both move towards halfHeight.
            // Sliding starts both halves at the centre column, halfWidth = 120.
            curtainTargets[i] = opening ? curtainOffsets[i] : halfWidth;
        }
        curtainDirection = isOpening;
        curtainDone = false;
    }

    /**
     * Draws nothing until openCurtain has set curtainDrawn.
     */
    private static void drawCurtain(Graphics screen) {
        if (!curtainDrawn) {
            return;
        }
        screen.setClip(0, 0, screenWidth, screenHeight);
        screen.setColor(0);
        // Fill black bars at top and bottom
        if (curtainOffsets[0] > 0) {
            screen.fillRect(0, 0, screenWidth, curtainOffsets[0]);
        }
        // When the bottom bar reaches the screen bottom, the 20 px soft key strip is still filled
        // black.
        if (curtainOffsets[1] < screenHeight) {
            screen.fillRect(0, curtainOffsets[1], screenWidth, screenHeight - curtainOffsets[1]);
        } else {
            screen.fillRect(0, screenHeight - 20, screenWidth, 20);
        }
        // Scrolling strips along both bars
        int cycleMs = (screenWidth * 1000) / CURTAIN_SPEED;
        for (int side = 0; side < 2; side++) {
            // Red bars growing over time in game stages 3, 12, 14 or while locked
            if (!MessageBox.active && !curtainActive && !GameState.transitioning
                    && (GameState.stage == 3 || GameState.stage == 12
                    || GameState.stage == 14 || GameState.locked)) {
                // The length comes from interpolate with GameState.timerStart as the current time
                // and timerDuration as the start, and it reaches the full 240 px when their gap
                // reaches 800 ms.
                int length = interpolate(GameState.timerStart, GameState.timerDuration,
                        0, screenWidth, CURTAIN_BLINK);
                screen.setColor(0xFF0000);
                screen.fillRect(0, 0, length, curtainOffsets[0]);
                screen.fillRect(screenWidth - length, curtainOffsets[1],
                        length, screenHeight - curtainOffsets[1]);
            }
            // Keep the scroll start within one cycle of the current time
            scrollPos[side] = gameTime - (gameTime - scrollPos[side]) % cycleMs;
            drawScrollingStrip(screen, scrollPos[side], curtainOffsets[side], true);
        }
        // Sideways retraction: over 500 ms the left half's edge moves from 120 to minus the width
        // of frame 12 and the right half's edge moves from 120 to 240. curtainActive is cleared
        // once the right edge reaches 240.
        if (curtainActive) {
            if (!curtainOpening) {
                if (!curtainDirection) {
                    // Retract from center outward
                    int leftEdge = interpolate(gameTime, curtainStart, curtainTargets[0],
                            -frames[12].width, CURTAIN_DELAY);
                    if (leftEdge > 0) {
                        screen.fillRect(0, 0, leftEdge, screenHeight);
                    }
                    drawScrollingStrip(screen, scrollPos[0], leftEdge, false);
                    int rightEdge = interpolate(gameTime, curtainStart, curtainTargets[1],
                            screenWidth, CURTAIN_DELAY);
                    if (rightEdge < screenWidth) {
                        screen.fillRect(rightEdge, 0, screenWidth - rightEdge, screenHeight);
                    }
                    drawScrollingStrip(screen, scrollPos[1], rightEdge, false);
                    if (rightEdge == screenWidth) {
                        curtainActive = false;
                    }
                }
            } else if (curtainDirection) {
                // Close from top and bottom towards the center
                int leftEdge = interpolate(gameTime, curtainStart, curtainTargets[0],
                        halfHeight, CURTAIN_DELAY);
                if (leftEdge > 0) {
                    screen.fillRect(0, 0, screenWidth, leftEdge);
                }
                if (leftEdge != halfHeight) {
                    drawScrollingStrip(screen, scrollPos[0], leftEdge, true);
                }
                int rightEdge = interpolate(gameTime, curtainStart, curtainTargets[1],
                        halfHeight, CURTAIN_DELAY);
                if (rightEdge < screenHeight) {
                    screen.fillRect(0, rightEdge, screenWidth, screenHeight - rightEdge);
                }
                if (rightEdge != halfHeight) {
                    drawScrollingStrip(screen, scrollPos[1], rightEdge, true);
                }
                // Play the center animation once both halves meet
                if (rightEdge == halfHeight) {
                    boolean playing = GameUtils.playSequence(screen, "6",
                            "/innerf.anm2", halfWidth, halfHeight, gameTime,
                            curtainStart + CURTAIN_DELAY, false);
                    if (!playing) {
                        curtainDone = true; // Animation finished
                    }
                }
            }
        }
        screen.setClip(0, 0, screenWidth, screenHeight);
        GameUtils.endClip();
    }

    /**
     * Draws a tiled curtain edge with one sprite scrolling along it.
     */
    private static void drawScrollingStrip(Graphics screen, long length, int position,
                                           boolean horizontal) {
        // length is the game time at which the sprite's pass began. A row of frame-2 tiles is
        // drawn at y = position, and one frame-1 sprite moves from just past the right edge to
        // just past the left edge in 3000 ms.
        if (horizontal) {
            // Fill row with frame 2 tiles
            for (int rv = 0; rv < screenWidth; rv += frames[2].width) {
                GameUtils.drawFrame(screen, atlas, 2, rv, position);
            }
            // Compute scroll offset and draw
            int cycleMs = (screenWidth * 1000) / CURTAIN_SPEED;
            int rv = interpolate(gameTime, length, screenWidth + frames[1].width,
                    -frames[1].width, cycleMs);
            GameUtils.drawFrame(screen, atlas, 1, rv, position);
        } else {
            // Fill column with frame 12 tiles
            for (int rv = 0; rv < screenHeight; rv += frames[12].height) {
                GameUtils.drawFrame(screen, atlas, 12, position, rv);
            }
            // Compute scroll offset and draw
            int cycleMs = (screenWidth * 1000) / CURTAIN_SPEED;
            int rv = interpolate(gameTime, length, screenHeight + frames[11].height,
                    -frames[11].height, cycleMs);
            GameUtils.drawFrame(screen, atlas, 11, position, rv);
        }
    }

    /**
     * The caller's clip is saved and restored around the drawing, so the box does not change the
     * clip for later drawing.
     */
    public static void drawFrameBox(Graphics screen, int x, int y, int w, int h, boolean highlighted) {
        int cornerHeight = frames[28].height;
        // Save current clip
        int prevX = screen.getClipX();
        int prevY = screen.getClipY();
        int prevW = screen.getClipWidth();
        int prevH = screen.getClipHeight();
        // Set clip to the box area
        screen.setClip(x, y, w, h);
        GameUtils.setClipRect(x, y, w, h);
        // Draw side edges if highlighted
        if (highlighted) {
            for (int rv = y; rv < y + h; rv += frames[30].height) {
                GameUtils.drawFrame(screen, atlas, 30, x, rv);
                GameUtils.drawFrame(screen, atlas, 30, x + w - frames[30].width, rv);
            }
        }
        // Draw top and bottom edges (tiled horizontally)
        for (int rv = 0; rv < x + w; rv += frames[28].width) {
            GameUtils.drawFrame(screen, atlas, 28, rv, y);
            GameUtils.drawFrame(screen, atlas, 28, rv, y + h - cornerHeight);
        }
        // Draw corners
        if (highlighted) {
            // Top-right
            GameUtils.drawFrame(screen, atlas, 29, x + w - frames[29].width, y);
            // Top-left
            GameUtils.drawFrame(screen, atlas, 27, x, y);
            // Bottom-right
            GameUtils.drawFrame(screen, atlas, 31, x + w - frames[31].width,
                    y + h - frames[31].height);
            // Bottom-left
            GameUtils.drawFrame(screen, atlas, 33, x, y + h - frames[33].height);
        }
        // Restore clip
        GameUtils.endClip();
        screen.setClip(prevX, prevY, prevW, prevH);
    }

    /**
     * Sets the bar offsets and makes the curtain drawable. Each scroll position is set back from
     * time by GameUtils.timeFor of the 3000 ms cycle, which is capped at time; at gameTime 1000
     * the value passed is 1000.
     */
    public static void openCurtain(long time, int top, int bottom) {
        curtainDrawn = true;
        curtainOffsets[0] = top;
        curtainOffsets[1] = bottom;
        // cycleMs, clamped to current time
        long cycleMs = (screenWidth * 1000) / CURTAIN_SPEED;
        if (cycleMs > time) {
            cycleMs = time;
        }
        // Initialize both scroll positions
        for (int side = 0; side < 2; side++) {
            scrollPos[side] = time - GameUtils.timeFor((int) cycleMs);
            curtainStart = 0L;
        }
    }

    /**
     * Scores below 1 are rejected. The result is true when any slot took a new value.
     */
    public static boolean insertScore(int newScore) {
        if (newScore < 1) {
            return false;
        }
        // Insert into the descending table of 6 slots, pushing lower entries down
        boolean inserted = false;
        int carry = newScore;
        int slot = 0;
        // Each slot below the carried value takes it and passes its old value down, and the last
        // displaced value falls off the table. Inserting 35 into [50,40,30,20,10,5] gives
        // [50,40,35,30,20,10]. Because the test is strict, an equal score goes below the existing
        // tie.
        for (int i = 0; i < 6; i++) {
            if (highScores[i] < carry) {
                int swap = highScores[i];
                highScores[i] = carry;
                carry = swap;
                inserted = true;
            }
        }
        return inserted;
    }
}
