import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet Default in MicroEmulator's headless host inside the test JVM, and reaches into
 * its one GameCanvas the way the host does: keys through the DisplayAccess, the screen through the
 * display image. Fields are read and set by name to arrange states that take minutes by play.
 */
public class GameHost
{
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int FIRE = -5;
  public static final int LEFT_SOFT = -6;
  public static final int RIGHT_SOFT = -7;
  
  public GameCanvas canvas;
  
  public static GameHost start()
  {
    Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "Default" });
    GameHost host = new GameHost();
    host.waitUntil(() ->
    {
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      DisplayAccess display = access == null ? null : access.getDisplayAccess();
      Displayable current = display == null ? null : display.getCurrent();
      host.canvas = current instanceof GameCanvas ? (GameCanvas) current : null;
      return host.canvas != null;
    });
    return host;
  }
  
  /** Starts the MIDlet and waits for the sound prompt. */
  public static GameHost atSoundPrompt()
  {
    GameHost host = start();
    host.waitFor("screenState", Integer.valueOf(-2000));
    return host;
  }
  
  /** Sends a key as the host does, and returns once the host's event thread has handled it. */
  public void key(int keyCode)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    onHostThread(() -> {});
  }
  
  /** Runs the code on the host's event thread, after the keys and frames queued before it. */
  private void onHostThread(Runnable code)
  {
    CountDownLatch done = new CountDownLatch(1);
    MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() ->
    {
      code.run();
      done.countDown();
    });
    try
    {
      if (!done.await(60, TimeUnit.SECONDS)) {
        throw new AssertionError("time-out waiting for the host");
      }
    }
    catch (InterruptedException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  public int getInt(String name)
  {
    return ((Integer) get(name)).intValue();
  }
  
  public Object get(String name)
  {
    try
    {
      return field(name).get(this.canvas);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  public void set(String name, Object value)
  {
    try
    {
      field(name).set(this.canvas, value);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  /** Waits, polling, until the field holds the value; fails after a generous time-out. */
  public void waitFor(String name, Object value)
  {
    waitUntil(() -> value.equals(get(name)));
  }
  
  public void waitUntil(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      pause(end);
    }
  }
  
  /** The host hides the canvas behind another screen, then shows it again. */
  public void hideAndShow()
  {
    Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    display.setCurrent(new Form("other"));
    waitUntil(() -> display.getCurrent() != this.canvas);
    display.setCurrent(this.canvas);
    waitUntil(() -> display.getCurrent() == this.canvas);
  }
  
  /**
   * Runs the setup on the host's event thread, between two frames, as a key handler would run.
   * Rows of the board: '.' an empty cell, a digit a tile kind; the cursor goes to the top left.
   * A board is set once the intro has ended and play takes keys.
   */
  public void arrange(Runnable setup, String... rows)
  {
    if (rows.length > 0) {
      waitFor("boardState", Integer.valueOf(1));
    }
    onHostThread(() ->
    {
      if (rows.length > 0)
      {
        int[][] board = (int[][]) get("board");
        int tiles = 0;
        for (int r = 0; r < 16; r++) {
          for (int c = 0; c < 13; c++)
          {
            char ch = rows[r].charAt(c);
            board[r][c] = ch == '.' ? -1 : ch - '0';
            tiles += ch == '.' ? 0 : 1;
          }
        }
        set("remainingTiles", Integer.valueOf(tiles));
        set("cursorCol", Integer.valueOf(0));
        set("cursorRow", Integer.valueOf(0));
      }
      setup.run();
    });
  }
  
  /** A board of kinds 0 and 1 in a checker pattern, where no two neighbours match. */
  public static String[] checker()
  {
    String[] rows = new String[16];
    for (int r = 0; r < 16; r++) {
      rows[r] = (r % 2 == 0 ? "0101010101010" : "1010101010101");
    }
    return rows;
  }
  
  public int cell(int row, int col)
  {
    return ((int[][]) get("board"))[row][col];
  }
  
  public void keys(int keyCode, int times)
  {
    for (int i = 0; i < times; i++) {
      key(keyCode);
    }
  }
  
  /** The int in record 1 of the record store, as the game saves it. */
  public static int stored(String store) throws Exception
  {
    RecordStore records = RecordStore.openRecordStore(store, false);
    int value = new DataInputStream(new ByteArrayInputStream(records.getRecord(1))).readInt();
    records.closeRecordStore();
    return value;
  }
  
  /** The colour of one pixel of the host's screen, as 0xRRGGBB. */
  public int pixel(int x, int y)
  {
    int[] argb = new int[1];
    DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(argb, 0, 1, x, y, 1, 1);
    return argb[0] & 0xffffff;
  }
  
  /** From the sound prompt, with music off, or from anywhere else to a new game at level 1. */
  public void newGame()
  {
    if (getInt("screenState") == 0 || getInt("screenState") == 1) {
      waitFor("screenState", Integer.valueOf(-2000));
    }
    if (getInt("screenState") == -2000) {
      key(RIGHT_SOFT);
    } else {
      arrange(() -> this.canvas.enterMenu(false, 0));
    }
    waitFor("screenState", Integer.valueOf(2));
    key(FIRE);
    waitFor("screenState", Integer.valueOf(10));
    waitFor("phase", Integer.valueOf(2));
    waitFor("boardState", Integer.valueOf(1));
  }
  
  private void pause(long end)
  {
    if (System.currentTimeMillis() > end) {
      throw new AssertionError("time-out waiting for the game");
    }
    try
    {
      Thread.sleep(5);
    }
    catch (InterruptedException e) {}
  }
  
  private static Field field(String name)
  {
    try
    {
      Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    }
    catch (NoSuchFieldException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
