/*
 * Checks the rules of play on one freshly started host, each test first reaching play through
 * newGame unless the previous one left it there. Boards are checker rows edited with put, so only
 * the planted cells can match; keys move the cursor from the top left, and fire marks then clears.
 * Results are read from matchCount, cells, itemCounts, timers and the saved stores. A test that
 * swaps shared state, such as the random source, puts it back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
  private static GameHost host;
  
  @BeforeClass
  public static void startHost()
  {
    host = GameHost.start();
  }
  
  @Before
  public void inPlay()
  {
    if (host.getInt("screenState") != 10) {
      host.newGame();
    }
  }
  
  /**
   * Returns the row with the char at col replaced; col must lie within 0 to 12.
   */
  private static String put(String row, int col, char kind)
  {
    return row.substring(0, col) + kind + row.substring(col + 1);
  }
  
  private static int[] counts()
  {
    return (int[]) host.get("itemCounts");
  }
  
  @Test
  public void onlySideBySideTilesOfOneKindFormAGroup()
  {
    String[] rows = GameHost.checker();
    // Kind 2 at (15,0), (15,1), (14,1), (13,1), (13,2) is a path of five; (12,3) meets (13,2) only
    // corner to corner, so it stays out.
    rows[15] = put(put(rows[15], 0, '2'), 1, '2');
    rows[14] = put(rows[14], 1, '2');
    rows[13] = put(put(rows[13], 1, '2'), 2, '2');
    rows[12] = put(rows[12], 3, '2');
    // Emptying (0,12) leaves a cell where fire has nothing to select.
    rows[0] = put(rows[0], 12, '.');
    host.arrange(() -> {}, rows);
    host.keys(GameHost.DOWN, 15);
    host.key(GameHost.FIRE);
    assertEquals(5, host.getInt("matchCount"));
    assertEquals(8, host.cell(13, 2));
    assertEquals(2, host.cell(12, 3));
    // (14,0) is a 0 beside the group and must stay unmarked.
    assertEquals(0, host.cell(14, 0));
    host.key(Canvas.KEY_STAR);
    host.keys(GameHost.UP, 15);
    host.keys(GameHost.RIGHT, 12);
    host.key(GameHost.FIRE);
    assertEquals(0, host.getInt("selecting"));
  }
  
  @Test
  public void anEmptiedColumnIsClosedUpFromTheRight()
  {
    String[] rows = GameHost.checker();
    for (int r = 0; r < 16; r++) {
      // Column 3 keeps only two kind 2 tiles, at rows 14 and 15, so clearing them empties it: 208
      // - 14 = 194 tiles, 192 after the clear.
      rows[r] = put(rows[r], 3, r < 14 ? '.' : '2');
    }
    host.arrange(() -> {}, rows);
    int[][] old = new int[16][];
    for (int r = 0; r < 16; r++) {
      // Each row is cloned because the board's rows are changed in place.
      old[r] = ((int[][]) host.get("board"))[r].clone();
    }
    host.keys(GameHost.DOWN, 15);
    host.keys(GameHost.RIGHT, 3);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    // An empty column 12 and clearedColumn back at -1 show that the columns right of 3 have each
    // moved one left.
    host.waitUntil(() -> host.cell(15, 12) == -1 && host.getInt("clearedColumn") == -1);
    for (int r = 0; r < 16; r++)
    {
      assertEquals(old[r][2], host.cell(r, 2));
      assertEquals(old[r][4], host.cell(r, 3));
      assertEquals(old[r][12], host.cell(r, 11));
      assertEquals(-1, host.cell(r, 12));
    }
    assertEquals(192, host.getInt("remainingTiles"));
  }
  
  @Test
  public void itemShapesSkipEmptyCellsAndUnusedItemsAreGivenBack()
  {
    String[] rows = GameHost.checker();
    rows[14] = put(rows[14], 12, '.');
    host.arrange(() -> host.set("itemCounts", new int[] { 1, 1, 1 }), rows);
    host.keys(GameHost.DOWN, 15);
    host.keys(GameHost.RIGHT, 12);
    // Item 2, a 2×2 block, pulls the cursor off the last row and column.
    host.key(Canvas.KEY_POUND);
    host.key(GameHost.LEFT);
    host.key(GameHost.FIRE);
    // The 2×2 block is moved to start at (14,11) so it fits; its empty cell is skipped, giving
    // matchCount 3 and marked kinds above 5.
    assertEquals(14, host.getInt("cursorRow"));
    assertEquals(11, host.getInt("cursorCol"));
    host.key(GameHost.FIRE);
    assertEquals(3, host.getInt("matchCount"));
    assertEquals(-1, host.cell(14, 12));
    assertTrue(host.cell(15, 12) > 5 && host.cell(14, 11) > 5);
    host.key(Canvas.KEY_STAR);
    assertArrayEquals(new int[] { 1, 1, 1 }, counts());
    // Item 1, a row of three, keeps the cursor three columns from the edge; '*' gives it back.
    host.key(Canvas.KEY_POUND);
    host.key(GameHost.RIGHT);
    host.key(GameHost.FIRE);
    assertEquals(10, host.getInt("cursorCol"));
    host.key(Canvas.KEY_STAR);
    assertArrayEquals(new int[] { 1, 1, 1 }, counts());
    assertEquals(0, host.getInt("targetIndex"));
    // Item 0 takes one tile.
    host.key(Canvas.KEY_POUND);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    assertEquals(1, host.getInt("matchCount"));
    // Item 0 marks just the cursor tile; (15,10) keeps its plain checker kind, (15+10)%2 = 1.
    assertEquals(host.cell(15, 10), (15 + 10) % 2);
    host.key(GameHost.FIRE);
    host.waitUntil(() -> host.cell(0, 10) == -1);
    // With no item 0 left, the picker arms nothing.
    host.key(Canvas.KEY_POUND);
    host.key(GameHost.FIRE);
    assertEquals(10, host.getInt("screenState"));
    assertEquals(0, host.getInt("targetIndex"));
    assertArrayEquals(new int[] { 0, 1, 1 }, counts());
  }
  
  @Test
  public void bigGroupsMayGiveAnItemAndCountsStopAtNine()
  {
    // next is an array so the fake Random returns whatever the test sets later.
    int[] next = { 1 };
    String[] rows = GameHost.checker();
    // A run of nine kind 2 on row 15, and columns of six at rows 10 to 15, kind 2 in column 12 and
    // kind 3 in column 10, each cut off by checker tiles.
    for (int i = 0; i < 9; i++) {
      rows[15] = put(rows[15], i, '2');
    }
    for (int r = 10; r < 16; r++)
    {
      rows[r] = put(rows[r], 12, '2');
      rows[r] = put(rows[r], 10, '3');
    }
    host.arrange(() ->
    {
      host.set("itemCounts", new int[] { 8, 0, 9 });
      host.set("random", new Random()
      {
        public int nextInt()
        {
          return next[0];
        }
      });
    }, rows);
    host.keys(GameHost.DOWN, 15);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    // With nextInt 1 the nine-group picks reward item 2, already at 9, so nothing is added though
    // animTimer is 100.
    assertEquals(2, host.getInt("rewardIndex"));
    assertEquals(100, host.getInt("animTimer"));
    assertArrayEquals(new int[] { 8, 0, 9 }, counts());
    host.keys(GameHost.RIGHT, 12);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    // The six-group in column 12 then gives item 0, raising it from 8 to the cap of 9.
    assertArrayEquals(new int[] { 9, 0, 9 }, counts());
    next[0] = -1;
    host.keys(GameHost.LEFT, 2);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    // With nextInt -1 the column 10 group gives no reward, and animTimer is only 10.
    assertEquals(10, host.getInt("animTimer"));
    assertArrayEquals(new int[] { 9, 0, 9 }, counts());
    // A real Random goes back so later tests on the shared host deal normally.
    host.set("random", new Random());
  }
  
  @Test
  public void tileKindsTimeAndPhotoFollowTheLevel()
  {
    // Each row holds a level, its expected tileKinds and the photo colour at (5,5).
    int[][] expected = { { 2, 4, 0x3c5a3c }, { 4, 4, 0x5a3c3c }, { 5, 5, 0x5a3c3c },
      { 10, 5, 0x645a32 }, { 11, 6, 0x645a32 }, { 15, 6, 0x464646 } };
    for (int[] e : expected)
    {
      host.arrange(() ->
      {
        host.set("level", Integer.valueOf(e[0]));
        // Setting screenState to 1001 is expected to rebuild the level from the level field.
        host.set("screenState", Integer.valueOf(1001));
      });
      host.waitFor("screenState", Integer.valueOf(10));
      host.waitFor("phase", Integer.valueOf(2));
      assertEquals(e[1], host.getInt("tileKinds"));
      // The limit loses 10 per level from 2500; level 15 gets 2350.
      assertEquals(2500 - 10 * e[0], host.getInt("timeLimit"));
      for (int[] row : (int[][]) host.get("board")) {
        assertTrue(Arrays.stream(row).allMatch(kind -> kind >= 0 && kind < e[1]));
      }
      host.waitUntil(() -> host.pixel(5, 5) == e[2]);
    }
  }
  
  @Test
  public void onlyANewBestIsSavedAndLevelFifteenEndsTheGame() throws Exception
  {
    String[] rows = new String[16];
    Arrays.fill(rows, ".............");
    rows[15] = "00...........";
    host.arrange(() ->
    {
      host.set("level", Integer.valueOf(3));
      host.set("itemCounts", new int[] { 1, 2, 3 });
      // Store 1 gets counts 1, 2, 3 saved at level 3 and store 0 the level 9 record; play then
      // runs level 3 with counts 4, 5, 6.
      host.canvas.saveRecord(1);
      host.set("level", Integer.valueOf(9));
      host.canvas.saveRecord(0);
      host.set("level", Integer.valueOf(3));
      host.set("itemCounts", new int[] { 4, 5, 6 });
    }, rows);
    host.keys(GameHost.DOWN, 15);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    host.waitFor("stateTimer", Integer.valueOf(17));
    // Clearing level 3 gives 4, below the stored 9, so both stores keep their values.
    assertEquals(9, GameHost.stored("0"));
    assertEquals(123, GameHost.stored("1"));
    host.key(GameHost.FIRE);
    host.waitFor("screenState", Integer.valueOf(10));
    host.waitFor("boardState", Integer.valueOf(1));
    host.arrange(() -> host.set("level", Integer.valueOf(15)), rows);
    host.keys(GameHost.DOWN, 15);
    host.key(GameHost.FIRE);
    host.key(GameHost.FIRE);
    host.waitUntil(() -> host.pixel(60, 60) == 0xff00a0);
    host.waitFor("stateTimer", Integer.valueOf(17));
    // At level 15 the clear saves 16, and fire then goes to the plain menu on entry 0.
    assertEquals(16, GameHost.stored("0"));
    host.key(GameHost.FIRE);
    assertEquals(2, host.getInt("screenState"));
    assertEquals(0, host.getInt("cursorIndex"));
  }
}
