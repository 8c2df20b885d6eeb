/*
 * Holds the state of one game scene as fields only: byte constants numbering states and modes, two
 * shared fonts, flags, images, cursors, and tables of slot, cost and score data. Static fields
 * belong to the class, so their values outlive any one GameScene and are shared by every instance.
 * Instance fields are set afresh each time one is constructed. Several arrays are sized to line up
 * with each other: the six-entry slot arrays, the sixteen-entry cost tables and active slots, and
 * the eleven-entry dress and timing arrays.
 */
package dream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameScene {
   /**
    * Byte constants from 1 to 36 run without gaps, so each value is unique and fits in a byte. A
    * few carry names other than STATE_ but still hold their place in the sequence.
    */
   private static final byte STATE_BASE = 1;
   private static final byte STATE_2 = 2;
   private static final byte STATE_3 = 3;
   private static final byte STATE_4 = 4;
   private static final byte FRAME_DELAY = 5;
   private static final byte STATE_6 = 6;
   private static final byte STATE_7 = 7;
   private static final byte STATE_8 = 8;
   private static final byte STATE_9 = 9;
   private static final byte STATE_10 = 10;
   private static final byte STATE_11 = 11;
   private static final byte STATE_12 = 12;
   private static final byte STATE_13 = 13;
   private static final byte STATE_14 = 14;
   private static final byte STATE_15 = 15;
   private static final byte STATE_16 = 16;
   private static final byte STATE_MAX = 17;
   private static final byte STATE_18 = 18;
   private static final byte STATE_19 = 19;
   private static final byte STATE_20 = 20;
   private static final byte STATE_21 = 21;
   private static final byte STATE_22 = 22;
   private static final byte STATE_23 = 23;
   private static final byte STATE_24 = 24;
   private static final byte SCROLL_SPEED = 25;
   private static final byte STATE_26 = 26;
   private static final byte STATE_SHOP = 27;
   private static final byte STATE_28 = 28;
   private static final byte STATE_29 = 29;
   private static final byte STATE_30 = 30;
   private static final byte STATE_31 = 31;
   private static final byte STATE_32 = 32;
   private static final byte STATE_33 = 33;
   private static final byte STATE_34 = 34;
   private static final byte SIZE_MARK = 35;
   private static final byte STATE_36 = 36;
   /**
    * A separate numbering starting at 0. MODE_1 to MODE_3 share values with STATE_BASE, STATE_2
    * and STATE_3, so a byte alone cannot tell which set it came from.
    */
   private static final byte MODE_0 = 0;
   private static final byte MODE_1 = 1;
   private static final byte MODE_2 = 2;
   private static final byte MODE_3 = 3;
   /**
    * Created once when the class loads and shared by all instances. In MIDP terms face 0 is the
    * system face, style 1 is bold and size 16 is large, while smallFont uses plain style 0 and
    * small size 8.
    */
   public static final Font boldFont = Font.getFont(0, 1, 16);
   public static final Font smallFont = Font.getFont(0, 0, 8);
   public boolean paused = false;
   private boolean exitRequested = false;
   private boolean restartRequested = false;
   public boolean drawing = false;
   public boolean menuReturned = false;
   public byte nameCursor = 0;
   /**
    * Three-character buffer, the same length as initials.
    */
   public char[] charBuffer = new char[3];
   private byte nextState = 0;
   private short loadStep = 0;
   private byte sexChoice = 0;
   /**
    * Starts at -1 rather than Java's default 0. currentSlot, currentIndex2, pendingAction and
    * currentAction start from the same value.
    */
   private int pendingKind = -1;
   private boolean reloadNeeded = false;
   private Image logoImage;
   private Image helpImage;
   private Image clothesImage;
   /**
    * Must stay above garmentTable, because Java runs static initialisers in textual order and
    * garmentTable reads groupSizes.length.
    */
   private static byte[] groupSizes = new byte[]{1, 50, 82};
   /**
    * Three groups give an outer length of 3. Only the outer array is built here, and each inner
    * row stays null until assigned.
    */
   private static Garment[][] garmentTable = new Garment[groupSizes.length][];

   /**
    * Static, like many fields below, so a value set by one GameScene is still seen after a new one
    * is constructed. Instance fields, by contrast, return to their declared starting values.
    */
   public static byte gameState;
   public static byte pageState;
   public boolean wasSaved = false;
   public static int score;
   private static byte loadPhase;
   public static byte imageCount;
   public static Image[] images;
   private int blinkTimer = 0;
   private static int count;
   private static Vector items;
   private static Image backgroundImage;
   private static Image faceImage;
   private static Image bgImage;
   private static Image danceItemImage;
   private static Image portraitImage;
   private static Image overlayImage;
   private static long money;
   private static short frameSkip;
   private static boolean actionLocked;
   private static short comboScore;
   private int scrollOffset = 0;
   private static boolean soundOn;
   private static boolean dialogVisible;
   /**
    * Six slots start enabled. slotValues, alarmOffsets, slotCounts, alarmStartCounts and
    * scoreValues also have six entries, so one slot index from 0 to 5 reaches all of them.
    */
   private boolean[] slotEnabled = new boolean[]{true, true, true, true, true, true};
   private int frameTimer = 0;
   private int stage = -2;
   private static boolean actorDefeated;
   private boolean hasNew = false;
   private static int itemCount;
   private int[] slotValues = new int[6];
   private int[] alarmOffsets = new int[]{0, 0, 0, 0, 0, 0};
   private int[] slotCounts = new int[6];
   private int[] alarmStartCounts = new int[6];
   private static boolean soundReady;
   private static boolean confirmDone;
   private static int choiceIndex;
   private static int menuStep;
   private static int fadeTimer;
   private int difficulty = 1;
   private int currentSlot = -1;
   private boolean alarmTriggered = false;
   private static boolean active;
   private boolean confirmed = false;
   private boolean pending = false;
   private Image resultImage = null;
   private Garment selectedGarment;
   private Garment secondaryButton;
   private Garment tertiaryButton;
   private Garment quaternaryButton;
   private int spawnCount = 0;
   private short speedLevel = 1;
   private short nextSerialB = 0;
   private boolean resumeRequested = false;
   private boolean confirmPending = false;
   private boolean pauseFlag = false;
   private short currentIndex2 = -1;
   private boolean justInit = false;
   /**
    * Sixteen entries, the same length as maleCostTable and femaleCostTable.
    */
   public Garment[] activeSlots = new Garment[16];
   private boolean firstFrame = true;
   private boolean noAccess = false;
   private boolean active2 = true;
   private boolean showingTips = false;
   private boolean introPhase = true;
   private boolean busy2 = false;
   private boolean lateIntro = false;
   private boolean needsPaint = false;
   private boolean endPhase = false;
   private boolean finalPhase = false;
   private boolean firstRun = true;
   private boolean firstTime2 = true;
   private boolean fastScroll = false;
   private Garment cursorItem;
   private boolean firstTime = true;
   private boolean bonusLocked = false;
   private byte menuIndex = 0;
   private static byte lastMode;
   public char[] initials = new char[3];
   public byte replyIndex = 0;
   public byte queuedAction = 0;
   public static byte difficulty2;
   private Garment player = null;
   private static TileMap audio;
   private Garment[] dresses = new Garment[11];
   private int frameTicks = 0;
   /**
    * Rises by 3 per slot: entry i equals 6 + 3*i, so slot 0 gives 6 and slot 5 gives 21.
    */
   private short[] scoreValues = new short[]{6, 9, 12, 15, 18, 21};
   private static int chosenSlot;
   public static int cyclePhase;
   public static int bonus2;
   public int spawnTimer = 0;
   public static GameScene instance;
   static int speedIndex;
   private int[] xs;
   private int[] ys;
   private int[] speeds;
   private boolean dirty;
   private boolean paintPending;
   int baseSpeed;
   static int initialEnergy;
   private int windTimer;
   private int windDir;
   private int frameDelay;
   private byte[] tileIds;
   static boolean musicEnabled;
   private static int[] bonusTable;
   private static final String[][] menuTexts;
   private static final String[][] helpTexts;
   private static final String[][] helpText;
   private static final String[][] replyTexts;
   private static final String[][] dialogTexts;
   private static final String[] starNames;
   private static final long[][] timeTable;
   private static final long[][] levelTimes;
   static boolean gameReady;
   private static int bytesCount;
   /**
    * Built along with each GameScene rather than on demand, so it starts non-null.
    */
   Garment tempSprite = new Garment();
   boolean needRedraw = true;
   int dialogStep = 0;
   private static long tickBase;
   private static long lastTick;
   private static long pauseStart;
   private static long idleTime;
   private static boolean ended;
   private static long costCoins;
   private static long costEnergy;
   private static long elapsed;
   private static long bonusTotal;
   private static long bonusTime;
   private int slotCursor = 0;
   private boolean canScroll = true;
   private int[] slotTimes = new int[11];
   int lineCount = 0;
   int bonus = 0;
   private int margin = 88;
   private int tickCounter = 0;
   private int hitFlash = 0;
   private int buyStep = 0;
   /**
    * Sixteen entries each, matching activeSlots, so one index from 0 to 15 reaches both cost
    * tables.
    */
   private int[] maleCostTable = {5, 0, 3, 0, 7, 5, 0, 3, 3, 4, 0, 0, 3, 0, 2, 3};
   private int[] femaleCostTable = {6, 3, 8, 4, 4, 3, 3, 5, 2, 4, 4, 2, 3, 4, 2, 0};
   private int purchaseIndex = 0;
   private int panelIndex = 0;
   /**
    * maleSets and femaleSets together list 0 through 10 once each with no overlap, which are the
    * eleven indices of dresses and slotTimes. For example, index 4 appears only in maleSets and
    * index 5 only in femaleSets.
    */
   private int[] maleSets = {1, 4, 6, 8, 10};
   private int[] femaleSets = {0, 2, 3, 5, 7, 9};
   private static boolean paintedOnce;
   private static int levelIndex;
   private static boolean dialogOpen;
   private static int waitCount;
   int panelX = 107;
   int panelY = 60;
   int panelWidth = 0;
   int panelOffset = 0;
   int slideSpeed = 6;
   int frame = 0;
   int frameCounter = 0;
   boolean forward = true;
   /**
    * Drawn once per construction from MathUtil.random with bounds 0 and 7. frameOffsets below has
    * eight entries, indices 0 to 7, each holding twice its index.
    */
   int target2 = MathUtil.random(0, 7);
   int pulseTimer = 0;
   int[] frameOffsets = {0, 2, 4, 6, 8, 10, 12, 14};
   private static int lastFrame;
   int pendingAction = -1;
   int misses = 0;
   private static boolean skipIntro;
   Garment focusSprite;
   Garment projectile;
   int counter;
   int delay = 0;
   int choiceCount = 0;
   int currentAction = -1;
   int energy = 10;
   int panelHeight = 59;
   long countdown = 10L;
   boolean spawnPending = true;
   /**
    * obstacles starts null and obstacleCount at 0. The count is kept apart from the array's
    * length.
    */
   Garment[] obstacles;
   int obstacleCount;
   Garment runner;
   int successCount;
   int cursorX = 25;
   int cursorY2 = 30;
   int cursorCol = 0;
   int cursorRow = 0;
   int matchRow;
   int matchCol;
   /**
    * Three rows of four cells, all starting at 0. cursorRow and cursorCol both start at 0, the
    * first row and first column.
    */
   int[][] cellStates = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
   byte[] mapBytes;
   short[][] mapShorts;
   Garment[][] cells;
   boolean autoPlay = true;
   boolean dirty3 = false;
   boolean showHint = false;
   boolean flipping = false;
   boolean pairReset = false;
   boolean dirtyFlag = false;
   boolean upperDone = false;
   int waitFrames = 0;
   /**
    * Public and static, so any class can read or replace these arrays. They hold null until
    * assigned.
    */
   public static int[][][] mapData;
   public static byte[][] backgroundRows;
   public static byte[][] animFrames;
   private boolean introDone = true;
   private static int comboStep;
   private Garment heldSprite;
}
