/*
 * Plays the board on one shared headless host, started once at the sound prompt and answered with
 * the right soft key. Each test reaches a fresh game through newGame or the menu, writes a board
 * with arrange, then drives keys and checks fields read by name, board cells, saved records and
 * screen pixels. Because the host is shared, no test relies on where the previous one left the
 * game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest
{
  private static GameHost host;
  
  @BeforeClass
  public static void startGame()
  {
    host = GameHost.atSoundPrompt();
    // Right soft answers the prompt with the tune left off.
    host.key(GameHost.RIGHT_SOFT);
  }
  
  @Test
  public void newGameShowsLoadingThenLevelOneAndTheIntro()
  {
    // Entry 0 is the one fire turns into a new game, the same route newGame takes.
    host.arrange(() -> host.canvas.enterMenu(false, 0));
    // These pixels may show for only a few frames of loading and the intro, so each is latched the
    // first time it is seen.
    boolean[] seen = new boolean[3];
    host.key(GameHost.FIRE);
    host.waitUntil(() ->
    {
      seen[0] |= host.pixel(70, 150) == 0xc8c8c8;
      seen[1] |= host.pixel(100, 140) == 0x00ff78;
      seen[2] |= host.pixel(150, 175) == 0x00ff78;
      return host.getInt("screenState") == 10 && host.getInt("phase") == 2 && host.getInt("boardState") == 1;
    });
    assertArrayEquals(new boolean[] { true, true, true }, seen);
    assertEquals(1, host.getInt("level"));
    // 2490 is 2500 minus 10 for level 1, the rule RulesTest checks for other levels.
    assertEquals(2490, host.getInt("timeLimit"));
    int[][] board = (int[][]) host.get("board");
    assertEquals(16, board.length);
    for (int[] row : board)
    {
      assertEquals(13, row.length);
      for (int kind : row) {
        assertTrue(kind >= 0 && kind < 3);
      }
    }
    // Photo p-0 around the board, and the level "01" in the bar: digit 0 is white, 1 red.
    host.waitUntil(() -> host.pixel(5, 5) == 0x3c5a3c && host.pixel(58, 306) == 0xffffff && host.pixel(68, 306) == 0xff0000);
  }
  
  @Test
  public void levelTenReadsOneZero()
  {
    host.newGame();
    // Only the level changes and no rows are given, so arrange does not wait for the board; "10"
    // puts the red digit first, the mirror of level 1's "01".
    host.arrange(() -> host.set("level", Integer.valueOf(10)));
    host.waitUntil(() -> host.pixel(58, 306) == 0xff0000 && host.pixel(68, 306) == 0xffffff);
  }
  
  @Test
  public void fireSelectsAndClearsAGroupThatFallsAndGivesTime()
  {
    host.newGame();
    // Kind 2 at (14,0), (15,0) and (15,1) makes one touching group of three in a checker where no
    // other pair matches.
    String[] rows = GameHost.checker();
    rows[14] = "2" + rows[14].substring(1);
    rows[15] = "22" + rows[15].substring(2);
    host.arrange(() -> host.set("timeLeft", Integer.valueOf(1000)), rows);
    // Fifteen downs and two rights reach (15,2), a kind 1 with no matching neighbour, so fire
    // starts no selection.
    host.keys(GameHost.DOWN, 15);
    host.keys(GameHost.RIGHT, 2);
    host.key(GameHost.FIRE);
    assertEquals(0, host.getInt("selecting"));
    // Key 4 moves left to (15,1); fire marks its group, a marked tile reading its kind plus 6 (2
    // becomes 8).
    host.key(Canvas.KEY_NUM4);
    host.key(GameHost.FIRE);
    assertEquals(8, host.cell(14, 0));
    assertEquals(8, host.cell(15, 1));
    host.key(Canvas.KEY_STAR);
    assertEquals(2, host.cell(14, 0));
    // After '*' drops the marks, key 5 marks the group again as fire would.
    host.key(Canvas.KEY_NUM5);
    // The second fire, handled on the host's event thread between two frames.
    int[] gained = new int[1];
    // The clearing fire and both reads of timeLeft share one slot on the host thread, so no frame
    // can tick the clock between them.
    host.arrange(() ->
    {
      int before = host.getInt("timeLeft");
      host.canvas.keyPressed(GameHost.FIRE);
      gained[0] = host.getInt("timeLeft") - before;
    });
    assertEquals(33, gained[0]);
    // The group size, 3, floats up: level digit 3 is blue.
    host.waitUntil(() -> host.pixel(92, 132) == 0x0000ff);
    host.waitUntil(() -> host.cell(0, 0) == -1 && host.cell(1, 0) == -1 && host.cell(0, 1) == -1);
    // Falling tiles keep their kind: (15,0) takes old (13,0), a 1; (14,0) old (12,0), a 0; (15,1)
    // old (14,1), a 1. 208 tiles less 3 leaves 205.
    assertEquals(1, host.cell(15, 0));
    assertEquals(0, host.cell(14, 0));
    assertEquals(1, host.cell(15, 1));
    assertEquals(205, host.getInt("remainingTiles"));
  }
  
  @Test
  public void itemPickerArmsAnItemThatMarksAndClearsOrIsGivenBack()
  {
    host.newGame();
    host.arrange(() -> host.set("itemCounts", new int[] { 3, 1, 1 }), GameHost.checker());
    host.key(Canvas.KEY_POUND);
    assertEquals(20, host.getInt("screenState"));
    // Right picks item 1 and fire arms it: play resumes, targetIndex becomes 2 and one item 1 is
    // taken.
    host.key(GameHost.RIGHT);
    host.key(GameHost.FIRE);
    assertEquals(10, host.getInt("screenState"));
    assertEquals(2, host.getInt("targetIndex"));
    assertEquals(0, ((int[]) host.get("itemCounts"))[1]);
    // Item 1 marks three cells in a row from the cursor: kinds 0, 1, 0 read 6, 7, 6, and (0,3) is
    // left alone.
    host.key(GameHost.FIRE);
    assertEquals(6, host.cell(0, 0));
    assertEquals(7, host.cell(0, 1));
    assertEquals(6, host.cell(0, 2));
    assertEquals(1, host.cell(0, 3));
    host.key(Canvas.KEY_STAR);
    assertEquals(0, host.cell(0, 0));
    assertEquals(1, ((int[]) host.get("itemCounts"))[1]);
    host.key(Canvas.KEY_POUND);
    // This time key 6 picks item 1, and three fires arm, mark and clear; with nothing above row 0
    // the three cells end empty.
    host.key(Canvas.KEY_NUM6);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    host.waitUntil(() -> host.cell(0, 0) == -1 && host.cell(0, 1) == -1 && host.cell(0, 2) == -1);
    assertEquals(1, host.cell(0, 3));
    assertEquals(0, ((int[]) host.get("itemCounts"))[1]);
  }
  
  @Test
  public void rightSoftPausesTheClockUntilPressedAgain() throws Exception
  {
    host.newGame();
    host.key(GameHost.RIGHT_SOFT);
    assertEquals(140, host.getInt("screenState"));
    host.waitUntil(() -> host.pixel(95, 152) == 0x1d97fc);
    int left = host.getInt("timeLeft");
    // timeLeft must hold over the sleep, then fall once the second right soft resumes play.
    Thread.sleep(600);
    assertEquals(left, host.getInt("timeLeft"));
    host.key(GameHost.RIGHT_SOFT);
    host.waitUntil(() -> host.getInt("timeLeft") < left);
  }
  
  @Test
  public void leftSoftOpensTheMenuOnResumeWhichReturnsToTheSameBoard()
  {
    host.newGame();
    int[][] board = (int[][]) host.get("board");
    // The board is kept as a string because the array is changed in place, so its reference alone
    // could not show a change.
    String before = Arrays.deepToString(board);
    host.key(GameHost.LEFT_SOFT);
    assertEquals(2, host.getInt("screenState"));
    assertEquals(5, host.getInt("cursorIndex"));
    host.key(GameHost.FIRE);
    assertEquals(10, host.getInt("screenState"));
    assertEquals(before, Arrays.deepToString((int[][]) host.get("board")));
    host.waitUntil(() -> host.pixel(5, 5) == 0x3c5a3c);
  }
  
  @Test
  public void clearingTheLastTileSavesTheBestAndStartsTheNextLevel() throws Exception
  {
    host.newGame();
    String[] rows = new String[16];
    Arrays.fill(rows, ".............");
    rows[14] = "0............";
    rows[15] = "0............";
    host.arrange(() ->
    {
      host.set("itemCounts", new int[] { 9, 0, 7 });
      host.set("maxLevel", Integer.valueOf(1));
      // Seeding store 0 at maxLevel 1 makes clearing level 1 a new best.
      host.canvas.saveRecord(0);
    }, rows);
    host.keys(GameHost.DOWN, 15);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    host.waitFor("screenState", Integer.valueOf(200));
    host.waitUntil(() -> host.pixel(40, 85) == 0xffc800);
    // By stateTimer 17 store 0 holds 2 and store 1 the counts 9, 0, 7 as the digits of 907.
    host.waitFor("stateTimer", Integer.valueOf(17));
    assertEquals(0x1d97fc, host.pixel(75, 155));
    assertEquals(2, GameHost.stored("0"));
    assertEquals(907, GameHost.stored("1"));
    host.key(GameHost.FIRE);
    host.waitFor("screenState", Integer.valueOf(10));
    assertEquals(2, host.getInt("level"));
  }
  
  @Test
  public void timeRunningOutCoversTheRowsThenRestartsTheSameLevel()
  {
    host.newGame();
    String[] rows = GameHost.checker();
    rows[0] = ".............";
    host.arrange(() ->
    {
      host.set("level", Integer.valueOf(4));
      // With timeLeft 3 the clock runs out almost at once, bringing screenState 300.
      host.set("timeLeft", Integer.valueOf(3));
    }, rows);
    host.waitFor("screenState", Integer.valueOf(300));
    host.waitUntil(() -> host.pixel(21, 28) == 0x5a5a5a);
    host.waitUntil(() -> host.getInt("stateTimer") > 27);
    assertEquals(0, host.pixel(5, 5));
    boolean[] restart = new boolean[1];
    // Left soft restarts; the orange pixel is latched as it may show only briefly, and play
    // returns at the same level 4 with 2500 - 40 = 2460.
    host.key(GameHost.LEFT_SOFT);
    host.waitUntil(() ->
    {
      restart[0] |= host.pixel(118, 140) == 0xff5000;
      return host.getInt("gameMode") == 0 && host.getInt("boardState") == 1;
    });
    assertTrue(restart[0]);
    assertEquals(4, host.getInt("level"));
    assertEquals(2460, host.getInt("timeLimit"));
  }
}
