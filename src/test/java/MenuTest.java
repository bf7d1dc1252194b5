/*
 * Drives the sound prompt, the menu, the help pages and the host hiding the canvas, on one host
 * started once at the sound prompt. States are entered directly by setting screenState or calling
 * enterMenu. Before each test the flags are reset so the game acts as if none had been played;
 * tests needing a started game set them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
  private static GameHost host;
  
  @BeforeClass
  public static void startGame()
  {
    host = GameHost.atSoundPrompt();
  }
  
  @Before
  public void noGameStarted()
  {
    host.set("beforeFirstGame", Boolean.TRUE);
    host.set("gameStarted", Boolean.FALSE);
  }
  
  @Test
  public void soundPromptLeftSoftPlaysTheTuneRightSoftSilencesIt()
  {
    // Setting screenState back to -2000 reopens the prompt on the running MIDlet; left soft starts
    // the tune, right soft leaves the player prefetched, loaded but not playing.
    host.set("screenState", Integer.valueOf(-2000));
    host.key(GameHost.LEFT_SOFT);
    assertEquals(2, host.getInt("screenState"));
    host.waitUntil(() -> GameCanvas.midiPlayer.getState() == Player.STARTED);
    host.set("screenState", Integer.valueOf(-2000));
    host.key(GameHost.RIGHT_SOFT);
    assertEquals(2, host.getInt("screenState"));
    host.waitUntil(() -> GameCanvas.midiPlayer.getState() == Player.PREFETCHED);
  }
  
  @Test
  public void menuWrapsShowsTheEntryLabelAndTogglesMusic()
  {
    host.canvas.enterMenu(false, 0);
    // The plain menu has entries 0 to 4: left from 0 wraps to 4, and key 6 from 4 back to 0.
    host.key(GameHost.LEFT);
    assertEquals(4, host.getInt("cursorIndex"));
    host.key(Canvas.KEY_NUM6);
    assertEquals(0, host.getInt("cursorIndex"));
    host.keys(GameHost.RIGHT, 2);
    // Entry 2's label is the third 13 px band of menu.png.
    host.waitUntil(() -> host.pixel(120, 276) == 0x00dcff);
    host.key(GameHost.RIGHT);
    // Entry 3 toggles the music: from musicState 1, fire starts the tune and its label turns red;
    // key 5 stops it and turns it green.
    host.set("musicState", Integer.valueOf(1));
    host.key(GameHost.FIRE);
    host.waitUntil(() -> GameCanvas.midiPlayer.getState() == Player.STARTED);
    host.waitUntil(() -> host.pixel(120, 276) == 0xff0000);
    host.key(Canvas.KEY_NUM5);
    host.waitUntil(() -> GameCanvas.midiPlayer.getState() == Player.PREFETCHED);
    host.waitUntil(() -> host.pixel(120, 276) == 0x00ff00);
    // The extended menu adds entry 5, so the wrap runs between 5 and 0.
    host.canvas.enterMenu(true, 5);
    host.key(GameHost.RIGHT);
    assertEquals(0, host.getInt("cursorIndex"));
    host.key(Canvas.KEY_NUM4);
    assertEquals(5, host.getInt("cursorIndex"));
  }
  
  @Test
  public void helpPagesScrollWithinLimitsAndReturnToTheirEntry()
  {
    host.canvas.enterMenu(false, 1);
    host.key(GameHost.FIRE);
    assertEquals(110, host.getInt("screenState"));
    // Ten presses exceed each page's scroll range, so textScrollY stops at its limits: -116 and 10
    // on page 110, -44 on page 111.
    host.keys(GameHost.DOWN, 10);
    assertEquals(-116, host.getInt("textScrollY"));
    host.keys(GameHost.UP, 10);
    assertEquals(10, host.getInt("textScrollY"));
    host.key(GameHost.LEFT_SOFT);
    assertEquals(111, host.getInt("screenState"));
    host.keys(GameHost.DOWN, 10);
    assertEquals(-44, host.getInt("textScrollY"));
    host.key(GameHost.RIGHT_SOFT);
    assertEquals(110, host.getInt("screenState"));
    // Right soft leaves help for the menu on entry 1; with gameStarted set, leaving screen 120
    // lands on entry 5 instead.
    host.key(GameHost.RIGHT_SOFT);
    assertEquals(2, host.getInt("screenState"));
    assertEquals(1, host.getInt("cursorIndex"));
    host.key(GameHost.RIGHT);
    host.key(GameHost.FIRE);
    assertEquals(120, host.getInt("screenState"));
    host.set("gameStarted", Boolean.TRUE);
    host.key(GameHost.RIGHT_SOFT);
    assertEquals(2, host.getInt("screenState"));
    assertEquals(5, host.getInt("cursorIndex"));
  }
  
  @Test
  public void hidingTheCanvasOpensTheMenu()
  {
    host.set("screenState", Integer.valueOf(120));
    // While beforeFirstGame is set, hiding and showing opens the plain menu on entry 0.
    host.hideAndShow();
    assertEquals(2, host.getInt("screenState"));
    assertEquals(0, host.getInt("cursorIndex"));
    assertFalse((Boolean) host.get("extendedMenu"));
    // Once a game has started, the menu opens on entry 5.
    host.set("beforeFirstGame", Boolean.FALSE);
    host.set("screenState", Integer.valueOf(120));
    host.hideAndShow();
    assertEquals(5, host.getInt("cursorIndex"));
    assertTrue((Boolean) host.get("extendedMenu"));
  }
}
