/*
 * Runs a grid puzzle game on a 240×320 full-screen canvas. The player removes groups of touching
 * same-kind tiles against a countdown, and three kinds of pickup items can help. A background
 * thread (run) loops: it turns music on or off according to musicState, then calls advanceFrame,
 * which sleeps and forces a synchronous repaint. paint both draws the current screen and moves it
 * forward, so gravity, column sliding, the countdown, level completion and screen changes all
 * happen while painting. keyPressed changes the shared state according to screenState. Images are
 * loaded and dropped per screen through loadStateImages and releaseStateImages, and record stores
 * "0" and "1" keep the highest level and the item counts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * A nonzero value makes screen 555 skip loading its photo for one frame and then resets to 0.
   */
  private int skipPhotoLoad;
  public Default midlet;
  public Runtime runtime;
  private Random random;
  private Graphics graphics;
  public RecordStore recordStore;
  /**
   * Milliseconds that advanceFrame sleeps on top of the 100 ms sleep in run, so one frame takes
   * about 145 ms.
   */
  private int frameDelay;
  private boolean needRedraw;
  private boolean soundEnabled;
  /**
   * Chooses the branch taken in paint, advanceFrame and keyPressed. Values used: 0 logo, 1 splash,
   * -2000 sound prompt, 2 main menu, 10 playing board, 20 item picker, 110 and 111 help pages, 120
   * about page, 140 pause, 200 level cleared, 300 game over, 555 photo view, 1000 and 1001
   * loading, plus 100, 123, -2 and -3.
   */
  private int screenState;
  /**
   * Frame counter for the current screen. Each screen gives its own meaning to the counts, and
   * most transitions reset it to 0.
   */
  private int stateTimer;
  private int optionIndex;
  private int cursorIndex;
  /**
   * On the board, 0 right after startNewGame and 2 after the first board frame. 100 marks an
   * options screen opened from the in-game menu. On screen -3 it selects the music row (0) or the
   * effects row (1).
   */
  private int phase;
  /**
   * A negative value keeps run calling startMusic, and a positive value keeps it calling
   * stopMusic. Menu entry 3 swaps between 1 and -1.
   */
  private int musicState;
  private int sfxSetting;
  /**
   * 1 while the board is live, 0 during the short intro that plays before play begins.
   */
  private int boardState;
  private int displayValue;
  private int level;
  private int maxLevel;
  private int remainingTiles;
  private int tileKinds;
  private int tileSize;
  public int lineHeight = 24;
  /**
   * -10 before any game. 0 for a normal game, 1 after running out of time (the intro then shows
   * the restart image), 2 when moving on to the next level. startNewGame loads the inventory
   * images only when this is 0.
   */
  private int gameMode;
  /**
   * timeLeft and timeLimit count board frames, not seconds. timePerTile is the bonus added for
   * each cleared tile.
   */
  private int timeLeft;
  private int timeLimit;
  private int timePerTile;
  // Cell values: -1 empty, 0..5 tile kinds, +6 while selected, 12 and 13 while being cleared.
  private int[][] board;
  /**
   * Set to 1 when the last level (15) is cleared. The level-cleared screen then shows its third
   * image and sends the next key press to the main menu instead of the next level.
   */
  private int resumeFlag;
  private int cursorCol;
  private int cursorRow;
  /**
   * 1 while a group or an item area is marked and waits for a second confirm. Cursor movement is
   * blocked while it is set.
   */
  private int selecting;
  /**
   * Index into targetImages for the cursor frame: 0 plain, otherwise the armed item slot plus one.
   */
  private int targetIndex;
  private int boardOffsetX;
  private int boardOffsetY;
  private int boardCols;
  private int boardRows;
  private int drawColumns;
  private int drawRows;
  /**
   * Size of the current selection. It still holds that size when the second confirm clears the
   * tiles and picks the reward.
   */
  private int matchCount;
  /**
   * Leftmost column found empty on this frame, or -1. While it is 0 or more, one column slides
   * left per frame.
   */
  private int clearedColumn;
  /**
   * Distance from clearedColumn to the next non-empty column to its right, worked out by
   * scanEmptyColumns.
   */
  private int slideStep;
  private int[] columnFill;
  /**
   * Also drives animations. 10 to 14 floats the match count, 100 to 104 floats a reward item, 2
   * sends the board to game over, and 1000 marks the loading screen.
   */
  private int animTimer;
  private int armedItem;
  /**
   * Extra rows and columns that the armed item covers beyond the cursor cell. Cursor movement
   * keeps cursor + extra inside the board.
   */
  private int selectionExtraCols;
  private int selectionExtraRows;
  /**
   * Each count stays within 0..9 because saveRecord packs the three counts as decimal digits of
   * one int. Rewards stop adding at 9.
   */
  private int[] itemCounts;
  /**
   * Slot in itemCounts and itemImages for the item most recently awarded.
   */
  private int rewardIndex;
  private Image[] digitImages;
  private Image[] largeDigitImages;
  private Image[] tileImages;
  private Image[] targetImages;
  private Image inventoryImage;
  private Image[] overImages;
  private Image[] itemImages;
  private Image plusImage;
  private Image uiImage;
  private Image bgImage;
  private Image networkImage;
  private Image splashImage;
  private Image mainMenuImage;
  private Image menuImage;
  private Image arrowImage;
  private Image patternImage;
  private Image photoImage;
  private int unusedCounter;
  /**
   * Top of the one-line menu label strip: 320 - 50 = 270.
   */
  private int menuY;
  private boolean gameStarted;
  /**
   * true when the main menu has a sixth entry (index 5) that resumes the current board.
   */
  private boolean extendedMenu;
  private boolean hintsEnabled;
  /**
   * Vertical offset of the help and about text. It starts at 10 and moves in 18 px steps.
   */
  private int textScrollY;
  private InputStream midiStream;
  /**
   * A single player shared by every instance, created by loadMusicPlayer.
   */
  public static Player midiPlayer;
  /**
   * true until a game is first started from the main menu. hideNotify uses it to choose which menu
   * to open.
   */
  private boolean beforeFirstGame;
  /**
   * run loops while this is true. stopRunning clears it, and the MIDlet is then destroyed.
   */
  private boolean running;
  
  public GameCanvas(Default owner)
  {
    // The layout below assumes the fixed 240×320 size that getScreenWidth and getScreenHeight
    // report.
    setFullScreenMode(true);
    this.running = true;
    this.beforeFirstGame = true;
    this.textScrollY = 10;
    this.hintsEnabled = true;
    this.extendedMenu = false;
    this.menuY = (getScreenHeight() - 50);
    this.unusedCounter = 0;
    this.stateTimer = 0;
    this.runtime = Runtime.getRuntime();
    this.random = new Random();
    this.recordStore = null;
    this.frameDelay = 45;
    this.needRedraw = true;
    this.soundEnabled = true;
    this.musicState = 1;
    this.sfxSetting = 1;
    this.tileSize = 16;
    // -10 differs from 0, so a game started some other way than from the menu skips the inventory
    // image load in startNewGame.
    this.gameMode = -10;
    this.gameStarted = false;
    this.boardOffsetX = 8;
    this.itemCounts = new int[3];
    this.digitImages = new Image[10];
    this.largeDigitImages = new Image[10];
    this.bgImage = null;
    this.midlet = owner;
    // The thread starts with screenState still at its default 0, so the first frames show the logo
    // screen.
    new Thread(this).start();
    try
    {
      this.tileImages = new Image[15];
      this.targetImages = new Image[4];
      this.itemImages = new Image[3];
      // One loop loads 15 tile images (b0..b14), 10 small and 10 large digits, 4 cursor frames and
      // 3 item images. The first missing resource ends the loading, and the exception is
      // swallowed.
      for (int i = 0; i < 15; i++)
      {
        if (i < 10)
        {
          this.digitImages[i] = Image.createImage("/" + i + ".png");
          this.largeDigitImages[i] = Image.createImage("/L" + i + ".png");
        }
        if (i < 4) {
          this.targetImages[i] = Image.createImage("/tar" + i + ".png");
        }
        if (i < 3) {
          this.itemImages[i] = Image.createImage("/item" + i + ".png");
        }
        this.tileImages[i] = Image.createImage("/b" + i + ".png");
      }
      this.uiImage = Image.createImage("/ui.png");
      this.networkImage = Image.createImage("/net.png");
      this.splashImage = Image.createImage("/sp.png");
      // Loaded here, but music only plays once musicState turns negative.
      loadMusicPlayer();
    }
    catch (Exception e) {}
  }
  
  /**
   * Every layout value depends on this fixed height, and it becomes 0 if the check values do not
   * match.
   */
  public int getScreenHeight()
  {
    if (checkValue6 != IntegrityTable.checkTable[6])
    {
      return 0;
    }
    return 320;
  }
  
  public int getScreenWidth()
  {
    if (checkValue3 != IntegrityTable.checkTable[3])
    {
      return 0;
    }
    return 240;
  }
  
  /**
   * Writes one int to the record store named by the decimal id. For id 0 that is the current
   * level. For id 1 it is the item counts packed as hundreds, tens and ones, so counts 3, 1, 1
   * become 311. Any other id writes 0.
   */
  public void saveRecord(int recordId)
  {
    if (checkValue0 != IntegrityTable.checkTable[0])
    {
      return;
    }
    try
    {
      // Passing true creates the store when it does not exist yet.
      this.recordStore = RecordStore.openRecordStore(Integer.toString(recordId), true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      int value = 0;
      if (recordId == 0) {
        value = this.level;
      } else if (recordId == 1) {
        value = this.itemCounts[0] * 100 + this.itemCounts[1] * 10 + this.itemCounts[2];
      }
      dataStream.writeInt(value);
      byte[] data = byteStream.toByteArray();
      try
      {
        // Each store holds a single record. The first save adds it, and later saves overwrite
        // record id 1.
        if (this.recordStore.getNumRecords() == 0) {
          this.recordStore.addRecord(data, 0, data.length);
        } else {
          this.recordStore.setRecord(1, data, 0, data.length);
        }
      }
      catch (Exception e) {}
    }
    catch (Exception e) {}finally
    {
      try
      {
        this.recordStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
    try
    {
      this.recordStore.closeRecordStore();
    }
    catch (Exception e) {}
    // Asks for garbage collection after each save, as the image loaders also do.
    System.gc();
  }
  
  /**
   * Reads back what saveRecord wrote. Id 0 fills maxLevel, not level. Id 1 unpacks the counts, so
   * 311 gives 3, 1, 1. An empty store yields maxLevel 1, or counts 3, 1, 1.
   */
  public void loadRecord(int recordId)
  {
    if (checkValue7 != IntegrityTable.checkTable[7])
    {
      return;
    }
    try
    {
      this.recordStore = RecordStore.openRecordStore(Integer.toString(recordId), true);
      if (this.recordStore.getNumRecords() == 0)
      {
        if (recordId == 0) {
          this.maxLevel = 1;
        } else if (recordId == 1)
        {
          this.itemCounts[0] = 3;
          this.itemCounts[1] = 1;
          this.itemCounts[2] = 1;
        }
      }
      else
      {
        try
        {
          ByteArrayInputStream byteStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
          int value = new DataInputStream(byteStream).readInt();
          if (recordId == 0) {
            this.maxLevel = value;
          } else if (recordId == 1)
          {
            // Unpacking reverses the decimal packing: 311 / 100 = 3, 311 % 100 / 10 = 1 and 311 %
            // 10 = 1.
            this.itemCounts[0] = (value / 100);
            this.itemCounts[1] = (value % 100 / 10);
            this.itemCounts[2] = (value % 10);
          }
        }
        catch (Exception e) {}
      }
    }
    catch (Exception e) {}finally
    {
      try
      {
        this.recordStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
    try
    {
      this.recordStore.closeRecordStore();
    }
    catch (Exception e) {}
    System.gc();
  }
  
  /**
   * Loads the images that one screen needs. Ids with no branch here load nothing, yet still
   * trigger a garbage collection.
   */
  public void loadStateImages(int stateId)
  {
    if (checkValue5 != IntegrityTable.checkTable[5])
    {
      return;
    }
    try
    {
      if (stateId == 10)
      {
        this.inventoryImage = Image.createImage("/inven.png");
        this.plusImage = Image.createImage("/plus.png");
      }
      else if (stateId == 12)
      {
        // Each background photo serves three levels: levels 1 to 3 use p-0 and levels 4 to 6 use
        // p-1.
        this.photoImage = Image.createImage("/photo/p-" + (this.level - 1) / 3 + ".png");
        try
        {
          // The overlay is big.png when level % 3 is 1 or 0, and small.png when it is 2. paint
          // draws the overlay only when level % 3 != 0, so every third level shows the photo
          // without an overlay.
          if ((this.level % 3 == 1) || (this.level % 3 == 0)) {
            this.patternImage = Image.createImage("/big.png");
          } else if (this.level % 3 == 2) {
            this.patternImage = Image.createImage("/small.png");
          }
        }
        catch (Exception e) {}
      }
      else if (stateId == 2)
      {
        this.mainMenuImage = Image.createImage("/mainmenu.png");
        this.menuImage = Image.createImage("/menu.png");
        this.arrowImage = Image.createImage("/imgjt.png");
      }
      else if (stateId == 555)
      {
        System.gc();
      }
      else if (stateId == 200)
      {
        this.overImages = new Image[3];
        for (int k = 0; k < 3; k++) {
          this.overImages[k] = Image.createImage("/over" + k + ".png");
        }
      }
    }
    catch (Exception e) {}
    System.gc();
  }
  
  /**
   * Drops the images held for one screen so their memory can be reclaimed. The ids match those of
   * loadStateImages, and id 1 also drops the logo and splash images once the splash is done.
   */
  public void releaseStateImages(int stateId)
  {
    if (checkValue7 != IntegrityTable.checkTable[7])
    {
      return;
    }
    if (stateId == 10)
    {
      this.inventoryImage = null;
      this.plusImage = null;
    }
    else if (stateId == 12)
    {
      this.photoImage = null;
      this.patternImage = null;
    }
    else if (stateId == 2)
    {
      this.menuImage = null;
      this.arrowImage = null;
      this.mainMenuImage = null;
    }
    else if (stateId == 555)
    {
      this.bgImage = null;
    }
    else if (stateId == 200)
    {
      this.overImages = null;
    }
    else if (stateId == 1)
    {
      this.networkImage = null;
      this.splashImage = null;
    }
    System.gc();
  }
  
  /**
   * Sets up a board for the current level and switches to the play screen. Board size, tile kinds
   * and time limit come from level. For example, level 5 gives 13 columns, 16 rows, 5 tile kinds
   * and a limit of 2500 - 50 = 2450 frames.
   */
  public void startNewGame()
  {
    if (checkValue6 != IntegrityTable.checkTable[6])
    {
      return;
    }
    if (this.gameMode == 0)
    {
      loadStateImages(10);
      loadStateImages(11);
    }
    loadStateImages(12);
    this.boardCols = 13;
    // 320 / 20 = 16 rows of 16 px tiles.
    this.boardRows = (getScreenHeight() / 20);
    // Tile kinds: 3 for level 1, 4 for levels 2 to 4, 5 for levels 5 to 10, and 6 from level 11.
    if (this.level < 2) {
      this.tileKinds = 3;
    } else if (this.level < 5) {
      this.tileKinds = 4;
    } else if (this.level < 11) {
      this.tileKinds = 5;
    } else {
      this.tileKinds = 6;
    }
    this.drawColumns = 13;
    this.drawRows = (getScreenHeight() / 20);
    this.timeLeft = (this.timeLimit = 2500 - this.level * 10);
    this.timePerTile = 11;
    this.armedItem = 0;
    this.boardOffsetY = 10;
    this.columnFill = new int[this.boardCols];
    for (int j = 0; j < this.boardCols; j++) {
      this.columnFill[j] = 5;
    }
    fillBoard();
    this.cursorCol = 0;
    this.cursorRow = 0;
    this.selecting = 0;
    this.targetIndex = 0;
    // boardState 1 with phase 0 makes the first board frame draw the full board and then switch to
    // the intro. The intro sets boardState back to 1 when it finishes.
    this.boardState = 1;
    this.phase = 0;
    this.stateTimer = 0;
    this.screenState = 10;
    this.gameStarted = true;
    this.animTimer = 0;
    this.clearedColumn = -1;
    this.selectionExtraRows = 0;
    this.selectionExtraCols = 0;
  }
  
  /**
   * Replaces the board with a fresh one that has a random kind in every cell, so no cell starts
   * empty. remainingTiles counts down to zero as tiles are cleared: 16 × 13 = 208.
   */
  public void fillBoard()
  {
    if (checkValue3 != IntegrityTable.checkTable[3])
    {
      return;
    }
    this.board = new int[this.boardRows][this.boardCols];
    this.remainingTiles = (this.boardRows * this.boardCols);
    for (int j = 0; j < this.boardRows; j++) {
      for (int k = 0; k < this.boardCols; k++) {
        this.board[j][k] = randomIndex(this.tileKinds);
      }
    }
  }
  
  /**
   * Loads the named image again on every call and draws it through the Graphics captured in paint
   * while screenState was 0, not through the paint call's own Graphics.
   */
  public void drawNamedImage(String name, int x, int y, int anchor)
  {
    if (checkValue1 != IntegrityTable.checkTable[1])
    {
      return;
    }
    try
    {
      this.graphics.drawImage(Image.createImage("/" + name + ".png"), x, y, anchor);
    }
    catch (Exception e) {}
  }
  
  /**
   * Draws up to three small digits, with the most significant first and 4 px apart, 119 px below
   * the y it is given. Callers pass single digits: level 12 is drawn as 1 at x 57 and 2 at x 67,
   * both at y 320 - 135 + 119 = 304.
   */
  public void drawNumber(Graphics g, int number, int x, int y)
  {
    if (checkValue4 != IntegrityTable.checkTable[4])
    {
      return;
    }
    int digitCount;
    if (number / 100 > 0) {
      digitCount = 3;
    } else if (number / 10 > 0) {
      digitCount = 2;
    } else {
      digitCount = 1;
    }
    // digits holds the least significant digit at index 0, so 57 becomes {7, 5}. The loop below
    // runs k from digitCount down to 1 and draws digits[k - 1] at offset (digitCount - k) × 4.
    int[] digits = new int[digitCount];
    if (digitCount == 3)
    {
      digits[2] = (number / 100);
      digits[1] = (number / 10 % 10);
      digits[0] = (number % 10);
    }
    else if (digitCount == 2)
    {
      digits[1] = (number / 10);
      digits[0] = (number % 10);
    }
    else if (digitCount == 1)
    {
      digits[0] = number;
    }
    for (int k = digitCount; k > 0; k--) {
      if (number < 10) {
        g.drawImage(this.digitImages[digits[(k - 1)]], x + (digitCount - k) * 4, y + 19 + 100, Graphics.TOP | Graphics.LEFT);
      } else {
        // Numbers of two or more digits move 2 px left to stay roughly centred. 57 draws 5 at x -
        // 2 and 7 at x + 2.
        g.drawImage(this.digitImages[digits[(k - 1)]], x + (digitCount - k) * 4 - 2, y + 19 + 100, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Large-digit version of drawNumber for values 0 to 99, with digits 10 px apart and no vertical
   * offset. It shows the size of a cleared group.
   */
  public void drawLargeNumber(Graphics g, int number, int x, int y)
  {
    if (checkValue0 != IntegrityTable.checkTable[0])
    {
      return;
    }
    int digitCount;
    if (number / 10 > 0) {
      digitCount = 2;
    } else {
      digitCount = 1;
    }
    int[] digits = new int[digitCount];
    if (digitCount == 2)
    {
      digits[1] = (number / 10);
      digits[0] = (number % 10);
    }
    else if (digitCount == 1)
    {
      digits[0] = number;
    }
    for (int k = digitCount; k > 0; k--) {
      if (number < 10) {
        g.drawImage(this.largeDigitImages[digits[(k - 1)]], x + (digitCount - k) * 10, y, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(this.largeDigitImages[digits[(k - 1)]], x + (digitCount - k) * 10 - 2, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Full-screen black prompt with centred text and labels for the left and right soft keys.
   * keyPressed maps those keys to music on and music off.
   */
  public void drawSoundPrompt(Graphics g)
  {
    if (checkValue2 != IntegrityTable.checkTable[2])
    {
      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    g.setColor(16777215);
    g.drawString("是否开启声音", getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
    g.drawString("开启", 0, getScreenHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("关闭", getScreenWidth() - 2, getScreenHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
  }
  
  /**
   * Draws the current screen and also moves it forward one step, so every call (one per frame from
   * advanceFrame) changes state. On the board it applies gravity, slides columns, counts down the
   * timer and detects level completion or game over.
   */
  public void paint(Graphics g)
  {
    if (checkValue5 != IntegrityTable.checkTable[5])
    {
      return;
    }
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    if (this.screenState == -2000) {
      drawSoundPrompt(g);
    }
    if (this.screenState == 10)
    {
      try
      {
        g.drawImage(this.photoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Lays the overlay in 20 px tiles over the photo, except on every third level.
        if (this.level % 3 != 0) {
          for (int j = 0; j < 25; j++) {
            for (int m = 0; m < 15; m++) {
              g.drawImage(this.patternImage, j * 20, m * 20, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        g.drawImage(this.uiImage, 0, getScreenHeight() - this.uiImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The level is drawn as two separate digits, so values up to 99 display correctly.
        drawNumber(g, this.level / 10, 57, getScreenHeight() - 135);
        drawNumber(g, this.level % 10, 67, getScreenHeight() - 135);
        if (this.boardState == 1)
        {
          int cell = 0;
          // Columns are walked right to left, so when several columns empty on the same frame,
          // clearedColumn ends up holding the leftmost one.
          for (int j = this.drawColumns - 1; j > -1; j--) {
            for (int m = 0; m < this.drawRows; m++)
            {
              cell = this.board[m][j];
              if (cell != -1) {
                // Cells are 16 px. The board starts at x = 8 + 5 = 13 and y = 10 + 10 = 20, so
                // column 12 ends at x 221 and row 15 ends at y 276.
                g.drawImage(this.tileImages[cell], j * this.tileSize + this.boardOffsetX + 5, m * this.tileSize + this.boardOffsetY + 10, Graphics.TOP | Graphics.LEFT);
              }
              // Clearing takes two frames. A 12 cell turns into 13 and is counted off
              // remainingTiles once. On the next frame the 13 cell is removed.
              if (cell == 12)
              {
                this.board[m][j] = 13;
                this.remainingTiles -= 1;
              }
              else if (cell == 13)
              {
                // Remove the cell and let the tiles above fall down.
                this.board[m][j] = -1;
                // One bottom-up pass moves every cell above the hole down one row, which carries
                // the single hole to the top of the column. Rows are scanned top down, so a column
                // of several cleared cells is handled one cell per iteration.
                for (int n = this.boardRows - 1; n > 0; n--) {
                  if (this.board[n][j] == -1)
                  {
                    this.board[n][j] = this.board[(n - 1)][j];
                    this.board[(n - 1)][j] = -1;
                  }
                }
                // Gravity packs tiles to the bottom, so an empty bottom cell means the whole
                // column is empty.
                if (this.board[(this.boardRows - 1)][j] == -1)
                {
                  this.clearedColumn = j;
                  this.columnFill[j] = 0;
                }
              }
            }
          }
          if (this.clearedColumn > -1)
          {
            this.slideStep = 1;
            // When the empty column is the last one, nothing can slide in and the level-complete
            // check is skipped on this frame.
            if (this.clearedColumn != this.boardCols - 1)
            {
              // Example: columns 3 and 4 are empty and column 5 is not. scanEmptyColumns(4) adds
              // 1, so slideStep becomes 2 and column 5 moves into column 3.
              scanEmptyColumns(this.clearedColumn + 1);
              if (this.remainingTiles < 1)
              {
                this.level += 1;
                loadRecord(0);
                // Levels 1 to 15 can be played. A new best level saves both the level and the item
                // counts. Clearing level 15 saves 16 and sets resumeFlag.
                if (this.level < 16)
                {
                  if (this.level > this.maxLevel)
                  {
                    saveRecord(0);
                    saveRecord(1);
                  }
                  this.resumeFlag = 0;
                }
                else
                {
                  saveRecord(0);
                  this.resumeFlag = 1;
                }
                loadStateImages(200);
                this.screenState = 200;
                this.stateTimer = 0;
                return;
              }
            }
            // Shift the next non-empty column left into the emptied one.
            int row = this.boardRows - 1;
            int sourceColumn = this.clearedColumn + this.slideStep;
            // Clamped so that a run of empty columns reaching the right edge copies from the last
            // column rather than past it.
            if (sourceColumn > this.boardCols - 1) {
              sourceColumn = this.boardCols - 1;
            }
            while (row > -1)
            {
              this.board[row][this.clearedColumn] = this.board[row][sourceColumn];
              this.board[row][sourceColumn] = -1;
              row--;
            }
            // The next frame fills the following column. clearedColumn stays at 0 or more and the
            // loop above does not overwrite it unless a new column empties, so the gap closes one
            // column per frame until it reaches the right edge and returns to -1.
            if (this.clearedColumn < this.boardCols - 1) {
              this.clearedColumn += 1;
            }
            if (this.clearedColumn == this.boardCols - 1) {
              this.clearedColumn = -1;
            }
          }
          // The frame for the armed item (targetIndex 0..3) is drawn one pixel up and left of the
          // cursor cell.
          if ((this.targetIndex >= 0) && (this.targetIndex < 4)) {
            g.drawImage(this.targetImages[this.targetIndex], this.cursorCol * this.tileSize - 1 + this.boardOffsetX + 5, this.cursorRow * this.tileSize + this.boardOffsetY - 1 + 10, Graphics.TOP | Graphics.LEFT);
          }
          // The countdown drops by one per board frame. The bar is two 1 px lines, 89 px at full
          // time. With half the time left it is 89 / 2 = 44 px wide.
          this.timeLeft -= 1;
          g.setColor(8111731);
          g.fillRect(82, getScreenHeight() - 14, this.timeLeft * 89 / this.timeLimit, 1);
          g.setColor(29489);
          g.fillRect(82, getScreenHeight() - 13, this.timeLeft * 89 / this.timeLimit, 1);
          // Running out of time sets animTimer to 2. The animation check below then sees 2 and
          // switches to the game-over screen on this same frame.
          if (this.timeLeft < 0)
          {
            this.animTimer = 2;
            this.stateTimer = 0;
            this.gameMode = 1;
          }
          // Runs once per new board. On the first frame after startNewGame (phase 0) it switches
          // to the intro countdown.
          if (this.phase != 2)
          {
            if (this.phase == 0) {
              this.boardState = 0;
            }
            this.phase = 2;
            System.gc();
          }
          if ((this.animTimer > 0) && (this.remainingTiles != 0))
          {
            // animTimer 100 to 104 raises the awarded item and plus sign 1 px per frame, then ends
            // at 105. The return skips nothing further, because the board has already been drawn.
            if (this.animTimer > 99)
            {
              g.drawImage(this.itemImages[this.rewardIndex], 88, 230 - this.animTimer, Graphics.TOP | Graphics.LEFT);
              g.drawImage(this.plusImage, 72, 232 - this.animTimer, Graphics.TOP | Graphics.LEFT);
              this.animTimer += 1;
              if (this.animTimer == 105) {
                this.animTimer = 0;
              }
              return;
            }
            // animTimer 10 to 14 raises the size of the cleared group from y 130 to y 126, then
            // ends at 15.
            if (this.animTimer > 9)
            {
              drawLargeNumber(g, this.matchCount, 88, 140 - this.animTimer);
              this.animTimer += 1;
              if (this.animTimer == 15) {
                this.animTimer = 0;
              }
              return;
            }
            if (this.animTimer == 2)
            {
              this.screenState = 300;
              return;
            }
          }
          return;
        }
        // Intro countdown of 11 frames. On frames 3 and 7 it draws the two start images (or the
        // restart image on frame 3 after a time-out), and on frame 11 it returns to normal play.
        if (this.boardState == 0)
        {
          this.stateTimer += 1;
          if (this.gameMode != 1)
          {
            if (this.stateTimer == 3) {
              drawNamedImage("go", 108, (getScreenHeight() >> 1) - 30, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.stateTimer == 7) {
              drawNamedImage("go", 128, getScreenHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            }
          }
          else if (this.stateTimer == 3)
          {
            drawNamedImage("restart", 118, (getScreenHeight() >> 1) - 30, Graphics.TOP | Graphics.HCENTER);
          }
          if (this.stateTimer == 11)
          {
            // Sets gameMode back to 0 so that a later intro shows the start images and not the
            // restart image.
            this.gameMode = 0;
            System.gc();
            this.boardState = 1;
            return;
          }
        }
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return;
      }
    }
    if (this.screenState == 2)
    {
      try
      {
        g.drawImage(this.mainMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      catch (Exception e) {}
      // stateTimer alternates each frame, so the arrows blink. advanceFrame wraps stateTimer at
      // 1000.
      if (this.stateTimer % 2 == 1)
      {
        // The arrow image holds two 8 px halves. The right arrow is drawn 8 px left of its clip,
        // so the second half shows.
        g.setClip((getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1) - 50, this.menuY, 8, 13);
        g.drawImage(this.arrowImage, (getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1) - 50, this.menuY, Graphics.TOP | Graphics.LEFT);
        g.setClip((getScreenWidth() >> 1) + (this.menuImage.getWidth() >> 1) + 50, this.menuY, 8, 13);
        g.drawImage(this.arrowImage, (getScreenWidth() >> 1) + (this.menuImage.getWidth() >> 1) + 42, this.menuY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      }
      // menuImage is a vertical strip of 13 px labels. Clipping to 53×13 and shifting the image up
      // by 13 × entry shows one label. Entry 3 shows the strip offset 39 or 52 depending on
      // musicState.
      switch (this.cursorIndex)
      {
      case 0: 
        g.setClip((getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY, 53, 13);
        g.drawImage(this.menuImage, (getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        break;
      case 1: 
        g.setClip((getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY, 53, 13);
        g.drawImage(this.menuImage, (getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY - 13, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        break;
      case 2: 
        g.setClip((getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY, 53, 13);
        g.drawImage(this.menuImage, (getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY - 26, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        break;
      case 3: 
        g.setClip((getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY, 53, 13);
        if (this.musicState > 0) {
          g.drawImage(this.menuImage, (getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY - 39, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(this.menuImage, (getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY - 52, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        break;
      case 4: 
        g.setClip((getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY, 53, 13);
        g.drawImage(this.menuImage, (getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY - 65, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        break;
      case 5: 
        g.setClip((getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY, 53, 13);
        g.drawImage(this.menuImage, (getScreenWidth() >> 1) - (this.menuImage.getWidth() >> 1), this.menuY - 78, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      }
    }
    else if (this.screenState == 110)
    {
      g.setColor(0);
      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(255, 255, 255);
      // Help text is clipped above the bottom 26 px, so scrolled lines do not cover the soft-key
      // labels.
      g.setClip(0, 0, getScreenWidth(), getScreenHeight() - 26);
      g.drawString("游戏帮助", getScreenWidth() / 2, this.textScrollY, Graphics.TOP | Graphics.HCENTER);
      g.drawString("这是一款益智类游", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString("戏。你需要将相同的图", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
      g.drawString("案连在一块儿，然后选", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
      g.drawString("择它们就可以将它们消", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
      g.drawString("掉。消掉它们之前尽量", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 5, Graphics.TOP | Graphics.HCENTER);
      g.drawString("考虑消掉之后的布局，", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 6, Graphics.TOP | Graphics.HCENTER);
      g.drawString("这样有利于过关或形成", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 7, Graphics.TOP | Graphics.HCENTER);
      g.drawString("连锁反应。游戏中一次", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 8, Graphics.TOP | Graphics.HCENTER);
      g.drawString("消掉的相同图案越多，", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 9, Graphics.TOP | Graphics.HCENTER);
      g.drawString("就越容易得到帮助道具", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("每种道具作用不同，使", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 11, Graphics.TOP | Graphics.HCENTER);
      g.drawString("用它们能帮助你顺利过", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 12, Graphics.TOP | Graphics.HCENTER);
      g.drawString("关！那么加油吧，期待", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 13, Graphics.TOP | Graphics.HCENTER);
      g.drawString("你的完美表现！", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 14, Graphics.TOP | Graphics.HCENTER);
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      g.drawString("更多", 1, getScreenHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("返回", getScreenWidth() - 2, getScreenHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
    else if (this.screenState == 111)
    {
      g.setColor(0);
      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(255, 255, 255);
      g.setClip(0, 0, getScreenWidth(), getScreenHeight() - 20);
      g.drawString("按键提示", getScreenWidth() / 2, this.textScrollY, Graphics.TOP | Graphics.HCENTER);
      g.drawString("'2'或上键：上", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString("'4'或左键：左", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
      g.drawString("'6'或右键：右", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
      g.drawString("'8'或下键：下", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
      g.drawString("'5'键：确定 '#'键：选项", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 5, Graphics.TOP | Graphics.HCENTER);
      g.drawString("'*'键：取消选择", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 6, Graphics.TOP | Graphics.HCENTER);
      g.drawString("右软键：暂停", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 7, Graphics.TOP | Graphics.HCENTER);
      g.drawString("左软键：菜单或确定", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 8, Graphics.TOP | Graphics.HCENTER);
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      g.drawString("返回", getScreenWidth() - 2, getScreenHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
    else if (this.screenState == 120)
    {
      g.setColor(0);
      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(255, 255, 255);
      g.setClip(0, 0, getScreenWidth() + 24, getScreenHeight() + 45 - 20);
      g.drawString("关于游戏", getScreenWidth() / 2, this.textScrollY, Graphics.TOP | Graphics.HCENTER);
      g.drawString("示例工作室", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString("客服电话及邮箱：", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
      g.drawString("000-00000000", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
      g.drawString("service@studio.example", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
      g.drawString("网址", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 5, Graphics.TOP | Graphics.HCENTER);
      g.drawString("www.studio.example", getScreenWidth() / 2, this.textScrollY + this.lineHeight * 6, Graphics.TOP | Graphics.HCENTER);
      g.setClip(0, 0, getScreenWidth(), getScreenHeight());
      g.drawString("返回", getScreenWidth() - 2, getScreenHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
    else if (this.screenState == 140)
    {
      g.setColor(29, 151, 252);
      g.fillRect(getScreenWidth() / 2 - 30, getScreenHeight() / 2 - 10, 60, 25);
      g.setColor(255, 255, 255);
      g.drawString("暂停", getScreenWidth() / 2, getScreenHeight() / 2 - 10 + 2, Graphics.TOP | Graphics.HCENTER);
      drawNumber(g, this.level / 10, 57, getScreenHeight() - 135);
      drawNumber(g, this.level % 10, 67, getScreenHeight() - 135);
    }
    else if (this.screenState == 100)
    {
      g.setColor(0);
      g.fillRect(0, 197, 176, 11);
    }
    else if (this.screenState == 20)
    {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(85, 157, 50, 16);
      g.setColor(16776960);
      // Highlights one of three 16 px item slots, 17 px apart, under the inventory image.
      g.fillRect(this.cursorIndex * 17 + 85, 157, 16, 16);
      g.drawImage(this.inventoryImage, 110, 170, Graphics.HCENTER | Graphics.VCENTER);
      // drawNumber adds 119 to y, so the counts appear at y 178.
      drawNumber(g, this.itemCounts[0], 92, 59);
      drawNumber(g, this.itemCounts[1], 109, 59);
      drawNumber(g, this.itemCounts[2], 126, 59);
      drawNumber(g, this.level / 10, 57, getScreenHeight() - 135);
      drawNumber(g, this.level % 10, 67, getScreenHeight() - 135);
    }
    else if (this.screenState == 555)
    {
      if (this.skipPhotoLoad == 0)
      {
        try
        {
          // Loads the photo that matches the menu cursor on every frame, uses it once and lets it
          // go.
          Image image = Image.createImage("/photo/p-" + (this.cursorIndex - 1) + ".png");
          if (image != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
          System.gc();
        }
        catch (Exception e) {}
      }
      else
      {
        this.skipPhotoLoad = 0;
      }
      g.setColor(0);
      g.fillRect(0, 195, 276, 13);
      g.drawImage(this.uiImage, 0, getScreenHeight() - this.uiImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      drawNumber(g, this.cursorIndex, 57, getScreenHeight() - 135);
      drawNumber(g, this.displayValue, 67, getScreenHeight() - 135);
    }
    else if (this.screenState == 200)
    {
      // Level-cleared sequence. Frames 0 to 9 slide the images in 12 px a frame, frames 10 to 14
      // hold them, frame 15 shows only the photo, frame 16 shows the prompt, frame 17 waits for a
      // key, and frames 18 to 29 fade to black.
      if (this.stateTimer < 16)
      {
        g.drawImage(this.photoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.level % 3 != 0) {
          for (int j = 0; j < 30; j++) {
            for (int m = 0; m < 20; m++) {
              g.drawImage(this.patternImage, j * 20, m * 20, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        if (this.stateTimer < 10)
        {
          if (this.resumeFlag == 1) {
            // The slide ends where the hold begins. At stateTimer 9, 9 × 12 - 50 = 58, 108 - 17 =
            // 91 and 140 - 108 = 32.
            g.drawImage(this.overImages[2], this.stateTimer * 12 - 50, 55, Graphics.TOP | Graphics.LEFT);
          }
          g.drawImage(this.overImages[1], this.stateTimer * 12 - 17, 80, Graphics.TOP | Graphics.LEFT);
          g.drawImage(this.overImages[0], 140 - this.stateTimer * 12, 78, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.stateTimer < 15)
        {
          if (this.resumeFlag == 1) {
            g.drawImage(this.overImages[2], 58, 55, Graphics.TOP | Graphics.LEFT);
          }
          g.drawImage(this.overImages[1], 91, 80, Graphics.TOP | Graphics.LEFT);
          g.drawImage(this.overImages[0], 32, 78, Graphics.TOP | Graphics.LEFT);
        }
        this.stateTimer += 1;
      }
      else if (this.stateTimer == 16)
      {
        // The photo and the images for this screen are dropped here. After the prompt, the fade
        // draws only black squares and startNewGame reloads the photo.
        releaseStateImages(200);
        releaseStateImages(12);
        g.setColor(29, 151, 252);
        g.fillRect(getScreenWidth() / 2 - 50, getScreenHeight() / 2 - 10, 100, 60);
        g.setColor(255, 255, 255);
        g.drawString("按中键", getScreenWidth() / 2, getScreenHeight() / 2 - 10 + 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("继续游戏", getScreenWidth() / 2, getScreenHeight() / 2 - 10 + 27, Graphics.TOP | Graphics.HCENTER);
        this.stateTimer += 1;
      }
      else if (this.stateTimer > 17)
      {
        g.setColor(0);
        for (int j = 0; j < 30; j++) {
          for (int m = 0; m < 40; m++) {
            // A 30×40 grid of 10 px cells fills with black squares that grow 1 px per frame. By
            // stateTimer 28 the squares are 10 px and cover the whole screen.
            g.fillRect(j * 10, m * 10, this.stateTimer - 18, this.stateTimer - 18);
          }
        }
        this.stateTimer += 1;
        // When it reaches 30 the next level starts. gameMode is 2 at this point, so the inventory
        // images loaded for the first level are not loaded again.
        if (this.stateTimer == 30) {
          startNewGame();
        }
      }
    }
    else if (this.screenState == 300)
    {
      // One board row per frame is covered with tile image 14 wherever a cell is empty. The
      // game-over text follows 2, 10 and 11 frames after the last row, and a key is accepted after
      // that.
      if (this.stateTimer < this.boardRows)
      {
        for (int j = 0; j < this.boardCols; j++) {
          if (this.board[this.stateTimer][j] == -1) {
            g.drawImage(this.tileImages[14], j * this.tileSize + this.boardOffsetX + 5, this.stateTimer * this.tileSize + this.boardOffsetY + 10, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      else if (this.stateTimer == this.boardRows + 2)
      {
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        g.setColor(16777215);
        g.drawString("游戏结束", getScreenWidth() >> 1, getScreenHeight() - 70 >> 1, Graphics.TOP | Graphics.HCENTER);
      }
      else if (this.stateTimer == this.boardRows + 10)
      {
        g.setColor(16777215);
        g.drawString("", getScreenWidth() >> 1, getScreenHeight() - 30 >> 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString("按左软键继续", getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
      }
      else if (this.stateTimer == this.boardRows + 11)
      {
        g.setColor(16777215);
        g.drawString("确定", 1, getScreenHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
      this.stateTimer += 1;
    }
    else if (this.screenState != -3)
    {
      if (this.screenState == 1)
      {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        // The image is centred vertically with (320 - h) >> 1, where h is the logo's height,
        // because subtraction binds tighter than the shift.
        g.drawImage(this.splashImage, getScreenWidth() >> 1, getScreenHeight() - this.networkImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
      }
      else if (this.screenState == 123)
      {
        g.drawImage(this.mainMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.fillRect(0, 197, 176, 11);
      }
      else if (this.screenState == 0)
      {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        g.drawImage(this.networkImage, getScreenWidth() >> 1, getScreenHeight() - this.networkImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        // Captures the Graphics that drawNamedImage later draws on. drawNamedImage has nothing to
        // draw on until this screen has been painted.
        this.graphics = g;
      }
      else if (this.screenState == 1000)
      {
        drawNamedImage("load", 113, getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        // animTimer stays at 1000 from the menu's new-game action, so the loading image shows for
        // one frame and startNewGame runs on the next.
        if (this.animTimer == 1000) {
          this.screenState = 1001;
        }
      }
      else if (this.screenState == 1001)
      {
        startNewGame();
      }
    }
  }
  
  // Flood-marks the tiles connected to (col, row) that share the given kind.
  public void markConnectedTiles(int col, int row, int kind)
  {
    // Recursive flood fill. Each matching neighbour is set to kind + 6 before the recursion, so it
    // no longer equals kind and is never counted twice. matchCount counts only the neighbours. The
    // caller adds 1 for the start cell, so a group of 4 gives 3 + 1. A lone tile stays unmarked
    // and its group size is 1.
    if (checkValue3 != IntegrityTable.checkTable[3])
    {
      return;
    }
    // kind -1 means the cursor is on an empty cell, so there is nothing to match.
    if (kind != -1)
    {
      if ((col != 0) && (kind == this.board[row][(col - 1)]))
      {
        // The start cell is marked only once a neighbour matches. An isolated tile therefore keeps
        // its plain value and is never selected.
        this.board[row][(col - 1)] = (kind + 6);
        this.board[row][col] = (kind + 6);
        this.matchCount += 1;
        markConnectedTiles(col - 1, row, kind);
      }
      if ((col != this.boardCols - 1) && (kind == this.board[row][(col + 1)]))
      {
        this.board[row][(col + 1)] = (kind + 6);
        this.board[row][col] = (kind + 6);
        this.matchCount += 1;
        markConnectedTiles(col + 1, row, kind);
      }
      if ((row != 0) && (kind == this.board[(row - 1)][col]))
      {
        this.board[(row - 1)][col] = (kind + 6);
        this.board[row][col] = (kind + 6);
        this.matchCount += 1;
        markConnectedTiles(col, row - 1, kind);
      }
      if ((row != this.boardRows - 1) && (kind == this.board[(row + 1)][col]))
      {
        this.board[(row + 1)][col] = (kind + 6);
        this.board[row][col] = (kind + 6);
        this.matchCount += 1;
        markConnectedTiles(col, row + 1, kind);
      }
    }
  }
  
  /**
   * Adds 1 to slideStep for each empty column in a row starting at col, and stops at the first
   * column with a bottom tile or at the right edge.
   */
  public void scanEmptyColumns(int col)
  {
    if (checkValue4 != IntegrityTable.checkTable[4])
    {
      return;
    }
    try
    {
      if (this.board[(this.boardRows - 1)][col] == -1)
      {
        this.slideStep += 1;
        if (col < this.boardCols - 1) {
          scanEmptyColumns(col + 1);
        }
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Moves the frame-counted screens forward, sleeps frameDelay ms and repaints synchronously. The
   * logo shows for about 20 frames, then the splash for 10, then the sound prompt. Other screens
   * only sleep and repaint, because paint moves them on itself.
   */
  public void advanceFrame()
  {
    if (checkValue6 != IntegrityTable.checkTable[6])
    {
      return;
    }
    if (this.screenState == 0)
    {
      this.stateTimer += 1;
      if (this.stateTimer > 20)
      {
        this.stateTimer = 0;
        this.screenState = 1;
      }
      try
      {
        // Sleeping before repainting keeps the thread from drawing continuously.
        Thread.sleep(this.frameDelay);
      }
      catch (Exception e) {}
      repaint();
      serviceRepaints();
    }
    else if (this.screenState == 1)
    {
      this.stateTimer += 1;
      if (this.stateTimer > 10)
      {
        // stateTimer is not reset here. enterMenu resets it after the sound prompt has been
        // answered.
        this.screenState = -2000;
        releaseStateImages(1);
        // Reads maxLevel early so that the menu's continue entry has a level to use.
        loadRecord(0);
      }
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (Exception e) {}
      repaint();
      serviceRepaints();
    }
    else if (this.screenState == 2)
    {
      // Wraps the menu's frame counter so it does not grow without limit. Only its odd or even
      // value matters.
      if (this.stateTimer == 1000) {
        this.stateTimer = 0;
      } else {
        this.stateTimer += 1;
      }
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (Exception e) {}
      repaint();
      serviceRepaints();
    }
    else if (this.screenState == 10)
    {
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (Exception e) {}
      repaint();
      serviceRepaints();
    }
    else if (this.screenState == 140)
    {
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (Exception e) {}
      repaint();
      serviceRepaints();
    }
    else if (this.screenState == 300)
    {
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (Exception e) {}
      repaint();
      serviceRepaints();
    }
    else if (this.screenState == 123)
    {
      if (this.stateTimer > -1)
      {
        try
        {
          Thread.sleep(60L);
        }
        catch (Exception e) {}
        this.stateTimer += 1;
        repaint();
        serviceRepaints();
      }
    }
    else
    {
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (Exception e) {}
      repaint();
      serviceRepaints();
    }
  }
  
  /**
   * Game loop. Each pass turns music on or off, waits 100 ms and advances one frame. When running
   * turns false, the loop ends and the MIDlet is destroyed.
   */
  public void run()
  {
    if (checkValue5 != IntegrityTable.checkTable[5])
    {
      return;
    }
    while (this.running)
    {
      // startMusic and stopMusic set musicState back to the same sign, so they are called again on
      // every pass while that setting holds.
      if (this.musicState < 0) {
        startMusic();
      }
      if (this.musicState > 0) {
        stopMusic();
      }
      try
      {
        Thread.sleep(100L);
        advanceFrame();
      }
      catch (Exception e) {}
    }
    if (!this.running)
    {
      this.midlet.destroyApp(true);
      this.midlet.notifyDestroyed();
    }
  }
  
  /**
   * Returns nextInt() % bound, which can be negative. For bound 2 the results are -1, 0 or 1.
   */
  public int randomInt(int bound)
  {
    if (checkValue7 != IntegrityTable.checkTable[7])
    {
      return 0;
    }
    return this.random.nextInt() % bound;
  }
  
  /**
   * Same remainder as randomInt, with the sign removed, so the result lies in 0..bound-1. The
   * kinds for a new board come from here.
   */
  public int randomIndex(int bound)
  {
    if (checkValue0 != IntegrityTable.checkTable[0])
    {
      return 0;
    }
    int value = this.random.nextInt() % bound;
    if (value < 0) {
      value = -value;
    }
    return value;
  }
  
  /**
   * Returns to the main menu. It swaps the play images for the menu images and re-reads maxLevel.
   * Passing extended = true with cursor 5 adds the resume entry and places the cursor on it.
   */
  public void enterMenu(boolean extended, int cursor)
  {
    if (checkValue5 != IntegrityTable.checkTable[5])
    {
      return;
    }
    this.extendedMenu = extended;
    this.cursorIndex = cursor;
    releaseStateImages(10);
    releaseStateImages(11);
    releaseStateImages(12);
    loadStateImages(2);
    this.stateTimer = 0;
    this.screenState = 2;
    loadRecord(0);
    this.resumeFlag = 0;
    this.needRedraw = true;
  }
  
  /**
   * Cancels a pending selection. Marked cells (6 to 11) return to their kinds, while cells already
   * clearing (12 and 13) are left alone.
   */
  public void clearSelection()
  {
    if (checkValue3 != IntegrityTable.checkTable[3])
    {
      return;
    }
    for (int j = 0; j < this.boardRows; j++) {
      for (int k = 0; k < this.boardCols; k++) {
        if ((this.board[j][k] > 5) && (this.board[j][k] < 12)) {
          this.board[j][k] -= 6;
        }
      }
    }
    // An unused item goes back to the inventory.
    if (this.armedItem > 0)
    {
      // armedItem - 1 is the slot the armed item was taken from.
      this.itemCounts[(this.armedItem - 1)] += 1;
      this.armedItem = 0;
      this.targetIndex = 0;
      this.selectionExtraRows = 0;
      this.selectionExtraCols = 0;
    }
    this.selecting = 0;
  }
  
  /**
   * Handles a key press on the current screen. The first if-chain handles the screen that was
   * active when the key arrived. A second chain below handles pause, the menu and later screens,
   * so it can also see a screen that the first chain has just switched to.
   */
  public void keyPressed(int keyCode)
  {
    if (checkValue2 != IntegrityTable.checkTable[2])
    {
      return;
    }
    // -21 and -22 are mapped onto the soft-key codes -6 and -7, so the rest of the method only
    // checks -6 and -7.
    if (keyCode == -21) {
      keyCode = -6;
    }
    if (keyCode == -22) {
      keyCode = -7;
    }
    if (this.screenState == -2000)
    {
      switch (keyCode)
      {
      case -21: 
      case -6: 
        // A negative musicState makes run start the music, and a positive one keeps it stopped.
        this.musicState = -1;
        enterMenu(false, 0);
        break;
      case -22: 
      case -7: 
        this.musicState = 1;
        enterMenu(false, 0);
      }
      return;
    }
    if (this.screenState == 10)
    {
      if (this.boardState == 1)
      {
        // Each level of this nesting tests one direction key. Movement applies only while nothing
        // is selected, and every other key falls through to the innermost branch.
        if (((keyCode != -1) && (keyCode != KEY_NUM2)) || (this.selecting != 0)) {
          if (((keyCode != -2) && (keyCode != KEY_NUM8)) || (this.selecting != 0)) {
            if (((keyCode != -3) && (keyCode != KEY_NUM4)) || (this.selecting != 0)) {
              if (((keyCode != -4) && (keyCode != KEY_NUM6)) || (this.selecting != 0)) {
                if (((keyCode == -5) || (keyCode == KEY_NUM5)) && (this.selecting == 0))
                {
                  this.matchCount = 0;
                  // A cell value below 6 includes -1. An empty cell takes this branch, gets a
                  // group size of 1 and selects nothing.
                  if ((this.armedItem == 0) && (this.board[this.cursorRow][this.cursorCol] < 6))
                  {
                    markConnectedTiles(this.cursorCol, this.cursorRow, this.board[this.cursorRow][this.cursorCol]);
                    this.matchCount += 1;
                    if (this.matchCount > 1) {
                      this.selecting = 1;
                    }
                  }
                  else
                  {
                    // armedItem is the armed item slot plus one. A value of 1 hits the single
                    // cell under the cursor. Values 2 and 3 hit a rectangle of
                    // selectionExtraRows + 1 rows by selectionExtraCols + 1 columns. Empty cells
                    // are skipped and not counted.
                    if (this.armedItem == 1)
                    {
                      if (this.board[this.cursorRow][this.cursorCol] > -1)
                      {
                        this.board[this.cursorRow][this.cursorCol] += 6;
                        this.matchCount = 1;
                      }
                    }
                    else if (this.armedItem > 1) {
                      // Example: armedItem 2 has 0 extra rows and 2 extra columns, giving one
                      // row by three columns. armedItem 3 has 1 and 1, giving a 2×2 block.
                      for (int j = this.cursorRow; j < this.cursorRow + this.selectionExtraRows + 1; j++) {
                        for (int n = this.cursorCol; n < this.cursorCol + this.selectionExtraCols + 1; n++) {
                          if (this.board[j][n] > -1)
                          {
                            this.board[j][n] += 6;
                            this.matchCount += 1;
                          }
                        }
                      }
                    }
                    // Also reached without an armed item when the cell is already marked or
                    // clearing. No cell counts, so the key is ignored.
                    if (this.matchCount == 0) {
                      return;
                    }
                    this.selecting = 1;
                  }
                }
                else if (((keyCode == -5) || (keyCode == KEY_NUM5)) && (this.selecting != 0))
                {
                  if (this.matchCount > 0)
                  {
                    // Turns every marked cell into 12. paint counts each one off and removes it
                    // over the next two frames.
                    for (int j = 0; j < this.boardRows; j++) {
                      for (int k = 0; k < this.boardCols; k++) {
                        if ((this.board[j][k] > 5) && (this.board[j][k] < 12)) {
                          this.board[j][k] = 12;
                        }
                      }
                    }
                    this.selecting = 0;
                    this.targetIndex = 0;
                    this.selectionExtraRows = 0;
                    this.selectionExtraCols = 0;
                    this.armedItem = 0;
                    // Each cleared tile adds timePerTile frames, capped at timeLimit. Clearing 5
                    // tiles adds 55.
                    this.timeLeft += this.matchCount * this.timePerTile;
                    if (this.timeLeft > this.timeLimit) {
                      this.timeLeft = this.timeLimit;
                    }
                    // 10 starts the floating group-size display. A reward below sets 100 instead
                    // and replaces it.
                    this.animTimer = 10;
                    int rewardRoll = randomIndex(2);
                    // randomInt(2) is -1 for negative odd draws, about a quarter of the time. The
                    // reward check therefore runs on about three presses in four.
                    if (randomInt(2) != -1)
                    {
                      // Groups of more than 8 tiles award item 1 or 2. Groups of 6 to 8 award item
                      // 0, and only when rewardRoll is 1.
                      if (this.matchCount > 8)
                      {
                        this.rewardIndex = (rewardRoll + 1);
                        this.animTimer = 100;
                        // The cap of 9 keeps each count a single decimal digit for saveRecord.
                        if (this.itemCounts[this.rewardIndex] < 9)
                        {
                          this.itemCounts[this.rewardIndex] += 1;
                        }
                      }
                      else if ((this.matchCount > 5) && (rewardRoll != 0))
                      {
                        if (rewardRoll == 1) {
                          this.rewardIndex = 0;
                        } else {
                          this.rewardIndex = 1;
                        }
                        if (this.itemCounts[this.rewardIndex] < 9)
                        {
                          this.itemCounts[this.rewardIndex] += 1;
                        }
                        this.animTimer = 100;
                      }
                    }
                    else {
                      this.rewardIndex = 0;
                    }
                  }
                }
                else if (keyCode == KEY_STAR)
                {
                  clearSelection();
                }
                else if (keyCode == -6)
                {
                  enterMenu(true, 5);
                  // Changing keyCode stops the second chain from treating the same soft key as a
                  // menu choice, now that screenState is 2.
                  keyCode = -100;
                }
                else if (keyCode == -7)
                {
                  this.needRedraw = true;
                  // Without this, the second chain would see state 140 with key -7 and end the
                  // pause at once.
                  keyCode = -100;
                  this.screenState = 140;
                }
                else if (keyCode == KEY_POUND)
                {
                  clearSelection();
                  // Clearing the selection first returns any armed item to the inventory before
                  // the item picker opens.
                  this.needRedraw = false;
                  this.screenState = 20;
                  this.cursorIndex = 0;
                  repaint();
                }
              }
              else if (this.cursorCol + this.selectionExtraCols < this.boardCols - 1) {
                this.cursorCol += 1;
              }
            }
            else if (this.cursorCol > 0) {
              this.cursorCol -= 1;
            }
          }
          else if (this.cursorRow + this.selectionExtraRows < this.boardRows - 1) {
            this.cursorRow += 1;
          }
        }
        else if (this.cursorRow > 0) {
          this.cursorRow -= 1;
        }
      }
    }
    else if (this.screenState == 110)
    {
      if (keyCode == -7)
      {
        keyCode = -100;
        // After a game has started, leaving help returns to the menu with the resume entry.
        // Otherwise the cursor goes back to the help entry (1).
        if (this.gameStarted) {
          enterMenu(true, 5);
        } else {
          enterMenu(false, 1);
        }
      }
      else if (keyCode == -6)
      {
        this.textScrollY = 10;
        this.screenState = 111;
      }
      else if (keyCode == -1)
      {
        if (this.textScrollY < 10) {
          // Scrolls in 18 px steps. Down movement stops at -116 (10, -8, ..., -116), and up
          // movement returns to exactly 10.
          this.textScrollY += 18;
        }
      }
      else if ((keyCode == -2) && 
        (this.textScrollY > -100)) {
        // The lower bound here is -100 and the steps are 18 px, so the lowest offset reached is
        // -116.
        this.textScrollY -= 18;
      }
    }
    else if (this.screenState == 111)
    {
      if (keyCode == -7)
      {
        this.textScrollY = 10;
        this.screenState = 110;
      }
      else if (keyCode == -1)
      {
        if (this.textScrollY < 10) {
          this.textScrollY += 18;
        }
      }
      else if ((keyCode == -2) && 
        (this.textScrollY > -40)) {
        this.textScrollY -= 18;
      }
    }
    // This chain begins with a new if, not else-if. It therefore also runs for a screen the chain
    // above has just entered, which is why that chain sets keyCode to -100.
    if (this.screenState == 120)
    {
      if (keyCode == -7)
      {
        keyCode = -100;
        if (this.gameStarted) {
          enterMenu(true, 5);
        } else {
          enterMenu(false, 2);
        }
      }
    }
    else if (this.screenState == 140)
    {
      if (keyCode == -7)
      {
        this.needRedraw = true;
        this.screenState = 10;
      }
    }
    else if (this.screenState == 2)
    {
      int lastEntry;
      // Without the resume entry the menu wraps through entries 0 to 4. With it, entries 0 to 5.
      if (this.extendedMenu) {
        lastEntry = 5;
      } else {
        lastEntry = 4;
      }
      if ((keyCode == -3) || (keyCode == KEY_NUM4))
      {
        if (this.cursorIndex > 0) {
          this.cursorIndex -= 1;
        } else {
          this.cursorIndex = lastEntry;
        }
      }
      else if ((keyCode == -4) || (keyCode == KEY_NUM6)) {
        if (this.cursorIndex < lastEntry) {
          this.cursorIndex += 1;
        } else {
          this.cursorIndex = 0;
        }
      }
      if ((keyCode == -5) || (keyCode == -6) || (keyCode == KEY_NUM5))
      {
        // Entry 0 starts a new game at level 1 with the default items. The game actually starts
        // two frames later, through the loading screen (1000) and then 1001.
        if (this.cursorIndex < 1)
        {
          this.beforeFirstGame = false;
          if (this.cursorIndex == 0)
          {
            this.level = 1;
            this.itemCounts[0] = 3;
            this.itemCounts[1] = 1;
            this.itemCounts[2] = 1;
          }
          else
          {
            loadRecord(0);
            loadRecord(1);
            // A saved 16 means every level has been cleared. Continuing then replays level 15.
            if (this.maxLevel == 16)
            {
              this.maxLevel = 15;
              this.level = 15;
            }
            else
            {
              this.level = this.maxLevel;
            }
          }
          releaseStateImages(2);
          this.gameMode = 0;
          this.animTimer = 1000;
          this.screenState = 1000;
          this.needRedraw = true;
        }
        // Entry 4 ends run's loop, which then destroys the MIDlet.
        if (this.cursorIndex == 4) {
          stopRunning();
        }
        if ((this.cursorIndex > 0) && (this.cursorIndex < 3))
        {
          this.needRedraw = true;
          this.textScrollY = 10;
          if (this.cursorIndex == 1) {
            this.screenState = 110;
          } else {
            this.screenState = 120;
          }
        }
        // Entry 3 swaps the music setting. The menu label follows musicState, and run starts or
        // stops the player on its next pass.
        if (this.cursorIndex == 3)
        {
          if (this.musicState > 0) {
            this.musicState = -1;
          } else {
            this.musicState = 1;
          }
        }
        if (this.cursorIndex == 5)
        {
          // enterMenu released the play images, so they are reloaded here. The board itself is
          // left as it was.
          releaseStateImages(2);
          loadStateImages(10);
          loadStateImages(11);
          loadStateImages(12);
          this.screenState = 10;
        }
      }
      if ((this.resumeFlag == 1) && 
        (keyCode == -7))
      {
        this.resumeFlag = 0;
        this.cursorIndex = 0;
      }
      repaint();
    }
    else if (this.screenState == 100)
    {
      // Up and down wrap the cursor through 0..5. Number keys 1 to 6 jump straight to the entry
      // keyCode - KEY_NUM0, so '2' selects 2.
      if (keyCode == -1) {
        if (this.cursorIndex == 0) {
          this.cursorIndex = 5;
        } else {
          this.cursorIndex -= 1;
        }
      }
      if (keyCode == -2) {
        if (this.cursorIndex == 5) {
          this.cursorIndex = 0;
        } else {
          this.cursorIndex += 1;
        }
      }
      // On entry 3, left sets musicState to 1 (music stops) and right sets it to -1 (music plays).
      if (this.cursorIndex == 3)
      {
        if (keyCode == -3) {
          this.musicState = 1;
        }
        if (keyCode == -4) {
          this.musicState = -1;
        }
      }
      if ((keyCode == -7) || (keyCode == -5) || (keyCode == KEY_POUND) || ((keyCode > KEY_NUM0) && (keyCode < KEY_NUM7)))
      {
        if (keyCode > KEY_NUM0) {
          this.cursorIndex = (keyCode - KEY_NUM0);
        }
        if (this.cursorIndex == 3) {
          return;
        }
        if (this.cursorIndex == 4)
        {
          enterMenu(true, 5);
          return;
        }
        // Takes the same path as running out of time: animTimer 2 leads to the game-over screen,
        // and gameMode 1 makes its key press restart the level.
        if (this.cursorIndex == 1)
        {
          this.screenState = 10;
          this.animTimer = 2;
          this.stateTimer = 0;
          this.gameMode = 1;
          this.needRedraw = true;
          System.gc();
        }
        if (this.cursorIndex == 5)
        {
          stopRunning();
          return;
        }
        if (this.cursorIndex == 2)
        {
          // phase 100 marks the options screen as opened from the game, so closing it returns to
          // the board and not to the main menu.
          this.phase = 100;
          this.stateTimer = -1;
          this.screenState = -2;
          loadStateImages(1002);
        }
      }
      if (keyCode == KEY_STAR)
      {
        this.screenState = 10;
        this.needRedraw = true;
        System.gc();
      }
      repaint();
    }
    else if (this.screenState == 20)
    {
      // A confirm key arms the highlighted item if any are left. The star key also arms it, but
      // clearSelection then refunds it at once, so star only closes the picker.
      if ((keyCode == -5) || (keyCode == -6) || (keyCode == KEY_STAR) || (keyCode == KEY_NUM5))
      {
        if (this.itemCounts[this.cursorIndex] > 0)
        {
          if (this.cursorIndex == 2)
          {
            // Slot 2 covers a 2×2 block, so the cursor moves up or left by one when it sits on the
            // last row or column.
            if (this.cursorRow == this.boardRows - 1) {
              this.cursorRow -= 1;
            }
            if (this.cursorCol == this.boardCols - 1) {
              this.cursorCol -= 1;
            }
            this.selectionExtraCols = 1;
            this.selectionExtraRows = 1;
          }
          else if (this.cursorIndex == 1)
          {
            // Slot 1 covers one row of three cells, so the cursor column is limited to 13 - 3 =
            // 10.
            if (this.cursorCol > this.boardCols - 3) {
              this.cursorCol = (this.boardCols - 3);
            }
            this.selectionExtraCols = 2;
            this.selectionExtraRows = 0;
          }
          this.itemCounts[this.cursorIndex] -= 1;
          // Both values are the slot plus one. armedItem selects the area rule used on confirm,
          // and targetIndex selects the cursor frame.
          this.armedItem = (this.targetIndex = this.cursorIndex + 1);
        }
        if (keyCode == KEY_STAR) {
          clearSelection();
        }
        this.screenState = 10;
        this.needRedraw = true;
        return;
      }
      if ((keyCode == -3) || (keyCode == KEY_NUM4))
      {
        if (this.cursorIndex != 0) {
          this.cursorIndex -= 1;
        } else {
          this.cursorIndex = 2;
        }
      }
      if ((keyCode == -4) || (keyCode == KEY_NUM6)) {
        if (this.cursorIndex != 2) {
          this.cursorIndex += 1;
        } else {
          this.cursorIndex = 0;
        }
      }
      repaint();
    }
    else if (this.screenState == 555)
    {
      if (keyCode == -6)
      {
        this.cursorIndex = 0;
        releaseStateImages(555);
        loadStateImages(2);
        this.screenState = 2;
      }
      repaint();
    }
    else if (this.screenState < 0)
    {
      // The same keys close either options screen. Where they return depends on phase 100, which
      // the in-game options entry sets.
      if ((keyCode == -5) || (keyCode == -7))
      {
        releaseStateImages(1003);
        if (this.phase != 100)
        {
          this.screenState = 2;
          this.stateTimer = 0;
          repaint();
        }
        else
        {
          this.screenState = 10;
          this.needRedraw = true;
        }
        return;
      }
      if (this.screenState == -3)
      {
        if (keyCode == -1)
        {
          if (this.phase > 0) {
            this.phase -= 1;
          } else {
            this.phase = 1;
          }
        }
        if (keyCode == -2)
        {
          if (this.phase < 1) {
            this.phase += 1;
          } else {
            this.phase = 0;
          }
        }
        if (this.phase == 0)
        {
          // As on screen 100, left stops the music (1) and right lets it play (-1).
          if (keyCode == -3) {
            this.musicState = 1;
          }
          if (keyCode == -4) {
            this.musicState = -1;
          }
        }
        if (this.phase == 1)
        {
          if (keyCode == -3) {
            this.sfxSetting = 1;
          }
          if (keyCode == -4) {
            this.sfxSetting = -1;
          }
        }
      }
      if (this.screenState == -2)
      {
        if (keyCode == -3) {
          if (this.optionIndex != 0) {
            this.optionIndex -= 1;
          } else {
            this.optionIndex = 3;
          }
        }
        if (keyCode == -4) {
          if (this.optionIndex != 3) {
            this.optionIndex += 1;
          } else {
            this.optionIndex = 0;
          }
        }
      }
      repaint();
    }
    else if (this.screenState == 200)
    {
      // Frame 17 is the pause after the level-cleared prompt. A key moves to frame 18, which
      // starts the fade and then the next level. After the last level it goes to the menu instead.
      if (this.stateTimer == 17) {
        if ((keyCode == -5) || (keyCode == KEY_NUM5) || (keyCode == -6))
        {
          if (this.resumeFlag == 0)
          {
            this.gameMode = 2;
            this.stateTimer = 18;
          }
          else
          {
            enterMenu(false, 0);
          }
        }
      }
    }
    else if (this.screenState == 300)
    {
      // The game-over prompt accepts a key only once its last label has been drawn, at boardRows +
      // 11. gameMode 1 (time-out or restart) replays the same level.
      if (((keyCode == -5) || (keyCode == KEY_NUM5) || (keyCode == -6)) && (this.stateTimer > this.boardRows + 11)) {
        if (this.gameMode == 1) {
          startNewGame();
        } else if (this.gameMode == -1) {
          this.gameMode = -3333;
        }
      }
    }
    else if (this.screenState == 123)
    {
      // Waits for more than 10 frames before accepting a soft key, then opens the menu directly
      // without calling enterMenu.
      if (this.stateTimer > 10) {
        if ((keyCode == -6) || (keyCode == -7))
        {
          if (keyCode == -6) {
            this.resumeFlag = 0;
          } else {
            this.resumeFlag = 1;
          }
          this.needRedraw = false;
          loadStateImages(2);
          this.screenState = 2;
          loadRecord(0);
          this.cursorIndex = 0;
          this.stateTimer = 0;
        }
      }
    }
    if (this.screenState == -2000) {
      switch (keyCode)
      {
      case -21: 
      case -6: 
        this.musicState = -1;
        enterMenu(false, 0);
      }
    }
  }
  
  /**
   * Called by the platform when the canvas is hidden. It always leaves the current screen for the
   * main menu.
   */
  public void hideNotify()
  {
    if (checkValue3 != IntegrityTable.checkTable[3])
    {
      return;
    }
    // Before any game starts, beforeFirstGame is true and the plain menu opens. Afterwards the
    // menu opens on entry 5 to resume.
    if (this.beforeFirstGame) {
      enterMenu(false, 0);
    } else {
      enterMenu(true, 5);
    }
  }
  
  /**
   * Stops the shared player if there is one and sets musicState to 1. run then keeps calling this
   * method on each pass while music stays off.
   */
  private void stopMusic()
  {
    if (checkValue6 != IntegrityTable.checkTable[6])
    {
      return;
    }
    if (midiPlayer != null) {
      try
      {
        midiPlayer.stop();
      }
      catch (MediaException e) {}
    }
    this.musicState = 1;
  }
  
  /**
   * Sets the loop count and starts the player, then sets musicState to -1. run calls this method
   * on every pass while the value stays negative, and any exception is ignored.
   */
  private void startMusic()
  {
    if (checkValue7 != IntegrityTable.checkTable[7])
    {
      return;
    }
    if (midiPlayer != null) {
      try
      {
        midiPlayer.setLoopCount(255);
        midiPlayer.start();
      }
      catch (Exception e) {}
    }
    this.musicState = -1;
  }
  
  /**
   * Creates the shared MIDI player from the bundled /mid.mid resource and gets it ready to start.
   * If creation fails, midiPlayer stays null and the music methods do nothing.
   */
  private void loadMusicPlayer()
  {
    if (checkValue6 != IntegrityTable.checkTable[6])
    {
      return;
    }
    try
    {
      this.midiStream = getClass().getResourceAsStream("/mid.mid");
      midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
      midiPlayer.prefetch();
      midiPlayer.realize();
    }
    catch (MediaException e) {}
    catch (IOException e) {}
  }
  
  private static final byte[] encodedPayloadOne = {2, 74, 58, 64, 4, 0, 93, 34, -125, 76, 32, -61, -116, 32, -60, -111, 98, 14, 48, -45, 18, 69, 4, 88, 77, -123, 80, 65, -123, 88, 65, 5, -104, 85, -124, -40, 102, 6, -96, 114, 10, 35, 2, 112, 35, 4, -100, 97, 6, 40, -117, 18, 113, -122, 88, -94, 48, 73, -56, 25, -127, -88, 28, -127, -104, 26, 32, 0 };
  private static final byte[] encodedPayloadTwo = { 2, 74, 58, 64, 4, 0, 107, 30, 94, 4, 32, 94, 4, 32, 98, 4, 32, 94, 6, -96, 66, 6, -96, 106, 4, 32, 98, 4, 32, 94, 4, 32, 114, 4, 32, 114, 4, 32, -94, 80, 33, 4, -100, -126, -119, -64, -124, 9, -64, -100, 8, 64, -108, 8, 65, 39, 32, 65, -124, 32, -94, 80, 33, 2, 80, 33, 2, 80, 33, 4, -110, -127, 56, 21, -127, 40, 24, -127, 88, 23, 64, 0 };
  private static final byte[] encodedPayloadThree = { 2, 74, 58, 64, 4, 0, 41, 28, 105, -123, 96, 86, 5, -104, 77, -123, 88, 69, -124, -40, -125, -116, 53, 3, -112, 53, 3, -112, 53, 3, -112, 53, 3, -112, 52, 64, 0 };
  private static final byte[] encodedPayloadFour = { 2, 74, 58, 64, 4, 0, 11, 30, -126, -16, 47, 66, -16, 0 };
  private static final byte[] encodedPayloadFive = { 2, 74, 58, 64, 4, 0, 11, 34, -126, -48, 33, 2, -48, 0 };
  private static final byte[] encodedPayloadSix = { 2, 74, 58, 64, 4, 0, 9, 30, -125, 76, 38, -64, 0 };
  
  // Compared against IntegrityTable.checkTable; a mismatch makes every method bail out.
  public static int checkValue0 = 848;
  public static int checkValue1 = 26382;
  public static int checkValue2 = 3633;
  public static int checkValue3 = 7675;
  public static int checkValue4 = 3633;
  public static int checkValue5 = 38709;
  public static int checkValue6 = 60391;
  public static int checkValue7 = 38709;
  
  /**
   * Clearing running lets run finish its current pass and then destroy the MIDlet.
   */
  private void stopRunning()
  {
    if (checkValue3 != IntegrityTable.checkTable[3])
    {
      return;
    }
    this.running = false;
  }
}
