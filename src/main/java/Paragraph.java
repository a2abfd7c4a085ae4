import com.samsung.util.Vibration;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Paragraph extends MIDlet {
  public static byte state = -1;
  private static Paragraph instance;
  public static GameCanvas game;
  public static boolean active = true;
  public static Thread thread;
  public static Display display;

  public Paragraph() {
    instance = this;
    game = new GameCanvas(instance);
  }

  public final void startApp() throws MIDletStateChangeException {
    // Setup runs only while thread is null, so a resume after pause does not reload options or
    // restart the game.
    if (thread == null) {
      ResourceManager.loadLanguage(instance);
      loadOptions();
      game.start();
    }
  }

  public final void pauseApp() {
  }

  public final synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    ResourceManager.sleepMs(200);
    notifyDestroyed();
  }

  public static boolean loadOptions() {
    boolean loaded = false;
    vibrateOn = 1;
    GameCanvas.phase = 0;
    if (GameCanvas.scores == null) {
      // default table of six descending values
      GameCanvas.scores = new int[6];

      // Defaults step down by 100 per slot: index 0 gets 700, index 5 gets 200, so the table
      // starts sorted from highest to lowest.
      for(int i = 0; i < 6; ++i) {
        GameCanvas.scores[i] = 100 + (6 - i) * 100;
      }
    }

    if (ResourceManager.loadRecord("options", 1)) {
      try {
        int i;
        // Read order must match saveOptions: six table values, the map number, the phase, then the
        // total score; changing either side alone misreads the record.
        for(i = 0; i < 6; ++i) {
          GameCanvas.scores[i] = ResourceManager.readRecordInt();
        }

        Dump.currentLevelNumber = ResourceManager.readRecordInt();
        // A value of 0 or 1 discards the stored phase and total score but still reads past them so
        // the record stays aligned.
        if (Dump.currentLevelNumber > 1) {
          // levelIndex keeps its prior value when no entry minus 50 equals the map number.
          for(i = 0; i < Dump.levelSequence.length; ++i) {
            if (Dump.levelSequence[i] - 50 == Dump.currentLevelNumber) {
              Dump.levelIndex = i;
              break;
            }
          }

          GameCanvas.phase = ResourceManager.readRecordByte();
          Dump.totalScore = ResourceManager.readRecordInt();
        } else {
          // skip the stored values and fall back to defaults
          ResourceManager.readRecordByte();
          ResourceManager.readRecordInt();
          Dump.levelIndex = 0;
          Dump.currentLevelNumber = 0;
        }

        loaded = true;
      } catch (IOException ioerr) {
      }

      ResourceManager.closeInput();
    }

    return loaded;
  }

  public static void saveOptions() {
    ResourceManager.beginWrite();

    try {
      for(int i = 0; i < 6; ++i) {
        ResourceManager.writeInt(GameCanvas.scores[i]);
      }

      ResourceManager.writeInt(Dump.currentLevelNumber);
      ResourceManager.writeByte(GameCanvas.phase);
      ResourceManager.writeInt(Dump.totalScore);
      ResourceManager.saveRecord("options", 1);
    } catch (IOException e) {
    }

  }

  public static byte vibrateOn = 0;

  public static void vibrate(int time) {
    if (Paragraph.vibrateOn == 1) {
      try {
        Vibration.start(1, 1);
      } catch (Throwable t) { }
    }
  }
}
