import com.samsung.util.Vibration;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Paragraph extends MIDlet {
  public static byte status = -1;
  private static Paragraph instance;
  public static f game;
  public static boolean ready = true;
  public static Thread thread;

  public Paragraph() {
    instance = this;
    game = new f(instance);
  }

  public final void startApp() throws MIDletStateChangeException {
    // Setup runs only while thread is null, so a resume after pause does not reload options or
    // restart the game.
    if (thread == null) {
      j.a(instance);
      loadOptions();
      game.a();
    }
  }

  public final void pauseApp() {
  }

  public final synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    j.c_2(200);
    notifyDestroyed();
  }

  public static boolean loadOptions() {
    boolean loaded = false;
    vibrateOn = 1;
    f.b_8 = 0;
    if (f.c_4 == null) {
      // default table of six descending values
      f.c_4 = new int[6];

      // Defaults step down by 100 per slot: index 0 gets 700, index 5 gets 200, so the table
      // starts sorted from highest to lowest.
      for(int i = 0; i < 6; ++i) {
        f.c_4[i] = 100 + (6 - i) * 100;
      }
    }

    if (j.a("options", 1)) {
      try {
        int i;
        // Read order must match saveOptions: six table values, d.y, the b_8 field, then d.v;
        // changing either side alone misreads the record.
        for(i = 0; i < 6; ++i) {
          f.c_4[i] = j.a_15();
        }

        d.y = j.a_15();
        // A value of 0 or 1 discards the stored b_8 and d.v but still reads past them so the
        // record stays aligned.
        if (d.y > 1) {
          // d.a keeps its prior value when no entry minus 50 equals d.y.
          for(i = 0; i < d.a_2.length; ++i) {
            if (d.a_2[i] - 50 == d.y) {
              d.a = i;
              break;
            }
          }

          f.b_8 = j.a_16();
          d.v = j.a_15();
        } else {
          // skip the stored values and fall back to defaults
          j.a_16();
          j.a_15();
          d.a = 0;
          d.y = 0;
        }

        loaded = true;
      } catch (IOException ioerr) {
      }

      j.e();
    }

    return loaded;
  }

  public static void saveOptions() {
    j.d();

    try {
      for(int i = 0; i < 6; ++i) {
        j.a_14(f.c_4[i]);
      }

      j.a_14(d.y);
      j.b_4(f.b_8);
      j.a_14(d.v);
      j.a_13("options", 1);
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
