/*
 * Runs the game loop, routes key input and draws the screen layers that the menu, dialog and game
 * screens share on a full-screen MIDP canvas. run() works on its own thread: it measures elapsed
 * time, advances gameTime over up to three update() steps, then calls repaint and waits until
 * paint() sets frameReady and calls notifyAll, so logic and drawing take turns. Key events only
 * record keys, and update() passes them on to TextDialog, the menu or Dump according to
 * Paragraph.state. setState first releases what the old state loaded and then loads the new state.
 * Static fields hold the screen size, soft-key counts, and curtain and transition geometry that
 * other screens read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  public static Paragraph game;
  public static short screenWidth;
  public static short centerX;
  public static short screenHeight;
  public static short centerY;
  public static boolean askSound;
  public static boolean paused;
  public static boolean transitionIn;
  public static boolean transitioning;
  public static boolean transitionHorizontal;
  public static boolean curtainActive;
  public static boolean transitionDone;
  public static boolean optionEnabled = true;
  public static boolean showFps = true;
  public static boolean showMemory = true;
  public static boolean debugMode = true;
  /**
   * Index 0 is the left soft key and index 1 the right one. A count above zero lets handleKey
   * accept that key, and any nonzero count makes drawSoftKeys draw its glyph.
   */
  public static int[] keyCounts = new int[2];
  public static int[] optionTextIds = { -1, 9, 10, 11, 12, 13, -1, 14, 15, 16, 17, 18, -1, -1 };
  /**
   * 1000 marks that no key is held.
   */
  public static int heldKey = 1000;
  /**
   * Holds the raw code of the last press until the next update step reads it, with 1000 meaning
   * none. A second press made before that step replaces the first.
   */
  public static int pendingKey = 1000;
  public static boolean keyHeld;
  public static boolean frameReady;
  public static boolean painting;
  public static MenuScreen menu;
  public static byte loadProgress = 0;
  public static ImageSet interfaceAtlas;
  public static Frame[] sprites;
  public static Image backgroundImage;
  /**
   * Logic clock in milliseconds, advanced only by the update steps in run. Time spent paused, and
   * gaps over 1.5 s, never reach it.
   */
  public static long gameTime;
  public static long stateStartTime;
  public static long startTime;
  public static long pauseTime;
  /**
   * skippedTime sums the deltas already played, so that startTime + pauseTime + skippedTime marks
   * the last processed moment.
   */
  public static long skippedTime;
  public long lastFrameTime;
  public static long transitionStart;
  /**
   * Start times of the sliding border glyphs, one per curtain band.
   */
  public static long[] scrollOffsets = new long[2];
  /**
   * Index 0 is the lower edge of the top black band and index 1 the upper edge of the bottom band,
   * in pixels.
   */
  public static int[] curtainBounds = new int[2];
  public static int[] transitionTargets = new int[2];
  public static byte logoIndex;
  public static byte phase;
  /**
   * insertScore reads and writes the first six entries, kept in descending order.
   */
  public static int[] scores;
  public static String[] logoNames = { "logo_shamrock" };
  public static String[] trackNames = { "menu", "lose", "win", "active", "bonus" };
  /**
   * Clears only the flag and does not restart sound.
   */
  private static synchronized void resumeGame() {
    if (!paused)
      return;
    paused = false;
  }
  /**
   * The pause flag is set only during play (state 2 with a nonzero Dump.state), but sound is
   * stopped in every case.
   */
  private static synchronized void pauseGame() {
    if (paused)
      return;
    if ((Paragraph.state == 2) && (Dump.state != 0))
      paused = true;
    SoundPlayer.stop();
  }
  /**
   * The layout is fixed at 128x128 whatever size the device reports, and each center is half the
   * size (64).
   */
  public GameCanvas(Paragraph midlet) {
    setFullScreenMode(true);
    game = midlet;
    keyCounts[0] = (keyCounts[1] = 0);
    screenWidth = 128;
    centerX = (short)(screenWidth >> 1);
    screenHeight = 128;
    centerY = (short)(screenHeight >> 1);
    startTime = System.currentTimeMillis();
    pauseTime = skippedTime = gameTime = 0L;
  }
  /**
   * The canvas is made current before the thread starts, so the first repaint in run targets this
   * canvas.
   */
  public final synchronized void start() {
    Paragraph.thread = new Thread(this);
    Paragraph.display = Display.getDisplay(game);
    Paragraph.display.setCurrent(this);
    Paragraph.thread.start();
  }
  public final void run() {
    setState((byte)0);
    int delta = 0;
    frameReady = false;
    repaint();
    askSound = true;
    while (Paragraph.active) {
      delta = computeFrameDelta();
      if (frameReady) {
        // computeFrameDelta returns 0 unless more than 50 ms are pending, so this test skips logic
        // on idle passes while a repaint is still requested.
        if (delta >= 50) {
          // The whole delta is counted before the split, so the next delta starts from now.
          skippedTime += delta;
          // a long frame is split into three logic steps
          if (delta >= 150) {
            // For example, 180 ms gives three steps of 60 ms. 200 ms gives three steps of 66 ms,
            // so gameTime gains 198 ms and the 2 ms remainder is lost.
            delta /= 3;
            gameTime += (delta * 100 / 100);
            update();
            gameTime += (delta * 100 / 100);
            update();
          }
          gameTime += (delta * 100 / 100);
          update();
        }
        // Clearing frameReady lets paint draw again. The wait loop below blocks until paint sets
        // it.
        frameReady = false;
        repaint();
      }
      synchronized (this) {
        try {
          while (!frameReady) wait();
        }
        catch (Exception e) {
        }
      }
    }

    try {
      // Reached once Paragraph.active is cleared. Failures while closing are ignored.
      game.destroyApp(false);
    }
    catch (Exception e) {
    }
  }
  /**
   * OK and CANCEL commands are turned into the left (-6) and right (-7) soft-key codes, so they
   * follow the normal key path.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.OK)
      keyPressed(-6);
    else if (command.getCommandType() == Command.CANCEL)
      keyPressed(-7);
  }
  public final void keyPressed(int keyCode) {
    // The raw code is stored and is mapped later in handleKey, while heldKey keeps the mapped
    // form.
    pendingKey = keyCode;
    heldKey = mapKey(keyCode);
    keyHeld = true;
  }
  public final void keyReleased(int keyCode) {
    keyHeld = false;
    // Releasing a key other than the held one leaves heldKey set, although keyHeld is cleared
    // either way.
    if (mapKey(keyCode) == heldKey)
      heldKey = 1000;
  }
  public final synchronized void paint(Graphics g) {
    // Guards against a nested paint call while a frame is being drawn.
    if (painting)
      return;
    // Once a frame is drawn, later paint calls are ignored until run has stepped the logic and
    // cleared frameReady.
    if (frameReady)
      return;
    painting = true;
    g.setClip(0, 0, screenWidth, screenHeight);
    // A dialog taller than half the screen is drawn alone in place of the state screen. A shorter
    // one is drawn later, over the screen and curtain.
    if ((TextDialog.active) && (TextDialog.boxHeight > centerY))
      TextDialog.paint(g);
    if ((!TextDialog.active) || (TextDialog.boxHeight <= centerY))
      switch (Paragraph.state) {
      case 0:
        drawLoading(g);
        break;
      case 1:
        menu.paint(g);
        break;
      case 2:
        Dump.paint(g);
      }

    if (Paragraph.state >= 0)
      drawCurtain(g);
    if ((TextDialog.active) && (TextDialog.boxHeight <= centerY))
      TextDialog.paint(g);
    if (!GameCanvas.transitioning) drawSoftKeys(g);
    if ((showFps) && (debugMode)) {
      long now;
      long elapsed;
      // A zero interval would divide by zero, so 10 ms is used instead.
      if ((elapsed = ((now = System.currentTimeMillis()) - lastFrameTime)) == 0L) {
        elapsed = 10L;
      }
      // frames per second, rounded in 16.16 fixed point
      String str = "" + ((1000L << 16) / elapsed + 32768L >> 16) + "  Map:" + Dump.currentLevelNumber;
      // 16777215 is white and 0 is black. Anchor 20 is TOP|LEFT.
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, 20);
      g.setColor(0);
      g.drawString(str, 0, 0, 20);
      // lastFrameTime is updated only while the rate is shown, so the first shown rate can span
      // several frames.
      lastFrameTime = now;
    }
    if ((showMemory) && (debugMode)) {
      int y = screenHeight - 20;
      Runtime runtime = Runtime.getRuntime();
      // Free and total heap, in kilobytes.
      String str = runtime.freeMemory() / 1024L + "/" + runtime.totalMemory() / 1024L;
      g.setColor(16777215);
      // The box is 130 px wide, so on the 128 px screen it starts at x = -2.
      g.fillRect(screenWidth - 130, y, 130, 20);
      g.setColor(0);
      g.drawString(str, screenWidth - 130, y, 20);
    }
    painting = false;
    // paint and the wait in run both lock this canvas, so notifyAll wakes run only after drawing
    // is finished.
    frameReady = true;
    notifyAll();
  }
  private static void drawLoading(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (backgroundImage != null) {
      // Anchor 3 is HCENTER|VCENTER, which places the logo at the screen center.
      g.drawImage(backgroundImage, centerX, centerY, 3);
    }
    // The prompt text is drawn only on the last logo, and only when there is more than one logo.
    if ((logoIndex == logoNames.length - 1) && (logoNames.length > 1)) {
      String text;
      int width = ResourceManager.measureText(text = ResourceManager.getString(39), 0);
      ResourceManager.drawText(g, centerX - width / 2, screenHeight - 10 - 2 * ResourceManager.charSpacing[0], text, 0);
    }
  }
  public final void setState(byte newState) {
    // This first switch releases what the current state loaded, and the second switch below loads
    // the new state.
    switch (Paragraph.state) {
    case 0:
      stateStartTime = 0L;
      backgroundImage = null;
      // logoIndex moves to the next logo only when the logo state is left; reentering state 0
      // then loads logoNames at the new index.
      logoIndex++;
      break;
    case 1:
      if (menu != null) {
        menu.clearSelection();
        menu = null;
        paused = false;
        backgroundImage = null;
        System.gc();
      }
      break;
    case 2:
      Dump.setActive(false);
      break;
    case 3:
      loadProgress = 0;
    }

    Paragraph.state = newState;
    switch (Paragraph.state) {
    case 0:
      stateStartTime = System.currentTimeMillis();
      backgroundImage = ResourceManager.loadPng(logoNames[logoIndex]);
      // The interface atlas, font, spacing table, sound tracks and transition animation are loaded
      // only when the first logo is shown.
      if (logoIndex == 0) {
        ResourceManager.loadAtlas("interfeis.obj");
        ResourceManager.setAtlasImage("interfeis.obj", "interfeis.png", ResourceManager.loadImage("/interfeis.png"));
        ResourceManager.setAtlasImage("interfeis.obj", "shrift1.png", ResourceManager.loadImage("/shrift1.png"));
        interfaceAtlas = ResourceManager.getAtlas("interfeis.obj", "interfeis.png");
        sprites = interfaceAtlas.frames;
        ResourceManager.font = ResourceManager.getAtlas("interfeis.obj", "shrift1.png");
        // Spacing is built after the font atlas is set, since it is derived from that atlas.
        ResourceManager.buildSpacing();
        loadTracks();
        ResourceManager.loadTrack("/innerf.anm");
        ResourceManager.setRecordTime("/innerf.anm", gameTime);
        ResourceManager.loadSprites("/xod.pass");
        System.gc();
      }
      break;
    case 1:
      // The menu is created lazily, and leaving state 1 drops it again.
      if (menu == null)
        menu = new MenuScreen(this);
      menu.setState((byte)0);
      // When askSound is set, the menu opens with a dialog and both soft keys disabled
      // except the left one; otherwise it opens with the menu track playing.
      if (askSound) {
        byte[] options = new byte[2];
        options[0] = 3;
        options[1] = 4;
        TextDialog.show(this, 1, gameTime, 0, 0, null, ResourceManager.getString(22), options, true, false, 0);
        // The curtain's bottom band starts at screenHeight - 10, which keeps the 10 px soft-key
        // strip below it.
        startCurtain(gameTime, screenHeight - 10);
        // Only the left soft key is enabled while the dialog is open.
        setKeyCounts(2, 0);
        askSound = false;
      }
      else {
        startCurtain(gameTime, screenHeight - 10);
        SoundPlayer.play(0);
      }
      break;
    case 2:
      backgroundImage = null;
      System.gc();
      // Play enables the left soft key only.
      setKeyCounts(12, 0);
      break;
    case 3:
      loadProgress = 0;
    }

  }
  public static void setKeyCounts(int left, int right) {
    keyCounts[0] = left;
    keyCounts[1] = right;
  }
  private void handleKey(int keyCode) {
    // The right soft key is dropped unless keyCounts[1] is positive, and the left one unless
    // keyCounts[0] is positive.
    if (((keyCode = mapKey(keyCode)) != -7) || (keyCounts[1] > 0))
    {
      if ((keyCode != -6) || (keyCounts[0] > 0))
      {
        if (TextDialog.active) {
          // Key 5 (also FIRE after mapping) acts as the left soft key. When that key is disabled,
          // the press is dropped.
          if (keyCode == 53) {
            if (keyCounts[0] <= 0) {
              return;
            }
            keyCode = -6;
          }

          TextDialog.handleKey(keyCode);
        }
        else
          switch (Paragraph.state) {
          case 0:
            // Setting the start 4 s back makes the 2 s check in update pass on the next step, so
            // any key skips the last logo.
            if (logoIndex == logoNames.length - 1)
              stateStartTime = System.currentTimeMillis() - 4000L;
            break;
          case 1:
            if (keyCode == 53) {
              if (keyCounts[0] <= 0) {
                return;
              }
              keyCode = -6;
            }
            menu.handleKey(keyCode);
            break;
          case 2:
            Dump.onKeyPressed(keyCode);
          }

      }
    }
  }
  private int mapKey(int keyCode) {
    // Digits, '#', '*' and the two soft-key codes pass through unchanged.
    if (((keyCode >= 48) && (keyCode <= 57)) || (keyCode == 35) || (keyCode == 42) || (keyCode == -6) || (keyCode == -7))
    {
      return keyCode;
    }
    try {
      // game actions are translated to the matching number keys
      switch (keyCode = getGameAction(keyCode)) {
      case RIGHT:
        keyCode = 54;
        break;
      case DOWN:
        keyCode = 56;
        break;
      case UP:
        keyCode = 50;
        break;
      case LEFT:
        keyCode = 52;
        break;
      case FIRE:
        keyCode = 53;
      }

    }
    catch (Throwable t)
    {
    }
    return keyCode;
  }
  private static void drawSoftKeys(Graphics graphics) {
    // No soft keys are drawn while logos show.
    if (Paragraph.state < 1) {
      return;
    }
    if ((keyCounts[0] <= 0) && (keyCounts[1] <= 0))
      return;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    // The black strip is left out only in the play states where drawCurtain draws the red progress
    // bar. The test is the negation of that bar's condition.
    if ((TextDialog.active) || (transitioning) || (Dump.sceneOver) || ((Dump.state != 3) && 
      (Dump.state != 12) && (Dump.state != 14) && (!Dump.markerActive)))
    {
      graphics.fillRect(0, screenHeight - 10, screenWidth, 10);
    }
    for (int i = 0; i < 2; i++)
      if ((i != 0) || (keyCounts[0] != 0))
      {
        if ((i != 1) || (keyCounts[1] != 0))
        {
          int glyph = i == 0 ? 7 : 6;
          int x = i == 0 ? 3 : screenWidth - 3 - sprites[glyph].width;
          // The glyph is centered in the 10 px strip and moved down 1 px. For example, a glyph 6
          // px high gets y = 118 + 2 + 1 = 121.
          int y = screenHeight - 10 + (10 - sprites[glyph].height >> 1) + 1;
          ResourceManager.drawGlyph(graphics, interfaceAtlas, glyph, x, y);
        }
      }
  }
  private void update() {
    // At most one pending key is handled per logic step.
    if (pendingKey != 1000) {
      int key = pendingKey;
      pendingKey = 1000;
      handleKey(key);
    }
    if (TextDialog.active) {
      // The game keeps running under a dialog only when the dialog covers no more than half the
      // screen.
      if ((TextDialog.boxHeight <= centerY) && (Paragraph.state == 2)) {
        Dump.update();
      }

      TextDialog.repeatKey();
      switch (Paragraph.state) {
      // State 3 is handled only in this dialog branch. It loads in steps until loadProgress
      // reaches 100, runs the closing transition, and then switches to play with the opening
      // transition.
      case 3:
        if (backgroundImage != null) {
          backgroundImage = null;
          System.gc();
        }
        if (loadProgress != 100) {
          if (!transitioning)
            loadProgress = Dump.advanceState(loadProgress);
        } else if (!transitioning) {
          startTransition(gameTime, true);
          setKeyCounts(0, 0);
        } else if (transitionDone) {
          TextDialog.reset();
          startCurtain(gameTime, screenHeight - 10);
          startTransition(gameTime, false);
          setState((byte)2);
        }
        break;
      }
    }
    else
    {

      switch (Paragraph.state) {
      case 2:
        Dump.update();
        break;
      case 1:
        menu.tickPending();
        break;
      case 0:
        // Each logo stays at least 2 s. Math.abs also lets a clock that moved back by more than 2
        // s end the wait.
        if (Math.abs(System.currentTimeMillis() - stateStartTime) > 2000L) {
          if (logoIndex < logoNames.length - 1)
            setState((byte)0);
          else
            setState((byte)1);
        }
        break;
      }
    }
  }
  private static int computeFrameDelta() {
    // Time not yet accounted for since the last processed frame.
    int elapsed = (int)(System.currentTimeMillis() - startTime - pauseTime - skippedTime);
    if (elapsed > 50) {
      // time spent paused or gaps over 1.5 s are not played out
      if (paused) {
        // For example, a 2000 ms gap after the app was hidden is absorbed into pauseTime and
        // returns 0, while a 70 ms gap is returned as is.
        pauseTime += elapsed;
      } else
        if (elapsed > 1500)
          pauseTime += elapsed;
        else {
          return elapsed;
        }
    }
    return 0;
  }
  public final void hideNotify() {
    pauseGame();
  }
  public final void showNotify() {
    resumeGame();
  }
  private static void loadTracks() {
    // Sources are added in trackNames order, so index 0 is "/menu", the track setState plays for
    // the menu.
    SoundPlayer.allocate(trackNames.length);
    for (int i = 0; i < trackNames.length; i++)
      SoundPlayer.addSource(new StringBuffer().append("/").append(trackNames[i]).toString(), 0, 1);
  }
  /**
   * Moves linearly from 'from' to 'to' over duration ms from start, clamped at 'to', and returns
   * 'from' before start. For example, 0 to 128 over 800 ms gives 64 after 400 ms. duration must be
   * nonzero.
   */
  public static int interpolate(long now, long start, int from, int to, int duration)
  {
    int result = from;
    int step;
    if ((step = (int)(now - start)) >= 0) {
      if ((step = Math.abs(to - from) * step / duration) > 0) {
        if (step >= Math.abs(to - from)) {
          result = to;
        } else
          result = from + (to > from ? 1 : -1) * step;
      }
    }
    return result;
  }
  /**
   * A closing transition moves the bands from their current edges. An opening one starts both
   * edges at centerX and moves them apart.
   */
  public static void startTransition(long time, boolean entering) {
    transitionIn = entering;
    transitioning = true;
    for (int j = 0; j < 2; j++) {
      transitionStart = time;
      transitionTargets[j] = (entering ? curtainBounds[j] : centerX);
    }
    transitionHorizontal = entering;
    transitionDone = false;
  }
  private static void drawCurtain(Graphics graphics)
  {
    if (!curtainActive) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    // Black bands cover the screen above curtainBounds[0] and below curtainBounds[1]. When the
    // bottom band reaches the screen edge, only the soft-key strip is filled.
    if (curtainBounds[0] > 0)
      graphics.fillRect(0, 0, screenWidth, curtainBounds[0]);
    if (curtainBounds[1] < screenHeight)
      graphics.fillRect(0, curtainBounds[1], screenWidth, screenHeight - curtainBounds[1]);
    else {
      graphics.fillRect(0, screenHeight - 10, screenWidth, 10);
    }
    // 128 * 1000 / 50 = 2560 ms, the time a border glyph takes to cross the screen at 50 px/s.
    int period = screenWidth * 1000 / 50;
    for (int j = 0; j < 2; j++) {
      if ((!(TextDialog.active)) && (!GameCanvas.transitioning) && (!(Dump.sceneOver)) && ((Dump.state == 3) || 
        (Dump.state == 12) || (Dump.state == 14) || (Dump.markerActive)))
      {
        // A red bar (16711680) grows to full width over 800 ms from Dump.movieStartTime. It grows
        // from the left in the top band and from the right in the bottom band.
        int bar = interpolate(Dump.gameClock, Dump.movieStartTime, 0, screenWidth, 800);
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, bar, curtainBounds[0]);
        graphics.fillRect(screenWidth - bar, curtainBounds[1], bar, screenHeight - curtainBounds[1]);
      }
      // Each offset moves to the latest whole period before gameTime, so the slide restarts every
      // period. For example, with gameTime 6000 and offset 500, 5500 % 2560 = 380 gives 5620.
      scrollOffsets[j] = (gameTime - (gameTime - scrollOffsets[j]) % period);
    }
    if (transitioning) {
      int edge;
      if (transitionIn) {
        if (transitionHorizontal) {
          // Closing: both bands move to centerY over 500 ms. Once they meet, track "6" plays from
          // 500 ms after the start, and transitionDone is set when drawTrack returns false.
          if ((edge = interpolate(gameTime, transitionStart, transitionTargets[0], centerY, 500)) > 0)
            graphics.fillRect(0, 0, screenWidth, edge);
          if (edge != centerY)
            drawScrollingBorder(graphics, scrollOffsets[0], edge, true);
          if ((edge = interpolate(gameTime, transitionStart, transitionTargets[1], centerY, 500)) < screenHeight)
            graphics.fillRect(0, edge, screenWidth, screenHeight - edge);
          if (edge != centerY)
            drawScrollingBorder(graphics, scrollOffsets[1], edge, true);
          if ((edge == centerY) && 
            (!ResourceManager.drawTrack(graphics, "6", "/innerf.anm", centerX, centerY, gameTime, transitionStart + 500L, false)))
          {
            transitionDone = true;
          }
        }
      } else if (!transitionHorizontal) {
        // Opening: the left band slides off past the left edge and the right band reaches
        // screenWidth over 500 ms. transitioning ends only when the right band has fully left.
        if ((edge = interpolate(gameTime, transitionStart, transitionTargets[0], -sprites[12].width, 500)) > 0)
          graphics.fillRect(0, 0, edge, screenHeight);
        drawScrollingBorder(graphics, scrollOffsets[0], edge, false);
        if ((edge = interpolate(gameTime, transitionStart, transitionTargets[1], screenWidth, 500)) < screenWidth)
          graphics.fillRect(edge, 0, screenWidth - edge, screenHeight);
        drawScrollingBorder(graphics, scrollOffsets[1], edge, false);
        if (edge == screenWidth) {
          transitioning = false;
        }
      }
    }

    // Resets both clips so later drawing is not limited by the band clips.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    ResourceManager.clearClip();
  }
  private static void drawScrollingBorder(Graphics graphics, long offset, int pos, boolean horizontal)
  {
    // The edge glyph is tiled along row pos, and one more glyph slides across it over one period.
    // The vertical form moves bottom to top, with a period still based on screenWidth.
    if (horizontal)
    {
      for (int i = 0; i < screenWidth; i += sprites[2].width) {
        ResourceManager.drawGlyph(graphics, interfaceAtlas, 2, i, pos);
      }

      int period = screenWidth * 1000 / 50;
      int x = interpolate(gameTime, offset, screenWidth + sprites[1].width, -sprites[1].width, period);
      ResourceManager.drawGlyph(graphics, interfaceAtlas, 1, x, pos); } else {
      for (int i = 0; i < screenHeight; i += sprites[12].height) {
        ResourceManager.drawGlyph(graphics, interfaceAtlas, 12, pos, i);
      }

      int period = screenWidth * 1000 / 50;
      int y = interpolate(gameTime, offset, screenHeight + sprites[11].height, -sprites[11].height, period);
      ResourceManager.drawGlyph(graphics, interfaceAtlas, 11, pos, y);
    }
  }
  public static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean sides) {
    int edgeHeight = sprites[28].height;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // Tiles are clipped to the box, and the caller's clip is restored at the end.
    graphics.setClip(x, y, width, height);
    ResourceManager.setClip(x, y, width, height);
    if (sides) {
      for (int i = y; i < y + height; i += sprites[30].height) {
        ResourceManager.drawGlyph(graphics, interfaceAtlas, 30, x, i);
        ResourceManager.drawGlyph(graphics, interfaceAtlas, 30, x + width - sprites[30].width, i);
      }
    }
    // Tiling starts at x = 0 rather than at x, and the clip hides tiles to the left of the box.
    for (int i = 0; i < x + width; i += sprites[28].width) {
      ResourceManager.drawGlyph(graphics, interfaceAtlas, 28, i, y);
      ResourceManager.drawGlyph(graphics, interfaceAtlas, 28, i, y + height - edgeHeight);
    }
    if (sides) {
      // The corner glyphs are drawn last, over the tiled edges.
      ResourceManager.drawGlyph(graphics, interfaceAtlas, 29, x + width - sprites[29].width, y);
      ResourceManager.drawGlyph(graphics, interfaceAtlas, 27, x, y);
      ResourceManager.drawGlyph(graphics, interfaceAtlas, 31, x + width - sprites[31].width, y + height - sprites[31].height);
      ResourceManager.drawGlyph(graphics, interfaceAtlas, 33, x, y + height - sprites[33].height);
    }
    ResourceManager.clearClip();
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  public static void startCurtain(long time, int bottom) {
    curtainActive = true;
    curtainBounds[0] = 0;
    curtainBounds[1] = bottom;
    long period;
    // maxOffset is the period, or time when time is smaller, so the bound never exceeds time.
    long maxOffset = (period = screenWidth * 1000 / 50) > time ? time : period;
    for (int i = 0; i < 2; i++) {
      // Each band's slide start is moved back by ResourceManager.randomInt(maxOffset), so the two
      // glyphs start out of step.
      scrollOffsets[i] = (time - ResourceManager.randomInt((int)maxOffset));
      transitionStart = 0L;
    }
  }
  public static boolean insertScore(int score) {
    // Scores below 1 are rejected without changing the table.
    if (score < 1) {
      return false;
    }
    boolean changed = false;
    int carried = score;
    // insert into the descending table, pushing lower entries down
    for (int k = 0; k < 6; k++) {
      // An equal entry is passed over. For example, inserting 60 into 90,60,40 places the new 60
      // after the old one.
      if (scores[k] >= carried)
        continue;
      int previous = scores[k];
      // The displaced value is carried down and the lowest one drops out. For example, inserting
      // 50 into 90,60,40,... puts 50 at index 2 and carries 40 down, giving 90,60,50,40,...
      scores[k] = carried;
      carried = previous;
      changed = true;
    }

    // True when the score made the top six.
    return changed;
  }
}
